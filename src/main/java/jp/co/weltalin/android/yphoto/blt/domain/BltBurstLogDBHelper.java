/*
 * SQLite storage for burst timing records. getInstance hands out one shared helper, and the first
 * getWritableDatabase call creates the blt_burst_log table through onCreate. insertBurstLog then
 * adds one row holding the burst, start and end times. Errors while creating the table or
 * inserting are swallowed, so a failed write is invisible to callers.
 */
package jp.co.weltalin.android.yphoto.blt.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 *
 * 走査時間を記録するクラス
 *
 */
public class BltBurstLogDBHelper extends SQLiteOpenHelper {

    private static final String tag = BltBurstLogDBHelper.class.getSimpleName();

    // シングルトンインスタンス
    private static BltBurstLogDBHelper instance = null;

    public static final String[] timeColumns = {
            "burst_start_time_in_millis",
            "burst_end_time_in_millis"
    };

    // バージョン管理
    private static final int DATABASEVERSION   = 1;

    private static final String DATABASENAME   = "SdkBltScanDB";

    /**
     * The context from the first call is the one kept; contexts passed to later calls are ignored.
     */
    public static synchronized BltBurstLogDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BltBurstLogDBHelper(
                    context,
                    DATABASENAME,
                    null,
                    DATABASEVERSION);
        }
        return instance;
    }

    public BltBurstLogDBHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createBltBurstLogTable(db);
    }

    /**
     * Raising DATABASEVERSION reaches this method and leaves the existing table as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 無し
    }

    private void createBltBurstLogTable(SQLiteDatabase db) {

        try {
            String sql = null;

            // IF NOT EXISTS keeps creation harmless when the table is already present. The three
            // time columns default to 0 when an insert leaves them out.
            sql = String.format("CREATE TABLE IF NOT EXISTS %s (", "blt_burst_log")
                    + String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT,", BaseColumns._ID)
                    + String.format(" %s INTEGER DEFAULT 0,", "burst_time_in_millis")
                    + String.format(" %s INTEGER DEFAULT 0,", "burst_start_time_in_millis")
                    + String.format(" %s INTEGER DEFAULT 0", "burst_end_time_in_millis")
                    + ");";
            db.execSQL(sql);


        } catch (SQLiteException e) {
        }
    }

    public void insertBurstLog(long startTimeInMillis, long endTimeInMillis, long burstTimeInMillis) {
        try {
            // This opens or creates the database on first use, which runs onCreate before the
            // insert.
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("burst_time_in_millis", burstTimeInMillis);
            values.put("burst_start_time_in_millis", startTimeInMillis);
            values.put("burst_end_time_in_millis", endTimeInMillis);

            db.insert("blt_burst_log", null, values);

        } catch (Exception e) {
        }
    }
}
