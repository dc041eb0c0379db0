/*
 * Covers two migration prompts under the Japanese locale. The first test boots with StubServer and
 * idles until ThemeSettableActivity.serverXmlData is filled. It then picks the MonthActivity
 * intent out of everything boot started, and carries the notice dialog's result back to the month
 * screen by hand to reach the store link. The second test presses back on a fresh month screen,
 * follows the finish screen it starts, and checks the exact store link its button opens.
 * AppProcessReset runs around each test.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.settings.ThemeSettableActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class StartupDialogTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    /**
     * A new user's first start (Japan, the server names new users): the month screen opens the migration notice
     * for new users; its button leads to the store page of the new calendar app.
     */
    @Test
    public void newUserGetsMigrationNoticeAtStart() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class).setup();
        // The server XML arrives on another thread. This idles the main looper every 50 ms for up
        // to 10 s and stops as soon as serverXmlData is set.
        for (int i = 0; i < 200 && ThemeSettableActivity.serverXmlData == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent toMonth = null;
        // Drains every intent boot started and keeps the last one aimed at MonthActivity. If none
        // is, toMonth stays null.
        for (Intent started; (started = shadowOf(boot.get()).getNextStartedActivity()) != null; ) {
            if (MonthActivity.class.getName().equals(started.getComponent().getClassName())) {
                toMonth = started;
            }
        }
        Activity month = Robolectric.buildActivity(MonthActivity.class, toMonth).setup().get();

        ShadowActivity.IntentForResult notice = shadowOf(month).getNextStartedActivityForResult();
        assertEquals(MigrationNoticeDialogActivity.class.getName(), notice.intent.getComponent().getClassName());
        // The month screen starts the notice for a result, and 1260 is the request code that
        // result must come back under.
        assertEquals(1260, notice.requestCode);
        Activity dialog = Robolectric.buildActivity(MigrationNoticeDialogActivity.class, notice.intent).setup().get();
        dialog.findViewById(R.id.inform_dialog_button_r).performClick();
        // Robolectric does not pass results between activities itself, so the dialog's result 1 is
        // handed to the month screen with receiveResult.
        assertEquals(1, shadowOf(dialog).getResultCode());

        shadowOf(month).receiveResult(notice.intent, 1, null);
        Intent store = shadowOf(month).getNextStartedActivity();
        // Only the prefix is compared, so query parameters may follow the package id.
        assertTrue(store.getDataString().startsWith("market://details?id=jp.co.weltalin.android.ycalendar"));
    }

    /** Leaving the month screen (Japan) shows the "finish ad"; with nothing to copy, its button opens the store. */
    @Test
    public void backKeyShowsFinishAd() {
        Application app = RuntimeEnvironment.getApplication();
        MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
        // Back both starts the finish screen and finishes the month activity, and the two asserts
        // below check each.
        month.onBackPressed();
        Intent ad = null;
        // Drains all started intents and keeps the last one that targets
        // MigrationRecommendActivity.
        for (Intent started; (started = shadowOf(month).getNextStartedActivity()) != null; ) {
            if (MigrationRecommendActivity.class.getName().equals(started.getComponent().getClassName())) {
                ad = started;
            }
        }
        assertTrue(ad != null);
        assertTrue(month.isFinishing());

        Activity finishAd = Robolectric.buildActivity(MigrationRecommendActivity.class, ad).setup().get();
        finishAd.findViewById(R.id.btn_positive).performClick();
        Intent store = shadowOf(finishAd).getNextStartedActivity();
        // The whole link is compared, so the referrer must be exactly the no-data one.
        assertEquals("market://details?id=jp.co.weltalin.android.ycalendar&referrer=coletto_migration_finish_ad_no_data",
                store.getDataString());
    }
}
