/*
 * Holds one process-wide flag that turns the library's debug logging on or off.
 */
package jp.co.weltalin.android.lib.powerconnect;

public class Const {
	/** デバッグモード */
	private static boolean DEBUG = false;

	public static boolean isDebug() {
		return DEBUG;
	}

	public static void setDebugMode(boolean debug) {
		DEBUG = debug;
	}
}
