/*
 * Maps list-view positions to calendar dates and back by counting days from a fixed offset date
 * that each call rebuilds. Today's position and the past check come from the same mapping.
 */
package com.privinex.coletto.list;

import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;

public class ListCalendarUtil {
	
	/** カレンダービューのポジションから日付を取得 */
   public static Calendar getDateByPosition(long position) {
        // Positions count whole days from getOffsetDate(): position 0 is that date, and position 1
        // is the next calendar date.
        Calendar cal = getOffsetDate();
        // The long position is cast to int before it is added, so values beyond the int range
        // wrap.
        cal.add(Calendar.DATE, (int) position);
        return cal;
    }
   
    /** 日付からポジション取得 */
    public static int getPositionByDate(long date) {
        return DateUtil.getDateDiff(date, getOffsetDate().getTimeInMillis());
    }

    /** 指定されたPositionが今日より過去の日付か判定 */
    public static boolean isPast(int position) {
        // This compares against a today position computed on each call, so the result changes once
        // the date rolls over.
        return position < getTodayPosition();
    }

    /** 今日のPositionを取得 */
    public static int getTodayPosition() {
        return getPositionByDate(Calendar.getInstance().getTimeInMillis());
    }

    /** オフセットを含んだカレンダーを取得 */
    public static Calendar getOffsetDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1970);
        // Calendar months are zero-based, so MONTH 1 makes the offset date February 1, 1970.
        cal.set(Calendar.MONTH, 1);
        cal.set(Calendar.DATE, 1);

        DateUtil.setToFirstOfDay(cal);
        return cal;
    }
}
