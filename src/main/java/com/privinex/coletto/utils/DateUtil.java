/*
 * Static date helpers on java.util.Calendar for a month-grid calendar and for schedule display.
 * createFirstDateOfCalendar moves the 1st of a month back to the week start. getCalendarWeekCount
 * measures from that cell to the month's last day with getDateDiff, which the week, duration and
 * end-of-grid helpers also reuse. Most helpers work in the default time zone, while the UTC
 * getters feed the time and alarm formatting. Several methods clear the time fields of the
 * Calendar passed in, so the caller's object changes. The formatting helpers choose a pattern by
 * locale and by the 12/24-hour flag.
 */
package com.privinex.coletto.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.privinex.coletto.schedule.Schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateUtil {
	
	/** UTCのカレンダー取得 */
	public static Calendar getUTCCalendar() {
		// Current instant, with fields read in UTC.
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}
	
	/** UTCのカレンダー取得 */
	public static Calendar getUTCCalendar(int year, int month, int dayOfMonth) {
		// month is 1-based here and is converted to Calendar's zero-based month; the time is
		// cleared to midnight UTC.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		setToFirstOfDay(cal);
		return cal;
	}
	
	/** カレンダーに表示する最初の日にちを生成
	 *  
	 *  @param year 年
	 *  @param month 月
	 *  @param weekStart 週の開始曜日
	 */
	public static Calendar createFirstDateOfCalendar(int year, int month, int weekStart) {
		// month is 1-based; weekStart is a Calendar.DAY_OF_WEEK value, and the result is that
		// weekday on or before the 1st, at local midnight.
		Calendar cal = Calendar.getInstance();
		cal.set(java.util.Calendar.YEAR, year);
		cal.set(java.util.Calendar.MONTH, month - 1);
		cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
		setToFirstWeekday(cal, weekStart);
		//時間を0にする
		setToFirstOfDay(cal);
		return cal;
	}
	
	/** カレンダーの週数を取得
	 * 
	 *  @param year 年
	 *  @param month 月
	 *  @param weekStart 週の開始曜日
	 */
	public static int getCalendarWeekCount(int year, int month, int weekStart) {
		// カレンダー最初の日
		Calendar cal = createFirstDateOfCalendar(year, month, weekStart);
		// 月の最後の日
		Calendar lastOfMonth = createLastDateOfMonth(year, month);
		// 月の最後の日とカレンダーの最初の日の差
		int dateDiff = getDateDiff(cal.getTimeInMillis(), lastOfMonth.getTimeInMillis());
		// Counts grid rows: a 28-day month that begins on the week start day is 27 days from first
		// cell to last day, so 27/7 + 1 = 4; a 31-day month aligned the same way gives 30/7 + 1 =
		// 5.
		return dateDiff/7 + 1;
	}
	
	/** 月の最後の日を生成 */
	private static Calendar createLastDateOfMonth(int year, int month) {
		// Starts from today with the time cleared, moves to the 1st of the given month, goes
		// forward one month and back one day; month 2 of 2024 goes 1 Feb, 1 Mar, then 29 Feb.
		Calendar cal = Calendar.getInstance();
		DateUtil.setToFirstOfDay(cal);
		cal.set(java.util.Calendar.YEAR, year);
		cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
		cal.set(java.util.Calendar.MONTH, month - 1);
		cal.add(java.util.Calendar.MONTH, 1);
		cal.add(java.util.Calendar.DAY_OF_MONTH, -1);
		return cal;
	}
	
	/** カレンダーの最後の日
	 * 
	 *  @param year 年
	 *  @param month 月
	 *  @param weekStart 週の開始曜日
	 */
	public static Calendar createLastDateOfCalendar(int year, int month, int weekStart) {
		// Adds rows × 7 days to the first cell, so the result is the day after the last displayed
		// cell; for example, 5 rows give the first cell plus 35 days.
		Calendar cal = createFirstDateOfCalendar(year, month, weekStart);
		// カレンダーの一番遅い日
		cal.add(Calendar.DAY_OF_MONTH, getCalendarWeekCount(year, month, weekStart) * 7);
		return cal;

	}
	
	/** カレンダーを生成
	 *  
	 *  @param year 年
	 *  @param month 月
	 *  @param day 日
	 */
	public static Calendar createCalender(int year, int month, int day) {
		// Unlike the other builders here, month goes straight into Calendar.MONTH, so callers must
		// pass a zero-based month.
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		setToFirstOfDay(cal);
		return cal;
	}
	
	/** 本日かどうか */
	public static boolean isToday(Calendar calendar) {
		// setToFirstOfDay changes the caller's calendar in place before the comparison.
		Calendar now = createTodayCalendar();
		setToFirstOfDay(calendar);
		return isSameDate(calendar, now);
	}
	
	/** 2つの日付を渡して何日離れているか取得 */
	public static int getDateDiff(long date1, long date2) {
		// The result never depends on which date is earlier or on the time of day, and it is never
		// negative.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date1);
		DateUtil.setToFirstOfDay(cal);
		int date1Year = cal.get(Calendar.YEAR);
		int date1DayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		long date1InMilliseconds = cal.getTimeInMillis();// 時刻の部分を0に
		cal.setTimeInMillis(date2);
		DateUtil.setToFirstOfDay(cal);
		int date2Year = cal.get(Calendar.YEAR);
		int date2DayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		long date2InMilliseconds = cal.getTimeInMillis();// 時刻の部分を0に

		int diff = 0;
		// Within one year the DAY_OF_YEAR difference is used; across years both local midnights
		// are divided into whole 86,400,000 ms days and subtracted.
		if (date1Year == date2Year) {
			if (date1DayOfYear > date2DayOfYear) {
				diff = date1DayOfYear - date2DayOfYear;
			} else {
				diff = date2DayOfYear - date1DayOfYear;
			}
		} else {
			long date1Days = date1InMilliseconds / (1000 * 60 * 60 * 24);
			long date2Days = date2InMilliseconds / (1000 * 60 * 60 * 24);
			if (date1Days < date2Days) {
				diff = (int)(date2Days - date1Days);
			} else {
				diff = (int)(date1Days - date2Days);
			}
		}
		return diff;

	}
	
	/** 表示カレンダーの最初の日から指定したスケジュールが何日表示されているかを計算
	 *  
	 * @param schedule：計算するスケジュール
	 * @param firstDayOfCalendar：カレンダーの最初の日
	 */
	public static int getScheduleDurationDay(Schedule schedule, Calendar firstDayOfCalendar){
		// Counts the days from the later of the schedule start and the grid's first day up to the
		// schedule end; a schedule that also ends before the grid stays at 0.
		int duration = 0;
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		startCal.setTimeInMillis(schedule.getStartDatetime());
		endCal.setTimeInMillis(schedule.getEndDatetime());
		// スケジュールの開始と終了を表示カレンダーから何日表示するかを計算
		if(schedule.getStartDatetime() < firstDayOfCalendar.getTimeInMillis()){
			if(schedule.getEndDatetime() >= firstDayOfCalendar.getTimeInMillis()){
				// 開始日が表示範囲より早い場合
				duration = getDateDiff(firstDayOfCalendar.getTimeInMillis(), schedule.getEndDatetime());
			}
		}else{
			duration = getDateDiff(schedule.getStartDatetime(), schedule.getEndDatetime());
		}
		// For example, a timed schedule that starts and ends on the same day gives 0 + 1 = 1,
		// while an all-day schedule keeps the raw difference.
		if(!schedule.isAllDay()){
			// 日付時刻スケジュールの場合、1足す
			duration++;
		}
		
		return duration;
	}
	
	/** 何週 離れているか
	 * 表示カレンダーの場合、終了日が次の週でも0=>1でカバーする
	 * */
	public static int getWeekDiff(long date1, long date2, int startWeekDay) {

		// Counts the week-start boundaries between the two dates: the whole weeks in the day
		// difference, plus one when the leftover days reach the next week start after the earlier
		// date.
		int baseDist = 0;
		// 実際に開始した日付と終了した日付の差分を取得（これが７の倍数 日付は０補正されるため、７の倍数の数も含め開始した日と終了した日の曜日が同じとき７で割り切れる。）
		int dateDiff = DateUtil.getDateDiff(date1, date2);
		int baseDateDiff = 0;
		Calendar cal = Calendar.getInstance();
		if (date1 < date2) {
			cal.setTimeInMillis(date1);
		} else {
			cal.setTimeInMillis(date2);
		}

		// baseDateDiff ends as the number of days from the earlier date to its next startWeekDay,
		// 1 to 6, or stays 0 when the earlier date already falls on that day.
		int baseDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// 基準となる曜日が違う場合、ずらす
		if (baseDayOfWeek != startWeekDay) {
			for (int i = 0; i < 7; i++) {
				baseDateDiff++;
				cal.add(Calendar.DAY_OF_MONTH, 1);
				if (cal.get(Calendar.DAY_OF_WEEK) == startWeekDay) {
					break;
				}
			}
		}

		// 7で商(日数の差分から曜日を丸めて)
		baseDist = Math.abs(dateDiff / 7);

		// Example with Sunday as week start: a Wednesday is 4 days from Sunday, so Wednesday to
		// the next Monday (5 days) gives 0 + 1 = 1, while Wednesday to Saturday (3 days) stays 0.
		if (baseDateDiff > 0) {
			// 基準日は+1
			if (dateDiff % 7 >= baseDateDiff) {
				baseDist++;
			}
		}

		return baseDist;
	}
	
	/** 月 何ヶ月月たっているか
	 *  YYYYMMDD
	 */
	public static int getMonthDiff(long date1, long date2) {
		// Counts calendar months and ignores the day: November 2023 to February 2024 gives (2 -
		// 11) + 1 × 12 = 3. Equal instants return 0 early.
		int monthDiff = 0;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date1);
		int date1Month = 0;
		int date1Year = 0;
		int date2Month = 0;
		int date2Year = 0;
		Calendar endCal;
		cal.setTimeInMillis(date1);
		endCal = Calendar.getInstance();
		endCal.setTimeInMillis(date2);
		if (date1 < date2) {
			date1Month = cal.get(Calendar.MONTH) + 1;
			date1Year = cal.get(Calendar.YEAR);
			date2Month = endCal.get(Calendar.MONTH) + 1;
			date2Year = endCal.get(Calendar.YEAR);
		} else if(date1 > date2){
			date1Month = endCal.get(Calendar.MONTH) + 1;
			date1Year = endCal.get(Calendar.YEAR);
			date2Month = cal.get(Calendar.MONTH) + 1;
			date2Year = cal.get(Calendar.YEAR);
		} else {
			return 0;
		}
		//月
		if (date1Month != date2Month) {
			monthDiff = monthDiff + (date2Month - date1Month);
		}
		//年
		if (date1Year != date2Year) {
			monthDiff = monthDiff + (date2Year - date1Year)*12;
		}
		monthDiff = Math.abs(monthDiff);
		return monthDiff;

	}

	/** 年 何年年たっているか
	 *  YYYYMMDD
	 */
	public static int getYearDiff(long date1, long date2) {
		// Compares calendar years only, so 31 December to 1 January of the next year counts as 1.
		int yearDiff = 0;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date1);
		int date1Year = 0;
		int date2Year = 0;
		Calendar endCal;
		cal.setTimeInMillis(date1);
		endCal = Calendar.getInstance();
		endCal.setTimeInMillis(date2);
		if (date1 < date2) {
			date1Year = cal.get(Calendar.YEAR);
			date2Year = endCal.get(Calendar.YEAR);
		} else if(date1 > date2){
			date1Year = endCal.get(Calendar.YEAR);
			date2Year = cal.get(Calendar.YEAR);
		} else {
			return 0;
		}
		if (date1Year != date2Year) {
			yearDiff = yearDiff + (date2Year - date1Year);
		}
		yearDiff = Math.abs(yearDiff);
		return yearDiff;

	}
	
	/** 現在の月を指定しているかどうか */
	public static boolean isCurrentMonth(int year, int month) {
		// month is 1-based and is matched against Calendar.MONTH + 1.
		Calendar cal = createTodayCalendar();
		return cal.get(java.util.Calendar.YEAR) == year
				&& cal.get(java.util.Calendar.MONTH) + 1 == month;
	}
	
	/** 指定した月が同じかどうか */
	public static boolean isSameMonth(int year, int month, Calendar date2) {
		return date2.get(java.util.Calendar.YEAR) == year
				&& date2.get(java.util.Calendar.MONTH) + 1 == month;
	}
	
	/** 本日の日付をミリ秒で取得 */
	public static long createTodayDateMillis() {
		// Local midnight of today, in milliseconds.
		Calendar cal = createTodayCalendar();
		return cal.getTimeInMillis();
	}
	
	/** 本日の日付カレンダーを取得 */
	public static Calendar createTodayCalendar() {
		Calendar cal = Calendar.getInstance();
		setToFirstOfDay(cal);
		return cal;
	}
	
	/** 日付の初めにする */
	public static void setToFirstOfDay(Calendar cal) {
		// Clears the time to the start of the day in the calendar's own time zone.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	/** 日付の初めのミリセカンドを取得 */
	public static long getFirstOfDayMillisecond(Calendar cal) {
		// Works like setToFirstOfDay and also returns the millis; the calendar passed in is
		// changed.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	/** 日付の最後にする */
	public static void setToLastOfDay(Calendar cal) {
		// Sets the last millisecond of the day, 23:59:59.999.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
	}
	
	/** 週の最初にする */
	public static void setToFirstWeekday(Calendar cal, int weekStart) {

		// day and weekStart are Calendar.DAY_OF_WEEK values from 1 to 7; when day comes before
		// weekStart the step wraps back a week. With Monday (2) as start, Sunday (1) moves -(1 -
		// (2 - 7)) = -6 days to the previous Monday, and Tuesday (3) moves back 1.
		int day = cal.get(Calendar.DAY_OF_WEEK);
		if (day < weekStart) {
			cal.add(Calendar.DAY_OF_MONTH,
					-(day - (weekStart - 7)));
		} else {
			cal.add(Calendar.DAY_OF_MONTH, -(day - weekStart));
		}
	}
	
	/** 2つのカレンダーが同じ日付かどうか */
	public static boolean isSameDate(Calendar date1, Calendar date2) {
		// Both calendars are cut to midnight in place before being divided into whole-day counts;
		// the log tag and text are fixed strings whoever the caller is.
		long ONE_DAY_MILLI = 1000 * 60 * 60 * 24;
		long date1Days = getFirstOfDayMillisecond(date1) / ONE_DAY_MILLI;
		long date2Days = getFirstOfDayMillisecond(date2) / ONE_DAY_MILLI;
		if(date1Days == date2Days){
			Log.d("initBatchTask", "AlarmReceiver.setDailyReminder isSameDate==true");
			return true;
		}else{			
			Log.d("initBatchTask", "AlarmReceiver.setDailyReminder isSameDate==false");
			return false;
		}
	}
	
	/** 2つの日付が24時間以上差があるかどうか */
	public static boolean isDiffOver24Hours(long date1, long date2) {
		
		// The test is strictly greater, so a gap of exactly 24 hours returns false.
		if (Math.abs(date1 - date2) > hoursToMilliseconds(24)) {
			return true;
		} else {
			return false;
		}
	}

	/** 2つの日付が指定した時間以上差があるかどうか
	 * @param interval
	 */
	public static boolean isDiffOverInterval(long date1, long date2, int interval) {
		
		// interval is in hours; a gap equal to the interval returns false.
		if (Math.abs(date1 - date2) > hoursToMilliseconds(interval)) {
			return true;
		} else {
			return false;
		}

	}

	/** ミリ秒を分に変換 */
	public static int millisecondsToMinutes(long milliseconds) {
		// Integer division truncates, so 119,999 ms gives 1 minute.
		return (int)(milliseconds / DateUtils.MINUTE_IN_MILLIS);
	}
	
	/** ミリ秒を時間に変換 */
	public static int millisecondsToHours(long milliseconds) {
		return (int)(milliseconds / DateUtils.HOUR_IN_MILLIS);
	}
	
	/** 時間からミリ秒に変換 */
	public static long hoursToMilliseconds(int hours) {
		// An int hour count times the long constant gives a long, so large hour counts do not
		// overflow int arithmetic.
		return hours * DateUtils.HOUR_IN_MILLIS;
	}

    /**
     * RFC2445で使われる日付文字列作成
     */
	public static String createRruleUntilStr(long datetimeMillis) {
		// Formats the instant in UTC with a literal Z; 0 ms gives 19700101T000000Z.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(datetimeMillis));
	}

	/** YYYY/MM/DD (E) */
	@SuppressLint("SimpleDateFormat")
	public static String createYMDEStr(Calendar cal) {
		SimpleDateFormat sdf;
		// When the AppUtil locale check is true, the pattern uses Japanese year, month and day
		// markers; (E) prints the weekday name.
		if(AppUtil.isLocalJPN()) {
			sdf= new SimpleDateFormat("yyyy年MM月dd日 (E)");
		}else{
			sdf = new SimpleDateFormat("yyyy/MM/dd (E)");
		}

		return sdf.format(cal.getTime());
	}

	public static String createYMDEStr(long datetimeMillis) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(datetimeMillis);
		return createYMDEStr(cal);
	}

	/** MM/dd */
	public static String createMDString(long dateMillis) {

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
		return sdf.format(new Date(dateMillis));
	}
	
	/** MM/dd (E) */
	public static String createDateWeekStr(long dateTimeMillis) {

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd (E)");
		return sdf.format(new Date(dateTimeMillis));
	}

	/** 日にち文字 */
	@SuppressLint("SimpleDateFormat")
	public static String createDatetimeStr(long dateTime, boolean showYear, boolean isString24HourFormat) {

		SimpleDateFormat sdf;
		// The two flags choose among four patterns in each locale branch; hh with a gives 12-hour
		// time with an AM/PM marker.
		if(AppUtil.isLocalJPN()){
			if (isString24HourFormat) {
				sdf = showYear ? new SimpleDateFormat("yyyy年MM月dd日(E) HH:mm") : new SimpleDateFormat("MM月dd日(E) HH:mm");
			} else {
				sdf = showYear ? new SimpleDateFormat("yyyy年MM月dd日(E) hh:mm a") : new SimpleDateFormat("MM月dd日(E) hh:mm a");
			}
		}else{
			if (isString24HourFormat) {
				sdf = showYear ? new SimpleDateFormat("yyyy/MM/dd(E) HH:mm") : new SimpleDateFormat("MM/dd(E) HH:mm");
			} else {
				sdf = showYear ? new SimpleDateFormat("yyyy/MM/dd(E) hh:mm a") : new SimpleDateFormat("MM/dd(E) hh:mm a");
			}
		}
		return sdf.format(new Date(dateTime));
	}

	/** アラームの時の日付文字列  (MM/dd HH:mm)*/
	@SuppressLint("SimpleDateFormat")
	public static String createAlarmDateString(long dateMillis) {

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		final Calendar cal = getUTCCalendar();
		cal.setTimeInMillis(dateMillis);
		return sdf.format(cal.getTime());
	}


	/** Calendarから日時文字を生成. (AM/PM 0:00-12:59) */
	@SuppressLint("SimpleDateFormat")
	public static String createTimeString(Calendar calendar, boolean isString24HourFormat) {

		SimpleDateFormat sdf;

		if (isString24HourFormat) {
			// H has no leading zero, so 9:05 rather than 09:05; the 12-hour form adds an AM/PM
			// marker.
			sdf = new SimpleDateFormat("H:mm");
		} else {
			sdf = new SimpleDateFormat("h:mm a");
		}
		
		return sdf.format(calendar.getTime());
	}

	/**
	 * Calendarから日時文字を生成. _24hourFormatがfalseの時は12時間表記(AM/PM
	 * 0:00-12:59).
	 */
	public static String createTimeString(long datetimeMillis, boolean isString24HourFormat) {
		// The calendar carries the instant in UTC before it is passed to the Calendar overload.
		final Calendar cal = getUTCCalendar();
		cal.setTimeInMillis(datetimeMillis);

		return createTimeString(cal, isString24HourFormat);
	}

	/**
	 * 設定で 24時間表記の場合はtrue
	 */
	public static boolean is24HourFormat(Context context) {
		// A null setting counts as 24-hour, the same as "24".
		final String strTimeFormat = android.provider.Settings.System.getString(context.getContentResolver(),
				android.provider.Settings.System.TIME_12_24);
		/* 24 or null */
		return null == strTimeFormat || "24".equals(strTimeFormat);
	}

	public static boolean isFirstDayAfterInstall(com.privinex.coletto.Settings settings) {

		// The setting is stored in seconds, hence the ×1000; a value of 0 or below, which is also
		// the default given to load, counts as the first day.
		final long firstStartupTimeInMillis = settings.load("initial_activate_date_unix", (long)0) * 1000;
		Calendar currentCal = Calendar.getInstance();
		Calendar startUpCal = Calendar.getInstance();
		startUpCal.setTimeInMillis(firstStartupTimeInMillis);
		return (firstStartupTimeInMillis <= 0 || DateUtil.isSameDate(currentCal, startUpCal));
	}

	public static long convertRfc2445ToMilliseconds(String rrruleDURStr) {
		long result = 0;
		// Reads number-and-unit parts in D, H, M, S order, each unit consuming its prefix; null or
		// empty input gives 0.
		if (rrruleDURStr == null || rrruleDURStr.length() <= 0) {
			return result;
		}

		// 日付or時間を切り分け
		rrruleDURStr = rrruleDURStr.replace("P", "");
		// Example: "P1D2H30M" becomes "1D2H30M", adds 86,400,000 and leaves "2H30M", then adds
		// 7,200,000 and leaves "30M", then adds 1,800,000, for 95,400,000 ms.
		if (rrruleDURStr != null && rrruleDURStr.contains("D")) {
			final String[] strs = rrruleDURStr.split("D");
			if (strs.length > 0) {
				// A part that is not a number is printed and skipped, and the remaining string is
				// kept as it was for the next unit.
				try {
					result += DateUtil.hoursToMilliseconds(Integer.valueOf(strs[0]) * 24);
					if (strs.length > 1) {
						rrruleDURStr = strs[1];
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (rrruleDURStr != null && rrruleDURStr.contains("H")) {
			final String[] strs = rrruleDURStr.split("H");
			if (strs.length > 0) {
				try {
					result += DateUtil.hoursToMilliseconds(Integer.valueOf(strs[0]));
					if (strs.length > 1) {
						rrruleDURStr = strs[1];
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (rrruleDURStr != null && rrruleDURStr.contains("M")) {
			final String[] strs = rrruleDURStr.split("M");
			if (strs.length > 0) {
				try {
					result += DateUtils.MINUTE_IN_MILLIS * Integer.valueOf(strs[0]);
					if (strs.length > 1) {
						rrruleDURStr = strs[1];
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (rrruleDURStr != null && rrruleDURStr.contains("S")) {
			final String[] strs = rrruleDURStr.split("S");
			if (strs.length > 0) {
				try {
					result += DateUtils.SECOND_IN_MILLIS * Integer.valueOf(strs[0]);
					if (strs.length > 1) {
						rrruleDURStr = strs[1];
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static Calendar getCalendar(long dateInMillis) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateInMillis);
		return cal;
	}

	public static String convertDate2Str(Calendar cal) {
		// Formats as yyyyMMdd in the default time zone.
		return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
	}

	public static Calendar convertDateStr2Calendar(String dateStr, String dateFormatStr) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
		Calendar result = null;
		try {
			// Returns null when parsing fails, so callers must check the result.
			final Date date = dateFormat.parse(dateStr);
			result = Calendar.getInstance();
			result.setTimeInMillis(date.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

}
