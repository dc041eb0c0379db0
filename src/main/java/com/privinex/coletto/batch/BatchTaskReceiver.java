/*
 * Runs a daily maintenance batch each time its alarm fires. It first schedules its own next run
 * for 01:00 the following day and records that time. It then re-registers the reminder, repeat and
 * Google calendar alarms and queues notification requests. The alarm is a one-shot
 * AlarmManager.set, so the daily chain continues only because every run calls register again.
 */
package com.privinex.coletto.batch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privinex.coletto.LocaleUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.alarm.AlarmReceiver;
import com.privinex.coletto.alarm.GoogleScheduleAlarmManager;
import com.privinex.coletto.alarm.RepeatAlarmManager;
import com.privinex.coletto.request.RequestAlarmManager;
import com.privinex.coletto.request.RequestUtil;

import java.util.Calendar;
import java.util.Date;

public class BatchTaskReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		exeBatchTask(context);
	}

	public void exeBatchTask(Context context){
		// Done first, so the next run is already scheduled even if a later step throws.
		register(context);

		//定期リマインダーのアラームを一括登録
		AlarmReceiver.setDailyReminder(context);

		// 繰り返しのアラームを登録
        RepeatAlarmManager alarmManager = new RepeatAlarmManager(context);
        alarmManager.set(new Date().getTime());

		// GoogleカレンダーのイベントのAlarmを登録
		GoogleScheduleAlarmManager googleAlarmManager = new GoogleScheduleAlarmManager(context);
		// Uses the same current-time reference as the repeat alarms; after this, notification
		// requests are queued, and the weather one only when LocaleUtil.isJapanese is true.
		googleAlarmManager.set(new Date().getTime());

		// ウィジェット告知
		RequestUtil.setNotificationRequest(context, -5, 9, R.string.notification_request_widget_message, 1, "request_key_widget_last_shown_unix");

		// 日本の場合のみ
		if (LocaleUtil.isJapanese()) {
			// 天気表示告知
			RequestUtil.setNotificationRequest(context, -6, 10, R.string.notification_request_weather_message, 3, "request_key_weather_last_shown_unix");
		}

		// 日記告知
		RequestUtil.setNotificationRequest(context, -3, 6, R.string.notification_request_diary_message, 5, "request_key_diary_last_shown_unix");
		// 通知バー告知
		RequestUtil.setNotificationRequest(context, -8, 12, R.string.notification_request_notification_bar_message, 7, "request_key_notification_last_shown_unix");

		// Update RequestのAlarmを登録
		RequestAlarmManager.setRequest(context);
	}

	/**
	 * 翌日のバッチ処理を起動するAlarmManagerをセットします。
	 * @param mContext
	 */
	public static void register(Context mContext){
		BatchTaskPref batchTaskPref = new BatchTaskPref(mContext);
		// Request code 1 with flag 0 yields an equal PendingIntent on every call, so AlarmManager
		// replaces the earlier alarm instead of stacking another.
		PendingIntent _alarmReceiver = PendingIntent.getBroadcast(mContext,
				1,
				new Intent(mContext,BatchTaskReceiver.class),
				0);
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at the wall-clock time and wakes the device if it sleeps.
		alarmManager.set(AlarmManager.RTC_WAKEUP, getBatchStartTime().getTimeInMillis(), _alarmReceiver);
		// The start time is recomputed from the current clock and stored as epoch seconds, i.e.
		// the millis divided by 1000.
		batchTaskPref.setRemindMonitorStartTime(getBatchStartTime().getTimeInMillis()/1000);
	}

	/**
	 * Returns 01:00:00.000 local time on the next calendar day. For example, at 23:30 Monday it
	 * gives Tuesday 01:00, 90 minutes ahead. At 00:30 Tuesday it gives Wednesday 01:00, not
	 * Tuesday 01:00 later that morning.
	 */
	public static Calendar getBatchStartTime(){
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

}
