/*
 * Robolectric tests of the month screen's weather, run under the Japanese locale with a fresh app
 * process from the AppProcessReset rule. Both tests start the stub server, save weather as on with
 * a city code in Settings, build MonthActivity, and poll its weatherLoaded flag through waitFor
 * before checking views. The second test first registers a HeldForecast for its city. The screen
 * then opens while the forecast request is still blocked, and the test releases it afterwards.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherDataManager;

import com.privinex.coletto.month.MonthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class MonthWeatherTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    /** With an area saved, the month screen shows today's forecast as the server computed it. */
    @Test
    public void monthShowsTodaysForecast() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance(app);
        settings.save("weather_is_use", true);
        settings.save("weather_code", "40001");

        MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
        waitFor(() -> month.weatherLoaded);
        WeatherData today = month.weatherDataList[0];
        // The screen's entry for today must carry the same maximum temperature as the first entry
        // that WeatherDataManager returns.
        assertEquals(WeatherDataManager.getWeatherData(1)[0].getTemperatureMax(), today.getTemperatureMax());
        // Throws NumberFormatException, failing the test, unless the maximum is a whole number
        // written as text.
        Integer.parseInt(today.getTemperatureMax());
        assertNotEquals(WeatherData.getWeatherUnknownId(), today.getImageId());
        assertEquals(View.VISIBLE, month.findViewById(R.id.month_contents_weather_icon).getVisibility());
    }

    /** A forecast still on its way does not hold the month screen; today's icon opens it once it arrives. */
    @Test
    public void forecastArrivingAfterTheScreenOpensIsShown() throws Exception {
        StubServer.start();
        // a first screen, without weather, loads what any first screen loads, so the time below is the wait's own
        Robolectric.buildActivity(MonthActivity.class).setup().pause().stop().destroy();
        // The route is held before the area is saved, so the screen's first request for 47002
        // blocks until release().
        HeldForecast forecast = new HeldForecast("47002");
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.save("weather_is_use", true);
        settings.save("weather_code", "47002");

        MonthActivity month;
        try {
            // Timing starts just before the build, so only the screen's own set-up is measured.
            long start = System.nanoTime();
            month = Robolectric.buildActivity(MonthActivity.class).setup().get();
            // the wait that held the screen gave up only after 5.1 s
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
        } finally {
            // Released in finally, so the stub server's handler is not left waiting out its 30 s
            // limit when the assertion fails.
            forecast.release();
        }
        waitFor(() -> month.weatherLoaded);
        ShadowActivity shadow = shadowOf(month);
        // Empties the queue of started screens, so the next intent read is the one that the icon
        // click opens.
        while (shadow.getNextStartedActivity() != null) {
        }
        month.findViewById(R.id.month_contents_weather_icon).performClick();
        Intent page = shadow.getNextStartedActivity();
        // The opened page's address ends with the held city code.
        assertEquals("https://weather-api.example/forecast/47002", page.getDataString());
    }

    /**
     * Checks up to 200 times, 50 ms apart (about 10 s), and fails if the condition is still false.
     * It then idles the main looper, so work posted by the load has run before the caller reads
     * views.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
