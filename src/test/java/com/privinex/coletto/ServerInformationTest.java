/*
 * setUp starts BootActivity and, every 50 ms for up to ten seconds, drains the main looper until
 * the server's local push id shows up in PrefUtil, so both tests run on applied information. The
 * first test checks the values copied to Settings and PrefUtil and looks for an alarm at
 * tomorrow's noon. The second checks that the month screen starts the version notice and that its
 * positive button opens the store page for this app.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.notice.NoticeDialogActivity;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.IntentCreater;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerInformationTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(BootActivity.class).setup();
        // After 200 rounds the loop stops without failing, and a missing push id then shows up as
        // failed asserts in the tests.
        for (int i = 0; i < 200 && new PrefUtil(app).load("server_local_push_id", "").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** At the start the server's information XML is fetched and applied: switches to Settings, the local push to an alarm. */
    @Test
    public void informationIsAppliedAtStart() {
        assertTrue(ThemeSettableActivity.serverXmlData != null);
        Settings settings = Settings.getInstance(app);
        assertEquals("1", settings.load("quit_dialog_show_type", ""));
        assertEquals("1", settings.load("function_review_dialog_show_type", ""));
        assertTrue(new PrefUtil(app).load("ad_list_banner_show_flag", false));

        assertEquals("Coletto", new PrefUtil(app).load("server_local_push_title", ""));
        // Tomorrow at 12:00:00.000 local time, built from the current clock, so an alarm for noon
        // today, or one with stray seconds, doesn't match.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DATE, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        boolean pushAlarm = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Combined with OR, so any one matching alarm among all those scheduled is enough and
            // other alarms are ignored.
            pushAlarm |= alarm.triggerAtTime == noon.getTimeInMillis();
        }
        assertTrue(pushAlarm);
    }

    /** With a newer version on the server, the calendar screen opens the version-up notice, whose button opens the store. */
    @Test
    public void newerVersionOpensNoticeThenStore() {
        MonthActivity month = Robolectric.buildActivity(MonthActivity.class,
                IntentCreater.getMonthCalendarActivityIntent(app)).setup().get();
        Intent notice = null;
        // Walks the whole started-activity queue and keeps the last notice it finds; intents
        // without a component are skipped before the class name is read.
        for (Intent started; (started = shadowOf(month).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && NoticeDialogActivity.class.getName().equals(started.getComponent().getClassName())) {
                notice = started;
            }
        }
        assertTrue(notice != null);
        // The action code must be 101; a missing extra gives the 0 default and fails.
        assertEquals(101, notice.getIntExtra("extras_action_code_key", 0));

        NoticeDialogActivity dialog = Robolectric.buildActivity(NoticeDialogActivity.class, notice).setup().get();
        // The notice shows as an AlertDialog, so the latest dialog is cast to reach its positive
        // button.
        android.app.AlertDialog shown = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shown.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(dialog).getNextStartedActivity().getDataString());
        assertTrue(dialog.isFinishing());
    }
}
