/*
 * Drives BootActivity under Robolectric from a launcher, widget or diary intent and checks which
 * screen it hands over to. setUp resets the running flag and places the APK in internal storage,
 * so the SD-card notice stays off unless a test moves the APK. handOff builds the activity, runs
 * two seconds of queued main-looper work and returns the first intent started. Values recorded on
 * launch are read back through the Settings singleton, which AppProcessReset closes after each
 * test.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.privinex.coletto.list.ListCalendarActivity;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.tutorial.TutorialViewPagerActivity;
import com.privinex.coletto.utils.IntentCreater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Set before setup because the rule only clears this flag after a test; this covers the
        // first test run in the JVM.
        CalendarCommonActivity.isRunning = false;
        StubServer.start();
        // installed in the device's storage, as from the store (the SD-card notice is for apps moved to the card)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = "/data/app/com.privinex.coletto-1/base.apk";
    }

    /**
     * An explicit MAIN/LAUNCHER intent aimed at BootActivity, like the one the home screen sends;
     * tests use it bare or add extras.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), BootActivity.class.getName());
    }

    /** Starts BootActivity as the launcher would and returns the screen it hands over to. */
    private static Intent handOff(Intent intent) {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, intent).setup().get();
        // idleFor advances the paused main looper's clock and runs posts delayed up to two
        // seconds; the finishing check below shows the hand-off has run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(boot.isFinishing());
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so a
        // second call gives the next one or null.
        return shadowOf(boot).getNextStartedActivity();
    }

    /** First launch in English: the splash hands over to the month calendar and records the first day. */
    @Test
    @Config(qualifiers = "en-rUS")
    public void firstLaunchInEnglishOpensMonth() {
        // The qualifier sets only the resource configuration; the JVM default locale is set
        // separately to match it.
        Locale.setDefault(Locale.US);
        Intent next = handOff(launcher());
        assertEquals(MonthActivity.class.getName(), next.getComponent().getClassName());
        // The first launch stores a positive Unix-seconds date and counts one activation; with the
        // 0L defaults, a missing value fails both checks.
        assertTrue(Settings.getInstance(app).load("initial_activate_date_unix", 0L) > 0);
        assertEquals(1L, Settings.getInstance(app).load("app_activate_count", 0L));
    }

    /** First launch in Japan shows the two-page tutorial, which ends on the month calendar; a later launch goes straight there. */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void firstLaunchInJapanOpensTutorialThenMonth() {
        Locale.setDefault(Locale.JAPAN);
        Intent tutorial = handOff(launcher());
        assertEquals(TutorialViewPagerActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialViewPagerActivity pages = Robolectric.buildActivity(TutorialViewPagerActivity.class, tutorial).setup().get();
        ViewPager pager = pages.findViewById(R.id.tutorial_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Clicking the first page moves the pager to page two; the cancel area on that page ends
        // the tutorial and starts the month screen.
        pager.getChildAt(0).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.getChildAt(1).findViewById(R.id.btn_cancel_area).performClick();
        assertEquals(MonthActivity.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());

        // Settings still hold the first run's values, because the rule clears them only after the
        // test, so this is a later launch and it goes straight to the month screen.
        assertEquals(MonthActivity.class.getName(), handOff(launcher()).getComponent().getClassName());
    }

    /** Senders put a boolean skip-splash flag, which the start-screen line reads as 1 (month); a diary request opens the list (BootActivity:155). */
    @Test
    @Config(qualifiers = "en-rUS")
    public void launchesOpenMonthOrListForDiaryRequest() {
        Locale.setDefault(Locale.US);
        Intent fromWidget = IntentCreater.getBootActivityIntent(app, true, 1);
        assertEquals(MonthActivity.class.getName(), handOff(fromWidget).getComponent().getClassName());
        // The same sender flag without the start-screen argument; the diary extra alone switches
        // the hand-off to the list screen.
        Intent diary = IntentCreater.getBootActivityIntent(app, true).putExtra("intent_extra_request_diary", 1);
        assertEquals(ListCalendarActivity.class.getName(), handOff(diary).getComponent().getClassName());
    }

    /** The SD-card notice (request 115) holds the chain: the next screen opens once, after the notice closes (BootActivity:1297). */
    @Test
    @Config(qualifiers = "en-rUS")
    public void sdCardNoticeOpensNextScreenOnce() {
        Locale.setDefault(Locale.US);
        // A sourceDir on the card mount marks the app as moved to the SD card, replacing setUp's
        // internal path for this test only.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = "/mnt/asec/com.privinex.coletto-1/base.apk";
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Stored in seconds, the same unit the first launch writes.
        Settings.getInstance(app).save("initial_activate_date_unix", yesterday.getTimeInMillis() / 1000L);

        // setup without idling: the notice must already be pending before any delayed hand-off
        // runs.
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class, launcher()).setup();
        ShadowActivity boot = shadowOf(controller.get());
        ShadowActivity.IntentForResult notice = boot.getNextStartedActivityForResult();
        assertNotNull(notice);
        assertEquals(115, notice.requestCode);
        assertEquals(InformDialogActivity.class.getName(), notice.intent.getComponent().getClassName());
        // The notice is also the first plain started intent; this call removes it from the queue,
        // so the later checks see only what comes after it.
        assertEquals(notice.intent, boot.getNextStartedActivity());

        // the notice covers the splash; closing it restarts the splash before the result arrives
        controller.pause().stop().restart().start();
        // Result code 1 arrives after restart and start and before resume, the order Android uses
        // when a covering activity finishes.
        boot.receiveResult(notice.intent, 1, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Exactly one month intent follows; a second hand-off, from the result and again from
        // resume, would leave another intent and fail the null check.
        assertEquals(MonthActivity.class.getName(), boot.getNextStartedActivity().getComponent().getClassName());
        assertNull(boot.getNextStartedActivity());
        // Across the pause and restart, the launch is still counted only once.
        assertEquals(1L, Settings.getInstance(app).load("app_activate_count", 0L));
    }
}
