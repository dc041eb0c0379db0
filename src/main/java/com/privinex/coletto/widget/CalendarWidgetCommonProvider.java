/*
 * Ties the widget lifecycle to a drawing service: every update starts the subclass's service, and
 * the removal of the last instance stops it. The appWidgetIds are not passed on, so the service
 * handles all instances.
 */
package com.privinex.coletto.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the widget providers. Each update starts the provider's service, which rebuilds every
 * placed instance.
 */
public abstract class CalendarWidgetCommonProvider extends AppWidgetProvider {

	/**
	 * The service that draws this provider's widgets.
	 */
	protected abstract Class getWidgetServiceClass(Context context);

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Starting a service that is already running only delivers another start intent, so
		// repeated updates do not create further instances.
		context.startService(new Intent(context, getWidgetServiceClass(context)));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// The last instance is gone: nothing is left to draw.
		context.stopService(new Intent(context, getWidgetServiceClass(context)));
	}
}
