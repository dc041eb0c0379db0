/*
 * Robolectric tests that place calendar widgets through WidgetTestHost, tap their weather views
 * and check the intents that follow. A 4x2 header tap first starts ProxyActivity, which in turn
 * starts either a view intent for the forecast URL or the weather settings screen. The 4x4 month
 * weather tap starts the page with no proxy. Settings values saved before placing or tapping
 * decide which header view shows and which forecast code the URL carries.
 */
package com.privinex.coletto.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.privinex.coletto.HeldForecast;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.settings.WeatherSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.server.StubServer;

/**
 * The widgets' weather taps in Japan: the forecast opens the forecast page, the banner the weather
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP", shadows = WidgetHostShadow.class)
public class WidgetWeatherTest {
	/**
	 * JUnit builds a new test instance for each test, so each test gets a fresh host.
	 */
	private final WidgetTestHost host = new WidgetTestHost();

	/**
	 * Asserts that the app's next started activity is ProxyActivity, then runs that activity
	 * through setup with the same intent and returns whatever it started, or null if it started
	 * nothing.
	 */
	private Intent followProxy() {
		Intent proxy = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ProxyActivity.class.getName(), proxy.getComponent().getClassName());
		ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, proxy).setup().get();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void forecastTapsOpenTheForecastPage() {
		StubServer.start();
		Settings settings = Settings.getInstance(host.app);
		settings.save("weather_is_use", true);
		settings.save("weather_code", "40001");

		int w4x2 = host.place(CalendarWidget4x2Provider.class, R.layout.widget_4x2_weather);
		assertEquals(View.VISIBLE, host.view(w4x2).findViewById(R.id.widget_4x2_header_weather).getVisibility());
		host.tap(w4x2, R.id.widget_4x2_header_weather);
		Intent page = followProxy();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://weather-api.example/forecast/40001", page.getDataString());

		// The 4x4 tap is read straight from the app, because this widget starts the page without
		// the proxy.
		int w4x4 = host.place(CalendarWidget4x4Provider.class, R.layout.widget_4x4);
		host.tap(w4x4, R.id.month_contents_weather);
		page = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://weather-api.example/forecast/40001", page.getDataString());
	}

	/** A forecast still on its way does not hold the tap's screen: the forecast page opens once it arrives. */
	@Test
	public void forecastTapOpensThePageWhenTheForecastArrives() throws Exception {
		StubServer.start();
		Settings settings = Settings.getInstance(host.app);
		settings.save("weather_is_use", true);
		settings.save("weather_code", "40001");
		int w4x2 = host.place(CalendarWidget4x2Provider.class, R.layout.widget_4x2_weather);
		HeldForecast forecast = new HeldForecast("46001");
		// The code is switched after placing, so the tap asks for the forecast for 46001, which
		// HeldForecast is holding.
		settings.save("weather_code", "46001");

		host.tap(w4x2, R.id.widget_4x2_header_weather);
		Intent proxy = shadowOf(host.app).getNextStartedActivity();
		ProxyActivity activity;
		try {
			activity = Robolectric.buildActivity(ProxyActivity.class, proxy).setup().get();
			// While the forecast is held, the proxy has finished setup without starting the page.
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			// The release sits in finally so that a failed assertion does not leave the forecast
			// held.
			forecast.release();
		}
		Intent page = null;
		// Polls at most 100 times, each time sleeping 50 ms and idling the main looper for 50 ms,
		// about 5 seconds in all. It stops at the first started intent.
		for (int i = 0; i < 100 && page == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			page = shadowOf(activity).getNextStartedActivity();
		}
		// If nothing arrived, page is still null and this line fails the test.
		assertEquals("https://weather-api.example/forecast/46001", page.getDataString());
	}

	@Test
	public void bannerOpensTheWeatherSettingsOnceThenTheMemoShows() {
		// No weather settings are saved here, so the dummy banner shows instead of the forecast
		// header.
		int w4x2 = host.place(CalendarWidget4x2Provider.class, R.layout.widget_4x2_weather);
		assertEquals(View.VISIBLE, host.view(w4x2).findViewById(R.id.widget_4x2_header_weather_dummy).getVisibility());
		host.tap(w4x2, R.id.widget_4x2_header_weather_dummy);
		assertEquals(WeatherSettingsActivity.class.getName(), followProxy().getComponent().getClassName());
		assertTrue(Settings.getInstance(host.app).load("request_key_widget_4x2_weather_banner_tapped", false));

		// Rerunning the widget service rebuilds the views, and with the tapped flag set the banner
		// is no longer in the layout.
		host.runService(new Intent(host.app, CalendarWidget4x2Service.class));
		assertTrue(host.view(w4x2).findViewById(R.id.widget_4x2_header_weather_dummy) == null);
	}
}
