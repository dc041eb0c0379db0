/*
 * Drives the widget code from a test the way a launcher and the system would. The constructor
 * closes the Settings and DB singletons. place() creates a widget through Robolectric's
 * AppWidgetManager shadow and runs the service its provider started, and tap() and startNext()
 * turn a click into a launched activity. The methods read the application's queues of started
 * services and activities, and every read removes an intent, so calls must follow the order in
 * which the code starts things. runService() is where a widget gets its views: it waits for the
 * IntentService's worker, then drains the main looper.
 */
package com.privinex.coletto.widget;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.privinex.coletto.Settings;
import com.privinex.coletto.db.DB;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleEditor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

/**
 * What a launcher and the system do for the widget tests: place a widget, run the services and
 * activities that its updates and taps start.
 */
class WidgetTestHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of the app's AppWidgetManager: place() creates widgets through it and view()
	 * reads back the views the services last set.
	 */
	final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	WidgetTestHost() {
		// the app's singletons outlive a test; each test starts on its own database
		Settings.getInstance(app).close();
		DB.getInstance(app).close();
	}

	/** A one-hour schedule at 10:00 today, saved as the schedule screen saves it. */
	Schedule saveScheduleToday(String subject) {
		// getInstance keeps today's date and the current seconds and milliseconds, and only the
		// hour and minute are changed, so the start is 10:00:ss.mmm today.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		Schedule schedule = new Schedule(app);
		schedule.setSrcType(1);
		schedule.setCalendarId(1L);
		schedule.setSubject(subject);
		schedule.setStartDatetime(start.getTimeInMillis());
		// 3600000 ms is 60 × 60 × 1000, so the schedule ends at 11:00 on the same day.
		schedule.setEndDatetime(start.getTimeInMillis() + 3600000L);
		new ScheduleEditor(app).save(schedule, false);
		return schedule;
	}

	/** Places a widget as a launcher does and lets the service its update starts draw it. */
	int place(Class<? extends AppWidgetProvider> provider, int initialLayout) {
		int id = widgets.createWidget(provider, initialLayout);
		// The service is named from the provider's full name, so widget.CalendarWidget4x2Provider
		// gives widget.CalendarWidget4x2Service. replace changes every "Provider" in the name.
		runService(nextStartedService(provider.getName().replace("Provider", "Service")));
		return id;
	}

	View view(int widgetId) {
		return widgets.getViewFor(widgetId);
	}

	/** The next started service of that class; the services started before it are passed over. */
	Intent nextStartedService(String serviceClass) {
		Intent intent;
		// getNextStartedService removes each intent it returns, so services of other classes read
		// here are gone for later calls. A null means the queue ran out.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(serviceClass)) {
				return intent;
			}
		}
		throw new AssertionError("not started: " + serviceClass);
	}

	/** Starts a widget service as the system does and waits until its worker has done the work. */
	@SuppressWarnings("unchecked")
	void runService(Intent intent) {
		try {
			Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			// startCommand hands the intent to the IntentService's worker thread and returns at
			// once; the loop below waits for that worker.
			IntentService service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
			long until = System.currentTimeMillis() + 30000;
			// IntentService stops itself once onHandleIntent has returned. This is polled every 20
			// ms, and the wait fails after 30000 ms (30 s).
			while (!shadowOf(service).isStoppedBySelf()) {
				if (System.currentTimeMillis() > until) {
					throw new AssertionError("service did not finish: " + cls.getName());
				}
				Thread.sleep(20);
			}
			// Runs what the worker posted to the main thread, such as a widget update, before the
			// test reads any view.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (ClassNotFoundException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps a widget's view: its PendingIntent starts an activity or a service. */
	void tap(int widgetId, int viewId) {
		View v = view(widgetId).findViewById(viewId);
		// A view id that the widget's current layout lacks fails here rather than with a
		// NullPointerException.
		assertNotNull(v);
		v.performClick();
	}

	/** Starts the next started activity as the system would. */
	<T extends Activity> T startNext(Class<T> cls) {
		// Takes the next started activity off the application's queue. setup() then runs it
		// through create, start and resume before it is returned.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
