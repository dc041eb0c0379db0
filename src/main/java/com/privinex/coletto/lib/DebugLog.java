/*
 * Thin pass-throughs to android.util.Log for debug and error messages, each forwarding its
 * arguments unchanged.
 */
package com.privinex.coletto.lib;

import android.util.Log;

/**
 * デバッグログ
 */
public class DebugLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
