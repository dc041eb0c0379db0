/*
 * Starts BootActivity, finds the YAINService start among the services it started, and runs that
 * IntentService until it stops itself. The test then checks that the feed was requested and a
 * notification posted, and replays the notification's content intent into PeronDialogActivity. The
 * positive button must open the store and send the click beacon, which the test waits for; the
 * negative button only has to finish the activity.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import jp.co.weltalin.android.common.apn.YAINService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class PeronDialogActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    /**
     * The app's start runs the promotion service: it reads the feed and posts the notification, whose tap shows the
     * dialog; Yes opens the store page with the referrer and sends the click beacon, No closes it.
     */
    @Test
    public void startPostsThePromotionWhoseDialogOpensTheStore() throws Exception {
        Locale.setDefault(Locale.JAPAN);
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(BootActivity.class).setup();
        Intent start;
        // Services leave the shadow queue in start order and other services are skipped; if none
        // matches, reading getComponent on the final null throws.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(YAINService.class.getName()));

        // startCommand hands the intent over, but IntentService does its work on a worker thread,
        // so the test polls until stopSelf, up to 300 times 100 ms.
        IntentService service = Robolectric.buildService(YAINService.class, start).create().startCommand(0, 1).get();
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(StubServer.requests().contains("GET static.example/dl/apn/android/com.privinex.coletto.json"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Notification promotion = shadowOf(notifications).getAllNotifications().get(0);
        String title = shadowOf(promotion).getContentTitle().toString();
        // The feed may give either promotion; the title decides which package the later checks
        // expect.
        String pkg = title.equals("Try Homee") ? "jp.example.homee" : "jp.example.decopic";

        // getSavedIntent recovers the intent inside the PendingIntent, so the tap is replayed
        // without any notification UI.
        Intent tap = shadowOf(promotion.contentIntent).getSavedIntent();
        PeronDialogActivity activity = Robolectric.buildActivity(PeronDialogActivity.class, tap).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work posted by the click, so the store start and finish happen before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + pkg + "&referrer=apn__com.privinex.coletto__" + pkg,
                shadowOf(app).getNextStartedActivity().getData().toString());
        assertTrue(activity.isFinishing());
        String beacon = "GET rd.example/smartphone/apn/android/com.privinex.coletto/click/" + pkg + "/RV=1/"
                + "RU=aHR0cDovL2kueWltZy5qcC9pL3NwYWNlLmdpZg--";
        // The beacon goes out in the background, so StubServer's request log is polled for up to
        // ten seconds; if it never arrives, the assert's message prints every request.
        for (int i = 0; i < 100 && !StubServer.requests().contains(beacon); i++) {
            Thread.sleep(100);
        }
        assertTrue(StubServer.requests().toString(), StubServer.requests().contains(beacon));

        // A new activity built from the same tap intent tests the negative button on its own.
        PeronDialogActivity again = Robolectric.buildActivity(PeronDialogActivity.class, tap).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }
}
