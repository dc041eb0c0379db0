/*
 * Checks that WeatherInitDialogActivity, opened with the intent
 * IntentCreater.getWeatherInitActivity builds for 7, stores the picked area only once its forecast
 * arrives from StubServer. pick chooses entries by label from the list dialogs the settings button
 * opens, two lists in turn. The weather code is still empty after picking. Pressing the right
 * button starts the fetch, and the test idles until the activity finishes with result 1 and the
 * code, city and use flag are stored.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.privinex.coletto.utils.IntentCreater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherInitDialogActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private static void pick(String item) {
        // Reads the latest AlertDialog, so it must run straight after the click that opened the
        // list. contentEquals compares text whatever the CharSequence type, and a label that is
        // missing fails the test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(item + " is not in the list");
    }

    /** The area picked in the dialog is saved once its forecast came from the server; the dialog returns 1. */
    @Test
    public void savesAreaAfterForecastArrives() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        WeatherInitDialogActivity activity = Robolectric.buildActivity(WeatherInitDialogActivity.class,
                IntentCreater.getWeatherInitActivity(app, 7)).setup().get();
        // The id is looked up inside the weather pref button, so a settings_button elsewhere on
        // the screen is not picked by mistake.
        activity.findViewById(R.id.settings_weather_pref_button).findViewById(R.id.settings_button).performClick();
        pick("Osaka");
        pick("Sakai");
        Settings settings = Settings.getInstance(app);
        // Picking alone stores nothing.
        assertEquals("", settings.load("weather_code", ""));

        activity.findViewById(R.id.inform_dialog_button_r).performClick();
        // The forecast comes back on another thread. Up to 200 rounds of 50 ms, 10 s in all, let
        // its callback finish the activity.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("27002", settings.load("weather_code", ""));
        assertEquals("Sakai", settings.load("weather_city", ""));
        assertTrue(settings.load("weather_is_use", false));
    }
}
