/*
 * Queries the events table of the platform calendar provider and returns raw cursors, which the
 * caller must close and typically passes to GoogleEventsConverter. The date-range query is limited
 * to one calendar, found by display name through the inherited lookup, and skips deleted rows. It
 * returns null when that calendar is absent or hidden in Settings.
 */
package com.privinex.coletto.schedule.google;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

@TargetApi(14)
public class GoogleEventsDao extends GoogleEventsDaoBase {

	public GoogleEventsDao(Context context) {
		super(context);
	}

	/**
	 * Like the sync-id lookup below, this returns the provider's cursor directly, so any provider
	 * exception reaches the caller.
	 */
	public Cursor getEventByOriginalId(long eventId) {
		String[] where = new String[0];
		String selection = eventColumns.originalIdColumn + " = ?";
		String[] selectionArgs = new String[]{String.valueOf(eventId)};
		String sortOrder = "";
		return resolver.query(getEventUri() , where , selection , selectionArgs , sortOrder);
	}
	/**
	 * Matches on the original sync id column, not the sync id column. It therefore returns rows
	 * that refer to the event with this sync id, not that event itself.
	 */
	public Cursor getEventBySyncId(String syncId) {
		String[] where = new String[0];
		String selection = eventColumns.originalSyncIdColumn + " = ?";
		String[] selectionArgs = new String[]{String.valueOf(syncId)};
		String sortOrder = "";
		return resolver.query(getEventUri() , where , selection , selectionArgs , sortOrder);
	}
	public Cursor getEventsByDate(long selStart, long selEnd) {
		String selection = "";
		String[] selectionArgs = new String[0];
		Calendar.getInstance();

		// Example: with selStart 1000 and selEnd 2000, an event from 500 to 1500 passes the
		// overlap test, and a recurring event starting at 100 passes the second test whatever its
		// end. Below API 14 no range filter is added.
		if (Build.VERSION.SDK_INT >= 14) {
			// 期間と重なるイベント、または期間終了までに始まる繰り返しイベントを対象とする
			selection += "(";
			selection += "(" + eventColumns.startColumn + " <= ? AND " + eventColumns.endColumn + " >= ?)";
			selection += " OR (" + eventColumns.startColumn + " <= ? AND " + eventColumns.rruleColumn + " is not null  ) ";
			selection += ")";

			selectionArgs = new String[] {
					String.valueOf(selEnd),
					String.valueOf(selStart),
					String.valueOf(selEnd)
			};
		}

		return getEventsBase(selStart, selEnd, selection, selectionArgs);
	}
	/**
	 * Returns null when no calendar matches, when its id is among the hidden ids in Settings, or
	 * when the query throws. The calendar and not-deleted conditions are joined to any caller
	 * selection with AND.
	 */
	private Cursor getEventsBase(long selStart, long selEnd, String selection, String[] selectionArgs) {
		Cursor cursor = null;

		long docomoCalId = getDocomoCalendarId(context);
		if (docomoCalId < 0) {
			return null;
		}
		if (docomoCalId >= 0) {
			int[] hiddenGoogleCalIds = settings.getHiddenGoogleCalIds();
			if (hiddenGoogleCalIds != null) {
				if (hiddenGoogleCalIds.length > 0) {
					for (int i = 0; i < hiddenGoogleCalIds.length; i++) {
						if (docomoCalId == hiddenGoogleCalIds[i]) {
							return null; // docomoカレンダーが設定により非表示に設定されている場合、値は null
						}
					}
				}
			}
		}
		if (selection == null) {
			selection = "";
		}
		if (selection.length() > 0 ){
			selection += " AND ";
		}
		selection += eventColumns.calendarIdColumn + " = " + docomoCalId + " ";
		selection += " AND " + eventColumns.deletedColumn + " != 1 "; // 削除済みじゃないもの
		String[] cols =
			{
				eventColumns.idColumn
				,eventColumns.syncIdColumn
				,eventColumns.accountTypeColumn
				,eventColumns.allDayColumn
				,eventColumns.calendarColorColumn
				,eventColumns.calendarIdColumn
				,eventColumns.descriptionColumn
				,eventColumns.endColumn
				,eventColumns.startColumn
				,eventColumns.durationColumn // endDatetimeの取得にdurationが必要な場合があるため
				,eventColumns.eventColorColumn
				,eventColumns.eventColorColumn
				,eventColumns.eventColorColumn
				,eventColumns.locationColumn
				,eventColumns.exdateColumn
				,eventColumns.hasAlarmColumn
				,eventColumns.originalIdColumn
				,eventColumns.originalSyncIdColumn
				,eventColumns.rdateColumn
				,eventColumns.rruleColumn
				,eventColumns.statusColumn
				,eventColumns.timezoneColumn
				,eventColumns.titleColumn
		};
		String sortOrder = EventsColumns.getColumns().startColumn; // 日付順

		Uri uri = getEventUri().buildUpon().build();

		try {
			cursor = resolver.query(uri, cols, selection, selectionArgs, sortOrder);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

}
