/*
 * Reads and renames rows in the local_calendars table. The two query methods return cursors that
 * have not been moved to a row yet. The getCalendarId, getCalendarColor and getCalendarName
 * helpers read one column from a cursor's current row, so the caller must first move the cursor to
 * a row. A null cursor makes them return -1, -1 or "".
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * アプリ内部管理のカレンダーテーブルのDaoクラス
 */
public class LocalCalendarsDao extends DaoCommon {

    public LocalCalendarsDao(Context context) {
        super(context);
    }

    /**
     * ローカルカレンダーの一覧を取得
     */
    public Cursor getLocalCalendars() {
        String sql = "SELECT * FROM local_calendars";
        // The caller must move and close the returned cursor.
        return database.rawQuery(sql, null);
    }

    /**
     * 指定したカレンダー情報を取得
     */
    public Cursor getCalendarById(long localCalendarId) {
        String sql = "SELECT * FROM local_calendars WHERE _id = ?";
        String[] params = new String[] { String.valueOf(localCalendarId) };
        // The id is bound as a parameter. The result has at most the rows whose _id matches.
        return database.rawQuery(sql, params);
    }

    public void updateCalendarName(long localCalendarId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        String where = "_id= ?";
        String[] whereArgs = new String[] { String.valueOf(localCalendarId) };
        database.update("local_calendars", values, where, whereArgs);
    }

    /**
     * Reads _id from the cursor's current row without moving the cursor.
     */
    public long getCalendarId(Cursor calendar) {
        if (calendar == null)
            return -1;
        else
        return calendar.getLong(calendar.getColumnIndex("_id"));
    }

    public int getCalendarColor(Cursor calendar) {
        if (calendar == null)
            return -1;
        else
            return calendar.getInt(calendar.getColumnIndex("color"));
    }

    public String getCalendarName(Cursor calendar) {
        if (calendar == null)
            return "";
        else
            return calendar.getString(calendar.getColumnIndex("name"));
    }
}
