/*
 * Per-event color overrides keyed by calendar id and event id. Reads return -1 when no row exists.
 * Writes update first and insert only when no row changed, so through this class a pair keeps one
 * row. getById and copyColor together copy an override from one event to another.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.schedule.Schedule;

/**
 * 予定ごとの表示色 (テーブル sync_events_color)。
 * 予定のカレンダーの色を上書きする色と、その色を選んだローカルカレンダーのIDを持つ。
 */
public class SyncEventsColorDao extends DaoCommon {

	private static final String WHERE = "calendar_id = ? AND event_id = ?";

	public SyncEventsColorDao(Context context) {
		super(context);
	}

	/**
	 * Fills the two WHERE placeholders as strings, calendar_id first and then event_id.
	 */
	private static String[] args(long calendarId, long eventId) {
		return new String[] { String.valueOf(calendarId), String.valueOf(eventId) };
	}

	/** 予定の行 (なければ空のCursor)。呼び出し側で閉じる */
	public Cursor getById(long calendarId, long eventId) {
		return database.query("sync_events_color", null, WHERE, args(calendarId, eventId), null, null, null);
	}

	private long getLong(long calendarId, long eventId, String column) {
		Cursor cursor = database.query("sync_events_color", new String[] { column }, WHERE,
				args(calendarId, eventId), null, null, null);
		try {
			// -1 marks a missing row, so a stored -1 reads the same as no row.
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/** 上書きの色 (-1: 上書きなし) */
	public int getColor(long calendarId, long eventId) {
		// put takes the color as an int, so a color saved through this class comes back unchanged
		// after the cast.
		return (int) getLong(calendarId, eventId, "color");
	}

	/** 色を選んだローカルカレンダーのID (-1: なし) */
	public long getColorID(long calendarId, long eventId) {
		return getLong(calendarId, eventId, "color_id");
	}

	private boolean put(long calendarId, long eventId, int calendarType, long colorId, int color) {
		ContentValues values = new ContentValues();
		values.put("calendar_type", calendarType);
		values.put("calendar_id", calendarId);
		values.put("event_id", eventId);
		values.put("color_id", colorId);
		values.put("color", color);
		// update returns the number of rows changed, so 0 means the pair has no row yet and one is
		// inserted; an insert result of -1 means failure.
		if (database.update("sync_events_color", values, WHERE, args(calendarId, eventId)) > 0) {
			return true;
		}
		return database.insert("sync_events_color", null, values) != -1;
	}

	/** 予定の色を保存する */
	public boolean updateColor(Schedule schedule, long colorId, int color) {
		// calendar_type is filled from schedule.getSrcType().
		return put(schedule.getCalendarId(), schedule.getEventId(), schedule.getSrcType(), colorId, color);
	}

	/** 予定の色を消す */
	public boolean deleteColor(Schedule schedule) {
		return database.delete("sync_events_color", WHERE,
				args(schedule.getCalendarId(), schedule.getEventId())) > 0;
	}

	/** getById で取った行の色を別の予定にコピーする */
	public boolean copyColor(Cursor source, long calendarId, long eventId) {
		// A null or empty cursor returns false without writing. moveToFirst also rewinds a cursor
		// that was already read, so one source can be copied more than once; the caller still
		// closes it.
		if (source == null || !source.moveToFirst()) {
			return false;
		}
		return put(calendarId, eventId, source.getInt(source.getColumnIndex("calendar_type")),
				source.getLong(source.getColumnIndex("color_id")), source.getInt(source.getColumnIndex("color")));
	}
}
