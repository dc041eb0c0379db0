/*
 * Follows one PowerConnect campaign through the library as the app wires it. PowerConnectInitTask
 * starts the download service, a power-connected broadcast starts the notification service, and
 * the notification's tap opens PowerConnectDialogActivity, where each dialog button is pressed.
 * setUp clears the library's singletons and helper list so each test begins empty.
 * runStartedService() runs the services synchronously and checks their actions in start order.
 * Events the library logs are read back as keys in the default SharedPreferences.
 */
package jp.co.weltalin.android.lib.powerconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.privinex.coletto.PowerConnectInitTask;

import java.util.ArrayList;

import jp.co.weltalin.android.lib.powerconnect.activity.PowerConnectDialogActivity;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectHelper;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectPreference;
import jp.co.weltalin.android.lib.powerconnect.services.PowerConnectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PowerConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // the library's singletons outlive a test's application; each test starts them anew
        for (Class<?> type : new Class<?>[] {PowerConnectManager.class, PowerConnectPreference.class}) {
            // instance must be a static field, since set(null, …) takes no receiver only for
            // statics. If the field is renamed, getDeclaredField throws and setUp fails every
            // test.
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // An empty list before each test, so the campaigns checked later can only come from this
        // test's download.
        PowerConnectHelper.setList(new ArrayList());
    }

    /** Runs the service the code started last, as the system would. */
    private void runStartedService(String action) {
        // Expects a service to have been started and takes it off the queue. A second intent for
        // the same action stays queued, which the check after the notification service relies on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(action, started.getAction());
        // handleIntent runs onHandleIntent on the test thread, so the service's work is done
        // before the next line. There is no worker to wait for, unlike WidgetTestHost.runService.
        Robolectric.buildIntentService(PowerConnectService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PowerConnectDialogActivity openDialog(Intent intent) {
        PowerConnectDialogActivity activity = Robolectric.buildActivity(PowerConnectDialogActivity.class, intent).setup().get();
        // Lets the dialog fragment's transaction, which is committed through the main looper, take
        // effect before dialogOf looks it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static DialogFragment dialogOf(PowerConnectDialogActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_campaign_dialog");
    }

    private boolean logged(String event) {
        // contains checks only the key, so an event counts as logged once it is stored, whatever
        // value it holds.
        return PreferenceManager.getDefaultSharedPreferences(app).contains("powerconnect/" + event);
    }

    /**
     * The app starts PowerConnect as ThemeSettableActivity does when the server says powerconnectflg 1; the campaign
     * list comes from the server; plugging in the charger posts the running campaign's notification (not the ended
     * one's); its tap opens the dialog, whose buttons open the link, store "don't show" and close; the app logs
     * each step.
     */
    @Test
    public void chargerShowsCampaignNotificationAndDialog() throws Exception {
        PowerConnectInitTask init = new PowerConnectInitTask(app);
        init.execute();
        // get() waits for the task's background work; the idle() after it runs what the task
        // posted back to the main thread.
        init.get();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService("jp.co.weltalin.android.ybackup.services.ACTION_CAMPAIGN_DOWNLOAD");
        // The download leaves an alarm scheduled; only its presence is checked.
        assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The broadcast is delivered on the main looper, so nothing reaches the library's receiver
        // until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService("jp.co.weltalin.android.ybackup.services.ACTION_CAMPAIGN_SHOW_NOTIFICATION");
        // The queue is empty once the one show-notification intent is taken, so no intent was
        // started for the ended campaign.
        assertNull("only the running campaign is offered", shadowOf(app).getNextStartedService());

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals("Charging?", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(logged("notification_show"));

        // Firing the PendingIntent puts the dialog activity on the application's queue; the intent
        // is kept so that the dialog can be opened twice below.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PowerConnectDialogActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(logged("notification_tap"));

        // positive: opens the campaign's link
        PowerConnectDialogActivity activity = openDialog(open);
        DialogFragment dialog = dialogOf(activity);
        assertEquals("Try Homee", ((android.widget.TextView) dialog.getDialog().findViewById(R.id.DialogTitle)).getText().toString());
        assertTrue(logged("dialog_show"));
        dialog.getDialog().findViewById(R.id.DialogPositiveButton).performClick();
        // The link is started from the dialog activity, so it is read from that activity's shadow
        // and not from the application's queue.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=jp.example.homee", link.getDataString());
        // negative: closes, and the campaign may come again
        dialog.getDialog().findViewById(R.id.DialogNegativeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The negative button only closes: the don't-show flag for the campaign "pc-spring" is
        // still false.
        assertFalse(PowerConnectPreference.getInstance().isCampaignDialogDontShow("pc-spring"));

        // neutral: "don't show again" is stored, and closes
        activity = openDialog(open);
        // A second activity built from the same notification intent, because the first one is
        // finishing.
        dialogOf(activity).getDialog().findViewById(R.id.DialogNeutralButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(PowerConnectPreference.getInstance().isCampaignDialogDontShow("pc-spring"));
        // The three button events were logged across both activities; each key was written once
        // and is still there.
        assertTrue(logged("dialog_positive_button_tap") && logged("dialog_negative_button_tap") && logged("dialog_neutral_button_tap"));
    }
}
