/*
 * Tells the shared provider which service renders the 4x1 week widget. Each time that service
 * class is requested, it also records usage preferences if at least one 4x1 instance is placed.
 * onDisabled removes those records after the shared teardown. onUpdate passes the widget ids to
 * SmartSensorClient.countWidgetUser and then runs the shared update.
 */
package com.privinex.coletto.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.privinex.coletto.lib.SmartSensorClient;

public class CalendarWidget4x1Provider extends CalendarWidgetCommonProvider {
    
    private static String logTag = "CalendarWidget4x1Provider";

	@Override
	protected Class getWidgetServiceClass(Context context) {
		// ウィジェット登録確認		
		int[] appWidgetIds;
		boolean isExist = false; 

		// Any failure while querying the widget manager is printed and leaves isExist false, so
		// nothing is recorded but the service class is still returned.
		try {	
			ComponentName componentName = new ComponentName(context, CalendarWidget4x1Provider.class);
			appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
			if( appWidgetIds != null && appWidgetIds.length > 0 ){
				isExist = true;
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}

		if (isExist) {
			WidgetPref widgetPref = new WidgetPref(context);

			// The same three keys are passed to onWidgetRemove in onDisabled, so they must stay in
			// step.
			widgetPref.onWidgetSet("event_widget_4x1_set_unix", "event_widget_4x1_disuse_unix", "event_widget_4x1_disuse_span_unix");
			widgetPref.onWidgetSet2(context, "4x1");

			// The general flag and its NEW flag are set together only when the general flag goes
			// from false to true. NEW therefore marks the first widget use, not every call.
			if (widgetPref.getPreferenceBoolean("event_widget_user", false) == false) {
            	widgetPref.setPreferenceBoolean("event_widget_user", true);
            	widgetPref.setPreferenceBoolean("EVENT_WIDGET_USER_NEW", true);
        	}
        	// Unlike the 4x2 provider, this size sets no NEW flag of its own.
        	if (widgetPref.getPreferenceBoolean("event_widget_4x1_user", false) == false) {
        		widgetPref.setPreferenceBoolean("event_widget_4x1_user", true);         	            	
        	}
		}

		return CalendarWidget4x1Service.class;
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		WidgetPref widgetPref = new WidgetPref(context);
		widgetPref.onWidgetRemove("event_widget_4x1_set_unix", "event_widget_4x1_disuse_unix", "event_widget_4x1_disuse_span_unix");
		widgetPref.onWidgetRemove2(context, "4x1");
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetMngr, int[] appWidgetIds) {
	    Log.d(logTag, "onUpdate start");
        
	    SmartSensorClient.countWidgetUser("(4x1)週表示", appWidgetIds);
	    
		super.onUpdate(context, appWidgetMngr, appWidgetIds);
	}

}
