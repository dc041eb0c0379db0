/*
 * Checks the ongoing notification built by NotificationService. The tests cover today's schedules
 * with an overflow count, a tap routed through NotificationProxyActivity to BootActivity, the
 * alarm that rebuilds the bar at midnight, the weather section fed by StubServer, and a weather
 * refetch when the stored fetch time is old. startBar sends the start the app's own way, replays
 * the recorded intent through a ServiceController, and reads the notification back. The controller
 * stays in a field so later steps can send it more commands and teardown can destroy it. The
 * schedule cache is cleared after every test.
 */
package com.privinex.coletto.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.BootActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleEditor;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.server.StubServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationBarTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the service from the latest startBar call; the refetch test destroys it by hand and
     * then replaces it.
     */
    private ServiceController<NotificationService> service;

    @After
    public void closeSingletons() {
        // Null when a test failed before starting the bar.
        if (service != null) {
            service.destroy();
        }
        MonthSchedulesFactory.clearCache();
    }

    /**
     * An all-day schedule that starts and ends at the current time, so it falls on today only.
     */
    private void today(String subject) {
        Calendar now = Calendar.getInstance();
        Schedule s = new Schedule(app);
        s.setSrcType(1);
        s.setCalendarId(1);
        s.setSubject(subject);
        s.setAllDayFlag(true);
        s.setStartDatetime(now.getTimeInMillis());
        s.setEndDatetime(now.getTimeInMillis());
        s.setRepeatType(-1);
        assertTrue(new ScheduleEditor(app).save(s));
    }

    /** Starts the service as the system does for the intent the app sent. */
    private Notification startBar(String action) {
        // Under Robolectric the app's start call only records the service intent. The service is
        // then built from that recorded intent, so it sees the action and extras exactly as sent,
        // and runs one start command with flags 0 and startId 1.
        NotificationService.startNotificationService(app, action);
        Intent start = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id R.string.notification_name, which the service
        // is expected to post it with.
        return shadowOf(nm).getNotification(R.string.notification_name);
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank slots of the layout do not show up in the list.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void barShowsThreeOfTodaysSchedulesAndTheRestAsACountAndItsTapOpensTheApp() throws Exception {
        Settings.getInstance(app).save("notification_bar_is_use", true);
        // Four schedules for today: three appear by name and the remaining 4 − 3 = 1 shows as
        // "+1".
        today("a1");
        today("a2");
        today("a3");
        today("a4");

        Notification bar = startBar("action_start_service");
        // The bar must be ongoing, so the user cannot swipe it away.
        assertTrue((bar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        List<String> shown = new ArrayList<String>();
        // contentView holds remote views; applying them into a FrameLayout inflates real views
        // whose texts can be read.
        texts(bar.contentView.apply(app, new FrameLayout(app)), shown);
        assertTrue(shown.toString(), shown.contains("a1") && shown.contains("a3") && !shown.contains("a4"));
        assertTrue(shown.toString(), shown.contains("+1"));

        // Sent as the system does on a tap. Idling the looper delivers the start, and the started
        // activity is then read from the app.
        bar.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent proxy = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationProxyActivity.class.getName(), proxy.getComponent().getClassName());
        // Built with the received intent, so the proxy sees the same extras. It must start
        // BootActivity marked with NOTIFICATION_SRC and record the analytics event checked below.
        NotificationProxyActivity tap = Robolectric.buildActivity(NotificationProxyActivity.class, proxy).setup().get();
        Intent boot = shadowOf(tap).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), boot.getComponent().getClassName());
        assertTrue(boot.hasExtra("NOTIFICATION_SRC"));
        assertTrue(com.flurry.android.FlurryAgent.events.contains("EVENT_APP_START_NOTIFICATION_FUNCTION"));
    }

    @Test
    public void midnightAlarmRebuildsTheBar() throws Exception {
        Settings.getInstance(app).save("notification_bar_is_use", true);
        startBar("action_start_service");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // the bar's receiver arms the midnight alarm
        shadowOf(Looper.getMainLooper()).idle();
        // Empty body: drains the service starts made so far, so the next read after the alarm
        // returns only the alarm's start.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires, as the system would at midnight, only the alarms whose saved intent has action
        // action_date_change, and leaves the others alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("action_date_change".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        // A missing restart compares null, so the test fails on the assertion rather than with a
        // NullPointerException.
        assertEquals("action_date_change", restart == null ? null : restart.getAction());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void barShowsTodaysWeather() {
        // Started here because this class has no per-test setup; only the weather tests need it.
        StubServer.start();
        Settings settings = Settings.getInstance(app);
        settings.save("notification_bar_is_use", true);
        settings.save("weather_is_use", true);
        settings.save("weather_code", "13001");

        Notification bar = startBar("action_start_service");
        View shown = bar.contentView.apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.widget_weather_frame).getVisibility());
        // The expected text is built from the first element of getWeatherData(1) plus "°C", so it
        // follows whatever data the stub served rather than a fixed number.
        assertEquals(cf.android.weather.WeatherDataManager.getWeatherData(1)[0].getTemperatureMax() + "°C",
                ((TextView) shown.findViewById(R.id.widget_weather_max)).getText().toString());
    }

    /** A rebuild of the running bar after the area changed waits for that area's forecast and shows it. */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void barRebuiltForANewAreaShowsItsWeather() {
        StubServer.start();
        Settings settings = Settings.getInstance(app);
        settings.save("notification_bar_is_use", true);
        settings.save("weather_is_use", true);
        settings.save("weather_code", "13001");
        startBar("action_start_service");

        // The weather code changes after the bar is running, and the rebuild must show the
        // forecast for the new code.
        settings.save("weather_code", "01002");
        NotificationService.startNotificationService(app, "action_set_schedule");
        // withIntent swaps the controller's intent and startCommand runs with startId 2 on the
        // same service instance, which is not created again.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        View shown = shadowOf(nm).getNotification(R.string.notification_name).contentView.apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.widget_weather_frame).getVisibility());
        assertEquals(cf.android.weather.WeatherDataManager.getWeatherData(1)[0].getTemperatureMax() + "°C",
                ((TextView) shown.findViewById(R.id.widget_weather_max)).getText().toString());
    }

    /**
     * Counts every request recorded by StubServer whose text contains the weather path.
     */
    private static int weatherRequests() {
        int n = 0;
        for (String r : StubServer.requests()) {
            n += r.contains("/weather/coletto/") ? 1 : 0;
        }
        return n;
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void barRefetchesWeatherOlderThanTheCachesHours() {
        StubServer.start();
        Settings settings = Settings.getInstance(app);
        settings.save("notification_bar_is_use", true);
        settings.save("weather_is_use", true);
        settings.save("weather_code", "13002");
        startBar("action_start_service");
        // Destroyed so the next startBar builds a fresh service; the count taken next is the
        // baseline.
        service.destroy();
        int fetched = weatherRequests();

        // Stored in seconds, not milliseconds: 11 × 3600 = 39600 s back. commit writes
        // synchronously, so the value is in place before the service starts.
        long elevenHoursAgo = System.currentTimeMillis() / 1000 - 11 * 3600;
        app.getSharedPreferences("calendar_weather_receiver_pref", Context.MODE_PRIVATE).edit()
                .putLong("last_activate_date_long", elevenHoursAgo).commit();
        startBar("action_start_service");

        // Exactly one more weather request, because an 11-hour-old fetch is expected to be past
        // the cached window.
        assertEquals(fetched + 1, weatherRequests());
    }
}
