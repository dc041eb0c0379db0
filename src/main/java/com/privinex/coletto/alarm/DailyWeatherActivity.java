/*
 * Shows a reminder screen with today's or tomorrow's weather forecast and plays the ringtone, or
 * closes itself when no forecast is available. onCreate picks the day from the reminder type
 * setting and requests weather through a Weather client. The client's callback writes weatherData
 * and sets weatherReady, and onCreate polls those two fields for up to about five seconds before
 * drawing anything. onResume adds the lock-screen window flags and onPause clears them, while the
 * ringtone started in onCreate is stopped in onPause (unless the screen was off at resume) and
 * always in onDestroy.
 */
package com.privinex.coletto.alarm;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.privinex.coletto.BootActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.RingtoneUtil;

import java.util.Calendar;

public class DailyWeatherActivity extends ThemeSettableActivity {
	/**
	 * Filled by the weather callback; stays null on error, on a forecast list too short for the
	 * chosen day, or when no request is made, and onCreate only draws when it is non-null.
	 */
	private WeatherData weatherData;
	/**
	 * Set true on every callback path, or directly when no request is made; the polling loop in
	 * onCreate stops as soon as it is true.
	 */
	private boolean weatherReady;
	/**
	 * Chooses which forecast entry the list callback takes: index 1 when true, index 0 when false.
	 */
	private boolean showingTomorrow = false;
	private Ringtone ringtone = null;
	/**
	 * Screen state sampled in onResume; onPause uses it to decide whether to stop the ringtone.
	 */
	private boolean isScreenOff = false;
	/**
	 * Creation time in epoch milliseconds, compared with the tap time to log taps made within ten
	 * seconds.
	 */
	private long createdTimeMillis;
	
	@Override
	protected void onStart() {
		this.lockOnDemand = false;
		super.onStart();
	}
	@Override
	protected void onStop() {
		this.lockOnDemand = false;
		super.onStop();
	}
	
	@Override
	protected int contentViewId() {
		return R.layout.activity_daily_weather;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Recorded first so the "immediately" tap window is measured from screen creation.
        createdTimeMillis = Calendar.getInstance().getTimeInMillis();
        
        // テーマを取得
        applyTheme();

        setLockNeeds(false);
        setLockOnDemand(false);
        
        Settings settings = Settings.getInstance(getApplicationContext());
        Calendar currentDayFin = Calendar.getInstance();
        // currentDayFin starts at the beginning of today. When the reminder type is not a today
        // reminder, it is moved one day forward and showingTomorrow is set, which drives the date
        // line, the title and the forecast index.
        DateUtil.setToFirstOfDay(currentDayFin);
        if(AlarmReceiver.isTodayDailyReminder(settings.getReminderType()))
        {
        	
        }
        else
        {
            currentDayFin.add(Calendar.DATE, 1);
            showingTomorrow = true;
        }
        
        // 日付の作成と描画
        ((TextView)findViewById(R.id.daily_weather_date)).setText(DateUtil.createDateWeekStr(currentDayFin.getTimeInMillis()));
        
        // 今日の○○の文字列を変更
        TextView titleTextView = ((TextView)findViewById(R.id.daily_weather_title));
        if(showingTomorrow)
        {
        	titleTextView.setText(R.string.daily_weather_tommorow);
        }
        else
        {
        	titleTextView.setText(R.string.daily_weather_today);
        }

        this.getIntent();
		
		weatherReady = false;
		weatherData = null;
        
		// Weather is only requested when the feature is enabled, AppUtil.isLocalJPN() holds and a
		// weather code is stored; otherwise weatherReady is set at once with no data, which ends
		// in finish().
		String weatherCode = settings.load("weather_code", "");
		if(settings.load("weather_is_use", false) &&
				AppUtil.isLocalJPN() &&
				!weatherCode.equals(""))
		{
			// 天気情報取得設定が有効かつ、日本時間かつ天気地域が取得済みの場合のみ
			Weather.IWeatherDataReceiver iWeatherDataReceiver = new Weather.IWeatherDataReceiver(){
				@Override
				public void onError(WeatherException exception) {
					weatherData = null;
					weatherReady = true;
				}

				@Override
				public void onGetWeatherData(WeatherData data) {
					weatherData = data;
					weatherReady = true;
				}

				@Override
				public void onGetWeatherDataList(WeatherData[] datas) {
					// Example: with a two-entry list and showingTomorrow true, datas[1] is taken;
					// a one-entry list yields null and the screen closes.
					if(datas != null){
						if(showingTomorrow)
						{
							// 明日の天気出す場合
							if(datas.length > 1)
							{
								weatherData = datas[1];
							}
							else
							{
								weatherData = null;
							}
						}
						else
						{
							// 今日の天気出す場合								
							if(datas.length > 0)
							{
								weatherData = datas[0];
							}
							else
							{
								weatherData = null;
							}
						}
					}
					else{
						weatherData = null;
					}
					weatherReady = true;
				}
			};
			
			Weather weather = new Weather(this);
			weather.setServerPath("weather-server.example", "weather/coletto/");
			
			// Whichever receiver callback runs sets weatherReady, which ends the wait loop below.
			weather.getWeatherData(weatherCode, iWeatherDataReceiver, WeatherSettingsActivity.forecastCount, false, 2);
		}
		else
		{
			weatherReady = true;
			weatherData = null;			
		}
		// 天気情報取得待ち（最大約5秒）
		
		int i = 0;
		// Polls every 100 ms for at most 50 rounds, about five seconds; if no callback has run by
		// then, weatherReady stays false and the screen finishes.
		while(!weatherReady && i < 50){
			try {
				Thread.sleep(100);
				i++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	    // Buttons, forecast views and the ringtone are set up only when data arrived; any other
	    // outcome closes the activity without ringing.
	    if(weatherReady && weatherData != null){
			// ダイアログのボタンにイベントを登録
			ImageView imageView = (ImageView)findViewById(R.id.push_button_open_weather);
			imageView.setOnClickListener(buttonClickListener);
			
			// ダイアログのボタンにイベントを登録
			imageView = (ImageView)findViewById(R.id.push_button_close_weather);
			imageView.setOnClickListener(buttonClickListener);
	    	
			// 天気情報の描画
			// 天気のアイコン
			LinearLayout layout = (LinearLayout)findViewById(R.id.layout_weather_weather);
			((ImageView)layout.findViewById(R.id.weather)).setImageResource(weatherData.getImageId());
			
			// 最高気温
			((TextView)((LinearLayout)findViewById(R.id.layout_weather_weather)).findViewById(R.id.highs)).setText(weatherData.getTemperatureMax());
			
			// 最低気温
			((TextView)((LinearLayout)findViewById(R.id.layout_weather_weather)).findViewById(R.id.lows)).setText(weatherData.getTemperatureMin());

			// 降水確率
			((TextView)((LinearLayout)findViewById(R.id.layout_weather_weather)).findViewById(R.id.humidity)).setText(weatherData.getRainPercentage());

			// The forecast block is made visible only after its icon, high, low and rain
			// percentage are filled.
			layout.setVisibility(View.VISIBLE);
			
			this.ringtone = RingtoneUtil.getRingtone(this);
			RingtoneUtil.ringStart(this, this.ringtone, true, false);
			
			// Logs the show event through accessFirWithLag with the arguments 1 and 10*60 (600).
			this.logFirUtil.accessFirWithLag("batch_alarm_only_weather_show", 1, 10*60);
		}
		else{
			// ここにきたらエラー
			finish();
		}
    }
    
    @Override
	protected void onResume() {
		// Read before super.onResume and before FLAG_TURN_SCREEN_ON is added, so it reflects the
		// screen state in which this activity was reached.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	if (pm != null) {
    		this.isScreenOff = !pm.isScreenOn();
    	}
    	
		super.onResume();
		// スクリーンロックを消す
		Window win = getWindow();
		win.addFlags(
				  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
    
    @Override
	protected void onPause() {
		// When the screen was off at resume, the ringtone keeps playing through this pause;
		// onDestroy stops it in every case.
		if(!this.isScreenOff)
		{
			// スクリーンオフで起動した場合以外は着信音を止める
			RingtoneUtil.ringStop(this.ringtone);
		}
		super.onPause();
		Window win = getWindow();
		win.clearFlags(
				  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

    @Override
    protected void onDestroy() {
    	// Stops the ringtone unconditionally, covering a pause that skipped it.
    	RingtoneUtil.ringStop(this.ringtone);
    	super.onDestroy();
    }
    
	/**
	 * 選択された時の処理
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.push_button_open_weather:		// 開くボタンがクリックされた
				
				logFirUtil.accessFir("batch_alarm_only_weather_tap_yes");
				long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
				// Logs an extra "immediately" event when the tap comes within 10,000 ms after
				// creation; e.g. a tap 8,000 ms after creation counts, one at 12,000 ms does not.
				if(currentTimeMillis > createdTimeMillis)
				{
					if(createdTimeMillis + 10000 >= currentTimeMillis)
					{
						logFirUtil.accessFir("batch_alarm_only_weather_tap_yes_immediately");
					}
				}
				
				// リマインダーをタップしたことをわすれないようにしておく
				Settings.getInstance(DailyWeatherActivity.this).save("event_alarm_dialog_weather", true);
				
				// 開く
				Intent intent = new Intent(getApplicationContext(), BootActivity.class);
				// BootActivity opens in a new task, and finish() then removes this reminder
				// screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				
				finish();
				break;
			case R.id.push_button_close_weather:	// 閉じるボタンがクリックされた
				logFirUtil.accessFir("batch_alarm_only_weather_tap_no");
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void applyTheme() {
    	// Applies the themed background to push_background; onCreate calls this right after
    	// super.onCreate.
    	findViewById(R.id.push_background).setBackgroundResource(theme.backgroundResId);
		findViewById(R.id.push_background).invalidate();
	}
}
