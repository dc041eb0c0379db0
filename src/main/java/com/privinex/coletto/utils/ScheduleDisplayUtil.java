/*
 * Turns stored schedule values into the strings shown to the user. Alarm offsets, all-day alarm
 * types, repeat types and repeat durations become localized resource strings. A Schedule becomes a
 * shortened subject, plus start, end and all-day labels relative to a displayed date. Date
 * arithmetic and formatting go through DateUtil, and holiday checks go to Settings after the
 * target date is moved to 0:00. The all-day alarm and repeat type lookups throw
 * IllegalArgumentException for codes they do not know, while getAlartTimeStr falls back to the
 * no-reminder text.
 */
package com.privinex.coletto.utils;

import android.content.Context;

import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.schedule.Schedule;

import java.util.Calendar;

/**
 * 予定の表示や時刻表記に関するユーティリティクラス
 */
public class ScheduleDisplayUtil {

	/**
	 * 終日予定の通知タイプ（何時に通知するか）に該当する文字列を取得する
	 * @param type 終日予定の通知タイプ
	 * @return 通知タイプ（何時に通知するか）に該当する文字列
	 */
	public static String getAlldayAlartTimeStr(Context context, int type) {
    	// Integer.MIN_VALUE serves as the marker for a type that matched no case; the check after
    	// the switch turns it into an exception.
    	int strId = Integer.MIN_VALUE;
    	// Codes 5 to 10 and 19 to 23 select the hour texts named in the resources, and 0 selects
    	// the no-reminder text; every other code throws.
    	switch (type) {
		case 10:
			strId = R.string.settings_schedule_reminder_10h;
			break;
		case 9:
			strId = R.string.settings_schedule_reminder_9h;
			break;
		case 8:
			strId = R.string.settings_schedule_reminder_8h;
			break;
		case 7:
			strId = R.string.settings_schedule_reminder_7h;
			break;
		case 6:
			strId = R.string.settings_schedule_reminder_6h;
			break;
		case 5:
			strId = R.string.settings_schedule_reminder_5h;
			break;
		case 19:
			strId = R.string.settings_schedule_reminder_y7h;
			break;
		case 20:
			strId = R.string.settings_schedule_reminder_y8h;
			break;
		case 21:
			strId = R.string.settings_schedule_reminder_y9h;
			break;
		case 22:
			strId = R.string.settings_schedule_reminder_y10h;
			break;
		case 23:
			strId = R.string.settings_schedule_reminder_y11h;
			break;
		case 0:
			strId = R.string.settings_schedule_reminder_none;
			break;
		}

    	if(strId == Integer.MIN_VALUE){
    		throw new IllegalArgumentException("invalid allday alarm type. type:" + type);
    	}

    	return context.getString(strId);
	}

	/**
	 * 通知タイプ（予定の何分前に通知するか）に該当する文字列を取得する
	 * @param beforeMilliseconds 予定の何ミリ秒前に通知するか
	 * @return 予定の何分前に通知するかに該当する文字列
	 */
	public static String getAlartTimeStr(Context context, int beforeMilliseconds) {
		String alarmTimeToAlertStr = "";

		// -1 means no reminder, and 0 selects the zero-minute text.
		if(beforeMilliseconds == -1) {
			alarmTimeToAlertStr =
					context.getString(R.string.settings_schedule_reminder_none);
		} else if(beforeMilliseconds == 0) {
			alarmTimeToAlertStr =
					context.getString(R.string.settings_alarm_0m);
		} else if(beforeMilliseconds < 3600000L) {
			alarmTimeToAlertStr =
					String.format(
							context.getString(
									R.string.schedule_alarm_before_minutes_format),
									DateUtil.millisecondsToMinutes(beforeMilliseconds));
		} else if(beforeMilliseconds < 86400000L) {
			// From one hour up to just under a day (86,400,000 ms), the offset is shown in hours;
			// exactly one day gets the previous-day text, and anything longer falls back to no
			// reminder.
			alarmTimeToAlertStr =
					String.format(
							context.getString(
									R.string.schedule_alarm_before_hours_format),
									DateUtil.millisecondsToHours(beforeMilliseconds));
		} else if(beforeMilliseconds == 86400000L) {
			alarmTimeToAlertStr =
					context.getString(R.string.schedule_alarm_previous_day);
		} else {
			alarmTimeToAlertStr =
					context.getString(R.string.settings_schedule_reminder_none);

		}
		return alarmTimeToAlertStr;
	}

	/**
	 * 繰り返し終了日までの期間（月単位）を受け取り、該当する文字列を取得する
	 * @param repeatDurationMonth 繰り返し終了日までの期間（月単位）
	 * @return 該当する「n年」「nヶ月」「繰り返し終了日なし」などの文字列
	 */
	public static String getRepeatDurationStr(Context context, int repeatDurationMonth) {
		String durationStr = "";
		// -1 means the repeat has no end date.
		if(repeatDurationMonth == -1) {
			// なし
			durationStr = context.getString(R.string.repeat_end_none);
		} else if(repeatDurationMonth >= 12) {

			// 12ヶ月以上
			int years = repeatDurationMonth / 12;
			// Twelve months or more are shown in whole years and the remainder is dropped, so 18
			// gives 1 and 30 gives 2.
			durationStr = String.format(
					context.getString(R.string.schedule_repeat_duration_year),
					years);

		} else { // 12ヶ月未満
			// Values below 12 other than -1, including 0, are shown as a month count.
			durationStr = String.format(
					context.getString(R.string.schedule_repeat_duration_month),
					repeatDurationMonth);
		}

		return durationStr;
	}

	/**
	 * カレンダー名をそのまま返す。
	 * @param s カレンダー名
	 * @return カレンダー名
	 */
	public static String validateCalendarName(Context c, String s){
		return s;
	}

	/**
	 * データベースの繰り返しタイプからユーザへ表示させる文字を取得する
	 * @param context
	 * @param repeatType データベースの定数から参照した繰り返しタイプ
	 * @return ユーザが読める形式の繰り返しタイプを表す文字列
	 */
	public static String getRepeatTypeStr(final Context context, final int repeatType){
		String repeatTypeString = "";
		// Codes 20 to 25 are the repeat patterns, 99 selects the non-supported text and -1 means
		// no repeat; any other code throws.
		switch (repeatType) {

		case 20:
			repeatTypeString =
					context.getString(R.string.repeat_type_every_day);
			break;

		case 21:
			repeatTypeString =
					context.getString(R.string.repeat_type_every_week);
			break;

		case 25:
			repeatTypeString =
					context.getString(R.string.repeat_type_weekday);
			break;

		case 24:
			repeatTypeString =
					context.getString(R.string.repeat_type_every_two_week);
			break;
		case 22:
			repeatTypeString =
					context.getString(R.string.repeat_type_every_month);
			break;
		case 23:
			repeatTypeString =
					context.getString(R.string.repeat_type_every_year);
			break;
		case 99:
			repeatTypeString =
					context.getString(R.string.repeat_type_non_supported);
			break;
		case -1:
			repeatTypeString =
					context.getString(R.string.repeat_type_none);
			break;
		default:
			throw new IllegalArgumentException("repeat type "
					+ repeatType + " does not exist. ");
		}

		return repeatTypeString;

	}

	/**
	 * スケジュールの表示用のsubjectを作成する
	 * @param context
	 * @param mSchedule Schedule
	 * @param targetDateMillis 対象の日付 繰り返し予定の場合に使用します。
	 * @return コンポーネントの表示用のsubject
	 */
	public static String createSubject(Context context, Schedule mSchedule, long targetDateMillis) {
		String subject = "";
		String subjectStr = "";
		// A null schedule gives the empty string.
		if(mSchedule != null){
			// For multi-day events, daysAdvanced + 1 is appended before trimming, so a date
			// difference of 0 reads as day 1.
			subjectStr = mSchedule.getSubject();
			// 予定が複数日にわたる場合、日にちを付加する
			if(mSchedule.isMultiDays()){
				// 現在表示されている日付までの期間から日付の相対位置を取得する。
				int daysAdvanced =
						DateUtil.getDateDiff(targetDateMillis, mSchedule.getStartDatetime());

				// 何日目かを後ろに付加する
				subjectStr = subjectStr +
						String.format(
								context.getResources().getString(
								R.string.schedule_subject_multi_day_format),
								daysAdvanced + 1);
			}

			subject = subjectStr;
			// A null subject becomes the empty string.
			if(subject == null) {
				subject = "";
			}else {
				// 20文字を超える場合は省略記号
				try {
					// A subject longer than 20 characters is cut to its first 20 plus three dots,
					// so 25 characters become 23; the day suffix counts toward the limit and can
					// be cut off.
					if(subjectStr.length() > 20) {
						subject = subject.substring(0, 20) + "...";
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		return subject;
	}
	/**
	 * 予定日時を表示用のString配列に変換して返す
	 * @param context
	 * @param mSchedule
	 * @param targetDateMillis
	 * @param is24Hour
	 * @return {開始日時, 終了日時, 終日表示}
	 */
	public static String[] createDatetimeStr(Context context, Schedule mSchedule, long targetDateMillis, boolean is24Hour){

		// 現在表示されている日付までの期間から日付の相対位置を取得する。
		int daysAdvanced =
				DateUtil.getDateDiff(targetDateMillis, mSchedule.getStartDatetime());;

		// Every branch below assigns both strings, so neither is null in the returned array;
		// mSchedule must be non-null because it is dereferenced before any check.
		String datetimeStr1 = null;  // 予定開始日時など（終日では使用しない）
		String datetimeStr2 = null;  // 予定終了日時など（終日では使用しない）
		String allDayString = "";	// 終日/期間表示で使用する
		// イベントの開始日時と終了日時を確認
		long startDatetime = mSchedule.getStartDatetime();
		long endDatetime = mSchedule.getEndDatetime();

		// 終日予定の場合は、終了日時をUTCで1日戻す
		if (mSchedule.isAllDay()) {
			// An all-day end is stepped back one day in UTC, so an end at 0:00 on the 6th compares
			// as the 5th; an event lasting only the 5th then counts as one day.
			Calendar endCal = DateUtil.getUTCCalendar();
			endCal.setTimeInMillis(endDatetime);
			endCal.add(Calendar.DATE, -1);
			endDatetime = endCal.getTimeInMillis();
		}

		// 予定開始日と終了日が同じかどうかを判定
		// DatetimeStrに入る文字列は、スケジュールの時刻、月日のいずれかの形式になります。
		if (!mSchedule.isAllDay()) {
			// A timed event that starts and ends on the same date shows both times, whichever date
			// is displayed.
			if (DateUtil.isSameDate(DateUtil.getCalendar(startDatetime),
					DateUtil.getCalendar(endDatetime))) {
				// 予定開始日と終了日が同じ場合は、時刻を表示
				datetimeStr1 =
						DateUtil.createTimeString(startDatetime, is24Hour);
				datetimeStr2 =
						DateUtil.createTimeString(endDatetime, is24Hour);

			} else {

				// On the start date, the start is shown as a time.
				if(daysAdvanced == 0) {
					// 予定開始日の場合は、開始を"時刻"形式で表示
					datetimeStr1 = DateUtil.createTimeString(startDatetime, is24Hour);
					// 終了が2日目の場合、時刻のみ表示する
					// ただし6:00以後にまたがる場合は例外
					if(DateUtil.getDateDiff(startDatetime, endDatetime) == 2 &&
							mSchedule.getEndHourOfDay() < 6 ) {
						// This branch is reached when getDateDiff from start to end is 2 and the
						// end hour is before 6, so an overnight event ending early keeps a
						// time-only end; an end at 6:00 or later shows month/day.
						datetimeStr2 =
								DateUtil.createTimeString(endDatetime, is24Hour);
					} else {
						datetimeStr2 = DateUtil.createMDString(endDatetime);
					}
				} else if(DateUtil.isSameDate(DateUtil.getCalendar(endDatetime),
						DateUtil.getCalendar(targetDateMillis))) {
					// 予定終了日の場合は開始日を"M/D"形式で表示＋終了日は"時刻"形式で表示
					datetimeStr1 = DateUtil.createMDString(startDatetime);
					// On the end date, the start is shown as month/day and the end as a time.
					datetimeStr2 =
							DateUtil.createTimeString(endDatetime, is24Hour);
				} else {
					// それ以外の場合は、日付を"M/D"形式で表示
					datetimeStr1 = DateUtil.createMDString(startDatetime);
					// Dates between start and end show both ends as month/day.
					datetimeStr2 = DateUtil.createMDString(endDatetime);
				}
			}
		} else {
			// 終日予定の場合は、日付だけを表示し、時刻はなし
			// 開始日と終了日が同じ場合、終日と表示
			if (DateUtil.isSameDate(DateUtil.getCalendar(startDatetime),
					DateUtil.getCalendar(endDatetime))) {
				datetimeStr1 = "";
				datetimeStr2 = "";
				// A one-day all-day event leaves both time strings empty and fills only the third
				// element.
				allDayString = context.getResources().getString(R.string.all_day);

			} else {	// 開始日と終了日が異なる場合、開始日〜終了日の形式で表示
				datetimeStr1 = DateUtil.createMDString(startDatetime);
				datetimeStr2 = DateUtil.createMDString(endDatetime);
			}
		}
		// Elements are in the order start, end, all-day label; the label stays empty except for
		// one-day all-day events.
		return new String[] {datetimeStr1, datetimeStr2, allDayString};
	}

	/**
	 * 休日かつ予定の件名が祝日名と一致するかどうかの判定に使用します。
	 * @param settings Settings
	 * @param targetDate Calendar
	 * @param event Schedule
	 * @return 休日かつ予定の件名が祝日名と一致する場合true
	 */
	public static boolean isHoliday(Settings settings, Calendar targetDate, Schedule event){
		if(event == null){
			return false;
		}
		// targetDateの時刻を0:00にする
		DateUtil.setToFirstOfDay(targetDate);

		// setToFirstOfDay changes the caller's Calendar in place, so targetDate is left at 0:00
		// after this method returns.
		boolean isHoliday = settings.isHoliday(targetDate.getTimeInMillis()) ;
		String holidayName = settings.getHolidayName(targetDate.getTimeInMillis()) ;

		// An event matches only when the day is a holiday with a non-empty name and the subject
		// equals that name exactly, letter case included.
		if(!isHoliday || holidayName == null || holidayName.length() <= 0){
			return false;
		}
		return StrUtils.checkStr(event.getSubject())
				&& event.getSubject().length() > 0
				&& event.getSubject().equals(holidayName);
	}

	/**
	 * 休日かどうかの判定に使用します。
	 * @param settings Settings
	 * @param targetDate Calendar
	 * @return 休日の場合true
	 */
	public static boolean isHoliday(Settings settings, Calendar targetDate){
		// targetDateの時刻を0:00にする
		DateUtil.setToFirstOfDay(targetDate);
		// Like the three-argument form, this moves the caller's targetDate to 0:00 before asking
		// Settings.
		return settings.isHoliday(targetDate.getTimeInMillis()) ;
	}

}
