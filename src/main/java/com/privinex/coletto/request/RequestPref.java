package com.privinex.coletto.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.privinex.coletto.utils.AppUtil;

import java.util.Calendar;

/**
 * レビュー要請に関する設定ファイルを制御します。
 */
public class RequestPref {

	/**
	 * 保存ファイル名
	 */
	private final String prefName = "review_pref";

	/**
	 * SharedPreferences
	 */
	private static SharedPreferences prefs;

	/**
	 * コンテキスト
	 */
	private static Context context;

	private final String neverShowKey = "dialog_never_show";
	private final boolean neverShowValue = false;
	private final String neverShowVersionKey = "dialog_never_show_version";

	/**
	 * prefs and context are static, so every new instance replaces them for all instances.
	 */
	public RequestPref(Context ctx) {
		prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		context = ctx;
	}

	/**
	 * ステータスをセットします。<br>
	 * レビュー完了済み(30)の場合は保存しません。
	 * 
	 * @param key　現在のステータスを判別するためのキー
	 * @param value ステータス
	 * @return 保存の成功/失敗
	 */
	public boolean setReviewStatus(final String key, int value) {
		boolean isStatus = false;
		final int status = loadInt(key, 0);
		// 30 is the value onReview writes. Once a key holds it, this method leaves the key
		// unchanged and returns false.
		if (status != 30) {
			isStatus = save(key, value);
		}
		return isStatus;
	}

	/**
	 * ステータスを取得します
	 * 
	 * @param key キー
	 * @return ステータス
	 */
	public int getReviewStatus(final String key) {
		return (int) loadInt(key, 0);
	}

	/**
	 * レビュートリガーが引かれた際に、各種ステータスをセットします。
	 * 
	 * @param status
	 *            ステータスのキー
	 * @param unix
	 *            時刻のキー
	 * @param versionKey
	 *            バージョンのキー
	 */
	public void onReview(final String status, final String unix, final String versionKey) {
		int versionCode = AppUtil.getAppVersionCode(context);
		Calendar now = Calendar.getInstance();
		long unixNow = now.getTimeInMillis() / 1000;
		// The version code goes to the fixed "last_review_version" key and to the caller's key.
		// Each save is a separate commit. The status is written last, and after that
		// setReviewStatus refuses changes to it.
		save("last_review_version", versionCode);
		save(versionKey, versionCode);
		save(unix, unixNow);
		save(status, 30);
	}

	/**
	 * 次回表示なしフラグを設定し、現行バージョンを次回表示なし版として保存します
	 * 
	 * @param bool
	 */
	public void setNeverShow(boolean bool) {
		// Two separate commits. The current version code is stored even when bool is false.
		prefs.edit().putBoolean(neverShowKey, bool).commit();
		int vercd = AppUtil.getAppVersionCode(context);
		prefs.edit().putInt(neverShowVersionKey, vercd).commit();
	}

	/**
	 * 指定したキーの値を保存します
	 * 
	 * @param key
	 * @param value
	 * @return 保存の成功/失敗
	 */
	private boolean save(final String key, final int value) {
		// commit() returns false when the write fails, and setReviewStatus passes that result on.
		return prefs.edit().putInt(key, value).commit();
	}

	/**
	 * 指定したキーとvalueを保存します
	 * 
	 * @param key
	 * @param value
	 * @return 保存の成功/失敗
	 */
	private boolean save(final String key, final long value) {
		return prefs.edit().putLong(key, value).commit();
	}

	/**
	 * キーに対応するステータスを返します。
	 * 
	 * @param key
	 * @param defValue
	 * @return 設定値を返します。
	 */
	private int loadInt(final String key, int defValue) {
		int status = prefs.getInt(key, defValue);
		return status;
	}
}
