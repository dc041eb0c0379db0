/*
 * Drives MonthActivity under Robolectric and checks what it draws and what it starts: the month
 * grid with a stored schedule, holidays and day numbers, the memo tab, the screens opened from the
 * header and footer, a notice that must appear only once, a ribbon that stays hidden after a tap,
 * and the selected-day frame of each theme. Month pages are built on worker threads that post back
 * to the main looper, so the tests alternate real sleeps with looper idling and poll for the texts
 * they expect. The month caches are static and are cleared before every test. The choreographer
 * pause used by the ribbon test is undone after every test.
 */
package com.privinex.coletto.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.BootActivity;
import com.privinex.coletto.CalendarCommonActivity;
import com.privinex.coletto.InformDialogActivity;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.NoteDao;
import com.privinex.coletto.list.ListCalendarActivity;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleEditor;
import com.privinex.coletto.schedule.factory.MonthDateCellLayerCache;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.schedule.activity.InputSchedulesActivity;
import com.privinex.coletto.settings.SettingsGridActivity;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.IntentCreater;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MonthActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the month caches live as long as the process, as on a phone; each test starts a new "process"
        MonthSchedulesFactory.clearCache();
        MonthDateCellLayerCache.clear();
        // Started before each test, ahead of any activity being built.
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, also when the ribbon test fails midway, so the pause never
        // outlives the test that set it.
        ShadowChoreographer.setPaused(false);
    }

    /**
     * Advances the main looper's clock by the given time and runs every task that falls due,
     * including delayed posts; no real time passes.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Depth-first walk that skips a view which is not VISIBLE together with its whole subtree, so
     * hidden pages and tabs add nothing; TextView subclasses such as buttons are collected too, in
     * tree order.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The month pages are built on worker threads that post to the main looper: waits for the texts to show. */
    private static List<String> waitForText(View root, String... text) throws InterruptedException {
        // Polls at most 100 rounds. Each round sleeps 50 ms of real time so worker threads can
        // progress, idles the looper 50 ms so their posts run, and then collects the texts again,
        // which gives about 5 s before giving up. The last snapshot is returned even when it is
        // incomplete, and callers print it in their assertion message. With no texts asked for,
        // containsAll on the empty list is true, so no round runs and an empty list comes back.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && !shown.containsAll(Arrays.asList(text)); i++) {
            Thread.sleep(50);
            idle(50);
            shown.clear();
            texts(root, shown);
        }
        return shown;
    }

    /** Turns the month pager to the given month, as a swipe does. */
    private static void swipeTo(ViewPager pager, int year, int month) {
        // False turns the page without smooth scrolling. The position comes from MonthActivityUtil
        // for that year and month, and the short idle lets the page change run.
        pager.setCurrentItem(MonthActivityUtil.getViewPagerPosition(year, month), false);
        idle(100);
    }

    /** May 2025 shows a stored schedule and the holidays of R.array.holidays; the memo tab shows the memo. */
    @Test
    @Config(qualifiers = "en-rUS")
    public void monthShowsStoredScheduleHolidaysAndMemo() throws Exception {
        // Set as well as the qualifier: the qualifier picks resources, while code that formats
        // with the default Locale reads this.
        Locale.setDefault(Locale.US);
        Schedule dentist = new Schedule(app);
        dentist.setSubject("Dentist");
        dentist.setCalendarId(1);
        // The month argument is one-based in these tests, so 5 is May.
        dentist.setStartDatetime(2025, 5, 20);
        dentist.setAllDayFlag(true);
        // End equals start, so the schedule covers the single all-day date.
        dentist.setEndDatetime(dentist.getStartDatetime());
        // Asserted so that a failed save fails here and not later as missing text.
        assertTrue(new ScheduleEditor(app).save(dentist));
        new NoteDao(app).saveGlobalMemo("buy milk");

        MonthActivity month = Robolectric.buildActivity(MonthActivity.class,
                IntentCreater.getMonthCalendarActivityIntent(app, false)).setup().get();
        ViewGroup calendarArea = month.findViewById(R.id.month_calendar_area);
        // Child 0 of the calendar area is cast to the pager that holds the month pages.
        swipeTo((ViewPager) calendarArea.getChildAt(0), 2025, 5);

        // "31" is waited for alongside the subject so the grid has laid out to the month's last
        // day before the holiday name is checked.
        List<String> shown = waitForText(calendarArea, "Dentist", "31");
        assertTrue(shown.toString(), shown.contains("Dentist"));
        assertTrue(shown.toString(), shown.contains("Constitution Memorial Day"));
        assertTrue(shown.toString(), shown.contains("31"));

        // The memo tab's board is built asynchronously too, so it is polled on its own root.
        month.findViewById(R.id.month_contents_note).performClick();
        List<String> board = waitForText(month.findViewById(R.id.month_contents_board_pager), "buy milk");
        assertTrue(board.toString(), board.contains("buy milk"));
    }

    /** The header and footer open settings (1), the list, and a new schedule (2). */
    @Test
    @Config(qualifiers = "en-rUS")
    public void headerAndFooterOpenTheirScreens() {
        Locale.setDefault(Locale.US);
        MonthActivity month = Robolectric.buildActivity(MonthActivity.class,
                IntentCreater.getMonthCalendarActivityIntent(app, false)).setup().get();
        ShadowActivity shadow = shadowOf(month);
        // Empty body: drains every activity started during setup, so the next read returns only
        // what the click starts.
        while (shadow.getNextStartedActivity() != null) {
            // nothing of interest opened on start
        }

        month.findViewById(R.id.calendar_header_settings_button).performClick();
        // Settings and the new-schedule screen are started for a result and their request codes
        // are pinned at 1 and 2, while the list opens with a plain start.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsGridActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(1, settings.requestCode);

        month.findViewById(R.id.calendar_footer_go_list_area).performClick();
        assertEquals(ListCalendarActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        month.findViewById(R.id.calendar_footer_create_schedule_area).performClick();
        ShadowActivity.IntentForResult add = shadow.getNextStartedActivityForResult();
        assertEquals(InputSchedulesActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(2, add.requestCode);
    }

    /** The company-transfer notice is shown once: its shown flag is read under the key it is saved under (RequestUtil:431/444). */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void companyTransferNoticeIsShownOnce() {
        Locale.setDefault(Locale.JAPAN);
        // Conditions the notice is expected under: an installed version code of 80 above the saved
        // initial version 70, and an install date set back to December 2014.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = 80;
        Settings.getInstance(app).save("initial_version_code_key", 70);
        Calendar installed = Calendar.getInstance();
        installed.set(2014, Calendar.DECEMBER, 1);
        // commit writes synchronously, so the value is in place before the activity reads it at
        // setup.
        BootActivity.getIntallInfoPreference(app).edit()
                .putLong("install_date_time_millis", installed.getTimeInMillis()).commit();

        ActivityController<MonthActivity> month = Robolectric.buildActivity(MonthActivity.class,
                IntentCreater.getMonthCalendarActivityIntent(app, false)).setup();
        ShadowActivity shadow = shadowOf(month.get());
        // The notice must be the first activity started for a result, under request code 1000.
        ShadowActivity.IntentForResult notice = shadow.getNextStartedActivityForResult();
        assertNotNull(notice);
        assertEquals(1000, notice.requestCode);
        assertEquals(InformDialogActivity.class.getName(), notice.intent.getComponent().getClassName());

        // the notice closes without the agree button (e.g. it was dismissed by the system)
        month.pause();
        shadow.receiveResult(notice.intent, 0, null);
        month.resume();
        assertNull(shadow.getNextStartedActivityForResult());
    }

    /** A ribbon tapped today stays hidden today: its click time is stored in seconds (CalendarCommonActivity:978/1113). */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void ribbonTappedTodayStaysHidden() {
        Locale.setDefault(Locale.JAPAN);
        // the ribbon's sparkle blinks forever: draw its frames only as the clock moves
        ShadowChoreographer.setPaused(true);
        // Frames fall every 16 ms of looper time, so idle(1000) draws about 62 frames and then
        // returns.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        new PrefUtil(app).save("is_first_screen_after_install", false);
        ActivityController<ListCalendarActivity> list = Robolectric.buildActivity(ListCalendarActivity.class,
                IntentCreater.getListCalendarActivityIntent(app)).setup();
        // Gives the list time to show the ribbon before its visibility is checked.
        idle(1000);
        View ribbon = list.get().findViewById(R.id.ribbon_recommender);
        assertEquals(View.VISIBLE, ribbon.getVisibility());
        ribbon.performClick();
        idle(500);

        // A full stop and restart makes the screen decide the ribbon's visibility again. The
        // ribbon reference is kept, so the same view is checked afterwards.
        list.pause().stop().restart().start().resume();
        idle(1000);
        assertEquals(View.GONE, ribbon.getVisibility());
    }

    /** The selected day's frame (drawn above the cell, MyCalendarView:965) shows at its edge and leaves the day readable. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectedDayFrameLeavesTheCellReadable() {
        // Three themes, indexes 0 to 2. The frame is drawn on a 60 by 60 bitmap: the left-edge
        // pixel at (0, 30) must be fully opaque and the centre pixel at (30, 30) fully
        // transparent. NATIVE graphics mode is needed so the drawable is really rasterised into
        // the bitmap.
        for (int index = 0; index < 3; index++) {
            Drawable frame = app.getDrawable(Theme.getTheme(index).focusBorderResId);
            Bitmap cell = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            frame.setBounds(0, 0, 60, 60);
            frame.draw(new Canvas(cell));
            assertEquals(255, Color.alpha(cell.getPixel(0, 30)));
            assertEquals(0, Color.alpha(cell.getPixel(30, 30)));
        }
    }
}
