/*
 * Combines two sources for one time window into a single array with
 * ScheduleUtils.mergeScheduleArray: the instance rows read by GoogleInstancesFactory and the
 * events expanded by GoogleEventsFactory. Either part may arrive as null; for the events part this
 * happens whenever it has no schedules.
 */
package com.privinex.coletto.schedule.google;

import android.content.Context;

import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleUtils;

public class GoogleFactory {
	Context context;
	GoogleInstancesFactory instancesFactory;
	GoogleEventsFactory eventsFactory;

	public GoogleFactory(Context pContext) {
		context = pContext;
		instancesFactory = new GoogleInstancesFactory(context);
		eventsFactory = new GoogleEventsFactory(context);
	}

	public Schedule[] get(long pStartMSec, long pEndMSec){
		Schedule[] instances = instancesFactory.get(pStartMSec, pEndMSec);
		Schedule[] events = eventsFactory.get(pStartMSec, pEndMSec);
		Schedule[] schedules = ScheduleUtils.mergeScheduleArray(instances, events);
		return schedules;
	}
}
