/*
 * Runs the alarm paths against Robolectric's shadow AlarmManager. Schedules saved through
 * ScheduleEditor arm alarms, and firing their PendingIntents opens reminder screens and posts
 * notifications. The daily reminder picks a schedule list or the weather, request alarms post
 * notifications, and a boot broadcast re-arms alarms. Before each test a calendar named Work is
 * inserted through CalendarProvider, with its id kept in googleCalendarId. MonthSchedulesFactory's
 * cache is cleared before and after each test so no month read carries over. Armed alarms are told
 * apart by the alarm_width extra on their saved intent.
 */
package com.privinex.coletto.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.R;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.Settings;
import com.privinex.coletto.batch.BatchTaskReceiver;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleEditor;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import standin.calendar.CalendarProvider;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every AlarmManager set call lands in this shadow's list of scheduled alarms, which the tests
     * read and fire by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * The row id the provider assigned, parsed from the last path segment of the uri the insert
     * returns.
     */
    private long googleCalendarId;

    @Before
    public void googleCalendar() {
        MonthSchedulesFactory.clearCache(); // a fresh process: no month read yet
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarProvider.AUTHORITY);
        ContentValues work = new ContentValues();
        work.put("calendar_displayName", "Work");
        work.put("calendar_color", 0x33b679);
        work.put("calendar_access_level", 700);
        googleCalendarId = Long.parseLong(app.getContentResolver()
                .insert(Uri.parse("content://com.android.calendar/calendars"), work).getLastPathSegment());
    }

    @After
    public void closeSingletons() {
        MonthSchedulesFactory.clearCache();
    }

    /** A timed schedule in 2030 with an alarm at its start, saved as the edit form saves it. */
    private Schedule withAlarm(int srcType, long calendarId, String subject) {
        Calendar at = Calendar.getInstance();
        // A date years ahead keeps the start after the current time whenever the test runs.
        at.set(2030, Calendar.MARCH, 5, 9, 0, 0);
        at.set(Calendar.MILLISECOND, 0);
        Schedule s = new Schedule(app);
        s.setSrcType(srcType);
        s.setCalendarId(calendarId);
        s.setSubject(subject);
        s.setStartDatetime(at.getTimeInMillis());
        s.setEndDatetime(at.getTimeInMillis() + 3600000L);
        s.setRepeatType(-1);
        s.setAlarmFlag(true);
        // An alarm time of 0 puts the alarm at the start itself. The boot test relies on this when
        // it compares triggerAtTime with the start.
        s.setAlarmTime(0);
        // save must report success, or the alarm counts below would check nothing meaningful.
        assertTrue(new ScheduleEditor(app).save(s));
        return s;
    }

    /** Fires an armed alarm as the phone would and returns the screen its receiver starts. */
    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // send delivers the saved broadcast, and the receiver runs on the main looper. Idling lets
        // it start its activity before the started-activity queue is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void scheduleAlarmsOpenTheReminderForLocalAndGoogleSchedules() throws Exception {
        Settings.getInstance(app).save("alarm_root_show_type", 0); // notification and dialog
        withAlarm(1, 1, "dentist");
        // One schedule is local on calendar 1 and one sits on the inserted synced calendar, each
        // with its own alarm.
        withAlarm(2, googleCalendarId, "call Bob");

        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(2, armed.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
            Intent reminder = fire(alarm);
            assertEquals(ScheduleReminderActivity.class.getName(), reminder.getComponent().getClassName());
            ScheduleReminderActivity screen = Robolectric.buildActivity(ScheduleReminderActivity.class, reminder).setup().get();
            String shown = ((TextView) screen.findViewById(R.id.schedule_subject)).getText().toString();
            // extras_notification_id_key is 7 for the synced schedule's reminder, and the subject
            // must end with the matching text. The notification ids below add the same 1 and 7 to
            // a shared base.
            assertTrue(shown, shown.endsWith(reminder.getLongExtra("extras_notification_id_key", 0) == 7 ? "call Bob" : "dentist"));
        }
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getNotification(2131230777 + 1).tickerText.toString().endsWith("dentist"));
        assertTrue(shadowOf(nm).getNotification(2131230777 + 7).tickerText.toString().endsWith("call Bob"));
    }

    @Test
    public void deletingAGoogleScheduleKeepsTheLocalAlarmOfTheSameId() {
        Schedule local = withAlarm(1, 1, "dentist");
        Schedule google = withAlarm(2, googleCalendarId, "call Bob");
        // The two schedules share an event id, so the delete must select the alarm by source and
        // not by id alone.
        assertEquals(local.getEventId(), google.getEventId());

        new ScheduleEditor(app).delete(google);

        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        // The alarm that remains has width 1, the local schedule's kind.
        assertEquals(1, shadowOf(armed.get(0).operation).getSavedIntent().getIntExtra("alarm_width", 0));
    }

    /** Arms the daily reminder as setDailyReminder does (alarm -2, width 4), fires it and waits for the screen it opens. */
    private Intent fireDailyReminder() throws Exception {
        new ScheduleAlarmManager(app).set(-2, new java.util.Date(System.currentTimeMillis() + 3600000L), "", 4);
        // getNextScheduledAlarm takes the earliest armed alarm, so this assumes nothing else is
        // armed sooner.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued for the return below. The wait lasts up to 100 rounds of
        // 50 ms, 5 s in all.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50); // the receiver counts the day's schedules on its own thread
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void dailyReminderShowsTodaysSchedules() throws Exception {
        Settings.getInstance(app).setReminderType(app, 1);
        Calendar today = Calendar.getInstance();
        Schedule lunch = new Schedule(app);
        lunch.setSrcType(1);
        lunch.setCalendarId(1);
        lunch.setSubject("lunch with Ann");
        // All day, with start and end both now, so the schedule falls on today whatever the hour.
        lunch.setAllDayFlag(true);
        lunch.setStartDatetime(today.getTimeInMillis());
        lunch.setEndDatetime(today.getTimeInMillis());
        lunch.setRepeatType(-1);
        assertTrue(new ScheduleEditor(app).save(lunch));

        Intent shown = fireDailyReminder();
        assertEquals(DailyReminderActivity.class.getName(), shown.getComponent().getClassName());
        DailyReminderActivity screen = Robolectric.buildActivity(DailyReminderActivity.class, shown).setup().get();
        android.view.ViewGroup rows = screen.findViewById(R.id.daily_reminder_schedules);
        boolean listed = false;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Passes if any row's reminder_text matches. Row order and other rows are not checked.
            listed |= "lunch with Ann".equals(((TextView) rows.getChildAt(i).findViewById(R.id.reminder_text)).getText().toString());
        }
        assertTrue(listed);
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void dailyReminderWithoutSchedulesShowsTheWeather() throws Exception {
        StubServer.start();
        Settings settings = Settings.getInstance(app);
        settings.setReminderType(app, 1);
        settings.save("weather_is_use", true);
        settings.save("weather_code", "13001");

        Intent shown = fireDailyReminder();
        assertEquals(DailyWeatherActivity.class.getName(), shown.getComponent().getClassName());
        DailyWeatherActivity screen = Robolectric.buildActivity(DailyWeatherActivity.class, shown).setup().get();
        assertTrue(!screen.isFinishing());
        String high = ((TextView) screen.findViewById(R.id.layout_weather_weather).findViewById(R.id.highs)).getText().toString();
        // The expected high is read from WeatherDataManager, not hard-coded, so it follows the
        // forecast StubServer served.
        assertEquals(cf.android.weather.WeatherDataManager.getWeatherData(1)[0].getTemperatureMax(), high);
    }

    @Test
    public void requestLocalPushAndUpdateAlarmsPostNotifications() throws Exception {
        new BatchTaskReceiver().exeBatchTask(app); // arms the "try this function" requests 6, 9 and 12
        new PrefUtil(app).save("server_local_push_message", "Spring sale");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 1);
        RequestUtil.setNotificationRequest(app, -9, 13, later); // as the server XML's local push does
        RequestUtil.setNotificationRequest(app, -10, 14, later); // as setVersionUpdateNotification does

        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            int width = shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_width", 0);
            // Only the request kinds are fired. Other armed alarms are left alone.
            if (width == 6 || width == 9 || width == 12 || width == 13 || width == 14) {
                alarm.operation.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Width 13, the local push, is checked separately below by its ticker text under its own
        // notification id.
        for (int width : new int[] {6, 9, 12, 14}) {
            assertTrue("type " + width, shadowOf(nm).getNotification(2131230777 + width) != null);
        }
        assertEquals("Spring sale", shadowOf(nm).getNotification(R.string.boot_dialog_widget_sd_message).tickerText);
    }

    private String startedService() {
        // Each call consumes the oldest started service and returns null once none is left.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootReArmsTheAlarmsAndTheNotificationBar() {
        Schedule dentist = withAlarm(1, 1, "dentist");
        new ScheduleAlarmManager(app).cancel((int) dentist.getEventId()); // a reboot drops every alarm
        Settings.getInstance(app).save("notification_bar_is_use", true);
        Calendar tomorrowNoon = Calendar.getInstance(); // a synced Google event with a 10-minute reminder
        tomorrowNoon.add(Calendar.DATE, 1);
        tomorrowNoon.set(Calendar.HOUR_OF_DAY, 12);
        tomorrowNoon.set(Calendar.MINUTE, 0);
        tomorrowNoon.set(Calendar.SECOND, 0);
        tomorrowNoon.set(Calendar.MILLISECOND, 0);
        ContentValues synced = new ContentValues();
        synced.put("calendar_id", googleCalendarId);
        synced.put("title", "team lunch");
        synced.put("dtstart", tomorrowNoon.getTimeInMillis());
        synced.put("dtend", tomorrowNoon.getTimeInMillis() + 3600000L);
        // The event uses the default time zone, so dtstart is the same instant the expected
        // trigger is computed from.
        synced.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        synced.put("hasAlarm", 1);
        long syncedId = Long.parseLong(app.getContentResolver()
                .insert(Uri.parse("content://com.android.calendar/events"), synced).getLastPathSegment());
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", syncedId);
        reminder.put("minutes", 10);
        // A single 10-minute reminder, so the expected trigger is the start minus 600000 ms.
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/reminders"), reminder);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot must start AlarmResetService first and NotificationService second, because
        // startedService reads them in that order.
        assertEquals(AlarmResetService.class.getName(), startedService());
        assertEquals(com.privinex.coletto.notification.NotificationService.class.getName(), startedService());

        // handleIntent runs the service's work on this thread, so the alarms are already armed
        // when the loop below reads them.
        Robolectric.buildIntentService(AlarmResetService.class, new Intent(app, AlarmResetService.class)).create().handleIntent();
        boolean scheduleAlarm = false;
        boolean googleAlarm = false;
        boolean batch = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fires = shadowOf(alarm.operation).getSavedIntent();
            // Each flag needs one alarm matching kind, event id and exact time. The local alarm
            // fires at its start, the synced one ten minutes before tomorrow noon, and the batch
            // at getBatchStartTime.
            scheduleAlarm |= fires.getIntExtra("alarm_width", 0) == 1 && fires.getLongExtra("event_id", 0) == dentist.getEventId()
                    && alarm.triggerAtTime == dentist.getStartDatetime();
            googleAlarm |= fires.getIntExtra("alarm_width", 0) == 7 && fires.getLongExtra("event_id", 0) == syncedId
                    && alarm.triggerAtTime == tomorrowNoon.getTimeInMillis() - 600000L;
            batch |= BatchTaskReceiver.class.getName().equals(fires.getComponent().getClassName())
                    && alarm.triggerAtTime == BatchTaskReceiver.getBatchStartTime().getTimeInMillis();
        }
        assertTrue(scheduleAlarm);
        assertTrue(googleAlarm);
        assertTrue(batch);
    }
}
