/*
 * Wraps FlurryAgent in static methods so that event logging can be switched to on-screen
 * debugging. build configures the agent once. onStartSession stores the context, reads the
 * debuggable flag and marks the session as started; onEndSession clears that mark. While
 * debuggable, onEvent writes to the log and shows a toast using the stored context instead of
 * sending to Flurry. For that reason onStartSession must run before any debug-mode onEvent call.
 */
package com.privinex.coletto;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.ToastUtil;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryWrap {

	/**
	 * Shared by every caller, and refreshed only on each onStartSession call.
	 */
	private static boolean debuggable = false;
	private static boolean sessionStarted = false;
	private static Context context;
	
	public static void build(Context context) {
		new FlurryAgent.Builder()
			.withLogEnabled(true)
			.withLogLevel(Log.INFO)
			.withContinueSessionMillis(5000)
			.withCaptureUncaughtExceptions(false)
			.withPulseEnabled(true)
			.build(context, "YOUR_FLURRY_API_KEY");
	}
	
	public static void onEvent(String eventName) {
		if (debuggable) {
			Log.e("onEvent", eventName);
			ToastUtil.show(context, eventName, Gravity.BOTTOM);
		} else {
			FlurryAgent.onEvent(eventName);
		}
	}
	
	public static void onEvent(String eventName, Map<String, String> parameters) {
		if (debuggable) {
			// Only the log tag depends on sessionStarted; in debug mode the event is never sent in
			// either case.
			if (!sessionStarted) {
				Log.e("onEvent", eventName + ":" + parameters);
			} else {
				Log.e("onEvent::NOT_SENT", "NOT_SENT::" + eventName + ":" + parameters);
			}
			ToastUtil.show(context, eventName + ":" + parameters, Gravity.BOTTOM);
		} else {
			FlurryAgent.onEvent(eventName, parameters);
		}
	}
	
	public static void onStartSession(Context context) {
		FlurryWrap.context = context;
		FlurryWrap.debuggable = Defines.isDebuggable(context);
		FlurryWrap.sessionStarted = true;
		FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
	}
	
	public static void onEndSession(Context context) {
		FlurryWrap.sessionStarted = false;
		FlurryAgent.onEndSession(context);
	}
}
