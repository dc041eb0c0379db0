/*
 * Pairs the 4x1 widget's view builder with its provider class, so the shared service code can draw
 * and address this size of widget.
 */
package com.privinex.coletto.widget;

import android.content.Intent;

/**
 * Service for the 4x1 week widget; it builds CalendarWidget4x1View and points back to
 * CalendarWidget4x1Provider.
 */
public class CalendarWidget4x1Service extends CalendarWidgetCommonService {

	public CalendarWidget4x1Service(String name) {
		super(name);
	}

	/**
	 * The system creates services through the no-arg constructor.
	 */
	public CalendarWidget4x1Service() {
		super("CalendarWidgetService4x1");
	}

	@Override
	protected ACalendarWidgetCommonView getWidgetViewCalss(Intent intent) {
		// A new view is built from the application context on every call; the intent is not read.
		return new CalendarWidget4x1View(getApplicationContext());
	}

	@Override
	public Class getWidgetProviderClass() {
		return CalendarWidget4x1Provider.class;
	}
}
