/*
 * Reads calendar rows from the platform calendar provider and turns each into a CalendarInfoHolder
 * with id, display name, colour and access level. Every public lookup funnels into
 * getCalendarBase. That method runs one query on the calendars URI with the column set picked at
 * construction, sorted by id, and maps each row through the small column readers. The access level
 * is stored in the holder's colorIndex field, which isEditable then compares with the owner,
 * editor and contributor codes.
 */
package com.privinex.coletto.schedule.google;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.privinex.coletto.schedule.CalendarInfoHolder;

public class GoogleCalendarsDao {
	private ContentResolver contentResolver;
	private CalendarColumns columns;

	public GoogleCalendarsDao(Context context) {
		columns = CalendarColumns.getColumns();
		contentResolver = context.getContentResolver();
	}

	@SuppressLint("NewApi")
	public static Uri getCalendarsUri() {
		return Build.VERSION.SDK_INT >= 14 ?
				CalendarContract.Calendars.CONTENT_URI :
					Uri.parse("content://com.android.calendar/calendars");
	}

	/**
	 * Returns true only when the calendar exists and its access level, held in colorIndex, equals
	 * one of the three write-capable codes. A missing calendar or a failed query gives false.
	 */
	public boolean isEditable(long calendarId) {
		CalendarInfoHolder calendar = getCalendarById(calendarId);
		if (calendar != null) {
			int access = calendar.colorIndex;
			// カレンダーの編集権限の判定
			if (access == columns.accessOwner || access == columns.accessEditor || access == columns.accessContributor) {
				return true;
			}
		}
		return false;
	}

	@SuppressLint("InlinedApi")
	public CalendarInfoHolder getCalendarById(long calendarId) {
		// Returns the first row of the id query, or null when the query failed or matched nothing.
		CalendarInfoHolder[] calendarInfoHolder = getCalendarBase(columns.idColumn + " = ?",
				new String[] {String.valueOf(calendarId)});
		return calendarInfoHolder != null && calendarInfoHolder.length > 0 ?
				calendarInfoHolder[0] : null;
	}

	public CalendarInfoHolder[] getAllCalendar() {
		return getCalendarBase("", new String[0]);
	}

	public CalendarInfoHolder[] getGlobalCalendar() {
		return getAllCalendar();
	}

	/**
	 * Builds a literal IN list instead of bound arguments, e.g. "calendar_access_level IN
	 * (700,600,500)" on API 14 and later.
	 */
	public CalendarInfoHolder[] getEditableCalendar() {
		return getCalendarBase(new StringBuilder()
		.append(columns.accessLevelColumn).append(" IN (")
		.append(String.valueOf(columns.accessOwner)).append(",")
		.append(String.valueOf(columns.accessEditor)).append(",")
		.append(String.valueOf(columns.accessContributor)).append(")")
		.toString(), new String[0]);
	}

	/**
	 * Returns null, not an empty array, when the query throws a NullPointerException or yields no
	 * cursor. The array is sized from getCount and filled by advancing the cursor once per slot.
	 * The finally block closes the cursor even if a column read throws.
	 */
	private CalendarInfoHolder[] getCalendarBase(String where, String[] args) {
		String[] columnArray = new String[0]; // all
		Uri uri = getCalendarsUri();
		String sortOrder = columns.idColumn;
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(uri, columnArray, where, args, sortOrder);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (cursor == null) {
			return null;
		}
		CalendarInfoHolder[] calendars = new CalendarInfoHolder[cursor.getCount()];
		try {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToNext();
				CalendarInfoHolder cal = new CalendarInfoHolder();
				cal.color = getCalendarColor(cursor);
				cal.calendarId = getCalendarId(cursor);
				cal.displayName = getCalendarDispName(cursor);
				cal.colorIndex = cursor.getInt(cursor.getColumnIndex(columns.accessLevelColumn));
				calendars[i] = cal;
			}
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return calendars;
	}

	public String getCalendarDispName(Cursor ci) {
		if (ci == null) {
			return "";
		}
		return ci.getString(ci.getColumnIndex(columns.displayNameColumn));
	}

	/**
	 * Applies filterCalColor first, then swaps the one value treated as the default colour for a
	 * fixed replacement. A null cursor gives -1.
	 */
	public int getCalendarColor(Cursor ci) {
		if (ci == null) {
			return -1;
		}

		int color = ci.getInt(ci.getColumnIndex(columns.colorColumn));
		color = GoogleCalendarsUtil.filterCalColor(color);
		if (0xff4986e7 == color) { // デフォルトのときは、カレンダーの色は使わず、デフォルトの色を設定
			color = 0xff6ea9e7;
		}
		return color;
	}

	public int getCalendarId(Cursor ci) {
		if (ci == null) {
			return -1;
		}
		return ci.getInt(ci.getColumnIndex(columns.idColumn));
	}

}
