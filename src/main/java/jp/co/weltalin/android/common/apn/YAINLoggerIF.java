/*
 * Parcelable logger that the dialog reads from an intent and calls with event codes.
 */
package jp.co.weltalin.android.common.apn;

import android.content.Context;
import android.os.Parcelable;

public interface YAINLoggerIF extends Parcelable {

	// ログを記録する。
	public void log(Context context, int collectUrlId, String... urls);
}
