/*
 * Process-wide entry point of the campaign library: init builds the single instance from the
 * application context and prepares the preferences, after which getInstance returns it, or null
 * before init. Callers set the icon, debug mode and JSON URL through chained setters, where setUrl
 * also persists the URL so getUrl can recover it later, then call perform to check the settings
 * and start the download alarm. Dialog classes report user actions back through the sendBroadcast
 * methods.
 */
package jp.co.weltalin.android.lib.powerconnect;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectHelper;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectPreference;

public class PowerConnectManager {
	private static PowerConnectManager instance = null;
	private final String tag = PowerConnectManager.class.getSimpleName();
	/** 小アイコン。ステータスバー通知用 */
	private int smallIconResId = 0;
	/** ダイアログスタイルのリソースID */
	private int dialogThemeResId = R.style.AppTheme_Dialog_PowerConnectLib;
	/** JSONファイルをダウンロードするURL */
	private String url = null;
	/** アプリのコンテキスト */
	private WeakReference contextRef = null;
	private PowerConnectPreference preferences = null;

	/**
	 * Sends a broadcast limited to this app's own package, carrying the campaign id under "key_id"
	 * so receivers can tell which campaign the event is about.
	 */
	private void broadcast(String inAction, String id) {
		Intent intent = new Intent(inAction);
		Context context = (Context)contextRef.get();
		intent.setPackage(context.getPackageName());
		intent.putExtra("key_id", id);
		context.sendBroadcast(intent);
	}

	public static final synchronized PowerConnectManager getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds the instance; later calls, even with another context, change
	 * nothing.
	 */
	public static final synchronized void init(Context inContext) {
		if(instance == null) {
			instance = new PowerConnectManager(inContext);
		}
	}

	private PowerConnectManager(Context inContext) {
		Context context = inContext.getApplicationContext(); //ここに来るまでにNullPointerExceptionになるのでOK
		contextRef = new WeakReference(context);

		//Preferencesを初期化
		PowerConnectPreference.init(context);
		preferences = PowerConnectPreference.getInstance();
	}

	public int getSmallIconResourceId() {
		// A value of 0 or below means unset, so the app's own icon is read once and cached in the
		// field.
		if(smallIconResId <= 0) {
			Context context = (Context)contextRef.get();
			smallIconResId = context.getApplicationInfo().icon;
		}

		return smallIconResId;
	}

	public String getUrl() {
		// Falls back to the stored URL when none is held in this process, for example after a
		// restart, and caches it in the field.
		if(TextUtils.isEmpty(url)) {
			url = preferences.getJsonUrl();
		}
		return url;
	}

	public void perform() {
		// The URL check reads the field, which only setUrl or an earlier getUrl call fills; a URL
		// kept only in preferences does not pass it.
		if(dialogThemeResId == 0) {
			throw new RuntimeException("failed. set dialog theme");
		}

		if(TextUtils.isEmpty(url)) {
			throw new RuntimeException("failed. set json url");
		}

		PowerConnectHelper.startCampaignDataDownloadAlarm((Context)contextRef.get());
	}

	public void sendBroadcastDialogShow(String id) {
		broadcast("jp.co.weltalin.android.lib.powerconnect.DialogShow", id);
	}

	public void sendBroadcastDialogTappedNegative(String id) {
		broadcast("jp.co.weltalin.android.lib.powerconnect.DialogTappedNegative", id);
	}

	public void sendBroadcastDialogTappedNeutral(String id) {
		broadcast("jp.co.weltalin.android.lib.powerconnect.DialogTappedNeutral", id);
	}

	public void sendBroadcastDialogTappedPositive(String id) {
		broadcast("jp.co.weltalin.android.lib.powerconnect.DialogTappedPositive", id);
	}

	public void sendBroadcastNotificationShow(String id) {
		broadcast("jp.co.weltalin.android.lib.powerconnect.NotificationShow", id);
	}

	public void sendBroadcastNotificationTapped(String id) {
		broadcast("jp.co.weltalin.android.lib.powerconnect.NotificationTapped", id);
	}

	/**
	 * デバッグモードの設定を行います。
	 * @param debug デバッグモード
	 * @return PowerConnectManager
	 */
	public PowerConnectManager setDebugMode(boolean debug) {
		Const.setDebugMode(debug);
		return this;
	}

	/**
	 * ステータスバーの通知に使用する小アイコンのリソースIDをセットします。
	 * <p>
	 * デフォルトではアプリのアイコンが設定されます。
	 * </p>
	 * @param smallIconResId
	 * @return PowerConnectManager
	 */
	public PowerConnectManager setSmallIconResourceId(int smallIconResId) {
		this.smallIconResId = smallIconResId;
		return this;
	}

	/**
	 * JSONデータをダウンロードするURLをセットします。
	 * @param url
	 * @return PowerConnectManager
	 */
	public PowerConnectManager setUrl(String url) {
		this.url = url;
		preferences.setJsonUrl(this.url);
		return this;
	}
}
