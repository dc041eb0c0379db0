/*
 * Reads and writes diary entries and their attached photo paths. Each entry is one diary row keyed
 * by a unique datetime, the millis that DateUtil.getUTCCalendar gives for the year, month and day.
 * Every day-based method builds that same key before it queries. Photo paths live in photo_diary,
 * linked to an entry through its _id as diary_id and ordered by order_num. A miss returns "" for
 * bodies, null for getDiary and -1 for ids and dates.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.list.DiaryData;
import com.privinex.coletto.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class DiaryDao extends DaoCommon{


	public DiaryDao(Context context) {
		super( context );
	}

	/**
	 * 1日分の日記を取得
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public String getDailyDiary( int year, int month, int day ) {

		final String[] columns = { "body", "datetime" };
		final long dateMillis = DateUtil.getUTCCalendar( year, month, day ).getTimeInMillis();
		final String selection = "datetime" + " = ? ";
		final String[] selectionArgs = { String.valueOf( dateMillis ) };
		String orderBy = "datetime";
		// datetime is unique in the schema, so at most one row matches and the ordering has no
		// effect.
		Cursor cursor = database.query( "diary", columns, selection, selectionArgs, null, null, orderBy );
		try {
		    // A missing entry and a stored empty body both return "".
		    if( cursor.moveToFirst() ) {
		    	int bodyIndex = cursor.getColumnIndex( "body" );
		    	final String body = cursor.getString( bodyIndex );
			    return body;
		    } else {
		    	return "";
		    }
		} finally {
		    cursor.close();
		}
	}

	/**
	 * 日記IDを指定して日記を取得
	 * @param id
	 * @return
	 */
	public String getDailyDiary( long id ) {

		final String[] columns = { "body", "datetime" };
		final String selection = "_id" + " = ? ";
		final String[] selectionArgs = { String.valueOf( id ) };
		String orderBy = "datetime";
		Cursor cursor = database.query( "diary", columns, selection, selectionArgs, null, null, orderBy );
		try {
		    if( cursor.moveToFirst() ) {
		    	int bodyIndex = cursor.getColumnIndex( "body" );
		    	final String body = cursor.getString( bodyIndex );
			    return body;
		    } else {
		    	return "";
		    }
		} finally {
		    cursor.close();
		}
	}

	/**
	 * 日記を保存する
	 * @param year
	 * @param month
	 * @param day
	 * @param body
	 * @return
	 */
	public boolean saveDailyDiary( int year, int month, int day, String body ) {

		final long dateMillis = DateUtil.getUTCCalendar( year, month, day ).getTimeInMillis();
		boolean result = false;
		ContentValues values = new ContentValues();
        values.put( "body", body );
        values.put( "datetime", dateMillis );
        // replace uses the unique datetime: an existing entry for that day is deleted and a new
        // row inserted with a new autoincrement _id, so an id read earlier from getDiaryId must be
        // read again.
        result = database.replace( "diary", null, values ) != -1;
        return result;
	}

	/**
	 * 日記を削除する
	 * @param year
	 * @param month
	 * @param day
	 * @return true == 削除成功, false == 削除失敗
	 */
	public boolean deleteDailyDiary( int year, int month, int day ) {
		final long dateMillis = DateUtil.getUTCCalendar( year, month, day ).getTimeInMillis();
		final String whereClause = "datetime" + " = ?";
		final String[] whereArgs =  new String[] { String.valueOf( dateMillis ) };
		// True only when exactly one row was removed; with a unique datetime, that means the day
		// had an entry.
		return database.delete( "diary", whereClause, whereArgs ) == 1;
	}


	/**
	 * 画像パスのリストを取得します。<br><br>
	 * @param id
	 * @return
	 */
	public List<String> getAllDiaryImagePath( long id ) {
		// Stays empty for id -1, the miss value of getDiaryId, and no query runs.
		List<String> pathList = new ArrayList<String>();
		// 入力がおかしい場合は無視
		if( id != -1 ) {
			final String[] imageColumn = { "image" };
			final String selection = "diary_id" + " = ? ";
			final String[] selectionArgs = { String.valueOf( id ) };
			String orderBy = "order_num";
			Cursor c = database.query( "photo_diary", imageColumn, selection, selectionArgs, null, null, orderBy );
			try {
			    if( c.moveToFirst() ) {
			    	do {
				    	int pathIndex = c.getColumnIndex( "image" );
				    	String path = c.getString( pathIndex );
				    	// Rows with a null or empty image are skipped, so the list can be shorter
				    	// than the row count.
				    	if( path != null && path.length() > 0 ) {
				    		pathList.add( path );
				    	}
			    	} while( c.moveToNext() );
			    }
			} finally {
			    c.close();
			}
		}

		return pathList;
	}


	/**
	 * IDに一致する画像パスを全て削除します。
	 * @param id
	 * @return
	 */
	public boolean removeAllDiaryImage( long id ) {

		boolean result = false;
		// 入力がおかしい場合は無視
		if( id != -1 ) {
	        StringBuffer sb = new StringBuffer();
	        sb.append( "diary_id" );
	        sb.append( " = ?" );
			final String whereClause = sb.toString();
			String[] whereArgs =  new String[] { String.valueOf( id ) };
			// True only if at least one photo row was removed; an entry without photos, or id -1,
			// gives false.
			if( database.delete( "photo_diary", whereClause, whereArgs ) >= 1 ) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 指定IDの画像パス群を指定順序で保存します。
	 * @param id
	 * @param paths
	 */
	public void saveAllDiaryImage( long id, List<String> paths ) {
		// 入力がおかしい場合は無視
		if( id != -1 ) {
			// リストを順番に登録
			for( int i = 0; i < paths.size(); i++ ) {
				// Existing rows for this id are kept, so saving twice without removeAllDiaryImage
				// stores both sets. order_num is the list index, e.g. a three-path list gets 0, 1
				// and 2. The inserts share no transaction, so a failure partway keeps the earlier
				// rows.
				ContentValues values = new ContentValues();
			    values.put( "diary_id", id );
			    values.put( "image", paths.get( i ) );
			    values.put( "order_num", i );
			    // insertOrThrow raises SQLException when the insert fails; the
			    // IllegalArgumentException reports the id, position and path if -1 comes back.
			    if( database.insertOrThrow( "photo_diary", null, values ) == -1 ) {
			    	throw (new IllegalArgumentException( "failed to save DiaryImage ID:" + id + " ORDER_NUM:" + i + " IMAGE_PATH:" + paths.get( i ) ) );
			    }
			}
		}
	}

	/**
	 * 日付を取得します。
	 *
	 * @param id
	 * @return 取得できない場合 -1
	 */
	public long getDiaryDateMillis( long id ) {


		final String[] columns = { "datetime" };
		final String selection = "_id" + " = ? ";
		final String[] selectionArgs = { String.valueOf( id ) };
		Cursor cursor = database.query( "diary", columns, selection, selectionArgs, null, null, null );
		// Returns -1 when no entry has this _id.
		long dateMillis = -1;
		try {
		    if( cursor.moveToFirst() ) {
		    	int dateIndex = cursor.getColumnIndex( "datetime" );
		    	dateMillis = cursor.getLong( dateIndex );
		    } else {
		    	return dateMillis;
		    }
		} finally {
		    cursor.close();
		}
		return dateMillis;
	}

	/**
	 * 日記IDを取得します。
	 *
	 * @param y
	 * @param m
	 * @param d
	 * @return 取得できない場合 -1
	 */
	public long getDiaryId( int y, int m, int d ) {

		final long dateMillis = DateUtil.getUTCCalendar( y, m, d ).getTimeInMillis();
		final String[] columns = { "_id" };
		final String selection = "datetime" + " = ? ";
		final String[] selectionArgs = { String.valueOf( dateMillis ) };
		Cursor cursor = database.query( "diary", columns, selection, selectionArgs, null, null, null );
		// Returns -1 when that day has no entry.
		long diaryId = -1;
		try {
		    if( cursor.moveToFirst() ) {
		    	int diaryIdIndex = cursor.getColumnIndex( "_id" );
		    	diaryId = cursor.getLong( diaryIdIndex );
		    } else {
		    	return diaryId;
		    }
		} finally {
		    cursor.close();
		}
		return diaryId;
	}

	/**
	 * 1日分の日記を取得
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public DiaryData getDiary( int year, int month, int day ) {

		final long dateMillis = DateUtil.getUTCCalendar( year, month, day ).getTimeInMillis();
		final String[] columns = { "_id", "body", "datetime" };
		final String selection = "datetime" + " = ? ";
		final String[] selectionArgs = { String.valueOf( dateMillis ) };
		Cursor cursor = database.query( "diary", columns, selection, selectionArgs, null, null, null );
		try {
		    if( cursor.moveToFirst() ) {

		    	// Filled from the single matching row; a day without an entry gives null, not an
		    	// empty object.
		    	DiaryData diaryData = new DiaryData();
		    	int diaryIdIndex = cursor.getColumnIndex( "_id" );
		    	diaryData.setDiaryId( cursor.getLong( diaryIdIndex ) );

		    	int diaryDateTimeIndex = cursor.getColumnIndex( "datetime" );
		    	diaryData.setDiaryDateTime( cursor.getLong( diaryDateTimeIndex ) );

		    	int diaryContentIndex = cursor.getColumnIndex( "body" );
		    	diaryData.setDiaryContent( cursor.getString( diaryContentIndex ) );

			    return diaryData;
		    } else {
		    	return null;
		    }
		} finally {
		    cursor.close();
		}
	}


	/**
	 * 指定日付の前(過去)の日記IDを取得します。
	 *
	 * @param y
	 * @param m
	 * @param d
	 * @return 取得できない場合 -1
	 */
	public long getPrevDiaryId( int y, int m, int d ) {

		final long dateMillis = DateUtil.getUTCCalendar( y, m, d ).getTimeInMillis();
		final String[] columns = { "_id" };
		final String selection = "datetime" + " < ? ";
		final String[] selectionArgs = { String.valueOf( dateMillis ) };
		// Strict less-than with descending order makes the first row the nearest earlier entry,
		// and the given day itself is excluded. For example, with entries on the 3rd and 8th,
		// asking from the 10th returns the 8th's id.
		final String orderBy = "datetime" + " DESC";
		Cursor cursor = database.query( "diary", columns, selection, selectionArgs, null, null, orderBy );
		long diaryId = -1;
		try {
		    if( cursor.moveToFirst() ) {
		    	int diaryIdIndex = cursor.getColumnIndex( "_id" );
		    	diaryId = cursor.getLong( diaryIdIndex );
		    } else {
		    	return diaryId;
		    }
		} finally {
		    cursor.close();
		}
		return diaryId;
	}

	/**
	 * 指定日付の次(未来)の日記IDを取得します。
	 *
	 * @param y
	 * @param m
	 * @param d
	 * @return 取得できない場合 -1
	 */
	public long getNextDiaryId( int y, int m, int d ) {

		final long dateMillis = DateUtil.getUTCCalendar( y, m, d ).getTimeInMillis();
		final String[] columns = { "_id" };
		final String selection = "datetime" + " > ? ";
		final String[] selectionArgs = { String.valueOf( dateMillis ) };
		// Mirror of getPrevDiaryId: strict greater-than with ascending order gives the nearest
		// later entry.
		final String orderBy = "datetime" + " ASC";
		Cursor cursor = database.query( "diary", columns, selection, selectionArgs, null, null, orderBy );
		long diaryId = -1;
		try {
		    if( cursor.moveToFirst() ) {
		    	int diaryIdIndex = cursor.getColumnIndex( "_id" );
		    	diaryId = cursor.getLong( diaryIdIndex );
		    } else {
		    	return diaryId;
		    }
		} finally {
		    cursor.close();
		}
		return diaryId;
	}

	/**
	 * 日記の保存回数を取得する
	 * @return
	 */
	public int getDiarySaveCount() {
		final String[] columns = { "_id" };
		Cursor cursor = database.query( "diary", columns, null, null, null, null, null );
		int diaryCount = -1;
		try {
			// Counts the rows now in diary, so deleted entries are not included; the result stays
			// -1 only if getCount throws.
			diaryCount = cursor.getCount();
		} catch(Exception e) {
			e.printStackTrace();
	    } finally {
	    	if( cursor != null && !cursor.isClosed() ) {
	    		cursor.close();
	    	}
	    }
		return diaryCount;
	}
}
