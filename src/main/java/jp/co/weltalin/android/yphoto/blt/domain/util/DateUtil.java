/*
 * Date helpers for the photo features: a whole-day difference between two millisecond times, and
 * rounding a Calendar to the start of a day or hour. It also labels a PhotoEntry's modified time
 * by year offset, season and time of day.
 */
package jp.co.weltalin.android.yphoto.blt.domain.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Calendar;

import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;

public class DateUtil {
    /**
     * 二つの日付の差分日数を求めます
     */
    public static int getDifferenceDayCount(long long1, long long2) {
        long dayMillis = (1000 * 60 * 60 * 24);
        long diff = long1 - long2;
        return (int) (diff / dayMillis);
    }

    /**
     * 日付を0時0分0秒0ミリ秒に丸める
     */
    public static void setToFirstOfDay(Calendar cal) {
        // Cleared fields count as unset, so the recomputation rebuilds the time from the date with
        // the time fields at zero. HOUR and AM_PM are cleared too so the 12-hour fields cannot
        // restore the hour.
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.getTimeInMillis(); //getTimeInMillis()で再計算
    }

    /**
     * For hour 9 the calendar becomes 09:00:00.000 on its current date.
     */
    public static void setToFirstOfHour(Calendar cal, int hour) {
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.getTimeInMillis(); //getTimeInMillis()で再計算
    }

    /**
     * Gives the difference between calendar years, not elapsed time: a photo from 31 December last
     * year gives 1 on 1 January. A null entry gives 0.
     */
    public static int getDifferenceYearCount(@Nullable PhotoEntry entry) {
        int difference = 0;
        if (entry != null) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            cal.setTimeInMillis(entry.getModifiedTime());
            difference = year - cal.get(Calendar.YEAR);
        }
        return difference;
    }

    public static String getSeasonText(@NonNull PhotoEntry entry) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(entry.getModifiedTime());
        // Calendar months are zero-based, so one is added. Months 1-3 and 12 give winter, 4-6
        // spring, 7-8 summer and 9-11 autumn.
        int month = cal.get(Calendar.MONTH) + 1;
        String seasonText = "冬";
        if (month < 4) {
            seasonText = "冬";
        } else if (month < 7) {
            seasonText = "春";
        } else if (month < 9) {
            seasonText = "夏";
        } else if (month < 12) {
            seasonText = "秋";
        } else if (month < 13) {
            seasonText = "冬";
        }
        return seasonText;
    }

    public static String getHourText(@NonNull PhotoEntry entry) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(entry.getModifiedTime());
        // Hours 0-4 and 18-23 give night, 5-11 morning, 12-15 daytime and 16-17 evening.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String hourText = "昼";
        if (hour < 5) {
            hourText = "夜";
        } else if (hour < 12) {
            hourText = "朝";
        } else if (hour < 16) {
            hourText = "昼";
        } else if (hour < 18) {
            hourText = "夕方";
        } else if (hour < 24) {
            hourText = "夜";
        }
        return hourText;
    }
}
