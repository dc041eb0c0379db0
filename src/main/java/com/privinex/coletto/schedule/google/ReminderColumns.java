/*
 * Supplies the reminder column names and the alert method value, picked by platform level through
 * getColumns in the same way as InstancesColumns.
 */
package com.privinex.coletto.schedule.google;

import android.annotation.SuppressLint;
import android.os.Build;

public class ReminderColumns {
    public final String minutesColumn;
    public final String eventIdColumn;
    public final String methodColumn;
    /**
     * Holds a value, not a column name: 1, which is written into the method column to request an
     * alert reminder.
     */
    public final int methodAlertColumn;

    @SuppressLint("NewApi")
    private static ReminderColumns sColumnsApi14 = new ReminderColumns(
            "minutes",
            "event_id",
            "method",
            1
    );

    private static ReminderColumns sColumnsLegacy = new ReminderColumns(
            "minutes",
            "event_id",
            "method",
            1
    );

    private ReminderColumns(
            String minutes,
            String event_id,
            String method,
            int method_alert) {
        minutesColumn = minutes;
        eventIdColumn = event_id;
        methodColumn = method;
        methodAlertColumn = method_alert;
    }

    public static ReminderColumns getColumns() {
        // Both preset sets hold identical values, so the result is the same on every level.
        return Build.VERSION.SDK_INT >= 14 ? sColumnsApi14 : sColumnsLegacy;
    }
}
