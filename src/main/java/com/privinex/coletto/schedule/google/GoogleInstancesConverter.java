/*
 * Converts the current row of an instances cursor into a Schedule with source type 2, using column
 * names from a shared InstancesColumns. The cursor must already be positioned on a row, and a null
 * cursor gives null. The method copies ids, color, repeat data, alarm flag, calendar id, all-day
 * flag, title, times, location and description. All-day times are shifted by the default time
 * zone's raw offset.
 */
package com.privinex.coletto.schedule.google;

import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.schedule.Schedule;

import java.util.TimeZone;

public class GoogleInstancesConverter {
	private static final InstancesColumns columns = InstancesColumns.getColumns();

	public static Schedule covertInstanceCursor2Schedule(Context pContext, Cursor pCursor) {
		if(pCursor == null) { return null; }

		Schedule schedule = new Schedule(pContext);
		schedule.setSrcType(2);

		schedule.setInstanceId(pCursor.getLong(pCursor.getColumnIndex(columns.idColumn)));
		schedule.setEventId(pCursor.getLong(pCursor.getColumnIndex(columns.eventIdColumn)));
		TimeZone tz = TimeZone.getDefault();
		schedule.setTimeZone(tz.getID());

		// 色
		int color = pCursor.getInt(pCursor.getColumnIndex(columns.calendarColorColumn));
		// Only this exact color value is swapped for another before filtering; every other value
		// goes straight to filterCalColor.
		if(-11958553 == color){
			// google標準のブルー
			color = -9524761;
		}
		schedule.setColor(GoogleCalendarsUtil.filterCalColor(color));

		// 繰り返し
		String rule = pCursor.getString(pCursor.getColumnIndex(columns.rRuleColumn));
		schedule.setRRule(rule);

		// リマインダ
		schedule.setAlarmFlag(pCursor.getInt(pCursor.getColumnIndex(columns.hasAlarmColumn)));

		schedule.setCalendarId(pCursor.getInt(pCursor.getColumnIndex(columns.calendarIdColumn)));

		// 繰り返し関連のフラグを設定
		long[] repeattype = GoogleRRuleUtil.getRepeatInfo(rule);
		// The repeat type, end date and count are parsed from the row's RRule string, which may be
		// null for single instances.
		schedule.setRepeatType((int) repeattype[0]);
		schedule.setRepeatEndDate(repeattype[1]);
		schedule.setRepeatCount((int) repeattype[2]);

		schedule.setAllDayFlag(pCursor.getInt(pCursor.getColumnIndex(columns.allDayColumn)));
		schedule.setSubject(pCursor.getString(pCursor.getColumnIndex(columns.titleColumn)));

		long begin = pCursor.getLong(pCursor.getColumnIndex(columns.beginColumn));
		long end = pCursor.getLong(pCursor.getColumnIndex(columns.endColumn));

		if (schedule.isAllDay()) {
			// The raw offset ignores daylight saving, e.g. in a zone at UTC+9, 32,400,000 ms is
			// subtracted from both begin and end.
			begin -= (long) tz.getRawOffset();
			end -= (long) tz.getRawOffset();
		}

		schedule.setStartDatetime(begin);
		schedule.setEndDatetime(end);

		schedule.setLocation(pCursor.getString(pCursor.getColumnIndex(columns.locationColumn)));
		schedule.setMemo(pCursor.getString(pCursor.getColumnIndex(columns.descriptionColumn)));

		// 読み出すのみで値は使用しない
		pCursor.getString(pCursor.getColumnIndex(columns.exDateColumn));
		pCursor.getString(pCursor.getColumnIndex(columns.exRuleColumn));
		pCursor.getInt(pCursor.getColumnIndex(columns.originalAllDayColumn));
		pCursor.getLong(pCursor.getColumnIndex(columns.originalInstanceTimeColumn));
		pCursor.getString(pCursor.getColumnIndex("duration"));

		return schedule;
	}
}
