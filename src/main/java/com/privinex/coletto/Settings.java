/*
 * Keeps app settings in one shared instance over SettingsDao. The week start day and the seven
 * day-off flags are read into fields when the instance is built, and their setters write both the
 * DAO and the field. The constructor also parses the holiday list from resources into a map keyed
 * by millisecond time, and stores the installed version code as the initial version when none is
 * stored. Theme and the CSV of hidden calendar ids are cached in fields; other values are read
 * from the DAO on each call. The generic load and save overloads swallow exceptions, returning the
 * default or printing the trace.
 */
package com.privinex.coletto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.privinex.coletto.db.SettingsDao;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * アプリ起動時にDBから読み出したり編集した値を保持しておいたり、
 * 変更されたらDBに書き込む、
 * などの機能を持つSingletonクラス
 *
 */
public class Settings {

    private Context context;

	private final SettingsDao settingsDao;

	/**
	 * Set by the first getInstance and cleared by close, so the next getInstance builds a new
	 * instance and reloads from the DAO.
	 */
	private static Settings instance = null;

	/**
	 * Its length sizes dayOffs. load uses the same pattern, first and last entries true, as its
	 * fallback values.
	 */
	private static final boolean[] defaultDayOffs = new boolean[] { true,
			false, false, false, false, false, true };
	/**
	 * -1 means the theme has not been cached yet.
	 */
	private int theme = -1; // キャッシュ用，直接参照するときは必ずget()

	/**
	 * Indexed by day of week minus one, so the valid days are 1 to 7. Any other value throws
	 * ArrayIndexOutOfBoundsException in isDayOff, setDayOff and toggleDayOff.
	 */
	private final boolean[] dayOffs = new boolean[defaultDayOffs.length];
	private int startDayOfWeek = Calendar.SUNDAY;

	/**
	 * The Context from the first call is kept by the instance; later calls ignore their argument.
	 */
	public static Settings getInstance(Context context) {
		if (instance == null) {
			instance = new Settings(context);
		}
		return instance;
	}

	private Settings(Context context) {
		this.context = context;

		settingsDao = new SettingsDao(context);

		// Fills startDayOfWeek and dayOffs from the DAO before the holiday and version setup.
		load();

		// リソースに定義されている祝日の読み込み
		getHolidayInfo();

		setInitVersion(context);
	}

	public void close() {
		instance = null;
	}

	public void ensureOpenDB() {
		settingsDao.open();
	}

	// =================================================
	// セットアップ状況・曜日設定
	// =================================================
	public void initialize() {
		// Goes through the save overload that swallows exceptions, so a failed write leaves
		// isInitialized false.
		save("is_initialized", true);
	}

	public boolean isInitialized() {
		return load("is_initialized", false);
	}

	/**
	 * 現バージョンを取得
	 * @return
	 */
	private int getCurrentVersion(Context context) {
		// Stays 0 if the package is not found, and setInitVersion would then store that 0.
		int version = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 初期インストーラバージョンを取得する
	 * @return 初期インストーラバージョン
	 */
	public int getInitVersion() {
		return (int) settingsDao.getInt("initial_version_code_key", 0);
	}

	/**
	 * 初期version保存（初回起動時に最新versionがセットされている）
	 */
	private void setInitVersion(Context context) {
		// 0 or less means nothing is stored yet, since the read default is 0. The installed
		// version is written once, and later installs keep the first value.
		if (getInitVersion() <= 0) {
			int version = getCurrentVersion(context);
			settingsDao.save("initial_version_code_key", version);
		}
	}

	private Map<Long, String> holidays = null;

	@SuppressLint("SimpleDateFormat")
	private void getHolidayInfo() {
		if (holidays == null) {
			holidays = new HashMap<Long, String>();
			for (String holidayStr : context.getResources().getStringArray(R.array.holidays)) {
				// Each entry is split at the first comma only, so the name part may contain
				// commas. The date part must have three hyphen-separated numbers: year, month and
				// day.
				String[] items = holidayStr.split(",", 2);
				if (items.length != 2) {
					// A malformed entry stops the instance from being built, with this exception.
					throw new IllegalStateException("Invalid holiday value: " + holidayStr);
				}

				String[] dates = items[0].split("-");
				// Subtracting one turns the month into Calendar's zero-based month, so a month of
				// 1 becomes index 0.
				Calendar c = DateUtil.createCalender(Integer.valueOf(dates[0]), Integer.valueOf(dates[1]) - 1,
						Integer.valueOf(dates[2]));
				DateUtil.setToFirstOfDay(c);
				// Keys are the millisecond time after setToFirstOfDay, so isHoliday and
				// getHolidayName only match values normalized the same way. A later entry for the
				// same date replaces the earlier name.
				holidays.put(c.getTimeInMillis(), items[1]);
			}
		}
	}

	/**
	 * 渡された日付が祝日かどうかを判定する.
	 * 
	 * @param dateInMills
	 *            日付
	 * @return 祝日の時 true
	 */
	public boolean isHoliday(long dateInMills) {
		return holidays.containsKey(dateInMills);
	}
	
	/**
	 * 渡された日付の祝日名を取得する.
	 * 
	 * @param dateInMills
	 *            日時
	 * @return 祝日名
	 */
	public String getHolidayName(long dateInMills) {
		// Returns null for a date that is not a holiday.
		return holidays.get(dateInMills);
	}

	public boolean isDayOff(Calendar c) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), which maps to indexes 0 to 6.
		int dayOfTheWeek = c.get(Calendar.DAY_OF_WEEK);
		return dayOffs[dayOfTheWeek - 1];
	}

	/**
	 * 任意の曜日(1-7: 日-土）が休日指定か否かを取得
	 * @param week 1-7（日-土）
	 * @return 休日指定かどうか
	 */
	public boolean isDayOff(int week) {
		return dayOffs[week - 1];
	}

	/**
	 * 休日のon/off値を外部から書き換えるAPI
	 * @param week 曜日
	 * @param isHoliday 休日かどうか
	 */
	public void setDayOff(int week, boolean isHoliday) {
		// Key is dayOff- plus the 1-based day, the same keys load reads. The DAO is written before
		// the cached flag.
		settingsDao.save("dayOff-"+week, isHoliday);
		dayOffs[week -1] = isHoliday;
	}
	
	/**
	 * 休日のon/off値を反転する（外部からの抽象化のためのAPI）
	 * @param week
	 */
	public void toggleDayOff(int week) {
		setDayOff(week, !dayOffs[week -1]);
	}
	
	public int getStartDayOfWeek() {
		return startDayOfWeek;
	}

	/**
	 * 週のはじまりを設定する.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param startDayOfWeek
	 *            週のはじまり
	 */
	public void setStartDayOfWeek(Context context, int startDayOfWeek) {
		// load reads this key back with default 1, which is Calendar.SUNDAY, like the field's
		// initial value.
		settingsDao.save("startDayOfWeek", startDayOfWeek);
		this.startDayOfWeek = startDayOfWeek;
	}

	// =================================================
	// 通知設定情報
	// =================================================
	/**
	 * 通知時間を保存する
	 * @param second 通知時間
	 * @return 書き込み成功
	 */
	public boolean setAlarmTime(int second) {
		return settingsDao.save("alarm_time", second);
	}

	/**
	 * 
	 * @return 通知時間
	 */
	public int getAlarmTime() {
		// Read as a long with default 300000, then cast to int.
		return (int) settingsDao.getLong("alarm_time", 300000);
	}

	public int getReminderType() {
		return settingsDao.getInt("reminderType", 10);
	}
	public void setReminderType(Context context, int type) {
		settingsDao.save("reminderType", type);
	}

	public boolean getListPhotoEnabled() {
		return settingsDao.getBoolean("list_pic_enabled", true);
	}

	public boolean setListPhotoEnabled(boolean enabled) {
		return settingsDao.save("list_pic_enabled", enabled);
	}

	/**
	 * 横画面の月一覧にてノートモード or カレンダーモードの値をセットする.
	 * 
	 * @param noteMode true ノートモード, false カレンダーモード
	 * @return 書き込み成功
	 */
	public boolean setMonthContentsBoardMode(boolean noteMode) {
		return settingsDao.save("contents_init_key", noteMode);
	}

	/**
	 * 横画面の月一覧にてノートモード or カレンダーモードの値を取得.
	 * 
	 * @return 現在のモード: true ノートモード, false カレンダーモード
	 */
	public boolean getMonthContentsBoardMode() {
		return settingsDao.getBoolean("contents_init_key", false);
	}

	// =================================================
	// テーマ設定
	// =================================================
	/**
	 * テーマの保存
	 */
	public void setTheme(int theme) {
		// The cache is updated first, so later getTheme calls return this value without reading
		// the DAO.
		this.theme = theme;
		settingsDao.save("theme_key", theme);
	}

	/**
	 * テーマの取得
	 */
	public int getTheme() {
		// -1 means not cached. The DAO value is returned but not stored in the cache, so each call
		// reads again until setTheme.
		return theme == -1 ? (int) settingsDao.getLong("theme_key", 0) : theme;
	}

	// =================================================
	// 表示カレンダーの設定
	// =================================================
	/**
	 * 表示カレンダーの設定をいじる
	 * 
	 * @param calId
	 *            カレンダーID
	 * @param isDisplay
	 *            表示するか
	 */
	public void setDisplayCalendar(long calId, boolean isDisplay) {
		settingsDao.save("display_cal_key_" + calId, isDisplay);
		// Clearing the cache makes the next getHiddenGoogleCalCsv rebuild it from the DAO.
		hiddenGoogleCalCsv = null;
	}

	/**
	 * カレンダーIDから表示設定を取得
	 * @param calId カレンダーID
	 * @return bool
	 */
	public boolean isDisplayCalendar(long calId) {
		return settingsDao.getBoolean("display_cal_key_" + calId, true);
	}

	private String hiddenGoogleCalCsv = null;

	/**
	 * 設定上非表示とされているgoogleカレンダーIDをカンマ区切りCSVとして取得
	 * @return カンマ区切りcsv
	 */
	public String getHiddenGoogleCalCsv() {
		// Built once per cache reset: ids 3, 7 and 9 give 3,7,9. An empty id array gives an empty
		// string, which is still cached because it is not null.
		if (hiddenGoogleCalCsv == null) {
			hiddenGoogleCalCsv ="";

			int[] calIds = settingsDao.getHiddenGoogleCalendarIds();

			for(int i = 0; i < calIds.length; i++) {
				if (i != 0) hiddenGoogleCalCsv += ",";
				hiddenGoogleCalCsv += calIds[i];
			}
			return hiddenGoogleCalCsv;
		} else {
			return hiddenGoogleCalCsv;
		}
	}

	public int[] getHiddenGoogleCalIds() {
		return settingsDao.getHiddenGoogleCalendarIds();
	}

	/**
	 * 設定情報をロード．
	 * 
	 */
	public void load() {
		// Default 1 equals Calendar.SUNDAY.
		startDayOfWeek = (int) settingsDao.getLong("startDayOfWeek", 1);

		for (int i = 0; i < dayOffs.length; i++) {
            String key = "dayOff-" + (i + 1);
            // Index 0 (Sunday) and the last index (Saturday) default to day off; the other days
            // default to not off.
            if (i == 0 || (i + 1) == dayOffs.length) {
                dayOffs[i] = settingsDao.getBoolean(key, true);
            } else {
                dayOffs[i] = settingsDao.getBoolean(key, false);
            }
		}
	}

	public int load(String key, int defaultValue) {
		try {
			// Any DAO exception falls back to the given default, here and in the other load
			// overloads.
			return (int) settingsDao.getInt(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public long load(String key, long defaultValue) {
		try {
			return (long) settingsDao.getLong(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean load(String key, boolean defaultValue) {
		try {
			return settingsDao.getBoolean(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String load(String key, String defaultValue) {
		try {
			return settingsDao.getString(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void save(String key, int value) {
		try {
			// Failures are only printed, so callers get no signal, unlike setAlarmTime, which
			// returns the DAO result.
			settingsDao.save(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void save(String key, long value) {
		try {
			settingsDao.save(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void save(String key, boolean value) {
		try {
			settingsDao.save(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void save(String key, String value) {
		try {
			settingsDao.save(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
