/*
 * Registers reminder alarms for local repeating events in the week after a base date. set fetches
 * three lists from LocalInstancesFactory (single all-day repeats, normal repeats and multi-day
 * repeats) and sorts each non-null list. It then walks the lists in that order, gives each
 * alarm-enabled schedule its lead time from LocalReminderDao and hands it to ScheduleAlarmManager
 * with width 1. Width 1 adds no action to the intent, so these alarms are told apart only by event
 * id.
 */
package com.privinex.coletto.alarm;

import android.content.Context;

import com.privinex.coletto.db.LocalReminderDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleUtils;
import com.privinex.coletto.schedule.local.LocalInstancesFactory;

/**
 * 同期が不可能な繰り返しの予定の通知登録を行う
 */
public class RepeatAlarmManager  {
	private LocalInstancesFactory localInstancesFactory;
	private ScheduleAlarmManager scheduleAlarmManager;
	private LocalReminderDao localReminderDao;
	
	public RepeatAlarmManager(Context context){
		localInstancesFactory = new LocalInstancesFactory(context);
		scheduleAlarmManager = new ScheduleAlarmManager(context);
		localReminderDao = new LocalReminderDao(context);
	}
	
	public void set(long baseDate){
		// One week in milliseconds, 604,800,000, computed in long.
		long until = baseDate + (7 * 24L * 60L * 60L * 1000L);		// 1週間後
		Schedule[] singleAllDayList = localInstancesFactory.getRepeatSingleAllDay(baseDate, until);
		Schedule[] normalRepeatList = localInstancesFactory.getRepeatNormalByDate(baseDate, until);
		Schedule[] multiDayList = localInstancesFactory.getRepeatMultiByDate(baseDate, until);
		
		if(singleAllDayList != null){
			// 予定を開始時間でソートする
			ScheduleUtils.sortDescStartTime(singleAllDayList);
		}

		if(normalRepeatList != null){
			// 予定を開始時間でソートする
			ScheduleUtils.sortDescStartTime(normalRepeatList);
		}

		if(multiDayList != null){
			// 予定を開始時間でソートする
			ScheduleUtils.sortDescStartTime(multiDayList);
		}

		// The three loops run the same steps; a null list is skipped.
		if(singleAllDayList != null){
			for(int i = 0; i < singleAllDayList.length; i++){
				Schedule schedule = singleAllDayList[i];
				if(schedule.isAlarmEnabled()){
					long eventId=  schedule.getEventId();
					// Reminder minutes become milliseconds before the int cast; e.g. 60 minutes
					// gives 3,600,000. Products above Integer.MAX_VALUE, about 35,791 minutes, do
					// not fit in the int.
					schedule.setAlarmTime((int)(localReminderDao.getReminderMinutesOfLocalEvent(eventId) * 60L * 1000L));
					// Width 1 sets no action, so cancel(id), which uses width 0, builds a matching
					// PendingIntent for this alarm.
					scheduleAlarmManager.set(schedule, 1);
				}
			}
		}

		if(normalRepeatList != null){
			for(int i = 0; i < normalRepeatList.length; i++){
				Schedule schedule = normalRepeatList[i];
				if(schedule.isAlarmEnabled()){
					long eventId=  schedule.getEventId();
					schedule.setAlarmTime((int)(localReminderDao.getReminderMinutesOfLocalEvent(eventId) * 60L * 1000L));
					scheduleAlarmManager.set(schedule, 1);
				}
			}
		}

		if(multiDayList != null){
			for(int i = 0; i < multiDayList.length; i++){
				Schedule schedule = multiDayList[i];
				if(schedule.isAlarmEnabled()){
					long eventId=  schedule.getEventId();
					schedule.setAlarmTime((int)(localReminderDao.getReminderMinutesOfLocalEvent(eventId) * 60L * 1000L));
					scheduleAlarmManager.set(schedule, 1);
				}
			}
		}
	}
}
