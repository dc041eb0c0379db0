/*
 * Schedules the next review-request popup alarm on a three-day cycle counted from the app's first
 * activation. setRequest does nothing while a stored popup time is still ahead. Otherwise it picks
 * the next cycle day at 18:00, stores it in seconds under "request_popup_show_unix" and arms
 * ScheduleAlarmManager with it. It returns true only when a new time was scheduled.
 */
package com.privinex.coletto.request;

import android.content.Context;

import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.Settings;
import com.privinex.coletto.alarm.ScheduleAlarmManager;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;

public class RequestAlarmManager {
    public static boolean setRequest(Context context) {
        boolean result = false;
        PrefUtil prefutil = new PrefUtil(context);
        long unix = prefutil.loadLong("request_popup_show_unix", 0) * (long)1000;
        Calendar cal = Calendar.getInstance();
        // Proceeds only when no time is stored (0) or the stored time has passed; a pending future
        // time returns false with nothing changed.
        if(!(unix == 0 || unix <= cal.getTimeInMillis())) { return result; }

        Settings cm = Settings.getInstance(context);
        long exec = cm.load("initial_activate_date_unix", 0);
        exec *= 1000;
        long diffdays = DateUtil.getDateDiff(exec, cal.getTimeInMillis());
        // Example: 4 days since activation gives mod 1, so 2 days are added to land on day 6. Day
        // 6 itself keeps today, and day 0 adds 3.
        int mod = (int)(diffdays % 3);

        Calendar exeCal = Calendar.getInstance();
        if(diffdays == 0 || mod != 0) {
            // 次の3日おきの日まで増加する
            int add = 3 - mod;
            exeCal.add(Calendar.DAY_OF_MONTH, add);
        }
        exeCal.set(Calendar.HOUR_OF_DAY, 18);
        exeCal.set(Calendar.MINUTE, 0);
        exeCal.set(Calendar.SECOND, 0);
        exeCal.set(Calendar.MILLISECOND, 0);

        // If the chosen day's 18:00 is already reached, the cycle day three days later is used
        // instead.
        if(exeCal.getTimeInMillis() <= cal.getTimeInMillis()) {
            // ここに入るときは設定時間が過ぎた時。3日後にセットする
            exeCal.add(Calendar.DAY_OF_MONTH, 3);
        }
        // Stored in seconds, matching the ×1000 conversion on read at the top.
        long newunix = exeCal.getTimeInMillis() / (long)1000;
        prefutil.save("request_popup_show_unix", newunix);

        ScheduleAlarmManager scheduleAlarmManager = new ScheduleAlarmManager(context);
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(exeCal.getTimeInMillis());
        scheduleAlarmManager.set(-4, exeCal.getTime(), null, 8);

        result = true;
        return result;
    }
}
