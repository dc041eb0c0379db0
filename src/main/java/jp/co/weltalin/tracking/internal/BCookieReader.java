/*
 * Reads the WebView cookie string for one domain and returns the value of the first entry named B.
 */
package jp.co.weltalin.tracking.internal;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * WebViewのCookieからBCookieを読み出す。
 */
public class BCookieReader {

	/** 未設定の場合はnull */
	public static String read(Context context) {
		String cookies = CookieManager.getInstance().getCookie("weltalin.co.jp");
		if (cookies != null) {
			// Entries are split on semicolons and trimmed, so "a=1; B=xyz" yields "xyz"; an entry
			// named BX never matches.
			for (String cookie : cookies.split(";")) {
				cookie = cookie.trim();
				if (cookie.startsWith("B=")) {
					return cookie.substring(2);
				}
			}
		}
		return null;
	}
}
