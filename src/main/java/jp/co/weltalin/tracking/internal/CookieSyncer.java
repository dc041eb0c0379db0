/*
 * Keeps a cookie value in memory, saves and loads it through a private SharedPreferences file, and
 * copies it into the WebView cookie store. A new instance starts with no value, and syncCookie
 * does nothing until setBCookie has supplied one.
 */
package jp.co.weltalin.tracking.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieSyncer {
	private static CookieSyncManager syncManager;

	private String bCookie;
	public CookieSyncer() {
		clearBCookie();
	}

	public static void saveBCookie(Context context, String bCookie) {
		SharedPreferences sp = context.getSharedPreferences(
				"YJADSDK",
				Context.MODE_PRIVATE
				);
		SharedPreferences.Editor e = sp.edit();
		e.putString(
				"APPBCOOKIE",
				bCookie
				);
		// commit writes synchronously, so the value is on disk when the method returns.
		e.commit();
	}

	public static String loadBCookie(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				"YJADSDK",
				Context.MODE_PRIVATE
				);
		String bCookie = sp.getString(
				"APPBCOOKIE",
				null
				);
		return bCookie;
	}



	public String getBCookie() {
		return bCookie;
	}

	public String readBCookie(Context context) {
		return BCookieReader.read(context);
	}

	public void setBCookie(String bCookie) {
		this.bCookie = bCookie;
	}

	//NOTE:
	//	bCookieは未受信の場合はnullが返る
	public void clearBCookie() {
		setBCookie(null);
	}

	public void syncCookie(Context context) {

		if(bCookie == null) {
			Logger.log("SyncOnce failed because BCookie is null");
			return;
		}

		// Before Lollipop a CookieSyncManager must exist before CookieManager is used; it is
		// created once and shared by every instance through the static field.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (syncManager == null) {
				syncManager = CookieSyncManager.createInstance(context); //syncManagerがnullの場合にcreate
			}
		}
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		//対象ドメインにBCookieをセット
		final String BCOOKIE_FORMAT = "B="+bCookie+"; expires=Tue, 02-Jun-2037 20:00:00 GMT; path=/; domain=.weltalin.co.jp";
		// The cookie string sets the name, a fixed expiry, the root path and a dot-prefixed
		// domain, so the cookie also applies to that domain's subdomains.
		cookieManager.setCookie("weltalin.co.jp", BCOOKIE_FORMAT);

		//同期メソッドを呼びだす
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Older versions persist the store through removeExpiredCookie plus sync, while
			// Lollipop and later use flush.
			cookieManager.removeExpiredCookie();
			syncManager.sync();
		} else {
			cookieManager.flush();
		}

		Logger.log("SyncOnce Bcookie: " + BCOOKIE_FORMAT);
	}
}
