/*
 * Keeps one free-text memo in the memo table as the row whose type is "global". getGlobalMemoBody
 * reads its body, and saveGlobalMemo writes it with replace semantics.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class NoteDao extends DaoCommon {

    public NoteDao(Context context) {
        super(context);
    }


    public String getGlobalMemoBody() {
        // Returns "" when no global memo row exists yet. Only the first matching row is read.
        String body = "";

        String sql = "SELECT * FROM memo WHERE type =?";
        String[] params = new String[] { "global" };

        Cursor cursor = database.rawQuery(sql, params);

        if (cursor.moveToFirst()) {
            body = cursor.getString(cursor.getColumnIndex("body"));
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return body;
    }

    public boolean saveGlobalMemo(String body) {
        // Returns true unless replace reports -1. Saving again overwrites the earlier memo when
        // type is a unique key.
        boolean ret = false;
        ContentValues values = new ContentValues();
        values.put("type", "global");
        values.put("body", body);

        long repStatus = database.replace("memo", null, values);
        if (repStatus != -1) {
            ret = true;
        }
        return ret;
    }
}
