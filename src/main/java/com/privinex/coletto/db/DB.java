/*
 * Owns the app's SQLite database, named "calendar" at schema version 6, and shares it through one
 * static instance. getInstance opens it on first use via ensureOpenedDB, whose synchronized null
 * check stops two threads from creating two instances. Every DAO built on DaoCommon then works on
 * the same SQLiteDatabase. On a fresh install, OpenHelper builds the whole current schema in
 * onCreate. For older files, onUpgrade runs each version step above the old version, in order.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privinex.coletto.utils.Defines;

public class DB {

	private final Context context;

	private final SQLiteDatabase database;

	public DB(Context context) {
		this.context = context;
		// getWritableDatabase runs OpenHelper.onCreate when the file is missing, or onUpgrade when
		// it is older than version 6.
		this.database = (new OpenHelper(context)).getWritableDatabase();
	}

	/**
	 * Closes the helper and frees up resources. This method must be called
	 * after use.
	 */
	public void close() {
		// Closes this object's database, then closeDB clears and closes the shared instance too,
		// whichever DB object close was called on.
		database.close();
		closeDB();
	}

	/**
	 * データベースを取得します。
	 * @return
	 */
	public SQLiteDatabase getSQLiteDatabase() {
		return database;
	}

	private static DB instance = null;

	/**
	 * The null check is repeated inside the synchronized method, so concurrent first calls still
	 * create only one DB.
	 */
	synchronized public static void ensureOpenedDB(final Context context) {
		if (instance == null) {
			instance = new DB(context);
        }
	}

	private void closeDB() {
        if (instance != null) {
        	final DB tmp = instance;
        	// instance is cleared before tmp.close() runs, so when tmp is this same object the
        	// nested close finds null here and stops instead of recursing without end.
        	instance = null;
        	if(tmp != null){
    			tmp.close();
        	}
        }
    }

	/**
	 * 新しくデータベースを作成し、そのインスタンスを取得します。<br/>
	 * 既にデータベースが存在する場合は既存のデータベースを返します。
	 *
	 * @param context
	 * @return
	 */
	public static DB getInstance(final Context context) {
		// Unsynchronized fast path; a null instance is resolved inside the synchronized
		// ensureOpenedDB. After close(), the next call opens a fresh DB.
		if (instance == null) {
        	ensureOpenedDB(context);
        }
        return instance;
	}

    private static class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(final Context context) {
			// Fresh installs run only onCreate, so onCreate has to hold the full version 6 schema,
			// while each change for older files needs its own oldVersion block in onUpgrade.
			super(context, "calendar", null, 6);
		}

		/**
		 * 初回データベース作成時のみ呼び出される
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// カレンダー情報
			db.execSQL("create table local_calendars ( _id integer not null primary key autoincrement,name text not null default '',color integer not null)");
			// 予定情報
			db.execSQL("create table local_events (_id integer not null primary key autoincrement,start_datetime integer not null,end_datetime integer not null default -1,allday_flag integer not null default 0,subject text not null default '',location text not null default '',memo text not null default '',calendar_id integer not null,has_alarm integer not null default 0 ,time_zone text not null,multi_day_flg integer not null default 0 ,recur_freq integer not null default 0 ,recur_interval integer not null default -1,recur_byday text not null default '',recur_until integer not null default -1)");

			//Googleカレンダーの色コード
			db.execSQL("create table sync_events_color (_id integer not null primary key autoincrement, calendar_type integer not null default -1, calendar_id integer not null, event_id integer not null, color_id integer not null default -1, color integer not null )");

			//履歴情報
			db.execSQL("create table if not exists history_events (event_id integer not null primary key,_id integer not null,start_datetime integer not null,end_datetime integer not null default -1,allday_flag integer not null default 0,subject text not null default '',location text not null default '',memo text not null default '',calendar_id integer not null,calendar_color integer,calendar_type integer not null,has_alarm integer not null default 0 ,time_zone text not null,status int not null,multi_day_flg integer not null default 0 ,rrule text not null,recur_freq integer not null default 0 ,recur_interval integer not null default -1,recur_byday text not null default '',recur_until integer not null default -1, favorite int not null,create_date long not null,update_date long not null)");

			//背景色
			db.execSQL("create table background_color (id integer not null primary key autoincrement,date integer not null,color integer not null,timezone text not null,create_date long not null,update_date long not null)");

            //リマインダ
            db.execSQL("create table if not exists local_reminders (_id integer not null primary key autoincrement, event_id integer not null, minutes integer not null, method integer not null default 0, src_id integer not null default 0)");

			//設定
			db.execSQL("create table settings (_id integer not null primary key autoincrement,name text not null unique,value)");

			//メモ
			db.execSQL("create table memo (type text not null unique,body text not null default '')");

			//履歴
			db.execSQL("create table history (_id integer not null primary key autoincrement,subject text not null default '',calendar_id integer not null, src_id integer not null)");

			// 日記
			db.execSQL("create table diary (_id integer not null primary key autoincrement,datetime integer not null unique,body text not null default '')");

			// 画像ファイル
			db.execSQL("create table if not exists image_found ( _id integer not null primary key autoincrement, date text not null, path text not null ) ");

			// 写真日記(複数)
			db.execSQL("create table if not exists photo_diary ( _id integer not null primary key autoincrement, diary_id integer not null, image text not null, order_num integer not null default 0 ) ");

            //お気に入り
            db.execSQL("create table if not exists favorite ( fav_date text not null primary key, fav_path text not null ) ");

			// カレンダーの初期色を登録
			for(int i=0; i<Defines.colorPalette.length; i++) {
				// Seeds local_calendars with one unnamed row per color, the main palette first and
				// then the accent palette, so on a fresh table the autoincrement _ids follow that
				// order starting at 1.
				int color = Defines.colorPalette[i];
				ContentValues values = new ContentValues();
		        values.put("color", color);
		        values.put("name","");
				db.insert("local_calendars", null, values);
			}
			for(int i=0; i<Defines.colorAccentPalette.length; i++) {
				int color = Defines.colorAccentPalette[i];
				ContentValues values = new ContentValues();
		        values.put("color", color);
		        values.put("name","");
				db.insert("local_calendars", null, values);
			}
		}


		/**
		 * データベースのバージョンアップ処理を行う
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// v2で追加
			if (oldVersion <= 1) {
                // The blocks are separate ifs, not else-ifs, so an upgrade from version 1 runs all
                // five in order, while one from version 4 runs only the v5 and v6 blocks.
                db.execSQL("create table if not exists history_events (event_id integer not null primary key,_id integer not null,start_datetime integer not null,end_datetime integer not null default -1,allday_flag integer not null default 0,subject text not null default '',location text not null default '',memo text not null default '',calendar_id integer not null,calendar_color integer,calendar_type integer not null,has_alarm integer not null default 0 ,time_zone text not null,status int not null,multi_day_flg integer not null default 0 ,rrule text not null,recur_freq integer not null default 0 ,recur_interval integer not null default -1,recur_byday text not null default '',recur_until integer not null default -1, favorite int not null,create_date long not null,update_date long not null)");
			}
			// v3で追加
			if (oldVersion <= 2) {
				// Runs only when the old file is at version 2 or below.
				db.execSQL("create table background_color (id integer not null primary key autoincrement,date integer not null,color integer not null,timezone text not null,create_date long not null,update_date long not null)");
			}
			// v4で追加
            if (oldVersion <= 3) {
				db.execSQL("create table sync_events_color (_id integer not null primary key autoincrement, calendar_type integer not null default -1, calendar_id integer not null, event_id integer not null, color_id integer not null default -1, color integer not null )");
            }
			// v5で追加
            if (oldVersion <= 4) {
	            db.execSQL("create table if not exists image_found ( _id integer not null primary key autoincrement, date text not null, path text not null ) ");
	            db.execSQL("create table if not exists photo_diary ( _id integer not null primary key autoincrement, diary_id integer not null, image text not null, order_num integer not null default 0 ) ");
	            db.execSQL("create table if not exists favorite ( fav_date text not null primary key, fav_path text not null ) ");
            }
			// v6で追加
            if (oldVersion <= 5) {
				// Only the accent palette rows are added here, appended after the rows
				// local_calendars already holds, so their _ids continue from the current highest
				// _id.
				for(int i=0; i<Defines.colorAccentPalette.length; i++) {
					int color = Defines.colorAccentPalette[i];
					ContentValues values = new ContentValues();
			        values.put("color", color);
			        values.put("name","");
					db.insert("local_calendars", null, values);
				}
            }
		}

	}


}
