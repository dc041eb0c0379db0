/*
 * Manages reminder rows in the local_reminders table, keyed by event_id together with src_id. The
 * methods for local events fix src_id at 0: setReminderOfLocalEvent writes minutes,
 * getReminderMinutesOfLocalEvent reads them, and deleteReminderOfLocalEvent removes them.
 * getReminderInfo reads the full row for any src_id and returns it as a LocalReminder holder.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * ユーザ作成スケジュールのアラーム/通知管理テーブルを扱うDaoクラス
 */
public class LocalReminderDao extends DaoCommon {

    public LocalReminderDao(Context context) {
        super(context);
    }

    /**
     * Replace semantics mean setting a reminder again for the same event replaces the existing row
     * when it conflicts on a unique key. The method column is not written here. Returns false only
     * when replace reports -1.
     */
    public boolean setReminderOfLocalEvent(long eventId, int reminderMinutes) {
        boolean ret = false;
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("minutes", reminderMinutes);
        values.put("src_id", 0);
        long repStatus = database.replace("local_reminders", null, values);
        if (repStatus != -1)
            ret = true;
        return ret;
    }

    /**
     * srcType is bound to src_id. On a fresh cursor, moveToNext lands on the first row, which is
     * the only row read. When no row exists, IllegalArgumentException is thrown.
     */
    public LocalReminder getReminderInfo(long eventId, int srcType) {
        String sql = "SELECT * FROM local_reminders WHERE event_id =? AND src_id = ?";
        String[] params = new String[] { String.valueOf(eventId),
                String.valueOf(srcType) };

        Cursor cursor = database.rawQuery(sql, params);

        LocalReminder item = new LocalReminder();

        if (cursor.moveToNext()) {
            item.id = cursor.getLong(cursor.getColumnIndex("_id"));
            item.eventId = cursor.getLong(cursor.getColumnIndex("event_id"));
            item.method = cursor.getInt(cursor.getColumnIndex("method"));
            item.minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
            item.srcId = cursor.getInt(cursor.getColumnIndex("src_id"));
        } else {
            throw new IllegalArgumentException("no reminder found. event id:" + eventId);
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        return item;
    }

    /**
     * Returns 0 when no reminder row exists, which is the same value a zero-minute reminder reads
     * as.
     */
    public int getReminderMinutesOfLocalEvent(long eventId) {
        String sql = "SELECT * FROM local_reminders WHERE event_id =? AND src_id = ?";
        String[] params = new String[] { String.valueOf(eventId),
                String.valueOf(0) };
        Cursor cursor = database.rawQuery(sql, params);

        int minutes = 0;
        if (cursor.moveToFirst()) {
            minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return minutes;
    }

    /**
     * Deletes only the src_id 0 rows for the event. Returns true when at least one row was
     * removed.
     */
    public boolean deleteReminderOfLocalEvent(long eventId) {
        boolean ret = false;
        String tableName = "local_reminders";
        String whereClause = "event_id = ? AND src_id = ? ";
        String[] whereArgs = new String[] { String.valueOf(eventId),
                String.valueOf(0) };
        int result = database.delete(tableName, whereClause,
                whereArgs);
        if (result != 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Plain holder filled by getReminderInfo. Its fields mirror the local_reminders columns of the
     * same names.
     */
    public class LocalReminder {
        public long id;
        public long eventId;
        public int srcId;
        public int method;
        public int minutes;
    }

}
