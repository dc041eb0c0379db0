/*
 * Registers reminder alarms for synced calendar events that fall within one week of a base date.
 * set loads schedules from GoogleFactory and sorts them. Each alarm-enabled schedule then gets its
 * lead time from ReminderManager and goes to ScheduleAlarmManager with width 7, so its
 * PendingIntent carries the separate width-7 action.
 */
package com.privinex.coletto.alarm;

import android.content.Context;

import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleUtils;
import com.privinex.coletto.schedule.google.GoogleFactory;
import com.privinex.coletto.schedule.google.ReminderManager;

/**
 * 基準日から1週間分の同期のリマインダー設定を登録する
 */
public class GoogleScheduleAlarmManager {
	private ScheduleAlarmManager scheduleAlarmManager;
	private ReminderManager reminderManager;
	private GoogleFactory googleFactory;
	
	public GoogleScheduleAlarmManager(Context context){
		// Any construction failure is caught and printed, leaving the failing field and those
		// after it null.
		try{
			googleFactory = new GoogleFactory(context);
			scheduleAlarmManager = new ScheduleAlarmManager(context);
			reminderManager = new ReminderManager(context);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void set(long baseDate){
		// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the long literals keep the product in long
		// arithmetic.
		long until = baseDate + (7 * 24L * 60L * 60L * 1000L);		// 1週間後
		
		// 設定対象の予定を取得する
		Schedule[] schedules = googleFactory.get(baseDate, until);
		
		if(schedules != null){
			// 予定を開始時間でソートする
			ScheduleUtils.sortDescStartTime(schedules);
		}
		

		if(schedules != null){
			for(int i = 0; i < schedules.length; i++){
				Schedule schedule = schedules[i];
				if(schedule.isAlarmEnabled()){
					long eventId=  schedule.getEventId();
					// Reminder minutes become milliseconds before the int cast; e.g. 15 minutes
					// becomes 900,000 ms.
					schedule.setAlarmTime((int)(reminderManager.getReminderTimeMins(eventId) * 60L * 1000L));
					scheduleAlarmManager.set(schedule, 7);
				}
			}
		}
	}
}
