/*
 * Turns the instance rows for a time window into a Schedule array, one entry per row in the
 * query's begin-time order, using GoogleInstancesConverter. No repeat expansion happens here,
 * unlike for events. A null cursor gives null, and otherwise the cursor is closed after reading.
 */
package com.privinex.coletto.schedule.google;

import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.schedule.Schedule;

public class GoogleInstancesFactory implements Cloneable {
	private Context context;
	private GoogleInstancesDao instancesDao;

	public GoogleInstancesFactory(Context pContext) {
		context = pContext;
		instancesDao = new GoogleInstancesDao(pContext);
	}
	public Schedule[] get(long pStartMSec, long pEndMSec) {
		Cursor instancesCursor = instancesDao.getInstancesByDate(pStartMSec, pEndMSec);
		Schedule[] schedules = cursor2Schedules(instancesCursor);
		return schedules;
	}

	private Schedule[] cursor2Schedules(Cursor pCursor) {
		if(pCursor == null) return null;

		Schedule[] schedules = null;

		try {
			final int COUNT = pCursor.getCount();
			// The array is sized to the row count up front, and each slot receives the converter's
			// result for the row at that position.
			schedules = new Schedule[COUNT];
			for(int i = 0; i < COUNT; i++){
				pCursor.moveToNext();
				Schedule schedule = GoogleInstancesConverter.covertInstanceCursor2Schedule(context, pCursor);
				schedules[i] = schedule;
			}

		} catch (Throwable t) {
			throw t;
		} finally {
			// Closing in finally releases the cursor even when conversion throws.
			if(pCursor != null && pCursor.isClosed() == false){
				pCursor.close();
			}
		}

		return schedules;
	}


}
