/*
 * Maps the current row of an events cursor into a Schedule, reading each field through the column
 * names chosen by EventsColumns. The caller must already have positioned the cursor on a row,
 * because this method never moves it. Time zone, all-day flag and duration are read before the
 * times are set, since the start and end are adjusted from them. The recurrence rule is both
 * stored as text and decoded into repeat type, end date and count.
 */
package com.privinex.coletto.schedule.google;

import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.R;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.utils.DateUtil;

import java.util.TimeZone;

public class GoogleEventsConverter {
	private final static EventsColumns eventColumns = EventsColumns.getColumns();

	public static Schedule covertEventCursor2Schedule(Context context, Cursor c) {

		String[] colnames = c.getColumnNames();
		for (int i = 0; i < colnames.length; i++) {
		}

		Schedule sch = new Schedule(context);
		sch.setSrcType(2);

		sch.setEventId(c.getLong(c.getColumnIndex(eventColumns.idColumn)));

		sch.setTimeZone(c.getString(c.getColumnIndex(eventColumns.timezoneColumn)));
		TimeZone tz = TimeZone.getDefault();
		if (sch.getTimeZone() != null && sch.getTimeZone().length() > 0) {
			tz.setID(sch.getTimeZone());
		} else {
			sch.setTimeZone(tz.getID()); // 端末のタイムゾーンを取ってくるようにする。
		}

		sch.setAllDayFlag(c.getInt(c.getColumnIndex(eventColumns.allDayColumn)));

		String subj = c.getString(c.getColumnIndex(eventColumns.titleColumn));
		if (subj == null || subj.length() <= 0) {
			subj = context.getString(R.string.no_subject);
		}
		sch.setSubject(subj);

		long start = c.getLong(c.getColumnIndex(eventColumns.startColumn));
		long end = c.getLong(c.getColumnIndex(eventColumns.endColumn));
		if (end <= 0) {
			// 終了日時が無い場合は duration から求める
			end = start + DateUtil.convertRfc2445ToMilliseconds(
					c.getString(c.getColumnIndex(eventColumns.durationColumn)));
		}
		// Example: with a raw offset of 9 hours (32,400,000 ms), a stored start at 00:00 UTC
		// becomes 15:00 UTC on the previous day, which is local midnight. deleteFutureReatInstance
		// adds this offset back.
		if (sch.isAllDay()) {
			// 終日予定はタイムゾーンのオフセット分を補正する
			start = start - (long)tz.getRawOffset();
			end = end- (long)tz.getRawOffset();
		}

		sch.setStartDatetime(start);
		sch.setEndDatetime(end);

		sch.setLocation(c.getString(c.getColumnIndex(eventColumns.locationColumn)));
		sch.setMemo(c.getString(c.getColumnIndex(eventColumns.descriptionColumn)));

		int intColor = c.getInt(c.getColumnIndex(eventColumns.calendarColorColumn));
		intColor = intColor == 0xff4986e7 ? 0xff6ea9e7 : intColor;
		sch.setColor(GoogleCalendarsUtil.filterCalColor(intColor));

		// 繰り返し
		String rrule = c.getString(c.getColumnIndex(eventColumns.rruleColumn));
		sch.setRRule(rrule);
		c.getString(c.getColumnIndex(eventColumns.rdateColumn));

		// アラーム
		int hasAlarm = c.getInt(c.getColumnIndex(eventColumns.hasAlarmColumn));
		sch.setAlarmFlag(hasAlarm);
		sch.setCalendarId(c.getInt(c.getColumnIndex(eventColumns.calendarIdColumn)));
		sch.setEventStatus(c.getInt(c.getColumnIndex(eventColumns.statusColumn)));

		// The decoded array is read as index 0 repeat type, 1 repeat end date and 2 repeat count.
		long[] repeatInfo = GoogleRRuleUtil.getRepeatInfo(rrule);
		sch.setRepeatType((int)repeatInfo[0]);
		sch.setRepeatEndDate(repeatInfo[1]);
		sch.setRepeatCount((int)repeatInfo[2]);

		sch.setSyncId(c.getString(c.getColumnIndex(eventColumns.syncIdColumn)));
		return sch;
	}
}
