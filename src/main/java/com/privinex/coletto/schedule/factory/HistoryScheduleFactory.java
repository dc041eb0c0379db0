/*
 * Builds HistorySchedule objects from rows returned by HistoryEventsDao and hands them out in
 * limited batches. The constructor first caches calendar colors from the Google and local calendar
 * DAOs. load() then fills three static SparseArrays, which every instance shares until clear()
 * resets them, and get() copies up to showSize entries from them by mode. Each cursor row passes
 * through cursor2Schedules to convertHistoryInstanceCursor2Schedule, which chooses color,
 * recurrence and alarm time by source type. It can return null for a Google row whose calendar has
 * no known color.
 */
package com.privinex.coletto.schedule.factory;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.privinex.coletto.alarm.AlarmUtil;
import com.privinex.coletto.db.HistoryEventsDao;
import com.privinex.coletto.db.LocalCalendarsDao;
import com.privinex.coletto.db.LocalReminderDao;
import com.privinex.coletto.schedule.CalendarInfoHolder;
import com.privinex.coletto.schedule.HistorySchedule;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.google.GoogleCalendarsDao;
import com.privinex.coletto.schedule.google.GoogleCalendarsUtil;
import com.privinex.coletto.schedule.google.ReminderManager;

import java.util.HashMap;

public class HistoryScheduleFactory {
	private Context context;
	/**
	 * Static, so the cached schedules outlive any one factory; null tells load() it must query
	 * again.
	 */
	private static SparseArray<HistorySchedule> allHistorySchedules = null;
	private static SparseArray<HistorySchedule> modeOneSchedules = null;
	private static SparseArray<HistorySchedule> modeTwoSchedules = null;

	private GoogleCalendarsDao googleCalendarsDao;
	/**
	 * Maps calendar id to color; it is filled here and read only when converting rows of source
	 * type 2.
	 */
	private HashMap<Long, Integer> googleCalendarColors;

	private HashMap<Long, Integer> localCalendarColors;

	private LocalReminderDao localReminderDao;
	
	public static void clear() {
		allHistorySchedules = null;
		modeOneSchedules = null;
		modeTwoSchedules = null;
	}
	
	public HistoryScheduleFactory(Context context) {
		this.context = context;
		// Google
		googleCalendarsDao = new GoogleCalendarsDao(this.context);
		googleCalendarColors = new HashMap<Long, Integer>();
		localReminderDao = new LocalReminderDao(this.context);
		// A null result leaves this map empty, and then every Google row later converts to null.
		CalendarInfoHolder[] infos = googleCalendarsDao.getAllCalendar();
		if (infos != null) {
			for (int i = 0; i < infos.length; i++) {
				googleCalendarColors.put(infos[i].calendarId, infos[i].color);
			}
		}
		// Local
		localCalendarColors = new HashMap<Long, Integer>();
		LocalCalendarsDao localCalDao = new LocalCalendarsDao(this.context);
		// The cursor is closed in finally, so an exception while reading rows does not leave it
		// open.
		Cursor cursor = null;
		try {
			cursor = localCalDao.getLocalCalendars();
			if (cursor != null) {
				while(cursor.moveToNext()) {
					long id = localCalDao.getCalendarId(cursor);
					int col = localCalDao.getCalendarColor(cursor);
					localCalendarColors.put(id, col);
				}
			}
		} finally {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Uses a fresh DAO and bypasses the static cache; cursor2Schedules closes the cursor. Only the
	 * first converted row is returned, which is null when no row exists or when that row could not
	 * be colored.
	 */
	public Schedule getById(long eventId) {
		HistoryEventsDao historyEventsDao = new HistoryEventsDao(context);
		Schedule schedule = null;
		Cursor cursor = historyEventsDao.getByEventId(eventId);
		HistorySchedule[] schedules = cursor2Schedules(cursor);
		if (schedules != null && schedules.length > 0) {
			schedule = schedules[0]; 
		}
		return schedule;
	}
	
	/**
	 * Returns a new SparseArray, and a negative showSize means no limit. Mode 1 and mode 2 each
	 * read one cache; any other value appends mode-two schedules after mode-one schedules.
	 */
	public SparseArray<HistorySchedule> get(int mode, int showSize) {
		load();
		SparseArray<HistorySchedule> schedules = new SparseArray<HistorySchedule>();
		if (mode == 1) {
			for (int i = 0; i < modeOneSchedules.size(); i++) {
				// The limit is checked against entries already copied, so skipped null slots do
				// not count toward showSize.
				if (showSize >= 0 && schedules.size() >= showSize) {
					break;
				}
				if (modeOneSchedules.get(i) != null) {
					schedules.put(schedules.size(),
							modeOneSchedules.get(i));
				}
			}
		} else if (mode == 2){
			for (int i = 0; i < modeTwoSchedules.size(); i++) {
				if (showSize >= 0 && schedules.size() >= showSize) {
					break;
				}
				if (modeTwoSchedules.get(i) != null) {
					schedules.put(schedules.size(),
							modeTwoSchedules.get(i));
				}
			}
		} else {
			for (int i = 0; i < modeOneSchedules.size(); i++) {
				// Here the limit is checked against the source index i, so null entries still use
				// up the showSize budget.
				if (showSize >= 0 && i >= showSize) {
					break;
				}
				if (modeOneSchedules.get(i) != null) {
					schedules.put(schedules.size(),
							modeOneSchedules.get(i));
				}
			}
			if (showSize < 0 || schedules.size() < showSize) {
				// Example: showSize 5 with three mode-one schedules copied gives startIndex 3;
				// mode-two items 0 and 1 go to keys 3 and 4, then i=2 reaches 5 and the loop
				// stops.
				int startIndex = schedules.size();
				for (int i = 0; i < modeTwoSchedules.size(); i++) {
					if (showSize >= 0 && i + startIndex >= showSize) {
						break;
					}
					if (modeTwoSchedules.get(i) != null) {
						// A null mode-two entry leaves key i + startIndex unset, so keys in this
						// branch can have gaps, unlike the other branches.
						schedules.put(i + startIndex,
								modeTwoSchedules.get(i));
					}
				}
			}
		}
		return schedules;
	}

	/**
	 * Reloads when the cache is null or empty, so an empty history is queried again on every
	 * get(). Exceptions are printed and swallowed, and an array left null simply adds nothing.
	 */
	private void load() {
		if (allHistorySchedules == null || allHistorySchedules.size() <= 0) {
			modeOneSchedules = new SparseArray<HistorySchedule>();
			modeTwoSchedules = new SparseArray<HistorySchedule>();
			allHistorySchedules = new SparseArray<HistorySchedule>();
			HistoryEventsDao dao = new HistoryEventsDao(context);
			Cursor cursorMode1 = null;
			Cursor cursorMode2 = null;
			HistorySchedule[] modeOnes = null;
			HistorySchedule[] modeTwos = null;
			try {
				// Rows from the true query become mode one and rows from the false query become
				// mode two. cursor2Schedules closes each cursor, so the finally block matters only
				// when a failure happens before that.
				cursorMode1 = dao.getEvents(-1, true);
				cursorMode2 = dao.getEvents(-1, false);
				modeOnes = cursor2Schedules(cursorMode1);
				modeTwos = cursor2Schedules(cursorMode2);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursorMode1 != null && cursorMode1.isClosed() == false) {
					cursorMode1.close();
				}
				if (cursorMode2 != null && cursorMode2.isClosed() == false) {
					cursorMode2.close();
				}
			}
			if (modeOnes != null) {
				for (int i = 0; i < modeOnes.length; i++) {
					modeOneSchedules.put(i, modeOnes[i]);
					// allHistorySchedules appends mode one and then mode two under running keys;
					// in this class it is read only to decide whether to reload.
					allHistorySchedules.put(allHistorySchedules.size(), modeOnes[i]);
				}
			}
			if (modeTwos != null){
				for (int i = 0; i < modeTwos.length; i++) {
					modeTwoSchedules.put(i, modeTwos[i]);
					allHistorySchedules.put(allHistorySchedules.size(), modeTwos[i]);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null cursor. Otherwise it returns an array sized to getCount with one
	 * entry per row, and entries can be null; the cursor is closed before returning even if a
	 * conversion throws.
	 */
	private HistorySchedule[] cursor2Schedules(Cursor cursor) {
		HistorySchedule[] resultArray = null;
		if (cursor != null) {
			resultArray = new HistorySchedule[cursor.getCount()];
			try {
				for (int i = 0; i < resultArray.length; i++){
					cursor.moveToNext();
					resultArray[i] = convertHistoryInstanceCursor2Schedule(cursor);
				}
			} finally {
				if (cursor != null && cursor.isClosed() == false) {
					cursor.close();
				}
			}
			return resultArray;
		} else {
			return null;
		}
	}
	
	/**
	 * cursorのインスタンスからScheduleインスタンスを生成します。<br>
	 * 
	 * @param cursor 内部のデータをローテートさせない。
	 * @return 単一のScheduleインスタンス。
	 */
	private HistorySchedule convertHistoryInstanceCursor2Schedule(Cursor cursor) {
		// Reads the row at the cursor's current position and does not move it.
		if (cursor == null) {
			return null;
		}
		HistorySchedule instance = new HistorySchedule(context);
		instance.setSrcType(cursor.getInt(cursor.getColumnIndex(
				"calendar_type")));
		instance.setInstanceId(cursor.getLong(cursor.getColumnIndex(
				"_id")));
		instance.setEventId(cursor.getLong(cursor.getColumnIndex(
				"event_id")));
		instance.setCalendarId(cursor.getInt(cursor.getColumnIndex(
				"calendar_id")));
		instance.setSubject(cursor.getString(cursor.getColumnIndex(
				"subject")));
		instance.setStartDatetime(cursor.getLong(cursor.getColumnIndex(
				"start_datetime")));
		instance.setEndDatetime(cursor.getLong(cursor.getColumnIndex(
				"end_datetime")));
		instance.setAllDayFlag(cursor.getInt(cursor.getColumnIndex(
				"allday_flag")));
		instance.setLocation(cursor.getString(cursor.getColumnIndex(
				"location")));
		instance.setMemo(cursor.getString(cursor.getColumnIndex(
				"memo")));
		instance.setAlarmFlag(cursor.getInt(cursor.getColumnIndex(
				"has_alarm")));
		
		// Type 2 rows take their color from googleCalendarColors and get no recurrence; other rows
		// use local colors and read recur_freq.
		if (instance.getSrcType() == 2) {
			// カラー取得
			if (googleCalendarColors == null) {
				googleCalendarColors = new HashMap<Long, Integer>();
				CalendarInfoHolder[] infos = googleCalendarsDao.getAllCalendar();	
				if (infos != null) {
					for (int i = 0; i < infos.length; i++) {
						googleCalendarColors.put(infos[i].calendarId, infos[i].color);
					}
				}
			}
			// An unknown calendar id makes get return null, and unboxing that throws. The catch
			// keeps col at -1, and the row then becomes null.
			int col = -1;
			try {
				col = googleCalendarColors.get(instance.getCalendarId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// One fixed color value is swapped for another before filterCalColor is applied.
			if (0xFF4986E7 == col) {
				col = 0xFF6EA9E7;
			}
			if (col == -1) return null;
			instance.setColor(GoogleCalendarsUtil.filterCalColor(col));
			// 繰り返し設定は無し。
			instance.setRRuleFreq(0);
			instance.setRepeatType(-1);
			instance.setRepeatDurationMonth(0);
			// Get alarm time.
			if (instance.isAlarmEnabled()) {
				// All-day Google events lose their alarm flag. Other events get the reminder
				// minutes in milliseconds, cast to int, e.g. 10 minutes gives 600000.
				if (instance.isAllDay()) {
					// 未対応。
					instance.setAlarmFlag(false);
				} else {
					ReminderManager remManager = new ReminderManager(context);
					long alarmTime = remManager.getReminderTimeMins(instance.getEventId()) * 60 * 1000L;
					instance.setAlarmTime((int)alarmTime);
				}
			}
		} else {
			// Local
			if (localCalendarColors != null) {
				// An unknown id throws on unboxing and is caught, which leaves the color unset
				// instead of dropping the row.
				try {
					int col = localCalendarColors.get(instance.getCalendarId());
					instance.setColor(col);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			instance.setRRuleFreq(cursor.getInt(cursor.getColumnIndex(
					"recur_freq")));
			instance.setRepeatType(-1);
			instance.setRepeatDurationMonth(0);
			// アラーム時間。
			if (instance.isAllDay()) {
				instance.setAlarmTime(AlarmUtil.alldayAlarm2alarmTimeMillis(instance,
						AlarmUtil.alarmTimeMin2AlldayAlarmType(
								localReminderDao.getReminderMinutesOfLocalEvent(instance.getEventId()))));
			} else {
				long mins = localReminderDao.getReminderMinutesOfLocalEvent(instance.getEventId());
				int time = (int)(mins * 60 * 1000);
				instance.setAlarmTime(time);
			}
		}
		// These columns are read for both source types, after the type-specific branch.
		instance.setTimeZone(cursor.getString(cursor.getColumnIndex(
				"time_zone")));
		instance.setEventStatus(cursor.getInt(cursor.getColumnIndex(
				"status")));
		instance.setUpdateDate(cursor.getLong(cursor.getColumnIndex(
				"update_date")));
		instance.setCreateDate(cursor.getLong(cursor.getColumnIndex(
				"create_date")));
		instance.setIsFavorite(cursor.getInt(cursor.getColumnIndex(
				"favorite")));
		return instance;
	}

}
