/*
 * Queries the calendar provider's instances for a time window and returns a cursor sorted by begin
 * time. getInstancesByDate builds an overlap filter, and getInstancesBase appends the window to
 * the instances URI, excludes hidden calendars and the id from getDocomoCalendarId, and runs the
 * query. The settings, resolver, context and column holders it uses come from GoogleEventsDaoBase.
 * A null cursor is returned if the query throws.
 */
package com.privinex.coletto.schedule.google;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

@TargetApi(14)
public class GoogleInstancesDao extends GoogleEventsDaoBase {

	public GoogleInstancesDao(Context pContext){
		super(pContext);
	}

	public Cursor getInstancesByDate(long pStartMSec, long pEndMSec) {
		String selection = "";
		String[] whereArgs = new String[0];

		// Three overlap cases match: the instance begins inside the window, ends inside it, or
		// spans it entirely, e.g. 09:00 to 13:00 against a 10:00 to 12:00 window matches only the
		// third. The args repeat the start/end pair once per clause. Below API 14 only the URI
		// window applies.
		if(Build.VERSION.SDK_INT >= 14){ // ICS対策
			selection += "((" + instanceColumns.beginColumn + " >= ? and " + instanceColumns.beginColumn + " < ?) OR ";
			selection += " (" + instanceColumns.endColumn + " > ? AND " + instanceColumns.endColumn + " <= ? ) ";
			selection += " OR ("+ instanceColumns.beginColumn + " < ? AND " + instanceColumns.endColumn + " > ? )";
			selection += ")";

			whereArgs = new String[] { String.valueOf(pStartMSec),
					String.valueOf(pEndMSec), String.valueOf(pStartMSec),
					String.valueOf(pEndMSec), String.valueOf(pStartMSec),
					String.valueOf(pEndMSec) };
		}

		return getInstancesBase(pStartMSec, pEndMSec, selection, whereArgs);
	}

	private Cursor getInstancesBase(long pStartMSec, long pEndMSec,
			String pExtraWhereClause, String[] pExclusionCalsArgs) {

		Uri.Builder builder = getInstanceUri().buildUpon();
		// The instances URI takes the begin and end millis as two appended path segments, in that
		// order.
		ContentUris.appendId(builder, pStartMSec);
		ContentUris.appendId(builder, pEndMSec);

		Cursor cursor = null;

		String exclusionCalsCsv = "";

		String hiddenGoogleCalCsv = settings.getHiddenGoogleCalCsv();
		// A comma is added only after a non-empty hidden list, so "" becomes "<id>" and "3,5"
		// becomes "3,5,<id>"; the NOT IN list therefore holds at least one value.
		if (!hiddenGoogleCalCsv.equals("")) {
			hiddenGoogleCalCsv += ",";
		}

		// docomoカレンダーを除外
		long docomoCalId = getDocomoCalendarId(context);
		hiddenGoogleCalCsv += docomoCalId;

		exclusionCalsCsv = hiddenGoogleCalCsv;

		if (pExtraWhereClause == null) {
			pExtraWhereClause = "";
		}
		if (pExtraWhereClause.length() > 0) {
			pExtraWhereClause += " AND ";
		}

		// The excluded ids are placed in the clause text itself; the bound args cover only the
		// overlap placeholders.
		pExtraWhereClause += eventColumns.calendarIdColumn + " NOT IN ("
				+ exclusionCalsCsv + ") ";
		String[] projection = new String[] { instanceColumns.idColumn,
				instanceColumns.allDayColumn, instanceColumns.beginColumn, instanceColumns.calendarColorColumn,
				instanceColumns.calendarIdColumn, instanceColumns.descriptionColumn, instanceColumns.endColumn,
				instanceColumns.endDayColumn, instanceColumns.eventColorColumn, instanceColumns.eventIdColumn,
				instanceColumns.locationColumn, instanceColumns.exDateColumn, instanceColumns.exRuleColumn,
				instanceColumns.hasAlarmColumn, instanceColumns.rDateColumn, instanceColumns.rRuleColumn,
				instanceColumns.startDayColumn, instanceColumns.titleColumn, instanceColumns.originalAllDayColumn,
				instanceColumns.originalInstanceTimeColumn, "duration" };
		String sortOrder = instanceColumns.beginColumn;

		Uri uri = builder.build();

		// On failure, the stack trace is printed and the null cursor is returned;
		// GoogleInstancesFactory then returns null.
		try {
			cursor = resolver.query(uri, projection, pExtraWhereClause,
					pExclusionCalsArgs, sortOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cursor;
	}
}
