/*
 * Turns schedules into one-shot RTC_WAKEUP alarms that broadcast to AlarmReceiver with the event
 * id, a message and a width value. set(Schedule, int) computes the trigger time and registers it
 * only if it is in the future. Both set(int, Date, String, int) and cancel build their
 * PendingIntent through createPendingIntent, so setting and cancelling match on the same request
 * code and action.
 */
package com.privinex.coletto.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class ScheduleAlarmManager {
	
	private Context context;
	private AlarmManager alarmManager;
	
	public ScheduleAlarmManager(Context context){
		this.context = context;
		this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	public void set(Schedule schedule, int alarmWith){
		
		// Negative ids are rejected because the id becomes the PendingIntent request code.
		if(schedule.getEventId() < 0){
			throw new IllegalStateException("cannot set alarm! event id is negative. event id:" + schedule.getEventId());
		}
		
		Date date;
		
		// All-day alarms count back from hour 0 of the start day, with minutes and seconds kept,
		// rather than from the start instant; e.g. an alarm time of 1,800,000 ms fires 30 minutes
		// before that point.
		if(schedule.isAllDay()){
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(schedule.getStartDatetime());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			date = new Date(calendar.getTimeInMillis() - schedule.getAlarmTime());
		}else{
			date = new Date(schedule.getStartDatetime() - schedule.getAlarmTime());
		}
		
		// アラーム通知時間が現在よりも後の場合のみアラームを設定
		if(date.after(new Date())){
			String message = createAlarmMessage(schedule);
			this.set((int)schedule.getEventId(), date, message, alarmWith);
		}
		
	}
	
	public void set(int id, Date date, String message, int with){
		
		// The same request code and intent, together with FLAG_UPDATE_CURRENT, yield the same
		// PendingIntent, so setting an event again replaces its earlier alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(),
				createPendingIntent(id, message, with));
	}
	
	public void cancel(int id){
		cancel(id, 0);
	}

	/**
	 * Google alarms (7) are told apart from local ones by their intent, so they are cancelled with their width.
	 */
	public void cancel(int id, int with){
		// PendingIntent matching ignores extras, so the null message only changes the message
		// extra, not which alarm is matched.
		alarmManager.cancel(createPendingIntent(id, null, with));
	}
	
	private PendingIntent createPendingIntent(long eventId, String message, int width){
		
		Intent intent =  new Intent(context, AlarmReceiver.class);
		// The request code keeps the alarms of different events apart; local and Google event ids
		// share one number space, so Google alarms (7) carry their own action as well.
		int requestCode = (int)eventId;
		if(width == 7){
			intent.setAction("alarm_width_7");
		}
		if(message != null){
			intent.putExtra("message", message);
		} else {
			// messageが来ない場合はcancel用途なので空文字を入れておく
			intent.putExtra("message", "");
		}
		
		intent.putExtra("alarm_width", width);
		intent.putExtra("event_id", eventId);
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent instead
		// of creating a second one.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public String createAlarmMessage(Schedule schedule){
		return DateUtil.createAlarmDateString(schedule.getStartDatetime()) +" "+ schedule.getSubject();
	}
}
