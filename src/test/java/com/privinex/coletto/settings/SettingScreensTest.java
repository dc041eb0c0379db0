/*
 * Opens each single-setting screen from the settings list, picks an option, then checks the place
 * that reads that setting. Those places are alarms, notifications, the lock screen, a new
 * schedule, the month grid and the list calendar. A row counts as chosen when its
 * settings_button_img is visible: checked reads that, and choose taps the row's settings_button.
 * The month and list screens fill in from worker threads. For that reason shownOnceFilled polls
 * with real sleeps plus looper idling until the wanted texts appear. tearDown waits for those
 * threads and clears MonthSchedulesFactory's cache, so the next test's month starts fresh.
 */
package com.privinex.coletto.settings;

import static com.privinex.coletto.settings.SettingsMenuTest.openFromList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.PasswordLockActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.alarm.AlarmReceiver;
import com.privinex.coletto.db.DiaryDao;
import com.privinex.coletto.list.ListCalendarActivity;
import com.privinex.coletto.list.ListCalendarUtil;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.month.MonthActivityUtil;
import com.privinex.coletto.notification.NotificationService;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleEditor;
import com.privinex.coletto.schedule.activity.InputSchedulesActivity;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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
import org.robolectric.shadows.ShadowToast;
import standin.calendar.CalendarProvider;
import standin.server.StubServer;

/** Each one-setting screen, opened from the settings list, changes its setting where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // lets the month's worker threads end before the next test's month starts
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle(50);
        }
        // Cleared after the wait, so the next test's month page cannot show schedules loaded in
        // this one.
        MonthSchedulesFactory.clearCache();
    }

    private static void choose(android.app.Activity screen, int rowId) {
        screen.findViewById(rowId).findViewById(R.id.settings_button).performClick();
    }

    private static boolean checked(android.app.Activity screen, int rowId) {
        // INVISIBLE and GONE both count as not chosen; only VISIBLE counts as chosen.
        return screen.findViewById(rowId).findViewById(R.id.settings_button_img).getVisibility() == View.VISIBLE;
    }

    private void drainStarted() {
        // Pops every activity started so far, so a later check sees only what starts after this
        // point.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started so far
        }
    }

    @Test
    public void alarmRootNotificationTurnsScheduleAlarmsIntoNotifications() {
        AlarmRootSettingActivity screen = openFromList(R.id.settings_alarm_root, AlarmRootSettingActivity.class);
        assertTrue(checked(screen, R.id.settings_alarm_root_show_type_dialog));
        choose(screen, R.id.settings_alarm_root_show_type_notification);
        assertTrue(checked(screen, R.id.settings_alarm_root_show_type_notification));
        assertFalse(checked(screen, R.id.settings_alarm_root_show_type_dialog));
        // Choosing the option may start screens; draining them first lets the null check below
        // show that the alarm itself started none.
        drainStarted();

        new AlarmReceiver().onReceive(app, new Intent()
                .putExtra("alarm_width", 1).putExtra("event_id", 5L).putExtra("message", "Dentist"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void reminderTimeArmsTheDailyReminder() {
        ReminderSettingActivity screen = openFromList(R.id.settings_reminder, ReminderSettingActivity.class);
        choose(screen, R.id.settings_schedule_reminder_y11h);
        assertTrue(checked(screen, R.id.settings_schedule_reminder_y11h));

        // 23:00 today, unless that has passed already (then no reminder is armed for today)
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 23);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Any scheduled alarm at that exact millisecond counts, and other alarms may also be
        // present.
        boolean armed = false;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            armed |= alarm.getTriggerAtMs() == at.getTimeInMillis();
        }
        // If 23:00 has already passed, the test instead requires that no alarm is set at that
        // time, so it holds at any hour it runs.
        assertEquals(System.currentTimeMillis() <= at.getTimeInMillis(), armed);
    }

    @Test
    public void notificationBarStartsAndStopsItsService() {
        NotificationSettingActivity screen = openFromList(R.id.settings_notification, NotificationSettingActivity.class);
        assertTrue(checked(screen, R.id.settings_notification_hide));
        choose(screen, R.id.settings_notification_show);
        // Each read uses the opposite default, so the assertion passes only if a value was
        // actually written.
        assertTrue(Settings.getInstance(app).load("notification_bar_is_use", false));
        assertTrue(serviceAmong(true));
        choose(screen, R.id.settings_notification_hide);
        assertFalse(Settings.getInstance(app).load("notification_bar_is_use", true));
        assertTrue(serviceAmong(false));
    }

    /** Whether NotificationService is among the services started (or stopped) since the last call. */
    private boolean serviceAmong(boolean started) {
        boolean found = false;
        // Pops started or stopped service intents until none remain, so each call sees only those
        // since the previous call and leaves that queue empty.
        for (Intent service; (service = started ? shadowOf(app).getNextStartedService()
                : shadowOf(app).getNextStoppedService()) != null; ) {
            found |= NotificationService.class.getName().equals(service.getComponent().getClassName());
        }
        return found;
    }

    @Test
    public void passwordRefusesEmptyAndMismatchedThenLocksWithTheSavedOne() {
        PasswordSettingsActivity screen = openFromList(R.id.settings_password, PasswordSettingsActivity.class);
        // Turning the checkbox on saves nothing by itself: password_is_use stays false until a
        // valid save, as checked below.
        screen.findViewById(R.id.settings_password_checkbox_area).performClick();
        EditText password = screen.findViewById(R.id.settings_password_text);
        EditText confirm = screen.findViewById(R.id.settings_password_text_confirm);
        View save = screen.findViewById(R.id.settings_password_save_button);

        // Both fields are still empty here, so this save must show the empty-field error.
        save.performClick();
        assertEquals(screen.getString(R.string.settings_password_error_empty), ShadowToast.getTextOfLatestToast());
        password.setText("1234");
        // Same length and the same digits in another order, so the screen has to compare the whole
        // texts to reject it.
        confirm.setText("1243");
        save.performClick();
        assertEquals(screen.getString(R.string.settings_password_error_diff), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.getInstance(app).load("password_is_use", false));

        password.setText("1234");
        confirm.setText("1234");
        save.performClick();
        assertTrue(Settings.getInstance(app).load("password_is_use", false));
        // A newly built lock screen reads the saved password; the right text and the select button
        // finish it, which is how it unlocks.
        PasswordLockActivity lock = Robolectric.buildActivity(PasswordLockActivity.class).setup().get();
        ((EditText) lock.findViewById(R.id.password_lock_text)).setText("1234");
        lock.findViewById(R.id.password_select_button).performClick();
        assertTrue(lock.isFinishing());
    }

    /** The visible text views under a view. */
    private static void texts(View view, List<TextView> out) {
        // A hidden view's whole subtree is skipped, so text inside an invisible parent does not
        // count as shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // instanceof also matches TextView subclasses, so button labels are collected too.
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> shown(View view) {
        List<TextView> views = new ArrayList<>();
        texts(view, views);
        List<String> out = new ArrayList<>();
        for (TextView text : views) {
            out.add(text.getText().toString());
        }
        return out;
    }

    private static void idle(int millis) {
        // Advances the main looper's clock by this many milliseconds and runs what falls due; it
        // does not wait in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles until the view shows all the given texts (the month and the list fill in from worker threads). */
    private static List<String> shownOnceFilled(View view, String... texts) throws InterruptedException {
        // At most 250 rounds of 20 ms sleep and 20 ms idle, about 5 s of real time, before the
        // assertion fails and prints what was shown.
        for (int i = 0; i < 250 && !shown(view).containsAll(Arrays.asList(texts)); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(shown(view).toString(), shown(view).containsAll(Arrays.asList(texts)));
        return shown(view);
    }

    /** The page of May 2025 of the month screen, opened as the app opens it and swiped there. */
    private View mayPage() {
        // The intent comes from IntentCreater, so the month opens with the same extras the app
        // gives it.
        MonthActivity month = Robolectric.buildActivity(MonthActivity.class,
                IntentCreater.getMonthCalendarActivityIntent(app, false)).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) month.findViewById(R.id.month_calendar_area)).getChildAt(0);
        int target = MonthActivityUtil.getViewPagerPosition(2025, 5);
        pager.setCurrentItem(target, false);
        idle(100);
        // Pages carry the tag "calendar_" plus their position; the result is null if that page was
        // not created.
        return pager.findViewWithTag("calendar_" + target);
    }

    /** The date text of a day of May 2025 (days 13 to 26 appear once on its page). */
    private static TextView dayCell(View page, String day) {
        List<TextView> views = new ArrayList<>();
        texts(page, views);
        TextView found = null;
        for (TextView text : views) {
            if (day.equals(text.getText().toString())) {
                // A second match fails the test, so only day numbers that appear once on the page
                // may be looked up.
                assertNull(found);
                found = text;
            }
        }
        assertNotNull(found);
        return found;
    }

    /** A local schedule on 20 May 2025; once it shows, the page's schedules are all drawn. */
    private void dentistOnMay20() {
        Schedule dentist = new Schedule(app);
        dentist.setSubject("Dentist");
        dentist.setStartDatetime(2025, 5, 20);
        dentist.setAllDayFlag(true);
        // An all-day schedule whose end equals its start covers that single day.
        dentist.setEndDatetime(dentist.getStartDatetime());
        assertTrue(new ScheduleEditor(app).save(dentist));
    }

    @Test
    public void defaultAlarmIsTheAlarmOfANewSchedule() {
        AlarmSettingActivity screen = openFromList(R.id.settings_alarm, AlarmSettingActivity.class);
        choose(screen, R.id.settings_alarm_30m);
        assertTrue(checked(screen, R.id.settings_alarm_30m));
        assertFalse(checked(screen, R.id.settings_alarm_none));

        InputSchedulesActivity input = Robolectric.buildActivity(InputSchedulesActivity.class).setup().get();
        input.findViewById(R.id.schedule_edit_allday_check_area).performClick();
        // 1800000 ms is the 30 minutes chosen above: 30 × 60 × 1000. A new all-day schedule's
        // alarm button shows that time's text.
        assertEquals(ScheduleDisplayUtil.getAlartTimeStr(app, 1800000),
                ((TextView) input.findViewById(R.id.alarm_set_btn)).getText().toString());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void hiddenPhoneCalendarLeavesTheMonth() throws InterruptedException {
        Locale.setDefault(Locale.US);
        // The calendar provider is registered under its authority before the inserts below can
        // reach it.
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarProvider.AUTHORITY);
        long work = calendar("Work", 0xff4bd0ff);
        long family = calendar("Family", 0xffff6793);
        ContentValues lunch = new ContentValues();
        lunch.put(CalendarContract.Events.CALENDAR_ID, family);
        lunch.put(CalendarContract.Events.TITLE, "Team lunch");
        Calendar start = Calendar.getInstance();
        start.set(2025, Calendar.MAY, 14, 12, 0, 0);
        lunch.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        lunch.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + 3600000L);
        // The event uses the default timezone, so its noon start stays on the fourteenth in the
        // month view.
        lunch.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, lunch);
        dentistOnMay20();
        // Both texts are shown before hiding, so the later absence of the lunch comes from the
        // setting and not from loading.
        shownOnceFilled(mayPage(), "Dentist", "Team lunch");

        SyncSettingsActivity screen = openFromList(R.id.settings_sync, SyncSettingsActivity.class);
        ViewGroup rows = screen.findViewById(R.id.settings_sync_calendar_edit_global);
        // One row per inserted calendar in insertion order, so child 1 is Family.
        assertEquals(2, rows.getChildCount());
        assertEquals("Family", ((TextView) rows.getChildAt(1).findViewById(R.id.settings_button_label)).getText().toString());
        rows.getChildAt(1).findViewById(R.id.settings_button).performClick();
        assertTrue(Settings.getInstance(app).isDisplayCalendar(work));
        assertFalse(Settings.getInstance(app).isDisplayCalendar(family));

        // Waiting for Dentist makes sure the page has finished filling before the missing lunch is
        // checked.
        assertFalse(shownOnceFilled(mayPage(), "Dentist").contains("Team lunch"));
    }

    private long calendar(String name, int color) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        // The new calendar's id is the last path segment of the Uri that insert returns.
        return ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    @Test
    public void historyShownAddsTheHistoryTabToTheMonthBoard() {
        ContentsBoardSettingActivity screen = openFromList(R.id.settings_history_schedule, ContentsBoardSettingActivity.class);
        assertTrue(checked(screen, R.id.contents_board_hide_history));
        choose(screen, R.id.contents_board_show_history);
        assertTrue(checked(screen, R.id.contents_board_show_history));
        // The last recorded analytics event must be the board-select event carrying the
        // show-history parameter.
        assertEquals("EVENT_SETTING_CONTENT_BOARD_SELECT{EVENT_SETTING_CONTENT_BOARD_SELECT_PARAM=PARAM_SETTING_CONTENT_BOARD_SELECT_SHOW_HISTORY}",
                FlurryAgent.events.get(FlurryAgent.events.size() - 1));

        MonthActivity month = Robolectric.buildActivity(MonthActivity.class,
                IntentCreater.getMonthCalendarActivityIntent(app, false)).setup().get();
        assertEquals(View.VISIBLE, month.findViewById(R.id.month_contents_history).getVisibility());
    }

    @Test
    public void memoChosenOpensTheMonthBoardOnTheMemo() {
        InitialDisplaySettingActivity screen = openFromList(R.id.settings_initial_display, InitialDisplaySettingActivity.class);
        assertTrue(checked(screen, R.id.start_initial_schedule));
        choose(screen, R.id.start_initial_memo);
        assertTrue(checked(screen, R.id.start_initial_memo));

        MonthActivity month = Robolectric.buildActivity(MonthActivity.class,
                IntentCreater.getMonthCalendarActivityIntent(app, false)).setup().get();
        // The contents board pager starts on the month activity's memo page index.
        assertEquals(month.memoPageIndex, ((ViewPager) month.findViewById(R.id.month_contents_board_pager)).getCurrentItem());
    }

    @Test
    public void fullDiaryViewShowsEveryLineInTheList() {
        Calendar today = Calendar.getInstance();
        new DiaryDao(app).saveDailyDiary(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH), "one\ntwo\nthree\nfour\nfive");
        DiaryDisplaySettingActivity screen = openFromList(R.id.settings_diary_display, DiaryDisplaySettingActivity.class);
        assertTrue(checked(screen, R.id.diary_display_short_on));
        choose(screen, R.id.diary_display_short_off);
        assertTrue(checked(screen, R.id.diary_display_short_off));

        // a phone's screen is in touch mode (the list then keeps the day it scrolls to)
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        ListCalendarActivity list = Robolectric.buildActivity(ListCalendarActivity.class,
                IntentCreater.getListCalendarActivityIntent(app)).setup().visible().get();
        idle(100);
        ListView days = list.findViewById(R.id.calendar_list);
        // getChildAt counts only rows on screen, so today's adapter position minus the first
        // visible position gives today's row.
        TextView diary = days.getChildAt(ListCalendarUtil.getTodayPosition() - days.getFirstVisiblePosition())
                .findViewById(R.id.calendar_list_diary_text);
        assertEquals("one\ntwo\nthree\nfour\nfive", diary.getText().toString());
        // A max line count of Integer.MAX_VALUE means the diary text is not shortened.
        assertEquals(Integer.MAX_VALUE, diary.getMaxLines());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void hiddenHolidaysLeaveTheMonthGrid() throws InterruptedException {
        Locale.setDefault(Locale.US);
        dentistOnMay20();
        // The holiday name appears only while holidays are shown; Dentist is waited for as well,
        // so the page is known to be complete.
        shownOnceFilled(mayPage(), "Dentist", "Constitution Memorial Day");
        ScheduleSettingActivity screen = openFromList(R.id.settings_schedule_display, ScheduleSettingActivity.class);
        choose(screen, R.id.settings_schedule_holiday_hide);
        assertTrue(checked(screen, R.id.settings_schedule_holiday_hide));
        assertFalse(shownOnceFilled(mayPage(), "Dentist").contains("Constitution Memorial Day"));
    }

    @Test
    public void mondayStartAndWednesdayOffShowInTheMonthGrid() throws InterruptedException {
        View before = mayPage();
        // 31 is the month's last day, so once it shows, the grid is built.
        shownOnceFilled(before, "31");
        // The 14th of this month is a Wednesday because the 1st is a Thursday, so its colour
        // before and after the change shows the day off.
        int weekdayColor = dayCell(before, "14").getCurrentTextColor();

        WeekdaySettingsActivity screen = openFromList(R.id.settings_day_of_week, WeekdaySettingsActivity.class);
        assertTrue(checked(screen, R.id.start_weekday_sunday));
        choose(screen, R.id.start_weekday_monday);
        choose(screen, R.id.holiday_wednesday);
        assertTrue(checked(screen, R.id.start_weekday_monday));
        assertTrue(checked(screen, R.id.holiday_wednesday));

        // May 2025 begins on a Thursday: its first week starts on Monday 28 April, not Sunday 27
        View after = mayPage();
        List<String> cells = shownOnceFilled(after, "31");
        // The first visible text is the first grid cell, so with a Monday start it is 28 from the
        // month before.
        assertEquals(cells.toString(), "28", cells.get(0));
        assertNotEquals(weekdayColor, dayCell(after, "14").getCurrentTextColor());
    }
}
