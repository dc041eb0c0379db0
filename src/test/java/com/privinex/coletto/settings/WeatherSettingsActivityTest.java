/*
 * Robolectric tests of the weather settings screen; setUp starts the stub server and builds
 * WeatherSettingsActivity from the app's own intent. Each test switches weather on through tapRow,
 * then chooses an area from a list (pick, on the latest AlertDialog) or from a simulated network
 * location. It then checks what was saved in Settings, and in the list case that the forecast was
 * fetched and cached.
 */
package com.privinex.coletto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.InformDialogActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.utils.IntentCreater;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private Application app;
    private WeatherSettingsActivity activity;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Built afresh before each test, since setUp runs every time on a new test instance.
        activity = Robolectric.buildActivity(WeatherSettingsActivity.class,
                IntentCreater.getWeatherSettingsActivity(app, 0)).setup().get();
    }

    /**
     * Checks up to 200 times, 50 ms apart (about 10 s), idling the main looper after each check so
     * results posted back can land; fails if the condition never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Finds the item by text in the latest alert dialog and clicks it, so a dialog opened by that
     * click becomes the latest one for the next pick. Throws AssertionError if the item is not
     * listed.
     */
    private void pick(String item) {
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

    private void tapRow(int rowId) {
        // Each settings row holds a settings_button; the idle runs what the tap posted.
        activity.findViewById(rowId).findViewById(R.id.settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Weather on, then a prefecture and a city: the area is saved and its forecast fetched from the server. */
    @Test
    public void choosingPrefectureAndCitySavesAreaAndFetchesForecast() throws Exception {
        tapRow(R.id.settings_weather_on);
        tapRow(R.id.settings_weather_location_button);
        pick("Tokyo");
        // Tokyo opens its city list; Hachioji is then saved as code 13002.
        pick("Hachioji");

        Settings settings = Settings.getInstance(app);
        assertEquals("13002", settings.load("weather_code", ""));
        assertTrue(settings.load("weather_is_use", false));
        final File cache = new File(app.getFilesDir(), "weather");
        // The forecast is written to files/weather, so the file's appearance marks the end of the
        // fetch.
        waitFor(cache::exists);
        // The "calendar_weather_pref" preferences hold the same code afterwards.
        assertEquals("13002", app.getSharedPreferences("calendar_weather_pref", Context.MODE_PRIVATE).getString("code", ""));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InformDialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("intent_extra_key_inform_dialog_type", 0));
    }

    /** Weather on with no area chosen warns that a prefecture and a city are needed, and saves no area. */
    @Test
    public void noAreaChosenWarns() {
        tapRow(R.id.settings_weather_on);
        tapRow(R.id.settings_weather_location_button);
        // Choosing the not-selected entry ends the flow with a toast.
        pick(app.getString(R.string.not_select));
        assertEquals(app.getString(R.string.settings_weather_unselected), ShadowToast.getTextOfLatestToast());
        // "" is the load default, so this asserts that no code was stored.
        assertEquals("", Settings.getInstance(app).load("weather_code", ""));
    }

    /**
     * "Find my area by location": the phone's position goes to the area lookup, and the nearest city is saved. The
     * position comes from the network, so satellite positioning may be off.
     */
    @Test
    public void locationFindsNearestCity() throws Exception {
        // Only the network provider is allowed, in both the secure setting and the shadow
        // LocationManager.
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tapRow(R.id.settings_weather_on);

        // Starts the location request; simulateLocation then delivers the position.
        activity.findViewById(R.id.settings_weather_gps).performClick();
        Location hakodate = new Location(LocationManager.NETWORK_PROVIDER);
        hakodate.setLatitude(41.78);
        hakodate.setLongitude(140.74);
        shadowOf(locationManager).simulateLocation(hakodate);

        final Settings settings = Settings.getInstance(app);
        // The code is saved some time after the position arrives, so the test polls for it.
        waitFor(() -> "01002".equals(settings.load("weather_code", "")));
        // The prefecture and city names are saved alongside the code.
        assertEquals("Hokkaido", settings.load("weather_pref", ""));
        assertEquals("Hakodate", settings.load("weather_city", ""));
    }
}
