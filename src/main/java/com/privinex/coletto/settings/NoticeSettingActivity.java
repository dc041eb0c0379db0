/*
 * Opens the notices page in BrowserViewActivity; settingHttp gives the host name from Defines
 * followed by "/notice/".
 */
package com.privinex.coletto.settings;

import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.webview.BrowserViewActivity;

/**
 * The notices page, from the settings list and the settings grid's banner.
 */
public class NoticeSettingActivity extends BrowserViewActivity {

	@Override
	protected String settingHttp() {
		return Defines.getServerHostName(this) + "/notice/";
	}
}
