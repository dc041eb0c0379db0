package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import jp.co.weltalin.android.common.apn.YAINModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PeronDialogActivityTest {

    /** The promotion's tap shows the dialog; Yes opens the store page with the referrer and sends the click beacon. */
    @Test
    public void yesOpensTheStoreWithTheReferrerAndSendsTheClickBeacon() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        YAINModel.AppInfo promo = new YAINModel.AppInfo();
        promo.setPackage("jp.example.homee");
        promo.setTitle("Homee");
        promo.setContent("A home for your photos");
        promo.setYesMessage("Get it");
        promo.setNoMessage("Later");
        Intent tap = new Intent(app, PeronDialogActivity.class)
                .putExtra("APP_INFO", promo).putExtra("NOTIFICATION_ICON", R.drawable.ic_launcher);

        PeronDialogActivity activity = Robolectric.buildActivity(PeronDialogActivity.class, tap).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Homee", shadowOf(dialog).getTitle());
        assertEquals("A home for your photos", shadowOf(dialog).getMessage());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=jp.example.homee&referrer=apn__com.privinex.coletto__jp.example.homee",
                shadowOf(app).getNextStartedActivity().getData().toString());
        assertTrue(activity.isFinishing());
        String beacon = "GET rd.example/smartphone/apn/android/com.privinex.coletto/click/jp.example.homee/RV=1/"
                + "RU=aHR0cDovL2kueWltZy5qcC9pL3NwYWNlLmdpZg--";
        for (int i = 0; i < 100 && !StubServer.requests().contains(beacon); i++) {
            Thread.sleep(100);
        }
        assertTrue(StubServer.requests().toString(), StubServer.requests().contains(beacon));
    }
}
