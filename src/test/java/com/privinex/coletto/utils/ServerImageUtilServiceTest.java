/*
 * Checks that ServerImageUtilService.init starts the image service at most once per day. The test
 * first lets init queue the service intent, then runs the service synchronously with that intent.
 * It checks that the banner and CPI images were written locally, and that a second init on the
 * same day queues nothing.
 */
package com.privinex.coletto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerImageUtilServiceTest {

    @Before
    public void setUp() {
        StubServer.start();
    }

    /** At the first start of a day the banner and CPI images are downloaded from the server and saved for the screens. */
    @Test
    public void downloadsBannerImagesOncePerDay() {
        Application app = RuntimeEnvironment.getApplication();
        ServerImageUtilService.init(app, false);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServerImageUtilService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the IntentService's work on the test thread, so the files exist when
        // the next line checks them.
        Robolectric.buildIntentService(ServerImageUtilService.class, started).handleIntent();

        assertTrue(new File(app.getFilesDir(), "image/homee_banner.png").length() > 0);
        assertNotNull(ServerImageUtilService.getImageFromLocal(app, "image", "homee_cpi.png"));

        // A second init on the same day must not queue another start, so the queue's next entry is
        // null.
        ServerImageUtilService.init(app, false);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
