/*
 * Tracks how often each section is viewed per day, week and month, and sends dwell-time and
 * user-count analytics events through the YSmartSensor instance. Session start and end run one
 * after another on a single shared executor. startSession begins timing in SessionManager and
 * stores fresh history strings on the session. endSession stops timing, and once the last activity
 * ends, sendDwellEvent recomputes those strings for the end time, saves them to SharedPreferences,
 * sends the event and resets the session. User-count events read and write the same preference
 * keys on their own executor. A history string has the form date:flags.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SensAnalytics {

	private final String preferencesName = "yssens_preferences";			// SharedPreferences名
	private Context context;												// コンテキスト
	private SharedPreferences preferences;									// preferenceインスタンス
	/**
	 * Registration time in epoch seconds, loaded lazily from YSSensLogger.loadFirstTime; 0 means
	 * not yet loaded or not available, and then __fdt is left out.
	 */
	private long firstTime = 0;												// データ登録日時
	private YSmartSensor sensor;
	private String spaceId;
	
	/**
	 * Shared by every instance, so sessions opened through one SensAnalytics can be closed through
	 * another.
	 */
	private static SessionManager sessionManager = SessionManager.getInstance();
	/**
	 * Static, so start and end tasks from all instances run in submission order; an end can never
	 * overtake the start queued before it.
	 */
	private static final ExecutorService sessionExecutor = Executors.newSingleThreadExecutor();	// セッション開始・終了を順番に実行

	SensAnalytics(){
		// Returning here leaves sensor, spaceId, context and preferences all null, so later
		// preference reads log an error and yield an empty string.
		if (YSmartSensor.getInstance().isStarted() == false) {
			Log.e("YSmartSensor", "スマートセンサーがstart()されていないため、Analytics関連のログは送信できません。");
			return;
		}
		// A missing space id is only logged; construction still goes on.
		if (YSSensLogger.isNotEmpty(YSSensCore.getInstance().getSpaceId()) == false) {
			Log.e("YSmartSensor", "CONFIG_KEY_APP_SPACEIDオプションが指定されていないため、Analytics関連のログは送信できません。");
		}
		// スマートセンサーインスタンスを取得
		sensor = YSmartSensor.getInstance();
		// 設定値取得
		spaceId = YSSensCore.getInstance().getSpaceId();
		context = YSSensCore.getInstance().context;
		// preference取得
		if (context != null) {
			// Mode 0 is Context.MODE_PRIVATE.
			preferences = context.getSharedPreferences(preferencesName, 0);
		}
	}
	
	/**
	 * ログを送信する
	 */
	void sendDwellEvent(final String type, final String subtype, final Long now) {

		// イベント送信
		HashMap<String, String> params = sessionManager.getSessionParams(type, subtype);
		
		String dayPeriodString = "";
		String weekPeriodString = "";
		String monthPeriodString = "";

		// Holds the date:flags string computed when the session started. Recomputing it against
		// the end time adds a new period flag only when the session crossed into a later day.
		String currentDayterm = (String)params.get("__dret");
		if (YSSensLogger.isNotEmpty(currentDayterm)) {
			SimpleDateFormat nowDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			// now is in epoch seconds, as returned by stopTimer, hence the multiplication by 1000.
			dayPeriodString = computeReturnValue(nowDate.format(new Date(now*1000)), currentDayterm, 'd');
		}

		String currentWeekterm = (String)params.get("__wret");
		if (YSSensLogger.isNotEmpty(currentWeekterm)) {
			weekPeriodString = computeReturnValue(formatWeekStart(now*1000), currentWeekterm, 'w');
		}

		String currentMonthterm = (String)params.get("__mret");
		if (YSSensLogger.isNotEmpty(currentMonthterm)) {
			SimpleDateFormat nowDate = new SimpleDateFormat("yyyyMM", Locale.getDefault());
			monthPeriodString = computeReturnValue(nowDate.format(new Date(now*1000)), currentMonthterm, 'm');
		}
		
		// 計算した値を__dret、__wret、__mretパラメータ及びsharedpreferencesに保存
		if (YSSensLogger.isNotEmpty(dayPeriodString)) {
			// The event only gets the flag part after the colon; the preference keeps the full
			// date:flags string for the next computation.
			params.put("__dret", getReturnValue(dayPeriodString));
			savePreference(buildKey(type, subtype, 'd'),dayPeriodString);
		}
		
		if (YSSensLogger.isNotEmpty(weekPeriodString)) {
			params.put("__wret", getReturnValue(weekPeriodString));
			savePreference(buildKey(type, subtype, 'w'),weekPeriodString);
		}

		if (YSSensLogger.isNotEmpty(monthPeriodString)) {
			params.put("__mret", getReturnValue(monthPeriodString));
			savePreference(buildKey(type, subtype, 'm'),monthPeriodString);
		}
		
		// ここで __fdtパラメータを付加
		if (getFirstTime() == 0) {
			// Caches the value so later events skip the load; a loaded 0 is retried on every send.
			setFirstTime(YSSensLogger.loadFirstTime(context));
		}
		Long firstTime = getFirstTime();
		if (firstTime != 0) {
			SimpleDateFormat firstDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			params.put("__fdt", firstDate.format(new Date(firstTime*1000)));
		}
		
		YSSensPageParams psmp = new YSSensPageParams();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			psmp._put(entry.getKey(), entry.getValue());	
		}
		// An empty or missing preference yields "", so the flag is added only for the exact value
		// "1".
		String makeDbFlag = getPreference("makedb");	// DBを再作成するかプリファレンス値を取得
		if (makeDbFlag.equals("1")) {
			psmp._put("__mkdb", "1");
		}
		// The dwell event carries the session parameters plus the recomputed history values, __fdt
		// and __mkdb; flush is requested at once.
		sensor.logEvent("yssensanalytics_dwell", psmp);
		sensor.flush();
		
		// Reset comes after sending so the event still sees this session's timings; reset also
		// copies stopTime into lastStop for the next session.
		sessionManager.clearSession(type, subtype);
	}
	
	
	/**
	 * セッションを開始し、滞在時間の計測を開始する
	 */
	void startSession(final String type, final String subtype) {
		
		// ディスクの読み込みが発生するため、別スレッドで実施
		sessionExecutor.execute(new Runnable() {
		    @Override
		    public void run() {

				// Any exception is logged here, so one bad task does not stop the shared executor
				// from running later ones.
				try {
					
					// 必須パラメータ確認
					if (YSSensLogger.isNotEmpty(spaceId) == false) {
						YSSensLogger.logDebug("CONFIG_KEY_APP_SPACEIDオプションが指定されていないため、Analytics関連のログは送信できません。");
					}

					// セッション開始
					long strtts = sessionManager.startTimer(type, subtype);
					// startTimer returns a nonzero start time only when this is the first open
					// activity of the session; nested starts skip the history computation.
					if (strtts != 0) {
						YSSensLogger.logDebug("新規セッションが開始されました。滞在時間の計測を開始します。（type = " + type+", subtype = " + subtype + "）");

						// 表示回数計算（日別）
						SimpleDateFormat nowDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
						String currentValue = nowDate.format(new Date(strtts*1000));
						// Values are computed from the preferences and kept on the session only;
						// nothing is written to preferences until sendDwellEvent.
						String relaodDayValue = getPreference(buildKey(type, subtype, 'd'));
						String returnDayValue = computeReturnValue(currentValue, relaodDayValue, 'd');
						sessionManager.setDayReturn(type, subtype, returnDayValue);
						
						// 表示回数計算（週別）
						String relaodWeekValue = getPreference(buildKey(type, subtype, 'w'));
						String weekCurrentValue = formatWeekStart(strtts * 1000);
						String returnWeekValue = computeReturnValue(weekCurrentValue, relaodWeekValue, 'w');
						sessionManager.setWeekReturn(type, subtype, returnWeekValue);
						
						// 表示回数計算（月別）
						SimpleDateFormat nowMonth = new SimpleDateFormat("yyyyMM", Locale.getDefault());
						String monthCurrentValue = nowMonth.format(new Date(strtts * 1000));
						String relaodMonthValue = getPreference(buildKey(type, subtype, 'm'));
						String returnMonthValue = computeReturnValue(monthCurrentValue, relaodMonthValue, 'm');
						sessionManager.setMonthReturn(type, subtype, returnMonthValue);
					}
					
				} catch (Exception e) {
					YSSensLogger.logError("YSSensAnalytics.sessionActive", e);
				}
		    }
		});
	}


	/**
	 * fdtに値をセットする
	 * 
	 * @param firstTime 時刻
	 */
	void setFirstTime(Long firstTime) {
		this.firstTime = firstTime;
	}

	/**
	 * fdtの値を取得する
	 * 
	 * @return fdtに指定する値
	 */
	Long getFirstTime() {
		return firstTime;
	}
	
	/**
	 * 滞在時間計測を終了する
	 * 
	 * @param type セクションの種類
	 * @param subtype セクション毎のユニークな識別子
	 */
	void endSession(final String type, final String subtype) {
	
		// ディスクの読み込みが発生するため、別スレッドで実施
		sessionExecutor.execute(new Runnable() {
		    @Override
		    public void run() {
				
				try {
					// 必須パラメータ確認
					if (YSSensLogger.isNotEmpty(spaceId) == false) {
						YSSensLogger.logDebug("CONFIG_KEY_APP_SPACEIDオプションが指定されていないため、Analytics関連のログは送信できません。");
					}
					
					// セッション停止
					Long now = sessionManager.stopTimer(type, subtype);
					// Zero means the session still has open activities or was not found, so no
					// event is sent.
					if (now != 0) {
						YSSensLogger.logDebug("セッションが終了しました。滞在時間の計測を終了してログを送信します。（type = " + type+", subtype = " + subtype + "）");
						try {
							// Interrupted or failed sleeps are ignored; the event is sent
							// regardless.
							Thread.sleep(100);
						} catch (Exception e) { }
						// Runs on the session executor, so the send and the session reset finish
						// before any queued start for the same section.
						sendDwellEvent(type, subtype, now);
					}
		
				} catch (Exception e) {
					YSSensLogger.logError("YSSensAnalytics.sessionActive", e);
				}
		    }
		});
	}

	/**
	 * preferenceにデータを保存する
	 * 
	 * @param key キー
	 * @param value 保存値
	 */
	void savePreference(String key,String value) {
		
		try {
			if (preferences == null) {
				throw new Exception("preference instance is null.");
			}

			// preference設定
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				 preferences.edit().putString(key, value).apply();
			} else {
				 preferences.edit().putString(key, value).commit();
			}
			
		} catch (Exception e) {
			// Failures, including a null preferences object, are logged and swallowed, so callers
			// continue without the value being stored.
			YSSensLogger.logError("YSSensAnalyticsImple.updatePreferences", e);
		}
	}
	
	/**
	 * preferenceからデータを取得する
	 * 
	 * @param key キー
	 * @return 保存された値
	 *
	 */
	String getPreference(String key) {
		
		// Returned unchanged when preferences is null or the read fails, so callers always get a
		// non-null string.
		String relaod = "";
		try {
			if (preferences == null) {
				throw new Exception("preference instance is null.");
			}

			// preferenceからデータ取得
			relaod = preferences.getString(key, "");

		} catch (Exception e) {
			YSSensLogger.logError("YSSensAnalyticsImple.getDataFromPreferences", e);
		}
		return relaod;
	}
	
	/**
	 * preferenceのkey構築用メソッド
	 *
	 * @param host 可変となるhost値
	 * @param path 可変となるpath値
	 * @param ctrl d => day、w => week、m => month
	 * @return 可変値
	 */
	static String buildKey(String host, String path, char ctrl) {

		// Example: host "widget", path "top", ctrl 'd' gives "widget_top_d"; an empty host becomes
		// "app", an empty path adds nothing, and the suffix is added only when isValidChar accepts
		// ctrl.
		StringBuilder snd = new StringBuilder();
		// host(__typeパラメータ)
		if(YSSensLogger.isNotEmpty(host)) {
			snd.append(host);
		} else {
			// 識別子がない場合、デフォルト値を設定する
			snd.append("app");
		}
		// path(__stypeパラメータ)
		if(YSSensLogger.isNotEmpty(path)) {
			snd.append("_").append(path);
		}
		// __dret、__wret、__mretパラメータ
		if(YSSensLogger.isValidChar(ctrl)) {
			snd.append("_").append(ctrl);
		}
		return snd.toString();
	}

	/**
	 * セッション計測基盤の取得のみで利用する
	 * 
	 * key構築用メソッド
	 *
	 * @param host 可変となるhost値
	 * @param path 可変となるpath値
	 */
	static String buildBaseKey(String host, String path) {

		// Same form as buildKey without the period suffix; SessionManager uses it as the session
		// map key, e.g. "widget_top".
		StringBuilder snd = new StringBuilder();
		// host(__typeパラメータ)
		if(YSSensLogger.isNotEmpty(host)) {
			snd.append(host);
		} else {
			// 識別子がない場合、デフォルト値を設定する
			snd.append("app");
		}
		// path(__stypeパラメータ)
		if(YSSensLogger.isNotEmpty(path)) {
			snd.append("_").append(path);
		}
		return snd.toString();
	}

	/**
	 * 文字列を__dret、__wret、__mretに埋め込むフォーマットに変換して返す
	 *
	 * @param key プリファレンスに保存されたデータ
	 */
	String getReturnValue(String key) {

		// The limit of -1 keeps trailing empty parts, so "date:" yields an empty counter. A value
		// with no colon or with more than one colon yields "".
		String[] splitDwellret =  key.split(":", -1); 
		if (splitDwellret.length == 2) {
			return splitDwellret[1];
		}

		return "";
	}

	/**
	 * preferenceから持ってきた文字列を元に「:」区切りで日付と値を返す。
	 *
	 * @param currentValue 本日日付
	 * @param reloadValue プリファレンスに保存された値
	 * @return 次回__dretに埋め込む値
	 */
	String computeReturnValue(String currentValue, String reloadValue, char ctrl) {

		String storageDate = "";
		String accessCounter = "";
		
		// A stored value with no colon is taken as a bare date with no flags; one with two or more
		// colons leaves both date and flags empty.
		if (YSSensLogger.isNotEmpty(reloadValue)) {
			String[] splitDrdws =  reloadValue.split(":", -1);
			// split(先頭値の取得：XXXXにあたる)
			if(splitDrdws.length == 2) {
				// ":"を含む場合
				storageDate = splitDrdws[0];
				accessCounter = splitDrdws[1];
			} else if(splitDrdws.length == 1) {
				// ":"が含まれない場合
				storageDate = splitDrdws[0];
			}
		}

		// 値を初期化
		String returnVal = "";
		// Any ctrl other than d, w or m returns "".
		if((ctrl == 'd') || (ctrl == 'w')) {
			returnVal = buildPeriodString(currentValue, storageDate, accessCounter, ctrl);
		} else if(ctrl == 'm') {
			returnVal = buildMonthPeriodString(currentValue, storageDate, accessCounter);
		}
		return returnVal;
	}

	/**
	 * 日付がyyyyMM形式でない場合空を返す
	 * また、プリファレンス値が空の場合は置き換える
	 *
	 * @param currentMonth 本日日付
	 * @param storageMonth プリファレンスに保存された日付文字列
	 * @param accessCounter プリファレンスに保存された表示回数文字列
	 */
	String buildMonthPeriodString(String currentMonth, String storageMonth, String accessCounter) {

		String returnDate = "";
		// An empty string comes back when any date or the counter fails its YSSensLogger check.
		if ((YSSensLogger.isValidDate(currentMonth, "yyyyMM")) && (YSSensLogger.isValidDate(storageMonth, "yyyyMM")) && (YSSensLogger.isValidCounter(accessCounter))){
			if (currentMonth.length() == 6) {
				
				// With no stored month the result is just the current month with no flags.
				if ((YSSensLogger.isNotEmpty(storageMonth)) && (storageMonth.length() == 6)) {
					// 表示した年、月を取得
					int storageYear = Integer.valueOf(storageMonth.substring(0, 4));
					int storageMonthsOfDate = Integer.valueOf(storageMonth.substring(4, 6));

					// 現在、表示した年、月を取得
					int nowYear = Integer.valueOf(currentMonth.substring(0, 4));
					int nowMonthsOfDate = Integer.valueOf(currentMonth.substring(4, 6));
					
					// Months elapsed across years: e.g. storing November of one year and viewing
					// February of the next gives 1*12 + (2-11) = 3.
					int monthOfDiff = (nowYear - storageYear) * 12 + (nowMonthsOfDate - storageMonthsOfDate);
					
					StringBuilder snd = new StringBuilder(14);
					snd.append(currentMonth + ":");
					// Writes monthOfDiff digits, all 0 except a final 1. For a gap of 3 and old
					// flags "10", this gives "yyyyMM:00110". A gap of 0 or less adds nothing, so
					// the old flags stay as they were.
					for (short i=1; i <= monthOfDiff; i++) {
						if (i == monthOfDiff) {
							snd.append("1");
						} else {
							snd.append("0");
						}
					}
					snd.append(accessCounter);
					
					// 必要に応じてカウンタ値（文字列）を丸める
					returnDate = snd.toString();
					// Keeps at most 21 characters: the 7-character "yyyyMM:" prefix plus 14 month
					// flags, dropping the oldest flags at the end.
					if (returnDate.length() > 21){
						returnDate = returnDate.substring(0, 21);
					}
					
				} else {
					// 値が空の場合置き換え
					returnDate = currentMonth;
				}
			}
		}
		return returnDate;
	}
	

	/**
	 * 
	 * @param currentValue 本日日付
	 * @param reloadValue プリファレンスに保存された日付
	 * @param accessCounter 過去のカウンタ情報
	 * @param ctrl d => day、w => week
	 */
	String buildPeriodString(String currentValue, String reloadValue, String accessCounter, char ctrl) {

		String returnDate = "";
		if((YSSensLogger.isValidDate(currentValue, "yyyyMMdd")) && (YSSensLogger.isValidDate(reloadValue, "yyyyMMdd")) && (YSSensLogger.isValidCounter(accessCounter))){
			
			// 制御文字で処理を分岐
			int counter = 0;
			int fromMillisecDate = 0;
			if(ctrl == 'd') {
				// counter is the maximum result length: 9 characters of "yyyyMMdd:" plus 93 day
				// flags, or plus 14 week flags for 'w'. fromMillisecDate is the period length in
				// seconds.
				counter = 102;
				fromMillisecDate = 24*60*60;
			} else if(ctrl == 'w') {
				counter = 23;
				fromMillisecDate = 7*24*60*60;
			}
	
			// 最終表示日時が存在したら以下を実行
			if (YSSensLogger.isNotEmpty(reloadValue)) {
				// 秒単位で日付の差分を取得
				Long diffDate = (parseTimestamp(currentValue + "000000") - parseTimestamp(reloadValue + "000000"));
				// A gap of zero, such as a second view on the same day or week, keeps the old
				// flags unchanged under the new date.
				if(diffDate <= 0) {
					// 値が0以下（想定はされないケース）
					returnDate = currentValue + ":" + accessCounter;
				} else {
					// 日付の差分を取得
					short getDiff = (short) Math.floor(diffDate / fromMillisecDate);
					// 期間内に画面を表示しているかも構築文字列として維持
					StringBuilder sndList = new StringBuilder(counter);
					sndList.append(currentValue).append(":");
					// Three elapsed days with old flags "1" give "yyyyMMdd:0011": two 0s for days
					// without a view, then a 1 for today, followed by the older history.
					for(short i=1; i <= getDiff; i++) {
						if (i == getDiff) {
							// 最終値の挿入
							sndList.append("1");
						} else {
							// 埋め込み
							sndList.append("0");
						}
					}
					// 過去表示日時からのカウンタを付加
					sndList.append(accessCounter);
					
					// 必要に応じてカウンタ値（文字列）を丸める
					returnDate = sndList.toString();
					// Truncating from the end drops the oldest flags once the length cap is
					// reached.
					if (returnDate.length() > counter){
						returnDate = returnDate.substring(0, counter);
					}
				}
			} else {
				// プリファレンス値が存在しない場合は、現在日付情報を構築
				returnDate = currentValue;
			}
		}
		return returnDate;
	}
	
	/**
	 * ユーザー数計測のログを送信
	 * @param type セクションの種類
	 * @param subtype セクション毎のユニークな識別子
	 * @param params2 追加パラメータ
	 */
	void sendUserCountEvent(final String type, final String subtype, final HashMap<String, String> params2) {
		// Each call gets its own executor, so user-count events are not ordered against session
		// tasks or against each other.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
		    @Override
		    public void run() {
				try {
					// 必須パラメータ確認
					if (YSSensLogger.isNotEmpty(spaceId) == false) {
						YSSensLogger.logDebug("CONFIG_KEY_APP_SPACEIDオプションが指定されていないため、Analytics関連のログは送信できません。");
					}
		
					// PsmParam生成
					YSSensPageParams psmp = new YSSensPageParams();
					// 必須パラメータ
					psmp._put("__type", type);
					if (YSSensLogger.isNotEmpty(subtype)){
						psmp._put("__stype", subtype);
					}
					// オプションパラメータ
					Long nowLong = System.currentTimeMillis();
					
					// 表示回数計算（日別）
					SimpleDateFormat nowDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
					String currentValue = nowDate.format(new Date(nowLong));
					String relaodDayValue = getPreference(buildKey(type, subtype, 'd'));
					String returnDayValue = computeReturnValue(currentValue, relaodDayValue, 'd');

					// 表示回数計算（週別）
					String relaodWeekValue = getPreference(buildKey(type, subtype, 'w'));
					String weekCurrentValue = formatWeekStart(nowLong);
					String returnWeekValue = computeReturnValue(weekCurrentValue, relaodWeekValue, 'w');
					
					// 表示回数計算（月別）
					SimpleDateFormat nowMonth = new SimpleDateFormat("yyyyMM", Locale.getDefault());
					String monthCurrentValue = nowMonth.format(new Date(nowLong));
					String relaodMonthValue = getPreference(buildKey(type, subtype, 'm'));
					String returnMonthValue = computeReturnValue(monthCurrentValue, relaodMonthValue, 'm');
					
					// ログ送信処理
					// 計算した値を__dret、__wret、__mretパラメータ及びsharedpreferencesに保存
					if (YSSensLogger.isNotEmpty(returnDayValue)) {
						psmp._put("__dret", getReturnValue(returnDayValue));
						// Each new history string is saved right away, so the next user-count or
						// session start for the same key builds on it.
						savePreference(buildKey(type, subtype, 'd'),returnDayValue);
					}
					
					if (YSSensLogger.isNotEmpty(returnWeekValue)) {
						psmp._put("__wret", getReturnValue(returnWeekValue));
						savePreference(buildKey(type, subtype, 'w'),returnWeekValue);
					}

					if (YSSensLogger.isNotEmpty(returnMonthValue)) {
						psmp._put("__mret", getReturnValue(returnMonthValue));
						savePreference(buildKey(type, subtype, 'm'),returnMonthValue);
					}

					
					// ここで __fdtパラメータを付加
					if (getFirstTime() == 0) {
						setFirstTime(YSSensLogger.loadFirstTime(context));
					}
					Long firstTime = getFirstTime();
					if (firstTime != 0) {
						SimpleDateFormat firstDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
						psmp._put("__fdt", firstDate.format(new Date(firstTime*1000)));
					}

					// Added after the built-in parameters, so a caller key with the same name
					// replaces the computed value.
					if (params2 != null) {
						for (Map.Entry<String, String> e : params2.entrySet()) {
							psmp._put(e.getKey(), e.getValue());
						}
					}
					
					String makeDbFlag = getPreference("makedb");	// DBを再作成するかプリファレンス値を取得
					if (makeDbFlag.equals("1")) {
						psmp._put("__mkdb", "1");
					}
					
					sensor.logEvent("yssensanalytics_usercount", psmp);
					sensor.flush();


				} catch (Exception e) {
					YSSensLogger.logError("YSSensAnalytics.sendCountUserEventLog", e);
				}
		    }
		});
	}
	
	/**
	 * ウィジェットのユーザー数計測ログを送信
	 * @param subtype セクション毎のユニークな識別子
	 * @param appWidgetId ウィジェットID
	 */
	void sendWidgetCount(String subtype, int appWidgetId) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The widget id travels as __cntid, and "widget" is used as the section type.
		params.put("__cntid", Integer.toString(appWidgetId));
		sendUserCountEvent("widget", subtype, params);
	}


	/**
	 * ウィジェット毎にユーザー数計測ログを送信
	 * @param subtype セクション毎のユニークな識別子
	 * @param appWidgetIds ウィジェットIDの配列
	 */
	void sendWidgetCounts(String subtype, int[] appWidgetIds) {
		// One separate user-count event, each with its own executor, is sent per widget id.
		for (int appWidgetId : appWidgetIds) {
			sendWidgetCount(subtype, appWidgetId);
		}
	}
	
	// タイムスタンプをLong値に変換(yyyyMMddHHmmss -> unix time)
	Long parseTimestamp(String str) {
		Long unixtime = 0L;
		
		// Only 14-character input is parsed; anything else returns 0.
		if (YSSensLogger.isNotEmpty(str) && str.length() == 14) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
				// Strict parsing rejects out-of-range fields such as a 13th month, giving 0
				// instead of a rolled-over date.
				sdf.setLenient(false);
				Date d = sdf.parse(str);
				// Converted to epoch seconds to match the period lengths used in
				// buildPeriodString.
				unixtime = d.getTime() / 1000;
			} catch (ParseException e) {
				unixtime = 0L;
			}
		}
		return unixtime;
	}
	
	// 月曜始まりの週初めの日を取得する
	String formatWeekStart(Long nowlong) {
		// Calendarの初期設定はlocale依存のため、週初めを月曜日に設定
		Calendar cal = Calendar.getInstance();
		// Set before moving the day, so DAY_OF_WEEK moves within a Monday-to-Sunday week: a Sunday
		// moves back six days, not forward one.
		cal.setFirstDayOfWeek(Calendar.MONDAY);

		// 現在日付の週の月曜日に設定
		cal.setTimeInMillis(nowlong);
		// The time of day is kept; only the yyyyMMdd part of this Monday is returned.
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

		SimpleDateFormat nowDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Date date = cal.getTime();
		return nowDate.format(new Date(date.getTime()));
	}
}
