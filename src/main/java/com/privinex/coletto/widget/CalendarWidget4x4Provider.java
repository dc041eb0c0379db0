/*
 * Provides the 4x4 month calendar widget on top of the common provider and pairs it with
 * CalendarWidget4x4Service. When the common code asks for the service class, it first checks
 * whether any instance of this widget is placed. If one is, it records the set time and one-time
 * user flags in WidgetPref. onDisabled records the removal under the same three keys, and onUpdate
 * reports the instance ids to SmartSensorClient before the common update runs.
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

public class CalendarWidget4x4Provider extends CalendarWidgetCommonProvider {

	private static String logTag = "CalendarWidget4x4Provider";

	@Override
	protected Class getWidgetServiceClass(Context context) {
		// Stays false if the lookup throws, so a failed query skips every preference write and
		// only the service class is returned.
		boolean hasWidget = false;
		try {
			ComponentName cn = new ComponentName(context, CalendarWidget4x4Provider.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        int [] ids = appWidgetManager.getAppWidgetIds(cn);
	        if(ids != null && ids.length > 0){
	        	hasWidget = true;
	        }
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(hasWidget){
			WidgetPref widgetPref = new WidgetPref(context);
			widgetPref.onWidgetSet("event_widget_4x4_set_unix", "event_widget_4x4_disuse_unix", "event_widget_4x4_disuse_span_unix");
			widgetPref.onWidgetSet2(context,"4x4");
			// 共通ユーザー
			if(!widgetPref.getPreferenceBoolean("event_widget_user", false)) {
				// The event_widget_user key is also checked by the Light provider, so the shared
				// NEW flag is set only by whichever widget kind is placed first.
				widgetPref.setPreferenceBoolean("event_widget_user", true);
				widgetPref.setPreferenceBoolean("EVENT_WIDGET_USER_NEW", true);
				Settings settings = Settings.getInstance(context);
				// 新規インストール判定
				Calendar c1 = Calendar.getInstance();
				// The stored activation time is in seconds, and multiplying by 1000 gives
				// milliseconds, e.g. 1700 s becomes 1700000 ms; the default 0 maps to the epoch.
				long initialActiveDateMilliSec = settings.load("initial_activate_date_unix", 0L) * 1000L;
				// Marks a first-day user when today's calendar date equals the activation date.
				if(c1.getTimeInMillis() == 0L || DateUtil.isSameDate(c1, DateUtil.getCalendar(initialActiveDateMilliSec))) {
					// 新規インストールユーザー
					widgetPref.setPreferenceBoolean("EVENT_WIDGET_4x4_FIRST_DAY_USER_NEW", true);
				}
				// バナー表示判定
				if(widgetPref.getPreferenceBoolean("event_banner_widget_4x4", false)){
					widgetPref.setPreferenceBoolean("EVENT_BANNER_WIDGET_4x4_USER", true);
				}
			}
			// 4x4ユーザー
			if(!widgetPref.getPreferenceBoolean("event_widget_4x4_user", false)) {
				// This per-kind key means the 4x4 NEW and banner flags are written once, however
				// often the service class is requested.
				widgetPref.setPreferenceBoolean("event_widget_4x4_user", true);
				widgetPref.setPreferenceBoolean("EVENT_WIDGET_4x4_USER_NEW", true);
				// バナー表示判定
				if(widgetPref.getPreferenceBoolean("event_banner_widget_4x4", false)){
					widgetPref.setPreferenceBoolean("EVENT_BANNER_WIDGET_4x4_4x4USER", true);
				}
			}
		}

		return CalendarWidget4x4Service.class;
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		WidgetPref widgetPref = new WidgetPref(context);
		// Uses the same three keys passed to onWidgetSet, so the set and removal times are kept in
		// matching entries.
		widgetPref.onWidgetRemove("event_widget_4x4_set_unix", "event_widget_4x4_disuse_unix", "event_widget_4x4_disuse_span_unix");
		widgetPref.onWidgetRemove2(context,"4x4");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetMngr,
			int[] appWidgetIds) {
		Log.d(logTag,"onUpdate start");
		// Ids are counted before delegating, so the count runs on every update broadcast.
		SmartSensorClient.countWidgetUser("(4x4)\u6708\u8868\u793a", appWidgetIds);
		super.onUpdate(context, appWidgetMngr, appWidgetIds);
	}


}
