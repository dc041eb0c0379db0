/*
 * Saves weather settings before MonthActivity starts, so its first setup loads the forecast for
 * the saved area code from StubServer. The test compares the screen's first day with what
 * WeatherDataManager cached, requires a whole-number maximum and a known image, and checks that
 * the icon view is visible. The Japanese qualifier applies to the whole class.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class MonthWeatherTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    /** With an area saved, the month screen shows today's forecast as the server computed it. */
    @Test
    public void monthShowsTodaysForecast() {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance(app);
        settings.save("weather_is_use", true);
        settings.save("weather_code", "40001");

        MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
        // Read right after setup with no looper idling, so the forecast must already be in place
        // when setup returns.
        assertTrue(month.weatherLoaded);
        WeatherData today = month.weatherDataList[0];
        assertEquals(WeatherDataManager.getWeatherData(1)[0].getTemperatureMax(), today.getTemperatureMax());
        // Its only job is to throw NumberFormatException, which fails the test, if the maximum is
        // not a whole number.
        Integer.parseInt(today.getTemperatureMax());
        assertNotEquals(WeatherData.getWeatherUnknownId(), today.getImageId());
        assertEquals(View.VISIBLE, month.findViewById(R.id.month_contents_weather_icon).getVisibility());
    }
}
