/*
 * Keeps one value, the next batch start time, in a private preferences file; register in
 * BatchTaskReceiver stores it in seconds, not milliseconds.
 */
package com.privinex.coletto.batch;

import android.content.Context;
import android.content.SharedPreferences;

public class BatchTaskPref {

    /**
     * Static, so each new instance rebinds this one shared reference.
     */
    private static SharedPreferences _pref;

    public BatchTaskPref(Context context){
        _pref = context.getSharedPreferences("calendar_reminder_pref", Context.MODE_PRIVATE);
    }

    public boolean setRemindMonitorStartTime(long setTimeInMillis){
        return _pref.edit().putLong("remind_monitor_sttime", setTimeInMillis).commit();
    }

    public long getRemindMonotorStartTime(){
        return _pref.getLong("remind_monitor_sttime",0);

    }

}
