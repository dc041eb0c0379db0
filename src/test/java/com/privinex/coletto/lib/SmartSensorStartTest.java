/*
 * Starts BootActivity under a ja configuration and checks the analytics a start sends. YSSensCore
 * and YSSensBeaconSender keep the calls they receive in sent lists, FlurryAgent keeps its key and
 * events, and StubServer keeps the HTTP request lines. Each count is read before the start, so the
 * checks look for exactly one new entry even if earlier starts in the same process already added
 * some.
 */
package com.privinex.coletto.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.BootActivity;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.weltalin.android.yssens.YSSensBeaconSender;
import jp.co.weltalin.android.yssens.YSSensCore;
import standin.server.StubServer;

/**
 * The ja qualifier matches the ja segment in BEACON's path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class SmartSensorStartTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    /**
     * This is the exact request line that StubServer must record for the first-day beacon.
     */
    private static final String BEACON = "GET rdsig.weltalin.co.jp/smartphone/app/android/coletto/app_start/ja/firstDay/unq/"
            + "RV=1/RU=aHR0cDovL2kueWltZy5qcC9pL3NwYWNlLmdpZg--";

    /** A first start in Japan: the sensor and Flurry are set up; the start beacon, the day-1 event and the first-day log beacon go out. */
    @Test
    public void theAnalyticsOfAStartReachTheirServers() throws Exception {
        StubServer.start();
        // These are the counts before the start, and each assertion below compares against the
        // same count plus one.
        int beacons = Collections.frequency(StubServer.requests(), BEACON);
        int starts = Collections.frequency(YSSensBeaconSender.sent, "start com.privinex.coletto null");
        int dayOne = Collections.frequency(FlurryAgent.events, "EVENT_DAY_1_USER");
        // The start reporting runs during setup, so everything except the HTTP beacon is already
        // recorded when it returns.
        Robolectric.buildActivity(BootActivity.class).setup();

        // The failure message is the sent list itself, so a mismatch shows what was actually sent.
        assertTrue(YSSensCore.sent.toString(), YSSensCore.sent.contains("start YOUR_APP_SPACE_ID"));
        assertTrue(YSSensCore.sent.contains("batch service=com.privinex.coletto"));
        assertEquals(starts + 1, Collections.frequency(YSSensBeaconSender.sent, "start com.privinex.coletto null"));
        assertEquals("YOUR_FLURRY_API_KEY", FlurryAgent.apiKey);
        assertEquals(dayOne + 1, Collections.frequency(FlurryAgent.events, "EVENT_DAY_1_USER"));
        // The beacon goes out asynchronously, so this polls every 100 ms, for up to about ten
        // seconds, until its count changes.
        for (int i = 0; i < 100 && Collections.frequency(StubServer.requests(), BEACON) == beacons; i++) {
            Thread.sleep(100);
        }
        assertEquals(beacons + 1, Collections.frequency(StubServer.requests(), BEACON));
    }
}
