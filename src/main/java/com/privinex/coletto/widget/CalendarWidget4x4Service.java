/*
 * Runs the common widget service for the standard 4x4 month widget, building a
 * CalendarWidget4x4View for each intent and naming CalendarWidget4x4Provider as its provider.
 */
package com.privinex.coletto.widget;

import android.content.Intent;

import java.util.Calendar;

public class CalendarWidget4x4Service extends CalendarWidgetCommonService {

	public CalendarWidget4x4Service(String name) {
		super(name);
	}

	/**
	 * The system creates the service through this no-argument constructor, which supplies a fixed
	 * worker name.
	 */
	public CalendarWidget4x4Service() {
		super("CalendarWidgetService4x4");
	}

	/**
	 * Intentを受け取って処理
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		if (lastCalendar == null) {
			Calendar.getInstance();
		}
	}
	/**
	 * 月表示ウィジットクラスを生成
	 */
	@Override
	protected ACalendarWidgetCommonView getWidgetViewCalss(Intent intent) {
		// 月表示ウィジットクラスを生成
		return new CalendarWidget4x4View(getApplicationContext(), intent);
	}


	@Override
	public Class getWidgetProviderClass() {
		return CalendarWidget4x4Provider.class;
	}

	private static Calendar lastCalendar = null;
}
