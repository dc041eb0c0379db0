/*
 * Checks GCMIntentService on both sides of push. The first test starts BootActivity, finds the
 * GCMIntentService intent among the started services, runs it by hand, and waits for StubServer to
 * log one more device registration POST. The other tests feed RECEIVE intents whose message extra
 * holds a type id, an action code and a text, separated by commas. Type 100 posts a notification,
 * 101 starts PushDialogActivity, and a message without text is dropped while later ones still
 * work.
 */
package com.privinex.coletto.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.BootActivity;
import com.privinex.coletto.GCMIntentService;
import com.privinex.coletto.R;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    /** The first start asks GCM for an id; GCM's answer to GCMIntentService stores it and registers it with the push platform. */
    @Test
    public void theFirstStartRegistersTheDeviceWithThePushPlatform() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String registration = "POST platform.example/api/message/device";
        // StubServer.requests keeps every request, so earlier registrations are counted first and
        // only the one this start makes is checked.
        int before = Collections.frequency(StubServer.requests(), registration);
        Robolectric.buildActivity(BootActivity.class).setup();

        Intent answer;
        do {
            // Skips other started services until GCMIntentService's. If it was never started,
            // answer becomes null and the loop throws, failing the test.
            answer = shadowOf(app).getNextStartedService();
        } while (!GCMIntentService.class.getName().equals(answer.getComponent().getClassName()));
        // Handled directly on this thread, so the registration id is stored before it is read.
        Robolectric.buildIntentService(GCMIntentService.class, answer).create().get().onHandleIntent(answer);
        assertEquals(answer.getStringExtra("registration_id"), GCMRegistrar.getRegistrationId(app));
        // The registration POST goes out on another thread. The wait runs up to 100 rounds of 100
        // ms until the count moves.
        for (int i = 0; i < 100 && Collections.frequency(StubServer.requests(), registration) == before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before + 1, Collections.frequency(StubServer.requests(), registration));
    }

    private static Intent push(String message) {
        // For example, "100,200,Spring sale today" carries type 100, action 200 and the text
        // "Spring sale today".
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
    }

    /** id 100 posts a notification that opens the app; id 101 opens the dialog, whose OK opens the app. */
    @Test
    public void aNotificationMessageAndADialogMessageShowAsTheIdSays() {
        Application app = RuntimeEnvironment.getApplication();
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class).create().get();

        service.onHandleIntent(push("100,200,Spring sale today"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the id R.string.app_name.
        Notification notification = shadowOf(nm).getNotification(R.string.app_name);
        assertEquals("Spring sale today", shadowOf(notification).getContentText());
        assertEquals("com.privinex.coletto.BootActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A notification push starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Cleared so the size check below sees only what the dialog push posts.
        nm.cancelAll();
        service.onHandleIntent(push("101,201,New stamps are here"));
        assertEquals(0, shadowOf(nm).size());
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(PushDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        // The second field, 201, reaches the dialog as its action code.
        assertEquals(201, dialogIntent.getIntExtra("extras_action_code_key", 0));

        PushDialogActivity activity = Robolectric.buildActivity(PushDialogActivity.class, dialogIntent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New stamps are here", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.privinex.coletto.BootActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A push with its type and action but no message posts nothing and the service goes on to the next push. */
    @Test
    public void aPushWithoutAMessageIsDropped() {
        Application app = RuntimeEnvironment.getApplication();
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class).create().get();
        // The first message has no text and posts nothing. The next one still posts, so exactly
        // one notification exists.
        service.onHandleIntent(push("100,200"));
        service.onHandleIntent(push("100,200,Spring sale today"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
    }
}
