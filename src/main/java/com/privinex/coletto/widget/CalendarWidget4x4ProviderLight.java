/*
 * Provides the Light variant of the 4x4 month widget, pairs it with CalendarWidget4x4ServiceLight
 * and tracks itself under the light_ keys and the CUSTOM tag. As in the standard provider, the
 * service-class lookup first checks for placed instances and then sets the set-time record and
 * one-time user flags. The first time this kind is seen, it also opens the widget how-to screen.
 * onDisabled records the removal under the same keys, and onUpdate reports the ids to
 * SmartSensorClient before delegating.
 */
package com.privinex.coletto.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.privinex.coletto.Settings;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.IntentCreater;

import java.util.Calendar;

public class CalendarWidget4x4ProviderLight extends CalendarWidgetCommonProvider{
	private static String logTag = "CalendarWidget4x4ProviderLight";

	@Override
	protected Class getWidgetServiceClass(final Context context) {

		// Any exception from the lookup leaves this false, so nothing is recorded and the service
		// class is still returned.
		boolean hasWidget = false;
		try {
			ComponentName cn = new ComponentName(context, CalendarWidget4x4ProviderLight.class);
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
			widgetPref.onWidgetSet("event_widget_4x4_light_set_unix", "event_widget_4x4_light_disuse_unix", "event_widget_4x4_light_disuse_span_unix");
			widgetPref.onWidgetSet2(context,"CUSTOM");

			// 共通ユーザー
			if(!widgetPref.getPreferenceBoolean("event_widget_user", false)) {
				// Pref更新
				widgetPref.setPreferenceBoolean("event_widget_user", true);
				// Shared with the standard 4x4 provider through the same event_widget_user key;
				// unlike that provider, this branch sets no banner flag.
				widgetPref.setPreferenceBoolean("EVENT_WIDGET_USER_NEW", true);
				Settings settings = Settings.getInstance(context);
				// 新規インストールユーザ判定
				Calendar c1 = Calendar.getInstance();
				// Seconds are scaled to milliseconds before the calendar date is compared with
				// today.
				long initialActiveDateMilliSec = settings.load("initial_activate_date_unix", 0L) * 1000L;
				if(c1.getTimeInMillis() == 0L || DateUtil.isSameDate(c1, DateUtil.getCalendar(initialActiveDateMilliSec))) {
					widgetPref.setPreferenceBoolean("EVENT_WIDGET_4x4_CUSTOM_FIRST_DAY_USER_NEW", true);
				}
			}

			// 4x4Lightユーザー
			if(!widgetPref.getPreferenceBoolean("event_widget_4x4_custom_user", false)) {
				// Pref更新
				widgetPref.setPreferenceBoolean("event_widget_4x4_custom_user", true);
				// Guarded by its own key, so the how-to screen below opens only on the first
				// placement of this kind.
				widgetPref.setPreferenceBoolean("EVENT_WIDGET_4x4_CUSTOM_USER_NEW", true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// ウィジェットの使い方画面を表示
						Intent intent = IntentCreater.getWidgetHowToIntent(context, 3, 0, -1);
						// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
						// that is not an Activity, and MULTIPLE_TASK lets the screen open as a
						// separate task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						context.startActivity(intent);
					}
				}).run();
			}

		}

		return CalendarWidget4x4ServiceLight.class;
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		WidgetPref widgetPref = new WidgetPref(context);
		// Keys match the onWidgetSet call, so the removal pairs with the recorded set time.
		widgetPref.onWidgetRemove("event_widget_4x4_light_set_unix", "event_widget_4x4_light_disuse_unix", "event_widget_4x4_light_disuse_span_unix");
		widgetPref.onWidgetRemove2(context,"CUSTOM");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetMngr,
			int[] appWidgetIds) {
		Log.d(logTag,"onUpdate start");
		SmartSensorClient.countWidgetUser("(4x4)\u6708\u8868\u793a(Light)", appWidgetIds);
		super.onUpdate(context, appWidgetMngr, appWidgetIds);
	}

}
