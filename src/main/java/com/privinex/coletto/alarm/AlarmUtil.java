/*
 * Converts an alarm offset in minutes to an all-day alarm type code, and converts such a code to a
 * millisecond offset. Types 5 to 10 mean a negative offset of that many hours. Types 19 to 23 mean
 * a positive offset of 24 minus the type in hours, and 0 means no recognized type.
 * alldayAlarm2alarmTimeMillis takes its value from getRetValue, so the two directions agree: 120
 * minutes gives type 22, which gives hoursToMilliseconds(2).
 */
package com.privinex.coletto.alarm;

import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;

/**
 * アラームのユーティリティーメソッドを提供する
 */
public class AlarmUtil {

	
	public static int alarmTimeMin2AlldayAlarmType(int alarmTimeMin) {
		
		int type = 0;
		
		// Integer division truncates toward zero, so only whole hours count: 90 gives 1 and type
		// 23, and -330 gives -5 and type 5. Inputs of 30, -240 or 360 fall to the default 0.
		switch(alarmTimeMin/60 ) {
		
		case 1:
			type = 23;
			break;
			
		case 2:
			type = 22;
			break;
			
		case 3:
			type = 21;
			break;
			
		case 4:
			type = 20;
			break;
			
		case 5:
			type = 19;
			break;
			
		case -5:
			type = 5;
			break;
			
		case -6:
			type = 6;
			break;			
			
		case -7:
			type = 7;
			break;

		case -8:
			type = 8;
			break;
			
		case -9:
			type = 9;
			break;
			
		case -10:
			type = 10;
			break;
			
		default:
			type = 0;
			break;
			
		}
		
		return type;
		
		
	}
	
	

    /**
     * @param s アラームをセットしようとする予定
     */
    public static int alldayAlarm2alarmTimeMillis(Schedule s, int alldayAlarmType) {

        // The returned value depends only on alldayAlarmType; any type outside the eleven listed
        // returns 0.
        long starttime = s.getStartDatetime();

        Calendar cal = DateUtil.getUTCCalendar();
        cal.setTimeInMillis(starttime);

        long retval = 0;
        switch (alldayAlarmType) {

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:

                // Sets the UTC calendar's hour to the type's value; for the evening types 19 to 23
                // it also steps back one day, so type 21 gives 21:00 on the day before the start.
                switch (alldayAlarmType) {
                    case 5:
                        cal.set(Calendar.HOUR_OF_DAY, 5);
                        break;

                    case 6:
                        cal.set(Calendar.HOUR_OF_DAY, 6);
                        break;

                    case 7:
                        cal.set(Calendar.HOUR_OF_DAY, 7);
                        break;

                    case 8:
                        cal.set(Calendar.HOUR_OF_DAY, 8);
                        break;

                    case 9:
                        cal.set(Calendar.HOUR_OF_DAY, 9);
                        break;

                    case 10:
                        cal.set(Calendar.HOUR_OF_DAY, 10);
                        break;

                    case 19:
                        cal.set(Calendar.HOUR_OF_DAY, 19);
                        cal.add(Calendar.DATE, -1);
                        break;

                    case 20:
                        cal.set(Calendar.HOUR_OF_DAY, 20);
                        cal.add(Calendar.DATE, -1);
                        break;

                    case 21:
                        cal.set(Calendar.HOUR_OF_DAY, 21);
                        cal.add(Calendar.DATE, -1);
                        break;

                    case 22:
                        cal.set(Calendar.HOUR_OF_DAY, 22);
                        cal.add(Calendar.DATE, -1);
                        break;

                    case 23:
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.add(Calendar.DATE, -1);
                        break;
                }

                // The sign follows the type: morning types give negative hours and evening types
                // give positive hours.
                retval = getRetValue(alldayAlarmType);
                break;
            default:
                retval = 0;
                break;
        }

        // The long offset is narrowed to int on return.
        return (int) retval;
    }

    /**
     * Maps a type to a signed offset through hoursToMilliseconds. Type n in 5..10 gives minus n
     * hours, and type n in 19..23 gives plus 24 minus n hours. For example, 7 gives
     * -hoursToMilliseconds(7) and 20 gives hoursToMilliseconds(4); any other type leaves 0.
     */
    private static long getRetValue(int alldayAlarmType) {
        long retval = 0;
        switch (alldayAlarmType) {
            case 5:
                retval = -DateUtil.hoursToMilliseconds(5);
                break;
            case 6:
                retval = -DateUtil.hoursToMilliseconds(6);
                break;
            case 7:
                retval = -DateUtil.hoursToMilliseconds(7);
                break;
            case 8:
                retval = -DateUtil.hoursToMilliseconds(8);
                break;
            case 9:
                retval = -DateUtil.hoursToMilliseconds(9);
                break;
            case 10:
                retval = -DateUtil.hoursToMilliseconds(10);
                break;
            case 19:
                retval = DateUtil.hoursToMilliseconds(5); //19時(5時間後)
                break;
            case 20:
                retval = DateUtil.hoursToMilliseconds(4); //20時(4時間後)
                break;
            case 21:
                retval = DateUtil.hoursToMilliseconds(3); //21時(3時間後)
                break;
            case 22:
                retval = DateUtil.hoursToMilliseconds(2); //22時(2時間後)
                break;
            case 23:
                retval = DateUtil.hoursToMilliseconds(1); //23時(1時間後)
                break;

        }
        return retval;
    }

}
