/*
 * Replaces one AppWidgetManager method so that updates addressed to a provider are applied to all
 * widget ids bound to it.
 */
package com.privinex.coletto.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher's part for the widget tests: Robolectric's AppWidgetManager has no service, so an
 * update addressed to a provider reaches no widget. Here it goes to every widget bound to that
 * provider, as the system's widget service does.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Delegates to the id-array overload; when no widget is bound the array is empty and
		// nothing changes.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
