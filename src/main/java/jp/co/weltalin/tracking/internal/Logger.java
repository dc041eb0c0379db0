/*
 * One volatile static flag, shared by every caller, gates all debug messages, which go out under a
 * single fixed tag.
 */
package jp.co.weltalin.tracking.internal;

import android.util.Log;

/**
 * デバッグモードのときだけ出力するログ
 */
public class Logger {

	private static volatile boolean debug = false;

	public static void setDebug(boolean debug) {
		Logger.debug = debug;
	}

	public static void log(String message) {
		if (debug) {
			Log.d("PageViewTracker", message);
		}
	}
}
