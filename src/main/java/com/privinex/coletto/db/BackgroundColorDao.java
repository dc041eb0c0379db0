/*
 * Stores one background color per calendar day in background_color, through the database shared by
 * DaoCommon. createOrUpdate is the write path: getIdByDate finds the day's row, then a new row
 * stamped with that day's local midnight is inserted, or the existing row's color is updated.
 * Reading a day's color goes through getIdByDate and then getColorById, and both return -1 when
 * nothing matches or the query fails.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;

public class BackgroundColorDao extends DaoCommon {

	private static final String ID 				= "id";
	private static final String DATE 			= "date";
	private static final String COLOR 			= "color";
	private static final String TIMEZONE 		= "timezone";
	private static final String CREATE_DATE 	= "create_date";
	private static final String UPDATE_DATE 	= "update_date";

	private static final String[] columns = { ID, DATE, COLOR, TIMEZONE, CREATE_DATE, UPDATE_DATE};

	public BackgroundColorDao(Context context) {
		super(context);
	}

	/**
	 * 指定日付の背景色IDを取得します。
	 *
	 * @param dateMillis
	 * @return
	 */
	public long getIdByDate( long dateMillis ) {

		Calendar fromCalendar = Calendar.getInstance();
		Calendar toCalendar = Calendar.getInstance();

		fromCalendar.setTimeInMillis( dateMillis );
		toCalendar.setTimeInMillis( dateMillis );

		// Example: a dateMillis at 15:20 on some day gives from = 00:00 that day and to = 00:00
		// the next day, in the default time zone.
		DateUtil.setToFirstOfDay( fromCalendar );
		//->対象時間の00:00
		toCalendar.add( Calendar.DATE, 1 );
		DateUtil.setToFirstOfDay( toCalendar );
		//->次の日の00:00

		final String selection = DATE + " >= ? " + " and " + CREATE_DATE + " < ?";
		// The lower bound is checked on date and the upper on create_date; rows written by
		// createContentValues hold the same day-start value in both, so for them this picks
		// exactly that day.
		final String[] selectionArgs = { String.valueOf( fromCalendar.getTimeInMillis() ), String.valueOf( toCalendar.getTimeInMillis() ) };
		Cursor cursor = database.query( "background_color", columns, selection, selectionArgs, null, null, null );
	    long colorId = -1;
	    try {
		    // If several rows match, only the first one returned is used.
		    if( cursor != null && cursor.moveToFirst() ) {
		    	int idIndex = cursor.getColumnIndex( ID );
		    	colorId = cursor.getLong( idIndex );
		    }
	    } catch(Exception e) {
	    	// A query error is reported as -1, the same as no row, so createOrUpdate would then
	    	// insert a new row.
	    	e.printStackTrace();
	    	colorId = -1;
	    } finally {
	    	if( cursor != null && !cursor.isClosed() ) {
	    		cursor.close();
	    	}
	    }
	    return colorId;
	}

	/**
	 * 指定IDの背景色を取得します。
	 *
	 * @param id
	 * @return
	 */
	public int getColorById( long id ) {

		final String selection = ID + " == ?";
		final String[] selectionArgs = { String.valueOf( id ) };
		Cursor cursor = database.query( "background_color", columns, selection, selectionArgs, null, null, null );
	    // Stays -1 when the id is missing or the query fails.
	    int colorId = -1;
	    try {
		    if( cursor != null && cursor.moveToFirst() ) {
		    	int colorIndex = cursor.getColumnIndex( COLOR );
		    	colorId = cursor.getInt( colorIndex );
		    }
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	colorId = -1;
	    } finally {
	    	if( cursor != null && !cursor.isClosed() ) {
	    		cursor.close();
	    	}
	    }
	    return colorId;
	}

	/**
	 * 日付を指定し、指定された色で作成または更新します。
	 * @param dateMillis
	 * @param color
	 * @return
	 */
	public boolean createOrUpdate( long dateMillis, int color ) {

		long id = getIdByDate( dateMillis );
		boolean result = false;
		// -1 means the day has no row yet, so one is inserted; otherwise only color and
		// update_date change, while date, create_date and timezone are kept.
		if( id == -1 ) {
			result = createData( createContentValues( dateMillis, color ) );
		} else {
			result = updateColor( id, color );
		}
		return result;
	}

	/**
	 * 指定されたカラーを作成します。
	 *
	 * @param values
	 * @return
	 */
	private boolean createData( ContentValues values ) {
		return database.insert( "background_color", null, values ) != -1;
	}

	/**
	 * 指定されたカラーを更新します。
	 *
	 * @param id
	 * @return
	 */
	private boolean updateColor( long id, int color ) {

		ContentValues values = new ContentValues();
		values.put( COLOR, color );
		Calendar calendar = Calendar.getInstance();
		// Unlike a new row, an update stamps update_date with the current time rather than the day
		// start.
		long updateTimeMillis = calendar.getTimeInMillis(); // 更新日時
		values.put( UPDATE_DATE, updateTimeMillis );

		final String whereClause = ID + " = ?";
		final String[] whereArgs = { String.valueOf( id ) } ;
		// True only if at least one row with that id changed.
		return database.update( "background_color", values, whereClause, whereArgs ) > 0;
	}

	/**
	 * ContentValueを作成します。
	 *
	 * @return
	 */
	private ContentValues createContentValues( long dateMillis, int color ) {

	    ContentValues values = new ContentValues();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( dateMillis );
		// The day's local 00:00 goes into date, create_date and update_date alike, which lets
		// getIdByDate find this row again.
		DateUtil.setToFirstOfDay( calendar );
		values.put( DATE, calendar.getTimeInMillis() );// 表示日
		values.put( CREATE_DATE, calendar.getTimeInMillis() ); // 作成日
		values.put( UPDATE_DATE, calendar.getTimeInMillis() ); // 更新日時
		// The default zone's ID is saved too, since the stored millis are local midnight in that
		// zone.
		values.put( TIMEZONE, calendar.getTimeZone().getID() );
		values.put( COLOR, color );
		return values;
	}
}
