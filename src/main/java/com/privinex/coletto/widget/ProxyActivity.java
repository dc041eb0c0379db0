/*
 * Acts as an invisible go-between for widget taps. onCreate reads an integer event number from the
 * launching intent and passes it to startEvent, which hands it to a helper that builds and starts
 * the matching screen or a widget refresh; onCreate then logs the number to Flurry and finishes.
 * Most helpers turn a pair of event numbers into a type of 1 or 2 for IntentCreater, and pass the
 * caller's "extras_from_key" along when it is present. The weather path asks a Weather client for
 * a forecast and polls the shared fields weatherLoaded and weatherData, which the client callbacks
 * set, before choosing between the forecast URL and the app's boot screen.
 */
package com.privinex.coletto.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.Settings;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.IntentCreater;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ProxyActivity extends Activity {

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
        super.onStart();
        // Pairs with onEndSession in onStop, so each visible period of this activity forms one
        // Flurry session.
        FlurryWrap.onStartSession(getApplicationContext());
	}

	@Override
	protected void onStop() {
	    FlurryWrap.onEndSession(getApplicationContext());
		super.onStop();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content is set; the activity shows no title bar because it finishes
        // inside onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent proxyIntent = getIntent();
        // -1 marks a missing extra; in that case nothing is started, but the event is still logged
        // with ACTION_NUMBER "-1".
        int eventNo = proxyIntent.getIntExtra("intent_extra_key_widget_proxy_event", -1);
        if (eventNo != -1) {
        	startEvent(proxyIntent, eventNo);
        }

        Map<String, String> actionMap = new HashMap<String, String>();
        actionMap.put("ACTION_NUMBER", String.valueOf(eventNo));
        FlurryWrap.onEvent("EVENT_WIDGET_PROXY_ACTION", actionMap);
        // Finishing right after startEvent returns keeps this activity off screen; the screens
        // started above run as their own activities.
        finish();
    }
    
    private void startEvent(final Intent intent, final int eventNo) {
    	// Event numbers that are not listed fall out of the switch silently. Each pair, such as
    	// 7/14 or 6/13, maps to the type 1 or 2 that the helper passes to IntentCreater.
    	switch (eventNo) {
    	case 0:
    	case 10:
    	case 20:
    	case 30:
    		// アプリ起動
    		startBootActivity(eventNo);
    		break;
    	
    	case 7:
    	case 14:
    		startNoteActivity(eventNo);
    		break;
    		
    	case 6:
    	case 13:
    		startScheduleAddActivity(intent, eventNo);
    		break;
    		
    	case 5:
    	case 12:
    		startDiaryActivity(intent, eventNo);
    		break;
    	
    	case 4:
    	case 11:
    		startRecommendAppsActivity(intent, eventNo);
    		break;
    	
    	// Case 3 has no break: it logs the day-move event and then falls into cases 1 and 2, so a
    	// day move also logs the month-move event and refreshes the widget.
    	case 3:
    		FlurryWrap.onEvent("EVENT_WIDGET_4x4_MOVE_DAY");
    		// 月移動イベントも送信する
    	case 1:
    	case 2:
    		FlurryWrap.onEvent("EVENT_WIDGET_4x4_MOVE_MONTH");
    		update4x4Widget(intent, eventNo);
    		break;
    		
    	case 15:
    	case 16:
    	case 17:
    		startWeatherActivity(intent, eventNo);
    		break;
    	}
    }
    
    private void startDiaryActivity(final Intent intent, final int eventNo) {
		// Stays 0 only if the method is called with a number other than 5 or 12, which startEvent
		// never does.
		int diaryType = 0;
		switch (eventNo) {
		case 5:
			diaryType = 1;
			break;
		case 12:
			diaryType = 2;
			break;
		}
		
		// Without a date extra, the diary opens on the current time.
		long millis = intent.getLongExtra("extras_diary_date_millis_key", -1);
		if (millis == -1) {
			millis = Calendar.getInstance().getTimeInMillis();
		}
		Intent i = IntentCreater.getDiaryActivityOnSameTask(ProxyActivity.this, millis, diaryType);
		final String from = intent.getStringExtra("extras_from_key");
		// Every diary launch from here sets these three lock-related flags to 1; none of the other
		// helpers add them.
		i.putExtra("intent_extra_show_lock_on_demand", 1);
		i.putExtra("intent_extra_set_lock_needs", 1);
		i.putExtra("intent_extra_show_lock_immediately", 1);
		if (from != null && from.length() > 0) {
			i.putExtra("extras_from_key", from);
		}
		startActivity(i);
    }
    
    private void startRecommendAppsActivity(final Intent intent, final int eventNo) {
    	int type = 0;
    	switch (eventNo) {
    	case 4:
    		type = 1;
    		break;
    	case 11:
    		type = 2;
    		break;
    	}
    	
		Intent i = IntentCreater.getRecommendAppsActivity(ProxyActivity.this, type);
		final String from = intent.getStringExtra("extras_from_key");
		if (from != null && from.length() > 0) {
			i.putExtra("extras_from_key", from);
		}
		
		startActivity(i);
    }
   
    /**
     * 予定登録画面へ遷移
     * @param intent
     * @param eventNo
     */
    private void startScheduleAddActivity(final Intent intent, final int eventNo) {
    	int type = 0;
    	switch (eventNo) {
    	case 6:
    		type = 1;
    		break;
    	case 13:
    		type = 2;
    		break;
    	}
    	
    	Intent i = IntentCreater.getScheduleAddActivity(ProxyActivity.this, type);
    	// The key is spelled "milis" both when read and when written, so callers and the schedule
    	// screen must use that same spelling.
    	long dateMilis = intent.getLongExtra("extras_date_milis_key", -1);
		if (dateMilis == -1) {
			dateMilis = Calendar.getInstance().getTimeInMillis();
		}
		i.putExtra("extras_date_milis_key", dateMilis);
		final String from = intent.getStringExtra("extras_from_key");
		if (from != null && from.length() > 0) {
			i.putExtra("extras_from_key", from);
		}
    	
		startActivity(i);
    }
    
    /**
     * メモアプリ起動
     * @param eventNo
     */
    private void startNoteActivity(final int eventNo) {
    	int type = 0;
    	switch (eventNo) {
    	case 7:
    		type = 1;
    		break;
    	case 14:
    		type = 2;
    		break;
    	}
    	Intent noteIntent = IntentCreater.getNoteActivity(ProxyActivity.this, type);
    	startActivity(noteIntent);
    }
    
    /**
     * AppActivityBootのIntentを作成
     * @param eventNo
     */
    private void startBootActivity(final int eventNo) {
    	// Maps each boot event to a source value for IntentCreater: 0→1, 10→2, 20→3, 30→20. Any
    	// other number leaves 0. The weather fallbacks call this with 10, so they open the boot
    	// screen with source 2.
    	int from = 0;
    	switch (eventNo) {
    	case 0:
    		from = 1;
    		break;
    	case 10:
    		from = 2;
    		break;
    	case 20:
    		from = 3;
    		break;
    	case 30:
    		from = 20;
    		break;
    	}
		Intent i = IntentCreater.getBootActivityIntent(ProxyActivity.this,
				true, from);
    	startActivity(i);
    }
    
    private void update4x4Widget(final Intent intent, final int eventNo) {
    	final int showDateYear = intent.getIntExtra("intent_extra_widget_4x4_show_year", -1);
    	final int showDateMonth = intent.getIntExtra("intent_extra_widget_4x4_show_month", -1);
    	final int selectDateYear = intent.getIntExtra("intent_extra_widget_4x4_select_year", -1);
    	final int selectDateMonth = intent.getIntExtra("intent_extra_widget_4x4_select_month", -1);
    	final int selectDateDay = intent.getIntExtra("intent_extra_widget_4x4_select_day", -1);

    	// A missing extra (default -1) or a negative one leaves the shown month or selected day
    	// unchanged. Year and month must both be present, and all three values are needed for the
    	// selected day.
    	if (showDateYear >= 0 && showDateMonth >= 0) {
    		CalendarWidget4x4View.setShowDate(showDateYear, showDateMonth);
    	}
    	if (selectDateYear >= 0 && selectDateMonth >= 0 && selectDateDay >= 0) {
    		CalendarWidget4x4View.setSelectDate(selectDateYear, selectDateMonth, selectDateDay);
    	}

		// The 4x4 widget service is started on every call, even when no dates were supplied.
		final Intent service = new Intent();
		service.setClass(ProxyActivity.this, CalendarWidget4x4Service.class);
		startService(service);
    }
    
    /**
     * Written by the weather callbacks and read by the polling runnable; both are reset at the
     * start of each event 15, so an earlier result is never reused.
     */
    private WeatherData weatherData;
    private boolean weatherLoaded;

	private void startWeatherActivity(final Intent intent, final int eventNo) {
		Settings settings = Settings.getInstance(getApplicationContext());
		
		switch (eventNo) {
		case 15:
			weatherLoaded = false;
			weatherData = null;
			
			String weatherCode = settings.load("weather_code", "");
			// The forecast is requested only when weather is enabled in settings,
			// AppUtil.isLocalJPN passes and a location code is saved. Otherwise the load counts as
			// done with no data, so the runnable opens the boot screen on its first run.
			if (settings.load("weather_is_use", false) && AppUtil.isLocalJPN() && !weatherCode.equals("")) {
				final Weather.IWeatherDataReceiver dataRecever = new Weather.IWeatherDataReceiver() {
					
					@Override
					public void onGetWeatherDataList(WeatherData[] list) {
						// Only the first entry of a list is used; a null or empty list counts as a
						// finished load without data.
						if (list != null && list.length > 0) {
							weatherData = list[0];
						} else {
							weatherData = null;
						}
						weatherLoaded = true;
					}
					
					@Override
					public void onGetWeatherData(WeatherData data) {
						weatherData = data;
						weatherLoaded = true;
					}
					
					@Override
					public void onError(WeatherException ex) {
						// Errors also mark the load finished, so polling stops at the next check
						// instead of running to its limit.
						weatherData = null;
						weatherLoaded = true;
					}
				};
				
				Weather weather = new Weather(getApplicationContext());
				weather.setServerPath("calendar-apps.example",
						"weather/coletto/");
				weather.getWeatherData(
						weatherCode, 
						dataRecever, 
						WeatherSettingsActivity.forecastCount, 
						false);
			} else {
				weatherLoaded = true;
				weatherData = null;
			}
			
			// load完了を待つ(最大50回)
			// Polls every 100 ms on the UI thread's queue, so the wait never holds the thread. With
			// limit running 0..50 that is at most 51 polls, about 5.1 s.
			final Handler handler = new Handler(Looper.getMainLooper());
			// run() is called directly once, so the first check happens synchronously inside
			// onCreate. If the client has already answered by then, the forecast or boot screen is
			// started before finish().
			new Runnable() {
				int limit = 0;

				@Override
				public void run() {
					// Once the limit is passed with no answer, control reaches the final else and
					// the boot screen opens, as it does for event 17.
					if (!weatherLoaded && limit <= 50) {
						limit++;
						handler.postDelayed(this, 100);
						return;
					}
					if (weatherLoaded && weatherData != null) {
						final String homeForecastUrl = weatherData.getUrl();
						if (homeForecastUrl != null && homeForecastUrl.length() > 0) {
							Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(homeForecastUrl));
							ProxyActivity.this.startActivity(intent2);
							// The review request is registered only when the review dialog setting
							// is "1".
							if ("1".equals(settings.load("function_review_dialog_show_type", "0"))) {
								RequestUtil.setReviewAvailableAtAnyInstance(
										ProxyActivity.this, "review_weather_status");
							}
						} else {
							startBootActivity(10);
						}
					} else {
						startBootActivity(10);
					}
				}
			}.run();
			break;
			
		case 16:
			// Records that the banner was tapped, then opens weather settings with type 2 and an
			// extra marking the 4x2 banner as the source.
			settings.save("request_key_widget_4x2_weather_banner_tapped", true);
			Intent weatherSettingsIntent = IntentCreater.getWeatherSettingsActivity(ProxyActivity.this, 2);
			weatherSettingsIntent.putExtra("extras_from_widget_4x2_weather_banner", true);
			startActivity(weatherSettingsIntent);
			break;
			
		case 17:
			startBootActivity(10);
			break;
		}
	}
    
    
}
