/*
 * Holds a user ID the app sets and an install ID that load reads from private preferences or
 * creates once; volatile fields let other threads see the latest value of both.
 */
package jp.co.weltalin.tracking.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * PV送信に付けるID: アプリが設定するユーザIDと、端末ごとに一度だけ作る識別ID。
 */
public class IdStore {

	private volatile String userId = null;
	private volatile String installId = null;

	/** 識別IDを読み込む。未作成の場合は作成して保存する。 */
	public void load(Context context) {
		SharedPreferences sp = context.getSharedPreferences("YJADSDK", Context.MODE_PRIVATE);
		String id = sp.getString("INSTALLID", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes before it returns, so every later load finds this ID and reuses it.
			sp.edit().putString("INSTALLID", id).commit();
		}
		installId = id;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	/** loadするまではnull */
	public String getInstallId() {
		return installId;
	}
}
