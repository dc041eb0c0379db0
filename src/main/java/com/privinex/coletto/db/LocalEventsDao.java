/*
 * Manages user-created schedules in the local_events table. createContentValues maps a Schedule to
 * a row and sets three flags that the range queries filter on: multi_day_flg, allday_flag, and
 * recur_freq, which is 0 for a non-repeating entry. getRepeatBase returns the base rows of
 * repeating series that can reach a time window, while getNotRepeatBase returns one-off entries
 * that overlap the window [min, max). The short wrapper methods pick the list type.
 * deleteFutureReatInstance either deletes a whole series or ends it just before a chosen
 * occurrence.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.local.LocalEventsConverter;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * ユーザ作成スケジュールのテーブルを扱うDaoクラス
 */
public class LocalEventsDao extends DaoCommon {

    /**
     * Projection returned by every query here. The filters also use multi_day_flg, which is not in
     * this list.
     */
    private final static String[] columns = new String[]{
        "_id",
        "subject",
        "start_datetime",
        "end_datetime",
        "allday_flag",
        "location",
        "memo",
        "calendar_id",
        "has_alarm",
        "time_zone",
        "recur_freq", // 繰り返し種別
        "recur_interval", // 繰り返し間隔
        "recur_byday", // 曜日指定の繰り返しの場合の繰り返し曜日
        "recur_until" // 繰り返し登録終了日
    };
    
    /**
     * コンストラクタ
     */
    public LocalEventsDao(Context context) {
        super(context);
    }

    public Cursor getByEventId(long eventId) {
        // Local events are keyed by _id, and the eventId argument is matched against that column.
        String where = "_id= ?";
        String[] args = new String[]{String.valueOf(eventId)};
        return database.query("local_events", columns, where, args,
                null, null, null);
    }

    /**
     * 指定日時以降に開始する、アラームありで繰り返し設定がないものだけを取得。
     */
    public Cursor getFutureAlarmNotRepeatSchedule(long minStart){
        // Keeps non-repeating (recur_freq = 0) entries with an alarm that start at or after
        // minStart, with no ordering.
        String where = "start_datetime>= ? AND has_alarm = 1 AND recur_freq=0";
        String[] args = new String[]{String.valueOf(minStart)};
        String sortOrder = null;
        Cursor result = database.query("local_events", columns, where, args, null, null, sortOrder);
        return result;
    }
    
    /**
     * 繰り返しの登録分を抽出
     * 
     * @param min
     * @param max
     * @param listType
     *            1:複数日 2:終日のみ 3:終日以外 4:種別の条件なし
     */
    public Cursor getRepeatBase(long min, long max, int listType) {
        String table = "local_events";

        // An entry matches when it starts at or after min and before max, or starts before min with
        // recur_until after min or equal to -1, which is taken as having no end date.
        String where = "";
        where += "(((start_datetime> ? AND start_datetime < ? )";
        where += "OR (start_datetime< ? AND ( recur_until > ? OR recur_until = -1))) AND recur_freq != 0) ";

        // listType 2 gives single-day all-day entries, 1 gives multi-day entries, and 4 adds no
        // filter. Any other value, such as the 3 used by the wrappers, gives single-day entries
        // that are not all-day.
        if (listType == 2) {
            // 終日のみ
            where += " AND ( allday_flag = 1 AND multi_day_flg = 0)";
        } else if (listType == 1) {
            // 複数日
            where += " AND ( multi_day_flg = 1 )";
        } else if (listType != 4) {
            // 終日以外
            where += " AND ( allday_flag = 0 AND multi_day_flg = 0 )";
        }

        // Bound in placeholder order: min - 1 (so an entry starting exactly at min is kept), max, min, min.
        String[] args = new String[] { String.valueOf(min - 1),
                String.valueOf(max), String.valueOf(min), String.valueOf(min) };
        // Example with min 1000 and max 2000: a series starting at 1000 matches the first branch,
        // since 1000 > 999. One starting at 500 with recur_until 1500 or -1 matches the second
        // branch. One starting at 500 with recur_until 800 is excluded, and so is one starting at
        // exactly 2000.
        return database.query(table, columns, where, args, null, null, null);
    }

    public Cursor getRepeatSingleNotAlldayByDate(long min, long max) {
        // The value 3 falls into the else branch, so this returns single-day repeating entries
        // that are not all-day.
        return getRepeatBase(min, max, 3);
    }

    public Cursor getRepeatMultiByDate(long min, long max) {
        return getRepeatBase(min, max, 1);
    }

    public Cursor getRepeatSingleAlldayByDate(long min, long max) {
        return getRepeatBase(min, max, 2);
    }

    /**
     * 繰り返しなしを抽出。
     * 指定期間と重なるものはすべてヒットする。
     * @param min
     * @param max
     * @param listType 1:複数日 2:終日のみ それ以外:終日以外
     */
    public Cursor getNotRepeatBase(long min, long max, int listType) {
        // Returns non-repeating entries that overlap [min, max) in any way. The three branches
        // cover an entry that starts inside the window, one that ends inside it, and one that
        // spans the whole window.
        String table = "local_events";

        String where = "";
        where += "(";

        // START
        where += "(start_datetime>= ? AND start_datetime <? ) ";
        // END
        where += "OR (end_datetime > ? AND end_datetime <= ? ) ";
        // 期間全体を含むもの
        where += " OR (start_datetime < ? AND end_datetime > ? )";
        where += ")";
        where += " AND (recur_freq = 0)";

        // Unlike getRepeatBase, this has no option for no filter. Any listType other than 1 or 2,
        // including 4, selects single-day entries that are not all-day.
        if (listType == 2) {
            // 終日のみ
            where += " AND (allday_flag = 1 AND multi_day_flg = 0)";
        } else if (listType == 1) {
            // 複数日
            where += " AND (multi_day_flg = 1)";
        } else {
            // 終日以外
            where += " AND (allday_flag = 0 AND multi_day_flg = 0 )";
        }

        // Arguments are bound in placeholder order. For the window [100, 200): an entry from 150
        // to 250 matches, one from 50 to 150 matches, and one from 50 to 300 matches. An entry
        // from 50 to 100 does not match, since 100 > 100 fails, and one from 200 to 300 does not
        // match either.
        String[] args = new String[] { String.valueOf(min),
                String.valueOf(max), String.valueOf(min), String.valueOf(max),
                String.valueOf(min), String.valueOf(max) };
        return database.query(table, columns, where, args, null, null, null);
    }

    public Cursor getNotRepeatSingleAlldayByDate(long min, long max) {
            return getNotRepeatBase(min, max, 2);
    }

    public Cursor getNotRepeatMultiByDate(long min, long max ) {
            return getNotRepeatBase(min, max, 1);
    }

    public Cursor getNotRepeatSingleNotAlldayByDate(long min, long max) {
            return getNotRepeatBase(min, max, 3);
    }

    
    /**
     * イベント登録
     */
    public long createEvent(Schedule schedule) throws Exception {
        ContentValues values = createContentValues(schedule);
        return createEvent(values);
    }

    public long createEvent(ContentValues values) throws Exception {
        // An insert result of -1 becomes an exception, so callers only ever receive a valid row
        // id.
        long ret = database.insert("local_events", null, values);
        if(ret == -1) {
            throw new Exception("create local event failed");
        } else {
            return ret;
        }
    }

    /**
     * イベント更新
     */
    public void updateEvent(Schedule schedule)  {  
    	// Rewrites every column that createContentValues produces for the row whose _id is the
    	// schedule's event id. This includes multi_day_flg and allday_flag. When a series becomes
    	// non-repeating, only recur_freq is set to 0, and the other recur_ columns keep their
    	// earlier values.
    	ContentValues values = createContentValues(schedule);
        String where = "_id = ?";
        String[] whereArgs = new String[]{String.valueOf(schedule.getEventId())};
        database.update("local_events", values, where, whereArgs);
    }


    /**
     * イベント削除
     * @param eventId 
     */
    public void deleteEvent(long eventId) {
        String where = "_id = ?";
        String[] whereArgs = new String[]{String.valueOf(eventId)};
        // Deletes the row whose _id is eventId.
        database.delete("local_events", where, whereArgs);
    }
    
    /**
     * Compares the chosen occurrence with the stored base row of its series. If the occurrence is
     * the first one, the whole event is deleted. Otherwise recur_until is set to the occurrence
     * start minus 1, for example 4999 for an occurrence starting at 5000, so getRepeatBase's
     * window logic stops producing later occurrences. An unknown id throws
     * IllegalArgumentException.
     */
    public void deleteFutureReatInstance(Context context, Schedule schedule) {
        long eventId = schedule.getEventId();
        Cursor cursor = getByEventId(schedule.getEventId());
        if (cursor.moveToFirst()) {
            // 任意のスケジュールと日付が一致する場合
            LocalEventsConverter converter = new LocalEventsConverter(
                    this.context);
            Schedule foundSchedule = converter.covertEventCursor2Schedule(cursor);
            if (foundSchedule.getStartDatetime() == schedule.getStartDatetime()) {
                // スケジュール削除
                deleteEvent(eventId);
            } else {
                // 繰り返し終了日時を指定スケジュールの開始直前に変更
                long end = schedule.getStartDatetime() - 1;
                ContentValues values = new ContentValues();
                values.put("recur_until", end);
                String where = "_id = ?";
                String[] whereArgs = new String[] { String
                        .valueOf(schedule.getEventId()) };
                database.update("local_events", values, where, whereArgs);
            }
        } else {
            throw new IllegalArgumentException("no event was found. event id:" + schedule.getEventId());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();        
    }

    /**
     * イベント登録データ作成
     */
    public ContentValues createContentValues(Schedule schedule) {
        // Unlike the history table's version, this always writes multi_day_flg as 0 or 1, so an
        // update also clears the flag when an entry shrinks back to a single day.
        ContentValues values = new ContentValues();

        values.put("subject", schedule.getSubject());

        long start = schedule.getStartDatetime();
        long end = schedule.getEndDatetime();

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(end);

        if (DateUtil.isSameDate(startCal, endCal) == false) {
            //複数日のもの
            values.put("multi_day_flg", 1);
        } else {
            values.put("multi_day_flg", 0);
        }

        // The multi-day check above uses the unshifted end. The shifted end is end + 86,400,000
        // ms, so an all-day entry is stored as ending one day after its given end.
        if (schedule.isAllDay()) {
            values.put("allday_flag", 1);
            // 終日の場合は終了日時を1日後ろにずらす
            end = start + (1000L * 60 * 60 * 24)
                    + (end - start);
        } else {
            values.put("allday_flag", 0);
        }

        values.put("start_datetime", start);
        values.put("end_datetime", end);
        values.put("location", schedule.getLocation());
        values.put("memo", schedule.getMemo());
        values.put("calendar_id", schedule.getCalendarId());

        if (schedule.isAlarmEnabled()) {
            values.put("has_alarm", 1);
        } else {
            values.put("has_alarm", 0);
        }

        values.put("time_zone", TimeZone.getDefault().getID());

        // 繰り返し情報
        if (schedule.isRepeat()) {
            values.put("recur_freq", schedule.getRRuleFreq());
            values.put("recur_until", schedule.getRRuleUntil());
            values.put("recur_interval", schedule.getRRuleInterval());
            values.put("recur_byday", schedule.getRRuleByDay());
        } else {
            values.put("recur_freq", 0);
        }
        return values;
    }
}
