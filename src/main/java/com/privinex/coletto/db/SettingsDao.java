/*
 * Key-value settings in the settings table, through DaoCommon's database. Each getter runs one
 * SELECT by name and returns the default when there is no row or the value is NULL. Saves go
 * through replace, which is INSERT OR REPLACE. Booleans are stored as 1 or 0, and
 * getHiddenGoogleCalendarIds relies on that.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 設定 (テーブル settings: name, value) の読み書き。
 * 値は保存した型のまま入り、int と long は互いに読み出せる。
 */
public class SettingsDao extends DaoCommon {

	private static final String DISPLAY_CAL_KEY = "display_cal_key_";

	public SettingsDao(Context context) {
		super(context);
	}

	private Cursor query(String key) {
		return database.rawQuery("SELECT value FROM settings WHERE name = ?", new String[] { key });
	}

	public int getInt(String key, int defaultValue) {
		// Truncates to int: a stored 2147483648 reads as -2147483648.
		return (int) getLong(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		Cursor cursor = query(key);
		try {
			// Only the first row counts, and a NULL value falls back to the default just like a
			// missing key.
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getLong(0);
			}
			return defaultValue;
		} finally {
			cursor.close();
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Cursor cursor = query(key);
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				// Reads both storage forms: text "true" in any case is true and other text is
				// false, while a number is true when it is not zero.
				if (cursor.getType(0) == Cursor.FIELD_TYPE_STRING) {
					return Boolean.parseBoolean(cursor.getString(0));
				}
				return cursor.getLong(0) != 0;
			}
			return defaultValue;
		} finally {
			cursor.close();
		}
	}

	public String getString(String key, String defaultValue) {
		Cursor cursor = query(key);
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				// An INTEGER value comes back as its text, so a stored 1 gives "1".
				return cursor.getString(0);
			}
			return defaultValue;
		} finally {
			cursor.close();
		}
	}

	private boolean save(String key, ContentValues values) {
		values.put("name", key);
		return database.replace("settings", null, values) != -1;
	}

	public boolean save(String key, int value) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		return save(key, values);
	}

	public boolean save(String key, long value) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		return save(key, values);
	}

	public boolean save(String key, boolean value) {
		ContentValues values = new ContentValues();
		// Stored as 1 or 0 rather than as text, so the value = 0 query in
		// getHiddenGoogleCalendarIds finds the false entries.
		values.put("value", value ? 1 : 0);
		return save(key, values);
	}

	public boolean save(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		return save(key, values);
	}

	/**
	 * 非表示に設定されたGoogleカレンダー (display_cal_key_<ID> が false) のIDを取得する
	 */
	public int[] getHiddenGoogleCalendarIds() {
		List<Integer> ids = new ArrayList<Integer>();
		// The id is whatever follows the prefix in the name, so "display_cal_key_12" gives 12. The
		// ids come back in cursor order, unsorted.
		Cursor cursor = database.rawQuery("SELECT name FROM settings WHERE name LIKE ? AND value = 0",
				new String[] { DISPLAY_CAL_KEY + "%" });
		try {
			while (cursor.moveToNext()) {
				ids.add(Integer.valueOf(cursor.getString(0).substring(DISPLAY_CAL_KEY.length())));
			}
		} finally {
			cursor.close();
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}
}
