package jp.co.weltalin.tracking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.co.weltalin.tracking.internal.CookieSyncer;
import jp.co.weltalin.tracking.internal.IdStore;
import jp.co.weltalin.tracking.internal.Logger;
import jp.co.weltalin.tracking.internal.PageViewSender;

/**
 * Process-wide tracker; sends are throttled to one per SEND_INTERVAL only when the caller passes
 * wait as true.
 */
public class PageViewTracker {
	/** 連続して送信できない時間の間隔（ミリ秒） */
	private static final long SEND_INTERVAL = 5 * 1000;
	/** シングルトンインスタンス */
	private static PageViewTracker instance = null;
	/** 最後に送信した時刻 */
	private long lastSendTime = -1;

	private IdStore idStore = null;

	private CookieSyncer cookieSyncer = null;

	/** 現在のイベント通知リスナ */
	private PageViewListener listener = null;


	// Constructor
	private PageViewTracker() {
		idStore = new IdStore();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized PageViewTracker getInstance() {
		if (instance == null) {
			instance = new PageViewTracker();
		}
		return instance;
	}

	/**
	 * 最後の実行時刻を記録する。
	 * @param time 記録する時刻（ミリ秒）
	 */
	private void setLastSendTime(long time) {
		lastSendTime = time;
	}

	/**
	 * Returns at once; the listener callback, ID load and sender thread start later on the main
	 * thread.
	 */
	private void send(final Context context, String apikey, final String pv, String targetid, final String tpadId, final boolean wait, final boolean debug) {
		final String appid = apikey;
		final String id = targetid;

		// ignore too early calling
		if (shouldSend(wait) == false) {
			return;
		}

		//Log開始
		Logger.setDebug(debug);

		// リスナ通知、ID読み込み、送信スレッドの起動をメインスレッドで行う
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The listener is read when the posted task runs, so one set after send() but
				// before this point is the one notified.
				if (listener != null) {
					listener.requestStart();
				}
				idStore.load(context);
				// Each send replaces the syncer, so getBCookie reflects only the most recent send.
				cookieSyncer = new CookieSyncer();
				// Each send gets its own thread so network work stays off the main thread.
				new Thread(new PageViewSender(context, appid, pv, id, tpadId, debug, cookieSyncer, idStore, listener)).start();
			}
		};
		new Handler(Looper.getMainLooper()).post(r);
	}



	/**
	 * With wait false this always returns true and leaves lastSendTime alone, so unthrottled sends
	 * never delay a later throttled one.
	 */
	private boolean shouldSend(boolean wait) {
		if (wait) {
			if (isIntervalElapsed()) {
				setLastSendTime(getCurrentTime());
				return true;
			}

		} else {
			return true;
		}
		return false;
	}

	/**
	 * 最後に実行された時刻を取得する。
	 * @return ミリ秒
	 */
	private long getLastSendTime() {
		return lastSendTime;
	}

	private long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * 最後に実行されてSEND_INTERVALで定義された時間が経過しているかどうかを判定する。
	 *
	 * @return 経過していればtrue、経過していなければfalse
	 */
	private boolean isIntervalElapsed() {
		// Strictly greater: after a throttled send at 10000 ms, a call at 15000 is rejected and
		// one at 15001 passes.
		return (getCurrentTime() - getLastSendTime()) > SEND_INTERVAL;
	}

	/**
	 * ページビューを送信する。
	 * @param context アプリコンテキスト
	 * @param targetid　トラッキングID
	 * @param pvtypeTrackingpad 遷移時
	 * @param wait 送信間隔の制限を行うかどうか
	 * @param debug デバッグモード
	 */
	public void sendPageView(
			Context context,
			String targetid,
			String pvtypeTrackingpad,
			boolean wait,
			boolean debug) {

		// send PV
		send(context, "YOUR_APP_ID", "pv", targetid, pvtypeTrackingpad, wait, debug);
	}

	/**
	 * @see #sendPageView(Context, String, String, boolean, boolean)
	 */
	public void sendNoPageView(
			Context context,
			String targetid,
			boolean debug) {

		// send NOPV
		send(context, "YOUR_APP_ID", "nopv", targetid, null, false, debug);
	}

	/**
	 * ユーザIDを設定します。
	 *
	 * @param userId  ユーザID
	 */
	public void setUserId(String userId) {
		// idStore is set in the constructor and never reassigned, so through getInstance this
		// branch is not reached.
		if(idStore == null) {
			//未初期化の場合は無処理
			return;
		}

		//ユーザIDをセット
		idStore.setUserId(userId);
	}

	/**
	 * イベント通知リスナを設定します。
	 *
	 * @param l イベント通知リスナ
	 */
	public void setListener(PageViewListener l) {
		//イベント通知のためのリスナをセット
		listener = l;
	}

	/**
	 * bcookieを取得します。
	 * 未受信の場合はnullを返却する。
	 *
	 * @return bcookieの値
	 */
	public String getBCookie() {
		// Null until the first send has run its main-thread task.
		return (cookieSyncer == null) ? null : cookieSyncer.getBCookie();
	}

	/**
	 * ユーザーIDを取得します。
	 * 未設定の場合はnullを返却します。
	 *
	 * @return ユーザID
	 */
	public String getUserId() {
		return (idStore == null) ? null : idStore.getUserId();
	}

	/**
	 * bcookieをSharedPreferencesから取得します。
	 * 未受信の場合はnullを返却します。
	 *
	 * @param context
	 *            Application Context
	 * @return bcookieの値
	 */
	public String loadBCookie(Context context) {
		return CookieSyncer.loadBCookie(context);
	}
}
