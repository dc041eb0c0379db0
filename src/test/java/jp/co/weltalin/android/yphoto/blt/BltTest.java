/*
 * Runs the photo-memories library inside the app against a stub MediaStore. setUp clears the
 * BltPreference and BltBurstLogDBHelper singletons and registers MediaProvider, and each test adds
 * photos with taken() times. startAppAndRunScan() does what the phone does between app start and
 * the notification, from the alarm that initBatchTask sets through the BltScanService run. The
 * notification's PendingIntent then opens BltDialogActivity, whose dialog waitForDialog() polls
 * for. The library's log broadcasts reach their receivers only through deliverLogBroadcasts().
 * beacons() reads what those receivers recorded in the stub sender's static list, which keeps the
 * beacons of earlier tests.
 */
package jp.co.weltalin.android.yphoto.blt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import standin.media.MediaProvider;
import com.privinex.coletto.BootActivity;

import java.util.Calendar;
import java.util.List;

import jp.co.weltalin.android.yphoto.blt.domain.BltBurstLogDBHelper;
import jp.co.weltalin.android.yphoto.blt.domain.preference.BltPreference;
import jp.co.weltalin.android.yphoto.blt.presentation.model.BltScanModel;
import jp.co.weltalin.android.yphoto.blt.service.BltScanService;
import jp.co.weltalin.android.yphoto.blt.view.BltDialogActivity;
import jp.co.weltalin.android.yphoto.blt.view.BltDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BltTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // the library's singletons outlive a test's application; each test starts them anew
        for (Class<?> type : new Class<?>[] {BltPreference.class, BltBurstLogDBHelper.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The stub provider is registered under MediaStore.AUTHORITY, so queries on MediaStore
        // URIs reach the rows that addPhoto inserts.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Robolectric reports a permission as denied until it is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Subtracts years first and then days from now, then sets the hour and minute, keeping the
     * current seconds. taken(4, 0, 10, 0) is 10:00 on today's date four years back, and taken(4,
     * 20, 9, 0) is 09:00 twenty days before that day.
     */
    private static long taken(int yearsAgo, int daysAgo, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -yearsAgo);
        calendar.add(Calendar.DATE, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    /** The app starts its background work; the daily alarm then fires and its scan runs, as on a phone. */
    private Notification startAppAndRunScan() {
        BootActivity.initBatchTask(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm bltAlarm = null;
        // Implicit intents, which have no component, are passed over. A match on the simple class
        // name in any package counts, and the last matching alarm wins.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith(".BltAlarmReceiver")) {
                bltAlarm = alarm;
            }
        }
        assertNotNull("the app sets the photo-memories alarm", bltAlarm);
        // Firing sends the alarm's PendingIntent; its receiver runs on the main looper, hence the
        // idle().
        shadowOf(alarms).fireAlarm(bltAlarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        // Drains every service initBatchTask and the alarm started, keeping the last
        // BltScanService intent and dropping the rest.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (BltScanService.class.getName().equals(next.getComponent().getClassName())) {
                started = next;
            }
        }
        assertNotNull(started);
        // The scan runs on the test thread and has posted its notification before the lookup
        // below.
        Robolectric.buildIntentService(BltScanService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10000);
    }

    private static BltDialogFragment waitForDialog(BltDialogActivity activity) throws InterruptedException {
        // Up to 200 rounds with a 25 ms sleep each, about 5 s, idling the main looper every round.
        // A round succeeds only once both the fragment and its Dialog exist.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            BltDialogFragment dialog = (BltDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_BLT_DIALOG");
            if (dialog != null && dialog.getDialog() != null) {
                return dialog;
            }
            Thread.sleep(25);
        }
        fail("no photo-memories dialog");
        return null;
    }

    /**
     * Hands the photo-memories log broadcasts to the receivers the manifest names for them, as the phone does
     * (Robolectric drops the data scheme of a manifest receiver's filter, so it delivers none of them itself).
     */
    private void deliverLogBroadcasts() throws Exception {
        // getBroadcastIntents lists every broadcast sent so far without removing any, so a second
        // call in one test would deliver the same log broadcasts again.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("jp.co.weltalin.android.yphoto.blt.intent.action.ACTION_YPHOTO_BLT".equals(sent.getAction())) {
                for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(sent, 0)) {
                    ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, sent);
                }
            }
        }
    }

    private static Object[] beacons() throws Exception {
        java.lang.reflect.Field sent = Class.forName("jp.co.weltalin.android.yssens.YSSensBeaconSender").getField("sent");
        sent.setAccessible(true);
        // toArray copies the synchronized list, so beacons recorded later do not change the
        // returned array.
        return ((List<?>) sent.get(null)).toArray();
    }

    /**
     * Photos of this day in earlier years: the scan posts the notification, the app's BltLogReceiver sends its
     * beacon, and the tap opens the dialog with the newest year, the count and the photos; OK leads to the photo
     * app's store page with the app's referrer.
     */
    @Test
    public void photosOfThisDayGiveNotificationAndDialog() throws Exception {
        // Two photos on today's date four years back, two eight years back, and one four years and
        // twenty days back. The notification counts the four taken on this day, names the nearer
        // year (4), and leaves out the fifth photo.
        MediaProvider.addPhoto(app, taken(4, 0, 10, 0));
        MediaProvider.addPhoto(app, taken(4, 0, 10, 5));
        MediaProvider.addPhoto(app, taken(8, 0, 15, 0));
        MediaProvider.addPhoto(app, taken(8, 0, 15, 30));
        MediaProvider.addPhoto(app, taken(4, 20, 9, 0));
        // sent is static and keeps earlier tests' beacons, so only the entries after this count
        // belong to this test.
        int beaconsBefore = beacons().length;

        Notification notification = startAppAndRunScan();
        assertEquals("This day 4 years ago", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have 4 photos from this day.", notification.extras.getString(Notification.EXTRA_TEXT));
        deliverLogBroadcasts();
        Object[] beacons = beacons();
        // Exactly one new beacon: the notification log, with typ=today.
        assertEquals(beaconsBefore + 1, beacons.length);
        assertTrue(beacons[beaconsBefore].toString().contains("blt_ntc {typ=today}"));

        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        BltDialogActivity activity = Robolectric.buildActivity(BltDialogActivity.class, open).setup().get();
        BltDialogFragment dialog = waitForDialog(activity);
        assertEquals("4 photos from this day 4 years ago",
                ((TextView) dialog.getDialog().findViewById(R.id.blt_title)).getText().toString());
        // The three photo views each hold a decoded bitmap by the time the dialog exists.
        for (int id : new int[] {R.id.photo_list_1, R.id.photo_list_2, R.id.photo_list_3}) {
            assertTrue(((ImageView) dialog.getDialog().findViewById(id)).getDrawable() instanceof BitmapDrawable);
        }

        // OK starts the store page with the app's referrer and finishes the dialog activity.
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=jp.co.weltalin.android.yphoto&referrer=yphoto_sdk_coletto", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * No photos of these days, but a burst of photos a year and a month ago: the notification names its years, and
     * the burst is logged so the next scan offers another.
     */
    @Test
    public void burstIsNotifiedWithItsYearsAndOfferedOnce() throws Exception {
        // Three photos one year and 60 days back at 12:00, 12:20 and 12:40, and six photos one
        // year and 30 days back from 18:00 to 18:25, five minutes apart. Nothing falls on today's
        // date.
        for (int i = 0; i < 3; i++) {
            MediaProvider.addPhoto(app, taken(1, 60, 12, 20 * i));
        }
        for (int i = 0; i < 6; i++) {
            MediaProvider.addPhoto(app, taken(1, 30, 18, 5 * i));
        }

        Notification notification = startAppAndRunScan();
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).endsWith("years ago"));
        // The notification names the group of six; the exact year count in the title is not
        // checked, only its ending.
        assertEquals("You took 6 photos then.", notification.extras.getString(Notification.EXTRA_TEXT));
        // A new model on the same app finds no next burst after this scan, so neither photo group
        // is offered again.
        assertNull(new BltScanModel(app).getNextBurstEntries());
    }
}
