/*
 * Logs entered schedule subjects in the history table and returns the latest distinct subject,
 * calendar and source combinations, newest first.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.schedule.Schedule;

public class HistoryDao extends DaoCommon{

	public HistoryDao(Context context) {
		super(context);
	}

	/**
	 * 履歴を取得します。
	 * @param maximum
	 * @return 新しい順
	 */
	public Cursor select(final int maximum) {
		final String sql = "SELECT DISTINCT " + "subject" + "," + "calendar_id" + "," + "src_id"
				+ " FROM " + "history"
				+ " ORDER BY " + "_id" + " DESC"
				+ " LIMIT ?";
		// The caller owns the returned cursor and must close it; maximum is bound as the LIMIT
		// parameter.
		return database.rawQuery(sql, new String[]{String.valueOf(maximum)});
	}

	/**
	 * 履歴をDBに保存します。
	 * @param schedule
	 * @return
	 */
	public boolean insert(Schedule schedule) {
		int srcId = 0;
		// Source type 2 is stored as 1; type 1 and any other value are stored as 0.
		if(schedule.getSrcType() == 1) {
			srcId =  0;
		} else if(schedule.getSrcType() == 2) {
			srcId =  1;
		}
		return insert(schedule.getSubject(), schedule.getCalendarId(), srcId);
	}

	private boolean insert(final String title, final long calendar_id, final int src_id) {
	    ContentValues values = new ContentValues();
	    values.put("subject", title);
	    values.put("calendar_id", calendar_id);
	    values.put("src_id", src_id);
	    return database.insert("history", null, values) != -1;
	}

}
