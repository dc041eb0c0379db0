package com.privinex.coletto.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	
	/**
	 * A single Toast is shared, so a new message replaces the one showing rather than queueing
	 * behind it.
	 */
	private static Toast toast;
	
	/**
	 * Toast生成 メソッド
	 * @param context コンテキスト
	 * @param message 表示メッセージ
	 * @param gravity 位置
	 */
	public static void show(Context context, String message, int gravity) {
	    show(context, message, Toast.LENGTH_SHORT, gravity);
	}
	
	/**
	 * Toast生成 メソッド
	 * @param context コンテキスト
	 * @param resId 表示メッセージID
	 * @param gravity 位置
	 */
	public static void show(Context context, int resId, int gravity) {
	    show(context, resId, Toast.LENGTH_SHORT, gravity);
	}
	
	/**
	 * Toast生成 メソッド duration = LENGTH_SHORT
	 * @param context コンテキスト
	 * @param message 表示メッセージ
	 */
	public static void show(Context context, String message) {
	    show(context, message, Toast.LENGTH_SHORT, -1);
	}
	
	/**
	 * Toast生成 メソッド duration = LENGTH_SHORT
	 * @param context コンテキスト
	 * @param resId 表示メッセージID
	 */
	public static void show(Context context, int resId) {
	    show(context, resId, Toast.LENGTH_SHORT, -1);
	}
	
	/**
	 * Toast生成 メソッド
	 * @param context コンテキスト
	 * @param resId 表示メッセージID
	 * @param duration 表示時間
	 * @param gravity 位置
	 */
	public static void show(final Context context, int resId, int duration, int gravity) {
	    String message = context.getString(resId);
	    show(context, message, duration, gravity);
	}
	
	/**
	 * Toast生成 メソッド
	 * @param context コンテキスト
	 * @param message 表示メッセージ
	 * @param duration 表示時間
	 * @param gravity 位置 -1の場合は設定しない
	 */
	public static void show(Context context, String message, int duration, int gravity) {
	    if(toast == null) {
	        // The context from the first call creates the Toast. Later calls only change its text
	        // and duration.
	        toast = Toast.makeText(context, message, duration);
	    } else {
	        toast.setText(message);
	        toast.setDuration(duration);
	    }
	    // -1 leaves gravity as it is. Because the Toast is reused, a gravity set by an earlier
	    // call stays in effect for later calls that pass -1.
	    if(gravity != -1) {
	        toast.setGravity(gravity , 0, 0);
	    }
	    toast.show();
	}

}
