/*
 * Supplies the column names that a calendar instances query reads, as one immutable set of twenty
 * strings chosen by platform level. Two preset sets are built once when the class loads, and
 * getColumns picks between them, so callers read names from these fields rather than hard-coding
 * them. The two sets differ only in the calendar color and event color columns.
 */
package com.privinex.coletto.schedule.google;

import android.annotation.SuppressLint;
import android.os.Build;

public class InstancesColumns {
    public final String idColumn;
    public final String eventIdColumn;
    public final String titleColumn;
    public final String descriptionColumn;
    public final String locationColumn;
    public final String allDayColumn;
    public final String beginColumn;
    public final String startDayColumn;
    public final String endColumn;
    public final String endDayColumn;
    public final String calendarIdColumn;
    public final String calendarColorColumn;
    public final String eventColorColumn;
    public final String hasAlarmColumn;
    public final String rRuleColumn;
    public final String rDateColumn;
    public final String exDateColumn;
    public final String exRuleColumn;
    public final String originalAllDayColumn;
    public final String originalInstanceTimeColumn;

    /**
     * Used on API 14 and above, where calendar color and event color are separate columns.
     */
    @SuppressLint("NewApi")
    private static InstancesColumns sColumnsApi14 = new InstancesColumns(
            "_id",
            "event_id",
            "title",
            "description",
            "eventLocation",
            "allDay",
            "begin",
            "startDay",
            "end",
            "endDay",
            "calendar_id",
            "calendar_color",
            "eventColor",
            "hasAlarm",
            "rrule",
            "rdate",
            "exdate",
            "exrule",
            "originalAllDay",
            "originalInstanceTime"
    );

    /**
     * Used below API 14; both color fields name the single "color" column, so reading either one
     * gives the same value.
     */
    private static InstancesColumns sColumnsLegacy = new InstancesColumns(
            "_id",
            "event_id",
            "title",
            "description",
            "eventLocation",
            "allDay",
            "begin",
            "startDay",
            "end",
            "endDay",
            "calendar_id",
            "color",
            "color",
            "hasAlarm",
            "rrule",
            "rdate",
            "exdate",
            "exrule",
            "originalAllDay",
            "originalInstanceTime"
    );

    /**
     * Arguments bind to fields by position only; every parameter is a String, so swapping two
     * arguments still compiles and silently reads the wrong column.
     */
    private InstancesColumns(
            String _id,
            String event_id,
            String title,
            String description,
            String event_location,
            String all_day,
            String begin,
            String start_day,
            String end,
            String end_day,
            String calendar_id,
            String calendar_color,
            String event_color,
            String has_alarm,
            String rrule,
            String rdate,
            String exdate,
            String exrule,
            String original_all_day,
            String original_instance_time) {
        idColumn = _id;
        eventIdColumn = event_id;
        titleColumn = title;
        descriptionColumn = description;
        locationColumn = event_location;
        allDayColumn = all_day;
        beginColumn = begin;
        startDayColumn = start_day;
        endColumn = end;
        endDayColumn = end_day;
        calendarIdColumn = calendar_id;
        calendarColorColumn = calendar_color;
        eventColorColumn = event_color;
        hasAlarmColumn = has_alarm;
        rRuleColumn = rrule;
        rDateColumn = rdate;
        exDateColumn = exdate;
        exRuleColumn = exrule;
        originalAllDayColumn = original_all_day;
        originalInstanceTimeColumn = original_instance_time;
    }

    public static InstancesColumns getColumns() {
        // Returns one of two shared instances, the same object on every call at a given level;
        // sharing works because every field is final and holds a String. Level 14 is the first
        // level that gets the API-14 set.
        return Build.VERSION.SDK_INT >= 14 ? sColumnsApi14 : sColumnsLegacy;
    }
}
