/*
 * Keeps one timing session per type and subtype in a single shared map, keyed by
 * SensAnalytics.buildBaseKey. The manager's methods that read or change the map are synchronized
 * on the singleton. startTimer creates the session on demand and begins an activity. stopTimer
 * ends one, and an activity counter makes nested starts and ends collapse into one session: only
 * the first begin returns a start time and only the last end returns a stop time. clearSession
 * resets the session's fields but keeps it in the map for reuse.
 */
package jp.co.weltalin.android.yssens;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * セッション情報を一元管理するクラス
 *
 */
class SessionManager {

	private static SessionManager instance = new SessionManager();
	private HashMap<String, Session> sessions = new HashMap<String, Session>();

	private SessionManager() {
	}

	static SessionManager getInstance() {
		return instance;
	}

	synchronized void createSession(String type, String subtype) {
		// Empty types map to "app" both in the key and in Session.setType, so the key and the
		// stored type agree.
		String hash = SensAnalytics.buildBaseKey(type, subtype);
		Session session = new Session(type, subtype);
		sessions.put(hash, session);
	}

	synchronized HashMap<String, String> getSessionParams(String type, String subtype) {
		Session session = findSession(type, subtype);
		// Returns null when no session exists for the key.
		return session != null ? session.toParams() : null;
	}

	/*
	 * type, subtypeに従い、sessionsの中からsessionを選択。
	 */
	Session findSession(String type, String subtype) {
		// Not synchronized itself; the callers in this class hold the manager lock while calling
		// it.
		String hash = SensAnalytics.buildBaseKey(type, subtype);
		// sessionを取得し、なければnullを返す。
		Session session = null;
		int count = sessions.size();
		if (count > 0) {
			session = sessions.get(hash);
		}
		return session;
	}

	/**
	 * セッションが存在しなければ新しく作成する。 streamの開始時刻を記録。毎回インクリメント。
	 */
	synchronized Long startTimer(String type, String subtype) {
		Session session = findSession(type, subtype);
		if (session == null) {
			createSession(type, subtype);
			session = findSession(type, subtype);
		}
		// Nonzero (epoch seconds) only when the session had no open activity, which tells the
		// caller a new session began.
		return session.beginActivity();
	}

	/**
	 * streamの終了時の処理。intervalまたはstreamの終了を記録。 スタック数を減らす。スタックが0になった場合、パラメータ設定。
	 */
	synchronized Long stopTimer(String type, String subtype) {
		Long strtts = 0L;
		Session session = findSession(type, subtype);
		if (session != null) {
			// Returns the stop time only when this end closes the last open activity, otherwise 0.
			strtts = session.endActivity();
		} else {
			YSSensLogger.logWarning("type, subtype が一致するactiveなsessionが存在しませんでした。");
		}
		return strtts;
	}

	synchronized void clearSession(String type, String subtype) {
		Session session = findSession(type, subtype);
		if (session != null) {
			session.reset();
		}
	}

	synchronized void setDayReturn(String type, String subtype, String v) {
		Session session = findSession(type, subtype);
		if (session != null) {
			session.setDayReturn(v);
		}
	}

	synchronized void setWeekReturn(String type, String subtype, String v) {
		Session session = findSession(type, subtype);
		if (session != null) {
			session.setWeekReturn(v);
		}
	}

	synchronized void setMonthReturn(String type, String subtype, String v) {
		Session session = findSession(type, subtype);
		if (session != null) {
			session.setMonthReturn(v);
		}
	}


	/**
	 * セッションの内容を保持するクラス
	 */
	class Session {
		private String type;
		private String subtype;
		/**
		 * seconds is the session length and inSeconds the total of closed intervals, both in whole
		 * seconds.
		 */
		private int seconds = 0;
		private int inSeconds = 0;
		private long startTime = 0;
		private long stopTime = 0;
		private long startUptime = 0;
		private long stopUptime = 0;
		private long lastStop = 0;
		/**
		 * Comma-separated "start-end" pairs in epoch seconds, capped at 300 characters.
		 */
		private String intervals = "";
		private boolean inInterval = false;
		private long intervalStart = 0;
		private long intervalStartUptime = 0;
		private String from;
		private String scheme;
		private String to;
		private HashMap<String, String> extras = new HashMap<String, String>();
		/**
		 * activeCount is the number of currently open activities; activityCount only grows until
		 * reset and is reported as __atvty.
		 */
		private int activeCount = 0;
		private int activityCount = 0;
		
		private String dayReturn;
		private String weekReturn;
		private String monthReturn;

		Session(String type, String subtype) {
			setType(type);
			setSubtype(subtype);
		}

		public HashMap<String, String> toParams() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("__type", type);
			if (YSSensLogger.isNotEmpty(subtype))
				params.put("__stype", subtype);
			// __sec and __atvty are always present; other fields are added only when set.
			params.put("__sec", Integer.toString(seconds));
			if (inSeconds > 0)
				params.put("__insec", Integer.toString(inSeconds));
			if (startTime > 0)
				params.put("__strtts", Long.toString(startTime));
			if (stopTime > 0)
				params.put("__stopts", Long.toString(stopTime));
			if (lastStop > 0)
				params.put("__lstop", Long.toString(lastStop));
			if (YSSensLogger.isNotEmpty(intervals))
				params.put("__ints", intervals);
			if (YSSensLogger.isNotEmpty(from))
				params.put("__from", from);
			if (YSSensLogger.isNotEmpty(scheme))
				params.put("__scheme", scheme);
			if (YSSensLogger.isNotEmpty(to))
				params.put("__to", to);
			if (YSSensLogger.isNotEmpty(dayReturn))
				params.put("__dret", dayReturn);
			if (YSSensLogger.isNotEmpty(weekReturn))
				params.put("__wret", weekReturn);
			if (YSSensLogger.isNotEmpty(monthReturn))
				params.put("__mret", monthReturn);
			// Put last, so extra keys override built-in keys with the same name.
			if (extras.size() > 0)
				params.putAll(extras);
			params.put("__atvty", Integer.toString(activityCount));
			return params;
		}

		// getter and setter
		public void setType(String type) {
			this.type = !YSSensLogger.isNotEmpty(type) ? "app" : type;
		}

		public synchronized void reset() {
			// The finished session's stop time survives as __lstop in the next session's
			// parameters.
			lastStop = stopTime;
			from = "";
			scheme = "";
			to = "";
			seconds = 0;
			inSeconds = 0;
			intervals = "";
			inInterval = false;
			intervalStart = 0;
			intervalStartUptime = 0;
			startTime = 0;
			stopTime = 0;
			startUptime = 0;
			stopUptime = 0;
			dayReturn = "";
			weekReturn = "";
			monthReturn = "";
			activeCount = 0;
			activityCount = 0;
			extras.clear();
		}


		public void setSubtype(String subtype) {
			this.subtype = subtype;
		}


		public synchronized Long beginActivity() {
			// 戻り値（ストリーム開始時のみ開始時刻）
			Long newSessionTime = 0L;
			// 開始時刻を設定
			Long strTime = System.currentTimeMillis() / 1000;
			// 開始時刻（uptime）を設定
			Long eventTime = SystemClock.uptimeMillis() / 1000;
			// ストリームが１つ目の場合にはストリーム開始時刻を記録。
			if (activeCount == 0) {
				startTime = strTime;
				startUptime = eventTime;
				newSessionTime = strTime;
			}
			// カウントを増やす。
			// activeCount: この値が0になった時点でストリームの終了と見なされる。
			// activityCount: この値は常に増加する。
			++activeCount;
			++activityCount;
	
			boolean isForeground = YSSensLogger.isForeground();
			// A foreground check decides whether an interval opens or closes; when neither branch
			// matches, interval state is left as it is.
			if (inInterval && !isForeground) {
				// インターバルの終了
				inSeconds += (eventTime - intervalStartUptime);
				StringBuilder sd = new StringBuilder();
				if (intervals.length() > 0)
					sd.append(intervals).append(',');
				sd.append(intervalStart).append('-').append(strTime);
				// When appending would go past 300 characters the new pair is dropped, though its
				// seconds are still added to inSeconds.
				if (sd.length() <= 300)
					intervals = sd.toString();
				inInterval = false;
				intervalStartUptime = 0;
			} else if (!inInterval && isForeground) {
				// インターバルの開始
				inInterval = true;
				intervalStart = strTime;
				intervalStartUptime = eventTime;
			}
			return newSessionTime;
		}
	
	
		public synchronized Long endActivity() {
			// 戻り値（ストリーム終了時のみ停止時刻）
			Long endTime = 0L;
	
			// 停止時刻を設定
			Long stopTime = System.currentTimeMillis() / 1000;
			// 停止時刻（uptime）を設定
			Long eventTime = System.nanoTime() / 1000000000;
	
			// カウントを減らし、0未満になった場合はパラメータを初期化。
			--activeCount;
			// An end without a matching begin clears all session state and returns 0 rather than
			// letting the count go negative.
			if (activeCount < 0) {
				activeCount = 0;
				reset();
			} else if (activeCount == 0) {
				// ストリームの終了時刻を記録して処理を行う。
				this.stopTime = stopTime;
				stopUptime = eventTime;
				seconds = (int) (stopUptime - startUptime);
	
				// インターバル終了処理を実行
				if (inInterval) {
					inSeconds += (int) (eventTime - intervalStartUptime);
					StringBuilder sd = new StringBuilder();
					if (intervals.length() > 0)
						sd.append(intervals).append(',');
					sd.append(intervalStart).append('-').append(stopTime);
					if (sd.length() <= 300)
						intervals = sd.toString();
				}
				endTime = stopTime;
			}
	
			// 戻り値が 0 ⇒ セッションがアクティブの状態
			return endTime;
		}


		public void setDayReturn(String v) {
			dayReturn = v;
		}


		public void setWeekReturn(String v) {
			weekReturn = v;
		}


		public void setMonthReturn(String v) {
			monthReturn = v;
		}
	}
}
