/*
 * Exercises Weather against StubServer under Robolectric; each test calls fetch, which starts an
 * asynchronous request and blocks until one of the receiver's callbacks fires. The receiver stores
 * either the day list or the error in fields, and the test checks those fields afterwards. The
 * cached forecast is read back separately through WeatherDataManager.
 */
package cf.weather.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherDataManager;
import cf.android.weather.WeatherException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private Weather weather;
    private WeatherData[] days;
    private WeatherException error;

    @Before
    public void setUp() {
        StubServer.start();
        weather = new Weather(RuntimeEnvironment.getApplication());
        weather.setServerPath("calendar-apps.example", "weather/coletto/");
    }

    /**
     * Clears the previous result first, so a stale list or error from an earlier fetch can't pass
     * an assertion; the latch opens on either the list or the error, and if neither arrives within
     * 20 seconds the assertTrue fails instead of hanging.
     */
    private void fetch(String cityCode, boolean force) throws InterruptedException {
        days = null;
        error = null;
        final CountDownLatch done = new CountDownLatch(1);
        weather.getWeatherData(cityCode, new Weather.IWeatherDataReceiver() {
            public void onGetWeatherData(WeatherData data) {
            }

            public void onGetWeatherDataList(WeatherData[] list) {
                days = list;
                done.countDown();
            }

            public void onError(WeatherException e) {
                error = e;
                done.countDown();
            }
        }, 10, force, 7);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** The forecast for a city comes from the server, is decrypted, cached and parsed into seven days from today. */
    @Test
    public void fetchesSevenDaysForTheCity() throws Exception {
        fetch("13001", true);
        assertNull(error);
        assertEquals(7, days.length);
        for (WeatherData day : days) {
            // Every day must have a maximum at least as high as its minimum, and an image other
            // than the unknown-weather one.
            assertTrue(Integer.parseInt(day.getTemperatureMax()) >= Integer.parseInt(day.getTemperatureMin()));
            assertNotEquals(WeatherData.getWeatherUnknownId(), day.getImageId());
        }
    }

    /** A city the server does not know gives an error, and the forecast cached before stays readable. */
    @Test
    public void unknownCityKeepsTheCachedForecast() throws Exception {
        fetch("13001", true);
        String max = days[0].getTemperatureMax();
        fetch("99999", true);
        assertTrue(error != null);
        // getWeatherData(1) reads what the earlier successful fetch stored, so the failed fetch
        // must have left it untouched.
        assertEquals(max, WeatherDataManager.getWeatherData(1)[0].getTemperatureMax());
    }
}
