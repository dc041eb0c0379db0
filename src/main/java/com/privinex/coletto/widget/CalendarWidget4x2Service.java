/*
 * Runs the shared widget service for the 4x2 size: it supplies the 4x2 view and provider classes.
 * Each start also schedules a repeating alarm that starts this same service about once a minute.
 * Each alarm start schedules the alarm again and then runs the shared handling.
 */
package com.privinex.coletto.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Calendar;

public class CalendarWidget4x2Service extends CalendarWidgetCommonService {

	public CalendarWidget4x2Service(String name) {
		super(name);
	}

	/**
	 * This is the no-argument constructor the system can use to create the service.
	 */
	public CalendarWidget4x2Service() {
		super("CalendarWidgetService4x2");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The alarm is rescheduled on every start, before the shared start handling runs.
		setAlarmManager();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
	}
	

	@Override
	protected ACalendarWidgetCommonView getWidgetViewCalss(Intent intent) {
		return new CalendarWidget4x2View(getApplicationContext());
	}

	@Override
	public Class getWidgetProviderClass() {
		return CalendarWidget4x2Provider.class;
	}
	
	private void setAlarmManager() {
        getApplicationContext();
        AlarmManager alarmMngr = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
        if( alarmMngr != null ){
            Intent intent = new Intent(getApplicationContext(), getClass());
            PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The same component intent and request code 0 match the earlier pending intent, so
            // the cancel removes the old alarm and repeated starts do not stack alarms.
            alarmMngr.cancel(alarmIntent);
            Calendar calendar = Calendar.getInstance();
            long first = calendar.getTimeInMillis();
            // 次の分の開始時刻
            first = first + 60000L - first % 60000L;
            long diff = 60 * 1000;
            // RTC does not wake a sleeping device, and inexact repeating lets the system shift or
            // batch the one-minute interval.
            alarmMngr.setInexactRepeating(AlarmManager.RTC, first, diff, alarmIntent);            
        }
    }
}
