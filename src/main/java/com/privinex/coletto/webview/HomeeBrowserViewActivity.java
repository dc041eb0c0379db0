/*
 * Browser screen that reads a source code from the intent, saves 1 under "request_homee" in
 * preferences, and logs a view event labelled by that source. The same source then chooses the
 * entry parameter in the URL built by settingHttp, and the current theme id is appended to that
 * URL. applyTheme calls the parent's theming first and then replaces the title image when one
 * exists.
 */
package com.privinex.coletto.webview;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;

/**
 * ストアをブラウザで表示するアクティビティ
 */
@SuppressLint("JavascriptInterface")
public class HomeeBrowserViewActivity extends BrowserViewActivity {
    public static String srcExtraKey = "homee_src";

    private int source;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// If the extra is missing, the value defaults to 0, so this screen is logged and linked as the
	// present-box entry.
	source = getIntent().getIntExtra(srcExtraKey, 0);

	PrefUtil pref = new PrefUtil(this);
	pref.save("request_homee", 1);

	// ログを保存
	switch (source) {
	// Codes 0 to 7 each have their own label; any other value is logged as "other".
	case 0:
	    logFirUtil.accessFir("homee_store_view", "presentbox");
	    break;
	case 1:
	    logFirUtil.accessFir("homee_store_view", "list_banner");
	    break;
	case 2:
	    logFirUtil.accessFir("homee_store_view", "list_button");
	    break;
	case 3:
	    logFirUtil.accessFir("homee_store_view", "grid_banner");
	    break;
	case 4:
	    logFirUtil.accessFir("homee_store_view", "grid_icon");
	    break;
	case 5:
	    logFirUtil.accessFir("homee_store_view", "cpi_dialog_weekly");
	    break;
	case 6:
	    logFirUtil.accessFir("homee_store_view", "dummy_schedule");
	    break;
	case 7:
	    logFirUtil.accessFir("homee_store_view", "notification");
	    break;
	default:
	    logFirUtil.accessFir("homee_store_view", "other");
	    break;
	}
    }

    @Override
    protected void applyTheme() {
	super.applyTheme();

	// titleImage is checked for null before use.
	if (titleImage != null) {
	    titleImage.setImageResource(R.drawable.homee_header);
	}
    }

    @Override
    protected String settingHttp() {
	// Sources outside 0 to 7 keep this default entry value.
	String add = "?entry=coletto";
	switch (source) {
	case 0:
	    add = "?entry=coletto-present";
	    break;
	case 1:
	    add = "?entry=coletto-banner";
	    break;
	case 2:
	    add = "?entry=coletto-setting";
	    break;
	case 3:
	    add = "?entry=coletto-grid-setting-banner";
	    break;
	case 4:
	    add = "?entry=coletto-grid-setting-icon";
	    break;
	case 5:
	    add = "?entry=coletto-cpi-dialog-weekly";
	    break;
	case 6:
	    add = "?entry=coletto-dummy-schedule";
	    break;
	case 7:
	    add = "?entry=coletto-notification";
	    break;
	}

	add = add + "&themeid=" + settings.getTheme();
	return "http://store.example/" + add;
    }
}
