/*
 * Reads, adds and deletes reminder rows for calendar events through the content resolver. The
 * constructor captures the column set and the resolver once. Each method then addresses the
 * reminders URI chosen by platform level and matches rows on the event id column.
 */
package com.privinex.coletto.schedule.google;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.privinex.coletto.FlurryWrap;

import java.util.HashMap;

/**
 * Google カレンダーのリマインダ を取得・削除・更新するクラスです。
 */
public class ReminderManager {

    private ReminderColumns columns;

    private ContentResolver resolver;

    public ReminderManager(Context context) {
        columns = ReminderColumns.getColumns();
        resolver = context.getContentResolver();
    }

    /**
     * 指定したeventIdに対応するreminderが何分か？を取得する.
     *
     * @param eventId イベントID
     * @return 指定したeventIdに対応するreminderが何分か
     */
    public int getReminderTimeMins(long eventId) {
        // Only the first matching row is read, so when an event has several reminders the result
        // comes from whichever row the provider returns first.
        String where = columns.eventIdColumn + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(eventId)};
        String sortOrder = "";
        // Stays -1 when the query returns no cursor or no row, or when it throws.
        int ret = -1;
        Cursor reminderCursor = null;
        try {
            reminderCursor = resolver.query(this.getReminderUri(),
                    null, where, selectionArgs, sortOrder);

            if (reminderCursor != null && reminderCursor.moveToNext()) {
                ret = reminderCursor.getInt(reminderCursor.getColumnIndex(columns.minutesColumn));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reminderCursor != null && !reminderCursor.isClosed()) {
                reminderCursor.close();
            }
        }
        return ret;
    }

    /**
     * 指定したeventIdに対応するリマインダを設定する.
     *
     * @param minutes            何分前にリマインダさせるか
     * @param eventId            イベントID
     */
    public void setRemindear(int minutes, long eventId) {
        ContentValues values = new ContentValues();
        values.put(columns.minutesColumn, minutes);
        values.put(columns.eventIdColumn, eventId);
        values.put(columns.methodColumn, columns.methodAlertColumn);
        try {
            // A failed insert is not rethrown. It is only reported as an analytics event carrying
            // the OS release and device model, so the caller gets no signal.
            resolver.insert(this.getReminderUri(), values);
        } catch (Exception e) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("os", Build.VERSION.RELEASE);
            map.put("model", Build.MODEL);
            FlurryWrap.onEvent(
                    "EVENT_ERROR_SET_REMINDER",
                    map
            );
        }
    }

    /**
     * 指定したeventIdに対応するリマインダを削除する.
     *
     * @param eventId イベントID
     */
    public void unsetRemindear(long eventId) {
        String where = columns.eventIdColumn + "= ?";
        String[] selectionArgs = new String[]{String.valueOf(eventId)};
        // Removes every reminder row of the event, not just one; exceptions from delete are not
        // caught here.
        resolver.delete(this.getReminderUri(), where, selectionArgs);
    }



    @TargetApi(14)
    private Uri getReminderUri() {
        // Below API 14 the reminders URI is built from its literal string, because the
        // CalendarContract constant is not present on those levels.
        return Build.VERSION.SDK_INT >= 14 ?
                CalendarContract.Reminders.CONTENT_URI :
                Uri.parse("content://com.android.calendar/reminders");
    }


}
