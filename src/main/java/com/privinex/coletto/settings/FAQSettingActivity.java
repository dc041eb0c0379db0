/*
 * Shows the FAQ page from the server host in BrowserViewActivity. Every creation, recreation
 * included, records that the user has seen it.
 */
package com.privinex.coletto.settings;

import android.os.Bundle;

import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.webview.BrowserViewActivity;

/**
 * The FAQ page, from the settings menus and the contact confirmation.
 */
public class FAQSettingActivity extends BrowserViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// read by ContactConfirmDialogActivity.isShowable
		new PrefUtil(this).save("faq", 1);
	}

	@Override
	protected String settingHttp() {
		// "/faq/" is appended to the host name from Defines as it is, so the host must come
		// without a trailing slash.
		return Defines.getServerHostName(this) + "/faq/";
	}
}
