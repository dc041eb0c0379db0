/*
 * Gives each DAO subclass the shared SQLiteDatabase from DB.getInstance, fetched once by the
 * constructor through open.
 */
package com.privinex.coletto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DaoCommon {

	protected SQLiteDatabase database;
	protected Context context;

	public DaoCommon(Context context) {
		this.context = context;
		open();
	}

	public void open() {
		database = DB.getInstance(context).getSQLiteDatabase();
	}

}
