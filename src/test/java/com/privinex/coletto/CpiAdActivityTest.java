/*
 * Runs CpiAdActivity with service-name and host extras against StubServer, with one package marked
 * installed so the offer must skip it. The dialog appears only after background work, so the loop
 * sleeps and drains the main looper for up to ten seconds until ShadowDialog reports a dialog.
 * Clicking install must start the store intent, with a referrer built from the service name, set
 * result code 3 and finish the activity.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CpiAdActivityTest {

    @Before
    public void setUp() {
        StubServer.start();
    }

    /** The CPI dialog offers the first app of the server's order that is not installed; install opens its store page. */
    @Test
    public void offersFirstAppNotInstalledAndOpensStore() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "jp.example.homee";
        // installPackage makes the shadow package manager report this package as present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CpiAdActivity.class)
                .putExtra("servicename", "coletto").putExtra("hostname", "https://server.example");
        ActivityController<CpiAdActivity> controller = Robolectric.buildActivity(CpiAdActivity.class, intent).setup();
        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.cpiad_install_btn).performClick();
        CpiAdActivity activity = controller.get();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The referrer parameter is URL-encoded, so its equals sign arrives as %3D.
        assertEquals("market://details?id=jp.example.decopic&referrer=utm_source%3Dcoletto", store.getDataString());
        assertEquals(3, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
