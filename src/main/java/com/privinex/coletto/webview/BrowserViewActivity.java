/*
 * Hosts one page in a WebView: onCreate finds and configures the view, onPostCreate loads the
 * subclass's address, and onDestroy tears the view down.
 */
package com.privinex.coletto.webview;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privinex.coletto.R;
import com.privinex.coletto.settings.SettingsSubActivity;

/**
 * A settings-style screen showing one web page in a WebView: the page at settingHttp(), which
 * subclasses give. Links open in the same view.
 */
public abstract class BrowserViewActivity extends SettingsSubActivity {

	/**
	 * Set in onCreate and null before then.
	 */
	protected WebView webView;

	/** The page to show; read once the subclass's onCreate has run. */
	protected abstract String settingHttp();

	@Override
	protected int contentViewId() {
		// This layout must hold a WebView with the id settings_webview, or onCreate fails when it
		// uses the view.
		return R.layout.activity_settings_webview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = (WebView) findViewById(R.id.settings_webview);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		applyTheme();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		webView.loadUrl(settingHttp());
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy, so it must not be touched after this
		// line.
		webView.destroy();
		super.onDestroy();
	}
}
