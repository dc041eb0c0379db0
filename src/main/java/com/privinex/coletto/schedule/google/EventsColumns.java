/*
 * Supplies the event-table column names for the running platform, chosen by API level. At 14 and
 * above it uses the modern names; below that an older set maps several fields to different or
 * shared columns. The converter and both event DAOs store the result of getColumns in static
 * fields. The choice is therefore made when those classes load and is reused for every projection,
 * selection and ContentValues key they build.
 */
package com.privinex.coletto.schedule.google;

import android.annotation.SuppressLint;
import android.os.Build;

public class EventsColumns {
	@SuppressLint("NewApi")
	private static EventsColumns modernColumns =
		new EventsColumns("_id", "title", "description", "eventLocation",
				"allDay", "dtstart", "dtend", "duration",
				"account_type", "rrule", "calendar_id", "eventTimezone",
				"exdate", "original_id", "eventColor", "calendar_color",
				"rdate", "hasAlarm", "_sync_id", "original_sync_id",
				"eventStatus", "deleted");

	/**
	 * In this set the event colour and calendar colour fields name the same column, so reading
	 * either gives the same value. The original-event link also uses a different column name here.
	 */
	private static EventsColumns legacyColumns =
			new EventsColumns("_id", "title", "description", "eventLocation",
					"allDay", "dtstart", "dtend", "duration",
					"acount_type", "rrule", "calendar_id", "eventTimezone",
					"exdate", "originalEvent", "color", "color",
					"rdate", "hasAlarm", "_sync_id", "original_sync_id",
					"eventStatus", "deleted");

	/**
	 * Both instances are created in static initialisers, so callers receive the same object on
	 * each call and can keep it.
	 */
	public static EventsColumns getColumns() {
		return Build.VERSION.SDK_INT >= 14 ?  modernColumns : legacyColumns;
	}

	public final String idColumn;
	public final String titleColumn;
	public final String descriptionColumn;
	public final String locationColumn;
	public final String allDayColumn;
	public final String startColumn;
	public final String endColumn;
	public final String durationColumn;
	public final String accountTypeColumn;
	public final String rruleColumn;
	public final String calendarIdColumn;
	public final String timezoneColumn;
	public final String exdateColumn;
	/**
	 * Used by getEventByOriginalId to find rows whose value in this column equals a given event
	 * id.
	 */
	public final String originalIdColumn;
	public final String eventColorColumn;
	public final String calendarColorColumn;
	public final String rdateColumn;
	public final String hasAlarmColumn;
	public final String syncIdColumn;
	public final String originalSyncIdColumn;
	public final String statusColumn;
	public final String deletedColumn;

	private EventsColumns(String _id, String columnTitle, String columnDescription,
			String columnLocation, String columnAllDay, String dtStart, String dtEnd,
			String duration, String accounType, String rRule, String calendarId, String timezone,
			String exdate, String originalId, String eventColor, String calendarColor,
			String rdate, String hasAlarm, String _syncId, String originalSyncId, String status,
			String deleted) {
		idColumn = _id;
		titleColumn = columnTitle;
		descriptionColumn = columnDescription;
		locationColumn = columnLocation;
		allDayColumn = columnAllDay;
		startColumn = dtStart;
		endColumn = dtEnd;
		durationColumn = duration;
		accountTypeColumn = accounType;
		rruleColumn = rRule;
		calendarIdColumn = calendarId;
		timezoneColumn = timezone;
		exdateColumn = exdate;
		originalIdColumn = originalId;
		eventColorColumn = eventColor;
		calendarColorColumn = calendarColor;
		rdateColumn = rdate;
		hasAlarmColumn = hasAlarm;
		syncIdColumn = _syncId;
		originalSyncIdColumn = originalSyncId;
		statusColumn = status;
		deletedColumn = deleted;
	}

}
