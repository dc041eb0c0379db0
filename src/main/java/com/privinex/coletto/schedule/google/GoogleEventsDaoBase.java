/*
 * Creates, reads, deletes and truncates events in the platform calendar provider.
 * createContentValues turns a Schedule into insert values: it moves all-day times to UTC midnight
 * and, for repeating schedules, writes a duration and recurrence rule instead of an end time.
 * Deleting future repeats reads the event back through GoogleEventsConverter and undoes its
 * all-day offset. It then either deletes the event or rewrites its rule with an UNTIL bound. All
 * instances share one ContentResolver held in a static field.
 */
package com.privinex.coletto.schedule.google;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.privinex.coletto.Settings;
import com.privinex.coletto.schedule.CalendarInfoHolder;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.activity.InputSchedulesCommonActivity;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.StrUtils;
import com.privinex.coletto.utils.SyncUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

@TargetApi(14)
public class GoogleEventsDaoBase {
	protected final static EventsColumns eventColumns = EventsColumns.getColumns();
	protected final static InstancesColumns instanceColumns = InstancesColumns.getColumns();
	/**
	 * Set only by the first constructor call, or by createEvent while still null, so later
	 * instances reuse the resolver from the first context.
	 */
	protected static ContentResolver resolver = null;
	protected Context context;
	protected Settings settings;

	public GoogleEventsDaoBase(Context context) {
		if (resolver == null) {
			resolver = context.getContentResolver();
		}
		this.context = context;
		settings = Settings.getInstance(context);
	}

	public Cursor getEventByEventId(long calEventId) {
		String selection = eventColumns.idColumn + " = ?";
		String[] selectionArgs = new String[]{String.valueOf(calEventId)};
		String sortOrder = "";
		return resolver.query(getEventUri() , new String[0] , selection , selectionArgs , sortOrder);
	}
	/**
	 * Returns true only when exactly one row has this id.
	 */
	public boolean isEventExist(long calEventId) {
		Cursor c = getEventByEventId(calEventId);
		return c.getCount() == 1 ? true : false;
	}

	public long createEvent(Schedule sch) {
		return createEvent(createContentValues(sch));
	}

	/**
	 * Returns the id parsed from the last path segment of the new row's URI. Returns -1 if the
	 * insert throws or returns null, since the resulting NullPointerException lands in the same
	 * catch.
	 */
	public long createEvent(ContentValues cv) {
		long eventId = -1;
		if (resolver == null) {
			resolver = context.getContentResolver();
		}
		try {
			Uri uriEvent = getEventUri();
			Uri uriAdded = resolver.insert(uriEvent, cv);
			eventId = Long.parseLong(uriAdded.getLastPathSegment());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return eventId;
	}

	// Schedule からイベント登録用の値を作る
	public ContentValues createContentValues(Schedule sch) {
		ContentValues cv = new ContentValues();
			cv.put(eventColumns.calendarIdColumn, Long.valueOf(sch.getCalendarId()));
			cv.put(eventColumns.titleColumn, sch.getSubject());
			// オールデイや繰り返しによって補正値は変わる
			long dtstart = sch.getStartDatetime();
			long dtend = sch.getEndDatetime();
			long duration = dtend - dtstart;

			// The all-day start becomes 00:00 UTC on the local calendar date of dtstart, so a
			// local 09:00 start keeps its day and drops its time. The end is then one day plus the
			// original length past that start.
			if (sch.isAllDay()) {
				// かりに時刻がついていてもUTCの0時にする
				Calendar calUTC = DateUtil.getUTCCalendar();
				DateUtil.setToFirstOfDay(calUTC);

				Calendar calLocal = Calendar.getInstance();
				calLocal.setTimeInMillis(dtstart);

				calUTC.set(Calendar.YEAR, calLocal.get(Calendar.YEAR));
				calUTC.set(Calendar.MONTH, calLocal.get(Calendar.MONTH));
				calUTC.set(Calendar.DAY_OF_MONTH, calLocal.get(Calendar.DAY_OF_MONTH));

				Calendar calLocalEnd = Calendar.getInstance();
				calLocalEnd.setTimeInMillis(dtend);
				DateUtil.setToFirstOfDay(calLocalEnd);

				dtstart = calUTC.getTimeInMillis();
				dtend = dtstart + 86400000L + duration;
				cv.put(eventColumns.allDayColumn, 1);
			}
			else {
				cv.put(eventColumns.allDayColumn, 0);
			}
			cv.put(eventColumns.startColumn, dtstart);
			// 繰り返し予定は終了日時ではなく duration と rrule を設定する
			if (sch.isRepeat()) {
				long duration2 = dtend - dtstart;
				cv.put(eventColumns.durationColumn, getDurationStr(duration2, sch.isAllDay()));
				TimeZone tz = TimeZone.getDefault();
				long toffset = tz.getRawOffset();
				String rrule = "";
				// A repeat end date of -1 means no end. Otherwise the end date is shifted by the
				// device raw offset before the rule is built, and in both cases the rule is
				// written back into sch.
				if (sch.getRepeatEndDate() == -1) { // 終了日なし
					rrule = GoogleRRuleUtil.createRRule(sch.getRepeatType(), sch.getStartDatetime(), -1);
					if (StrUtils.isEmpty(rrule)) {
						if (!StrUtils.isEmpty(sch.getRRule())) {
							// 生成できない場合は元データの rrule を使う
							rrule = sch.getRRule();
						}
					}
				} else {
					long rEndDatInLocalTime = sch.getRepeatEndDate() + toffset;
					rrule = GoogleRRuleUtil.createRRule(sch.getRepeatType(), sch.getStartDatetime(), rEndDatInLocalTime);
					if (StrUtils.isEmpty(rrule)) {
						if (!StrUtils.isEmpty(sch.getRRule())) {
							// 生成できない場合は元データの rrule を使う
							rrule = sch.getRRule();
						}
					}
				}
				cv.put(eventColumns.rruleColumn, rrule);
				sch.setRRule(rrule);
			} else {
				cv.put(eventColumns.endColumn, dtend);
			}
			if (sch.isAlarmEnabled()) {
				cv.put(eventColumns.hasAlarmColumn,	1);
			} else {
				cv.put(eventColumns.hasAlarmColumn,	0);
			}
			cv.put(eventColumns.locationColumn, sch.getLocation());
			cv.put(eventColumns.descriptionColumn, sch.getMemo());
			TimeZone tz = TimeZone.getDefault();
			cv.put(eventColumns.timezoneColumn, tz.getID());
		return cv;
	}
	/**
	 * Integer division truncates. All-day lengths become whole days (PnD) and timed lengths whole
	 * seconds (PnS), e.g. 5,400,000 ms gives P5400S.
	 */
	private String getDurationStr(long duration, boolean allday) {
		String ret = "";
		if (allday) {
			ret = String.format("P%dD", duration / (24*60*60*1000));
		} else {
			ret = String.format("P%dS", duration / 1000);
		}
		return ret;
	}

	/**
	 * The delete cache in SyncUtil is updated only when the provider reports at least one row
	 * removed.
	 */
	public void deleteEvent(long calEventId) {
		ContentResolver cr = resolver;
		Uri uri = ContentUris.withAppendedId(getEventUri(), calEventId);
		int deleted = cr.delete(uri, null, null);
		if (deleted > 0) {
			SyncUtil.setLastDeleteScheduleCache(context, calEventId);
		}
	}

	/**
	 * 繰り返し予定の指定日以降の予定を削除する。
	 */
	public void deleteFutureReatInstance(Context context, Schedule sch) {
		// Throws IllegalArgumentException when no row has the event id. The converter shifted
		// all-day times back by the raw offset, so they are shifted forward again before being
		// compared with sch and before dtstart is written back.
		int eventId = (int)sch.getEventId();
		Cursor cursor = getEventByEventId(sch.getEventId());
		if(!cursor.moveToFirst()) {
			throw new IllegalArgumentException("no event was found. event id:" + sch.getEventId());
		}

		Schedule orgSch = GoogleEventsConverter.covertEventCursor2Schedule(context, cursor);
		if (orgSch.isAllDay()) {
			TimeZone tz = TimeZone.getDefault();
			String tmz = orgSch.getTimeZone();
			if (tmz != null && tmz.length() > 0) {
				tz.setID(tmz);
			}
			orgSch.setStartDatetime(orgSch.getStartDatetime() + tz.getRawOffset());
			orgSch.setEndDatetime(orgSch.getEndDatetime() + tz.getRawOffset());
		}
		int offset = TimeZone.getDefault().getRawOffset();
		// When the original start is at or after sch's start (the all-day case also compares
		// against sch's start plus the raw offset), the whole event is deleted. Otherwise the rule
		// is kept but ended at the chosen day.
		if (sch.isAllDay() && orgSch.getStartDatetime() >= sch.getStartDatetime()+offset || orgSch.getStartDatetime() >= sch.getStartDatetime()) {
			// 元の予定の開始が指定日以降なら予定ごと削除。
			deleteEvent(eventId);
		} else {
			String rrule = orgSch.getRRule();

			// 終了日を変更する
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(sch.getStartDatetime());
			boolean ommitSec = false;
			if (orgSch.isAllDay()) {
				ommitSec = true;
			}
			// ommitSec ends up true only for an all-day event outside the calendar matched by
			// display name, and it is passed to the end-date builder.
			if (ommitSec) {
				if (!GoogleEventsDao.isDocomoCalendar(context, orgSch.getCalendarId())) {
					ommitSec = true;
				} else {
					ommitSec = false;
				}
			}
			long repEnd = InputSchedulesCommonActivity.createRepeatEndDate(
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
					ommitSec);

			// COUNT is mapped to null so the rebuilt rule carries only the UNTIL bound computed
			// from the chosen day.
			HashMap<String, String> keyValueRRule = GoogleRRuleUtil.parseRRule(rrule);
			keyValueRRule.put("COUNT", null);
			keyValueRRule.put("UNTIL", GoogleRRuleUtil.createUntil(repEnd));

			rrule = GoogleRRuleUtil.hash2String(keyValueRRule);

			orgSch.setRRule(rrule);
			ContentValues contentValues = new ContentValues();
			EventsColumns eventColumns = EventsColumns.getColumns();
			contentValues.put(eventColumns.rruleColumn, rrule);
			contentValues.put("dtstart", orgSch.getStartDatetime());
			Uri cr = ContentUris.withAppendedId(getEventUri(), eventId);
			resolver.update(cr, contentValues, null, null);
		}
	}

	@SuppressLint("NewApi")
	public static Uri getEventUri() {
		return Build.VERSION.SDK_INT >= 14 ? CalendarContract.Events.CONTENT_URI :
    		Uri.parse("content://com.android.calendar/events");
	}
	@SuppressLint("NewApi")
	public static Uri getInstanceUri() {
		return Build.VERSION.SDK_INT >= 14 ? CalendarContract.Instances.CONTENT_URI :
    		Uri.parse("content://com.android.calendar/instances/when");
	}
	/**
	 * Scans every calendar for a display name equal to a fixed string and returns its id. Returns
	 * -1 when none matches or the calendar query returned null.
	 */
	public static long getDocomoCalendarId(Context context)  {
		GoogleCalendarsDao dao = new GoogleCalendarsDao(context);
		CalendarInfoHolder[] infos = dao.getAllCalendar();
		if (infos != null) {
			for (CalendarInfoHolder info : infos) {
				if ("com.android.nttdocomo".equals(info.displayName)) {
					return info.calendarId;
				}
			}
		}
		return -1;
	}
	/**
	 * Any exception from the lookup is printed and treated as false.
	 */
	public static boolean isDocomoCalendar(Context context, long calendarId)  {
		try {
			long docomoCalEventId = getDocomoCalendarId(context);
			if (docomoCalEventId != -1 && docomoCalEventId == calendarId) {
				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
