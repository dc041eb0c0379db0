/*
 * setBltAlarmManager registers an inexact, repeating wake-up alarm aimed at this receiver, and
 * each time it fires, onReceive starts BltScanService while holding a wake lock.
 */
package jp.co.weltalin.android.yphoto.blt.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

import jp.co.weltalin.android.yphoto.blt.domain.util.DateUtil;
import jp.co.weltalin.android.yphoto.blt.service.BltScanService;

/**
 * Runs the photo-memories lottery (BltScanService) once a day; the service releases the wake lock
 * taken here.
 */
public class BltAlarmReceiver extends WakefulBroadcastReceiver {

    /** hour of the day the lottery runs */
    private static final int alarmHour = 19;

    /**
     * Sets (or replaces) the daily alarm, first due at the next alarmHour o'clock.
     */
    public static void setBltAlarmManager(Context context) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        DateUtil.setToFirstOfHour(calendar, alarmHour);
        // If the target hour has passed or is now, the start moves a day ahead: at 20:00 the 19:00
        // target has passed, so the first run is at 19:00 tomorrow, while at 18:00 it stays today.
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DATE, 1);
        }
        Intent intent = new Intent(context, BltAlarmReceiver.class);
        // The request code and intent are the same on every call, so the PendingIntent matches the
        // earlier one and the new alarm replaces the old instead of adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Being inexact, the alarm may be shifted by the system; it repeats daily from this start.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, BltScanService.class));
    }
}
