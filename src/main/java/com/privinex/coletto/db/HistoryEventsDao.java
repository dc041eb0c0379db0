/*
 * Stores copies of schedules in the history_events table, where rows with favorite = 0 form the
 * history list and rows with favorite = 1 form the favorites list. createContentValues turns a
 * Schedule into a row, and createEvent inserts it. getEvents lists one of the two lists with the
 * most recently updated rows first. updateUpdateDate, updateFavorite and deleteEvent change rows
 * by event_id. Every method works through the database handle inherited from DaoCommon.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.schedule.HistorySchedule;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 「もう１つのスケジュール」のテーブルを扱うDaoクラス
 */
public class HistoryEventsDao extends DaoCommon {

    /**
     * Projection returned by getByEventId and getEvents. Callers read columns from these cursors,
     * so a column reaches them only if it is listed here.
     */
    private final static String[] columns = new String[]{
        "_id",
        "event_id",
        "subject",
        "start_datetime",
        "end_datetime",
        "allday_flag",
        "location",
        "memo",
        "calendar_id",
        "calendar_type",
        "calendar_color",
        "has_alarm",
        "time_zone",
        "rrule",
        "recur_freq", // 繰り返し種別
        "recur_interval", // 繰り返し間隔
        "recur_byday", // 曜日指定の繰り返しの場合の繰り返し曜日
        "recur_until", // 繰り返し登録終了日
        "status",
        "favorite",
        "create_date",
        "update_date"
    };
    
    /**
     * コンストラクタ
     */
    public HistoryEventsDao(Context context) {
        super(context);
    }

    /**
     * Matches on event_id rather than _id, so every history row copied from the same event is
     * returned. The caller owns the returned cursor and must close it.
     */
    public Cursor getByEventId(long eventId) {
        String where = "event_id= ?";
        String[] args = new String[]{String.valueOf(eventId)};
        return database.query("history_events", columns, where, args,
                null, null, null);
    }
    
    /**
     * もう１つのスケジュールのリストを、更新日の降順で取得する。
     * @param limit 取得上限。0以下時はLIMIT句なし
     * @param modeFavorite true:お気に入り(favorite = 1)、false:履歴(favorite = 0)
     */
    public Cursor getEvents(int limit, boolean modeFavorite) {
        Cursor cursor = null;
        
        // The favorite flag is bound as the string "1" or "0", which selects the favorites list or
        // the history list.
        String where = "favorite = ? ";
        String[] params = new String[1];
        if(modeFavorite) {
            params[0] = String.valueOf(1);
        } else {
            params[0] = String.valueOf(0);
        }

        // With limit 20, at most the 20 most recently updated rows come back. With 0 or a negative
        // limit, the query has no LIMIT clause and every matching row is returned.
        if(limit > 0) {
            cursor = database.query("history_events", columns,
            where, params, null, null, "update_date DESC", String.valueOf(limit));
        } else {
            cursor = database.query("history_events", columns,
            where, params, null, null, "update_date DESC");
        }
        
        return cursor;
    }

    /**
     * イベント登録
     */
    public long createEvent(Schedule schedule) throws Exception {
        ContentValues values = createContentValues(schedule);
        return createEvent(values);
    }

    public long createEvent(ContentValues values) throws Exception {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure. That -1 is turned into
        // an exception, so callers never see it as a row id.
        long ret = database.insert("history_events", null, values);
        if(ret == -1) {
            throw new Exception("create local event failed");
        } else {
            return ret;
        }
    }

    /**
     * お気に入り状態の更新
     */
    public void updateFavorite(HistorySchedule schedule)  {
        // Only the favorite column really changes, because event_id is rewritten with the same
        // value it is matched on. update_date is left as it is, so the row keeps its place in the
        // getEvents ordering.
        ContentValues values = new ContentValues();

        values.put("event_id", schedule.getEventId());
                
        if(schedule.isFavorite()) {
            values.put("favorite", 1);
        } else {
            values.put("favorite", 0);
        }
        
        String where = "event_id = ?";
        String[] whereArgs = new String[]{String.valueOf(schedule.getEventId())};
        database.update("history_events", values, where, whereArgs);
    }

    /**
     * 更新日付を変更
     */
    public void updateUpdateDate(Schedule schedule)  {
        ContentValues values = new ContentValues();
        // Stamps the current time on every row with this event_id. Because getEvents sorts by
        // update_date DESC, this moves those rows to the top of the list.
        Calendar cal = Calendar.getInstance();
                        
        values.put("event_id", schedule.getEventId());
        
        values.put("update_date", cal.getTimeInMillis());
        
        String where = "event_id = ?";
        String[] whereArgs = new String[]{String.valueOf(schedule.getEventId())};
        database.update("history_events", values, where, whereArgs);
    }
    
    
    /**
     * イベント削除
     * @param eventId
     * @return trueの場合、削除されたレコードが1つ以上ある
     */
    public boolean deleteEvent(long eventId) {
        String where = "event_id = ?";
        String[] whereArgs = new String[]{String.valueOf(eventId)};
        // Removes every row sharing the event_id and returns true when at least one row was
        // deleted.
        int deleteCount = database.delete("history_events", where, whereArgs);
        return deleteCount > 0;
    }

    /**
     * イベント登録データ作成
     */
    public ContentValues createContentValues(Schedule schedule) {
        // Builds a complete row for insertion. It sets favorite to 0, status to 0, and sets
        // create_date and update_date to the same current time, so a new row starts at the top of
        // the history list.
        ContentValues values = new ContentValues();
        values.put("subject", schedule.getSubject());
        long start = schedule.getStartDatetime();
        long end = schedule.getEndDatetime();
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(end);

        // The day comparison uses the original end time, before the all-day shift below, so that
        // shift never marks a one-day all-day entry as multi-day. When start and end fall on the
        // same day, multi_day_flg is not put at all, and the insert leaves that column to the
        // table's default.
        if (DateUtil.isSameDate(startCal, endCal) == false) {
            //複数日のもの
            values.put("multi_day_flg", 1);
        }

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

        // Records the device's default time zone at the time of writing, not a zone taken from the
        // schedule.
        values.put("time_zone", TimeZone.getDefault().getID());

        // 繰り返し情報
        if (schedule.isRepeat()) {
            // The recurrence details are written only for repeating schedules. A one-off schedule
            // stores recur_freq 0 and leaves the other recur_ columns unset.
            values.put("recur_freq", schedule.getRRuleFreq());
            values.put("recur_until", schedule.getRRuleUntil());
            values.put("recur_interval", schedule.getRRuleInterval());
            values.put("recur_byday", schedule.getRRuleByDay());
        } else {
            values.put("recur_freq", 0);
        }
        
        values.put("calendar_type", schedule.getSrcType());        
        // _id takes the schedule's instance id instead of an auto-assigned value. event_id holds
        // the event id that the update and delete methods match on.
        values.put("_id", schedule.getInstanceId());        
        values.put("event_id", schedule.getEventId());
        values.put("favorite", 0);
        Calendar cal = Calendar.getInstance();
        values.put("create_date", cal.getTimeInMillis());
        values.put("update_date", cal.getTimeInMillis());
        
        // Both branches store schedule.getColor() into calendar_color.
        if(schedule.getSrcType() == 1) {
            values.put("calendar_color", schedule.getColor());
        } else {
            values.put("calendar_color", schedule.getColor());
        }
        values.put("status", 0);
        values.put("rrule", schedule.getRRule());
        
        return values;
    }
}
