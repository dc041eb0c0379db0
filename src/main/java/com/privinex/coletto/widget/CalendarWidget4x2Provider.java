/*
 * Tells the shared provider which service renders the 4x2 week widget. Each time that service
 * class is requested, it records usage preferences if at least one 4x2 instance is placed. This
 * size also records a first-day flag and banner flags. onDisabled removes the set and disuse
 * records after the shared teardown. onUpdate passes the widget ids to
 * SmartSensorClient.countWidgetUser and then runs the shared update.
 */
package com.privinex.coletto.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.privinex.coletto.Settings;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;

public class CalendarWidget4x2Provider extends CalendarWidgetCommonProvider {
    
    private static String logTag = "CalendarWidget4x2Provider";
	
	@Override
	protected Class getWidgetServiceClass(Context context) {			
		// ウィジェット登録確認
		boolean isExist = false;
		
		int[] appWidgetIds;
		// A failure here is printed and leaves isExist false, so nothing is recorded but the
		// service class is still returned.
		try {
			ComponentName componentName = new ComponentName(context, CalendarWidget4x2Provider.class);
			appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
			if( appWidgetIds != null && appWidgetIds.length > 0 ){
				isExist = true;
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		if (isExist) {
			// settings is needed only to read the stored activation time for the first-day check.
			Settings settings = Settings.getInstance(context);
			WidgetPref widgetPref = new WidgetPref(context);
			
			widgetPref.onWidgetSet("event_widget_4x2_set_unix", "event_widget_4x2_disuse_unix", "event_widget_4x2_disuse_span_unix");
			widgetPref.onWidgetSet2(context, "4x2");
			
			if (widgetPref.getPreferenceBoolean("event_widget_user", false) == false) {
            	widgetPref.setPreferenceBoolean("event_widget_user", true);
            	widgetPref.setPreferenceBoolean("EVENT_WIDGET_USER_NEW", true);
            	
            	Calendar installCal = Calendar.getInstance();
            	// The stored value is in seconds, so it is scaled to milliseconds. For example,
            	// 86,400 becomes 86,400,000.
            	long installTime = settings.load(
    	            	"initial_activate_date_unix", 
    	            	0L) *1000L;
            	// The first-day flag is set when the current date matches the date built from the
            	// activation time. This check runs only on the first widget use of any size.
            	if ((installCal.getTimeInMillis() == 0)
            			|| (DateUtil.isSameDate
            					(installCal, 
            							DateUtil.getCalendar(installTime)))) {
            		widgetPref.setPreferenceBoolean("EVENT_WIDGET_4x2_FIRST_DAY_USER_NEW", true);
            	}
            	
            	// This banner flag can be set only when the general flag first flips. The one
            	// below can be set only when the 4x2 flag first flips.
            	if (widgetPref.getPreferenceBoolean("event_banner_widget_4x4", false) == true) {
            		widgetPref.setPreferenceBoolean("EVENT_BANNER_WIDGET_4x4_USER", true);
            	}
        	}
        	// Unlike the 4x1 provider, first use of this size also sets its own NEW flag.
        	if (widgetPref.getPreferenceBoolean("event_widget_4x2_user", false) == false) {
	        	widgetPref.setPreferenceBoolean("event_widget_4x2_user", true);
	        	widgetPref.setPreferenceBoolean("EVENT_WIDGET_4x2_USER_NEW", true);
	        	
	        	if (widgetPref.getPreferenceBoolean("event_banner_widget_4x4", false) == true) {
	        		widgetPref.setPreferenceBoolean("EVENT_BANNER_WIDGET_4x4_4x2USER", true);
	        	}        	            	
        	}
		}

		return CalendarWidget4x2Service.class;
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		WidgetPref widgetPref = new WidgetPref(context);
		// These keys match the ones passed to onWidgetSet above, so renaming one side means
		// renaming the other.
		widgetPref.onWidgetRemove("event_widget_4x2_set_unix", "event_widget_4x2_disuse_unix", "event_widget_4x2_disuse_span_unix");
		widgetPref.onWidgetRemove2(context, "4x2");

	}
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetMngr, int[] appWidgetIds) {
	    Log.d(logTag, "onUpdate start");
        
	    SmartSensorClient.countWidgetUser("(4x2)週表示", appWidgetIds);
	    
		super.onUpdate(context, appWidgetMngr, appWidgetIds);
	}
}
