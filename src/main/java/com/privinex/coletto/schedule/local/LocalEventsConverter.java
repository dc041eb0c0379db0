/*
 * Turns one row of the local calendar events table into a Schedule. The constructor first loads
 * each local calendar's color into a map keyed by calendar id. Each conversion then copies the
 * row's fields, looks up the color of the row's calendar, derives repeat settings through
 * LocalRRuleUtil, and loads the reminder minutes when the alarm flag is set. The cursor must
 * already sit on the wanted row, because conversion never moves it.
 */
package com.privinex.coletto.schedule.local;

import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.db.LocalCalendarsDao;
import com.privinex.coletto.db.LocalReminderDao;
import com.privinex.coletto.schedule.Schedule;

import java.util.HashMap;

/**
 * 端末カレンダー(Local)のEventsテーブルのCursorからScheduleクラスに変換します。
 */
public class LocalEventsConverter {

    private Context context;
    /**
     * Filled once in the constructor; calendars added later are missing until a new converter is
     * built.
     */
    private HashMap<Long, Integer> calendarColors;

    public LocalEventsConverter(Context context) {
        calendarColors = new HashMap<Long, Integer>();
        LocalCalendarsDao localCalendarsDao = new LocalCalendarsDao(context);
        Cursor localCalendarCursor = localCalendarsDao.getLocalCalendars();
        if (localCalendarCursor != null) {
            while (localCalendarCursor.moveToNext()) {
                int color = localCalendarsDao.getCalendarColor(localCalendarCursor);
                calendarColors.put(localCalendarsDao.getCalendarId(localCalendarCursor), color);
            }
            localCalendarCursor.close();
        }
        this.context = context;
    }

    public Schedule covertEventCursor2Schedule(Cursor eventsCursor) {
        Schedule ret = null;
        // A null or closed cursor yields null instead of a Schedule.
        if (eventsCursor != null && !eventsCursor.isClosed()) {
            ret = new Schedule(context);
            ret.setSrcType(1);
            ret.setSubject(eventsCursor.getString(eventsCursor.getColumnIndex("subject")));//タイトル
            ret.setEventId(eventsCursor.getLong(eventsCursor.getColumnIndex("_id")));//ID
            ret.setStartDatetime(eventsCursor.getLong(eventsCursor.getColumnIndex("start_datetime")));//開始日時
            ret.setEndDatetime(eventsCursor.getLong(eventsCursor.getColumnIndex("end_datetime")));//終了日時
            ret.setAllDayFlag(eventsCursor.getInt(eventsCursor.getColumnIndex("allday_flag")));//終日イベントか否か
            ret.setLocation(eventsCursor.getString(eventsCursor.getColumnIndex("location")));//場所
            ret.setMemo(eventsCursor.getString(eventsCursor.getColumnIndex("memo")));//メモ
            // Read as an int but widened to long, so the boxed key is a Long and matches the map's
            // Long keys.
            long calendarId = eventsCursor.getInt(eventsCursor.getColumnIndex("calendar_id"));//カレンダーのid

            //カレンダーの色（所属しているカレンダーの色を使う）
            if (this.calendarColors != null) {
                try {
                    // A calendar id that is absent from the map gives null here. If setColor
                    // throws NullPointerException on that null, the exception is printed and the
                    // color stays unset.
                    ret.setColor(calendarColors.get(calendarId));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            ret.setAlarmFlag(eventsCursor.getInt(eventsCursor.getColumnIndex("has_alarm")));//アラーム通知有無
            ret.setCalendarId(calendarId);//カレンダーID
            ret.setTimeZone(eventsCursor.getString(eventsCursor.getColumnIndex("time_zone")));//タイムゾーン

            //繰り返し情報の処理
            int RecurFriq = eventsCursor.getInt(eventsCursor.getColumnIndex("recur_freq"));
            ret.setRRuleFreq(RecurFriq);
            // A frequency of 0 sets repeat type -1, and the remaining rule fields are left unset.
            if (RecurFriq == 0) {
                ret.setRepeatType(-1);
            } else {
                try {
                    int recurInterval = eventsCursor.getInt(eventsCursor.getColumnIndex("recur_interval"));
                    String recurByday = eventsCursor.getString(eventsCursor.getColumnIndex("recur_byday"));
                    long until = eventsCursor.getLong(eventsCursor.getColumnIndex("recur_until"));
                    // info holds the repeat type, end date and repeat count, and the helper always
                    // returns -1 as the count. For example, frequency 3 gives type 22.
                    long[] info = LocalRRuleUtil.getRepeatInfo(RecurFriq, recurInterval, recurByday, until);
                    ret.setRepeatType((int) info[0]);
                    ret.setRepeatEndDate(info[1]);
                    ret.setRepeatCount((int) info[2]);

                    ret.setRRuleInterval(recurInterval);
                    ret.setRRuleByDay(recurByday);
                    ret.setRRuleUntil(until);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //アラーム時間
            if (ret.isAlarmEnabled()) {
                LocalReminderDao reminderDao = new LocalReminderDao(context);
                long time_m = reminderDao.getReminderMinutesOfLocalEvent(ret.getEventId());
                // 分単位のリマインダ時間をミリ秒に変換する
                ret.setAlarmTime((int) (time_m * 60 * 1000));
            }

        }
        return ret;
    }
}
