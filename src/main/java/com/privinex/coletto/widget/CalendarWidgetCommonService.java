/*
 * Background service that refreshes every placed instance of one widget provider. Subclasses
 * supply the provider class and the view builder. When no instances exist it returns at once;
 * otherwise one RemoteViews is pushed to all instances through the provider's ComponentName.
 */
package com.privinex.coletto.widget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CalendarWidgetCommonService extends IntentService {

	public CalendarWidgetCommonService(String name) {
		super(name);
	}

	public CalendarWidgetCommonService() {
		super("CalendarWidgetCommonService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Context context = getApplicationContext();
		ComponentName thisWidget = new ComponentName(context, getWidgetProviderClass());

		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);

		// カレンダーウィジェットを表示していない時
		if (appWidgetIds.length < 1) {
			return;
		}

		ACalendarWidgetCommonView calendarWidgetView = getWidgetViewCalss(intent);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, calendarWidgetView.getRemoteViews());
	}

	/**
	 * Returns null here. Subclasses must override this and getWidgetProviderClass, because
	 * onHandleIntent uses both results without a null check.
	 */
	protected ACalendarWidgetCommonView getWidgetViewCalss(Intent intent) {
		return null;
	}

	public Class getWidgetProviderClass() {
		return null;
	}

}
