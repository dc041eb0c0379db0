/*
 * Mutable model of one calendar event or occurrence, holding times, text, alarm, repeat and sync
 * fields whose -1 or empty-string defaults mean unset. The setters keep derived state in step:
 * setting a start or end marks it as set and resets the multi-day flag, each repeat-end setter
 * records which end rule applies, and setRepeatType rewrites the rule frequency, weekday list and
 * interval. The predicates (isRepeat, isMultiDays, isDatetimeValid and the has* checks) read only
 * these fields and the default time zone, so callers must fill the relevant fields before asking.
 */
package com.privinex.coletto.schedule;

import android.content.Context;
import android.text.TextUtils;

import java.util.Calendar;

public class Schedule implements Cloneable {
    /**
     * Ids stay -1 until assigned; ScheduleEditor's save methods fill eventId after the stored
     * event is created.
     */
    private long instanceId = -1;
    private long eventId = -1;
    private long startDatetime = -1;
    private long endDatetime = -1;
    private String subject = "";
    private String location = "";
    private String memo = "";
    private boolean allDay = false;
    private int alarmFlag = -1;
    private int alarmTime = -1;
    private long calendarId = -1;
    private long updateDate = -1;
    private int repeatType = -1;
    /**
     * Records which repeat-end setter ran last: 10 from setRepeatCount, 20 from setRepeatEndDate,
     * and 30 from setRepeatDurationMonth, which is also the default.
     */
    private int repeatEndDefinition = 30;
    /**
     * Shared by setRepeatEndDate and setRRuleUntil; -1 means there is no end date.
     */
    private long repeatEndDate = -1;
    private int repeatDurationMonth = -1;
    private int repeatCount = -1;
    private String syncId = "";
    private String rRule = "";
    private String eventType = "";
    /**
     * 0 means no rule frequency, which isRepeat treats as not repeating for srcType 1.
     */
    private int rRuleFreq = 0;
    private String rRuleByDay = "";
    private int rRuleInterval = -1;
    private int eventStatus = -1;
    /**
     * These flags tell an unset time apart from a real one, because -1 is itself a valid
     * millisecond instant.
     */
    private boolean startDatetimeSet = false;
    private boolean endDatetimeSet = false;
    private String timeZone = "";
    /**
     * Defaults to 1; isRepeat and setRepeatType act on values 1 and 2 only.
     */
    private int srcType = 1;
    /**
     * -1 makes isMultiDays compute the answer from the times; every start or end setter resets it
     * to -1.
     */
    private int multiDaysFlag = -1;
    private int color = -1;

    public Schedule(Context context) {
    }

    public int getColor() {
        return color;
    }

    /**
     * An overwriteColor of -1 means no override, so the stored color is returned; any other value
     * takes its place.
     */
    public int getColor(int overwriteColor) {
        return overwriteColor == -1 ? color : overwriteColor;
    }

    public void setColor(int val) {
        color = val;
    }

    public int getSrcType() {
        return srcType;
    }

    public void setSrcType(int val) {
        srcType = val;
    }

    public void setInstanceId(long id) {
        instanceId = id;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public String getRRule() {
        return rRule;
    }

    public void setRRule(String val) {
        rRule = val;
    }

    public void setEventStatus(int val) {
        eventStatus = val;
    }

    public void setRRuleFreq(int freq) {
        rRuleFreq = freq;
    }

    public int getRRuleFreq() {
        return rRuleFreq;
    }

    public void setRRuleByDay(String val) {
        rRuleByDay = val;
    }

    public String getRRuleByDay() {
        return rRuleByDay;
    }

    /**
     * Writes the same field as setRepeatEndDate but leaves repeatEndDefinition unchanged.
     */
    public void setRRuleUntil(long datetimeMillis) {
        repeatEndDate = datetimeMillis;
    }

    public long getRRuleUntil() {
        return repeatEndDate;
    }

    public void setRRuleInterval(int count) {
        rRuleInterval = count;
    }

    public int getRRuleInterval() {
        return rRuleInterval;
    }

    public void setTimeZone(String val) {
        timeZone = val;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
        repeatEndDefinition = 10;
    }

    public void setRepeatDurationMonth(int month) {
        repeatDurationMonth = month;
        repeatEndDefinition = 30;
    }

    public int getRepeatDurationMonth() {
        return repeatDurationMonth;
    }

    /**
     * Stores the given end instant as it is, -1 included, and marks the end rule as 20 whatever
     * the value.
     */
    public void setRepeatEndDate(long datetimeMillis) {
        if (datetimeMillis != -1) {
            repeatEndDate = datetimeMillis;
        } else {
            repeatEndDate = -1;
        }
        repeatEndDefinition = 20;
    }

    public long getRepeatEndDate() {
        return repeatEndDate;
    }

    public int getRepeatEndDefinition() {
        return repeatEndDefinition;
    }

    /**
     * Object.clone makes a shallow copy of the fields; ScheduleEditor.saveFromHistory relies on it
     * to change the event id on a copy without touching the original.
     */
    public Schedule clone() throws CloneNotSupportedException {
        return (Schedule) super.clone();
    }

    /**
     * Both times must be set. Timed events need start <= end in milliseconds. All-day events
     * compare only calendar days in the default time zone, so 10:00 to 09:00 on the same day
     * passes, while an end on an earlier day fails.
     */
    public boolean isDatetimeValid() {
        boolean isValid = false;
        if (hasStartDatetime() && hasEndDatetime()) {
            if (!allDay) {
                if (startDatetime <= endDatetime) {
                    isValid = true;
                }
            } else {
                Calendar calStart = Calendar.getInstance();
                calStart.setTimeInMillis(startDatetime);
                Calendar calEnd = Calendar.getInstance();
                calEnd.setTimeInMillis(endDatetime);
                int startYear = calStart.get(Calendar.YEAR);
                int endYear = calEnd.get(Calendar.YEAR);
                if (startYear < endYear
                        || (startYear == endYear && calStart.get(Calendar.DAY_OF_YEAR) <= calEnd
                        .get(Calendar.DAY_OF_YEAR))) {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    public boolean hasSubject() {
        if (subject.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean hasStartDatetime() {
        return startDatetimeSet;
    }

    public boolean hasEndDatetime() {
        return endDatetimeSet;
    }

    public boolean hasMemo() {
        if (TextUtils.isEmpty(memo)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean hasLocation() {
        if (TextUtils.isEmpty(location)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A repeatType other than -1 counts as repeating whatever the rule fields hold. Otherwise
     * srcType 1 repeats when rRuleFreq is nonzero, srcType 2 repeats when rRule is non-empty, and
     * any other srcType never repeats.
     */
    public boolean isRepeat() {

        boolean result = true;
        if (this.repeatType != -1) {
            return result;
        }

        switch (srcType) {
            case 1:
                if (this.rRuleFreq == 0) {
                    result = false;
                }
                break;
            case 2:
                if (this.rRule == null || this.rRule.equals("")) {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        return result;

    }

    /**
     * Returns false until an end is set. A flag other than -1 decides directly, with 1 meaning
     * true. All-day events need a duration over 86400000 ms, so an exact 24-hour span counts as
     * one day. Timed events compare day of year and year in the default time zone, so 23:00 to
     * 01:00 the next day counts as multi-day.
     */
    public boolean isMultiDays() {

        boolean result = false;

        if (!this.endDatetimeSet) {
            return result;
        }

        if (this.multiDaysFlag != -1) {
            if (this.multiDaysFlag == 1) {
                result = true;
            }
            return result;
        }

        if (isAllDay()) {
            if (getDurationMillis() > 86400000) {
                result = true;
            }
            return result;
        }

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(getStartDatetime());

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(getEndDatetime());

        if (startCalendar.get(Calendar.DAY_OF_YEAR) != endCalendar
                .get(Calendar.DAY_OF_YEAR)
                || startCalendar.get(Calendar.YEAR) != endCalendar
                .get(Calendar.YEAR)) {
            result = true;
        }
        return result;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDayFlag(boolean value) {
        allDay = value;
    }

    /**
     * Accepts only 0 or 1; any other value, for example 2, throws IllegalArgumentException.
     */
    public void setAllDayFlag(int value) {
        if (value == 1) {
            setAllDayFlag(true);
        } else if (value == 0) {
            setAllDayFlag(false);
        } else {
            throw new IllegalArgumentException("all day flag must be 0 or 1."
                    + "but:" + value);
        }
    }

    /**
     * Only 1 enables the alarm; the default -1 and 0 both mean disabled.
     */
    public boolean isAlarmEnabled() {
        if (alarmFlag == 1) {
            return true;
        } else {
            return false;
        }
    }

    public void setAlarmFlag(int value) {
        alarmFlag = value;
    }

    public void setAlarmFlag(boolean value) {
        if (value) {
            alarmFlag = 1;
        } else {
            alarmFlag = 0;
        }
    }

    public void setAlarmTime(int alarmTime) {
        this.alarmTime = alarmTime;
    }

    public int getAlarmTime() {
        return alarmTime;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getEventId() {
        return eventId;
    }

    /**
     * Every start or end setter marks the time as set and resets multiDaysFlag to -1, so
     * isMultiDays recomputes its answer.
     */
    public void setStartDatetime(long datetimeMillis) {
        startDatetime = datetimeMillis;
        startDatetimeSet = true;
        multiDaysFlag = -1;
    }

    public void setStartDatetime(Calendar cal) {
        startDatetime = cal.getTimeInMillis();
        startDatetimeSet = true;
        multiDaysFlag = -1;
    }

    /**
     * Reads the hour in the default time zone, so the same instant can give a different hour in
     * another zone.
     */
    public int getEndHourOfDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endDatetime);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * If either time is still -1 the difference has no meaning, so check hasStartDatetime and
     * hasEndDatetime first.
     */
    public long getDurationMillis() {
        return endDatetime - startDatetime;
    }

    public void setEndDatetime(long datetimeMillis) {
        endDatetime = datetimeMillis;
        endDatetimeSet = true;
        multiDaysFlag = -1;
    }

    /**
     * Takes a 1-based month and converts it, so month 3 becomes Calendar.MONTH 2 (March). The time
     * of day is kept from the current start, which for an unset start comes from the -1 default.
     */
    public void setStartDatetime(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDatetime);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, day);
        startDatetime = cal.getTimeInMillis();
        startDatetimeSet = true;
        multiDaysFlag = -1;
    }

    public long getStartDatetime() {
        return startDatetime;
    }

    public long getEndDatetime() {
        return endDatetime;
    }

    public void setSubject(String subjet) {
        this.subject = subjet;
    }

    public String getSubject() {
        return subject;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getMemo() {
        return memo;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public int getRepeatType() {
        return repeatType;
    }

    /**
     * Always stores repeatType. For srcType 1 or 2 it then clears and rebuilds the rule fields:
     * codes 20 to 23 give frequencies 1 to 4, 24 gives frequency 2 with interval 1, and 25 gives
     * frequency 2 with the weekday list. Any other code, such as -1, leaves frequency 0. The rRule
     * string is not changed here.
     */
    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;

        // The two srcType branches below are identical; any other srcType keeps the previous rule
        // fields.
        if (srcType == 1) {

            this.rRuleFreq = 0;
            this.rRuleByDay = "";
            this.rRuleInterval = -1;

            switch (repeatType) {
                case 20: // 毎日
                    rRuleFreq = 1;
                    break;
                case 21: // 毎週
                    rRuleFreq = 2;
                    break;
                case 22: // 毎月
                    rRuleFreq = 3;
                    break;
                case 23: // 毎年
                    rRuleFreq = 4;
                    break;
                case 24: // 隔週
                    rRuleFreq = 2;
                    rRuleInterval = 1;
                    break;
                case 25: // 平日
                    rRuleFreq = 2;
                    rRuleByDay = "MO,TU,WE,TH,FR";
                    break;
                default:
                    break;
            }
        } else if (srcType == 2) {

            this.rRuleFreq = 0;
            this.rRuleByDay = "";
            this.rRuleInterval = -1;

            switch (repeatType) {
                case 20: // 毎日
                    rRuleFreq = 1;
                    break;
                case 21: // 毎週
                    rRuleFreq = 2;
                    break;
                case 22: // 毎月
                    rRuleFreq = 3;
                    break;
                case 23: // 毎年
                    rRuleFreq = 4;
                    break;
                case 24: // 隔週
                    rRuleFreq = 2;
                    rRuleInterval = 1;
                    break;
                case 25: // 平日
                    rRuleFreq = 2;
                    rRuleByDay = "MO,TU,WE,TH,FR";
                    break;
                default:
                    break;
            }
        }
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getSyncId() {
        // A null id is returned as an empty string, so callers get no null from this getter.
        return syncId == null ? "" : syncId;
    }
}
