/*
 * Shows a full-screen reminder listing one day's schedules with an optional weather forecast, and
 * starts a ringtone. onCreate picks today or tomorrow from the reminder type and loads that day's
 * schedules, finishing at once when there are none. Otherwise it waits briefly for weather, fills
 * up to maxRows rows padded with placeholders, shows a '+ n' ribbon for overflow and starts the
 * ringtone. weatherData and weatherReady, set by the weather callbacks, decide whether weather
 * appears, whether maxRows is 4 or 5, and which analytics events are logged. onResume and onPause
 * add and clear the lock-screen window flags, and onPause (if the screen was on) and onDestroy
 * stop the ringtone.
 */
package com.privinex.coletto.alarm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.privinex.coletto.db.SyncEventsColorDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.RingtoneUtil;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.util.Calendar;

/**
 * 今後の予定を通知アラームを受け取った際に表示するアクティビティ
 */
public class DailyReminderActivity extends ThemeSettableActivity {

    /**
     * Clears the inherited analyticsEnabled flag before the base class runs its start handling;
     * onStop does the same.
     */
    @Override
    protected void onStart() {
        analyticsEnabled = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        analyticsEnabled = false;
        super.onStop();
    }

    /**
     * Pink tint for the index marks; dimColor tints disabled alarm and memo icons and the
     * placeholder rows.
     */
    private static final int accentColor = Color.parseColor("#ff9fbc");// インデックスカラー
    private static final int dimColor = Color.parseColor("#efe8d3");// 無効の薄い色
	
	private LayoutInflater inflater;
	/**
	 * Set in onCreate when the reminder is for the next day; it selects the tomorrow title and
	 * forecast index 1.
	 */
	private boolean showingTomorrow = false;
	
	@Override
	protected int contentViewId() {
		return R.layout.activity_daily_reminder;
	}
	
	/**
	 * Started at the end of onCreate; stopped in onPause only when the screen was on at resume,
	 * and always stopped in onDestroy.
	 */
	private Ringtone ringtone = null;
	/**
	 * Captured in onResume before the window flags are added, so it reflects the screen state
	 * before this activity turned the screen on.
	 */
	private boolean screenOff = false;
    private int maxRows;
	
	 /**  天気の取得についての追加変数 */
    private boolean weatherReady;
    /**
     * Set by the weather callbacks; null when no forecast is available.
     */
    private WeatherData weatherData;
    
    private SyncEventsColorDao colorDao;
    
    /**バッチアラームの表示になった時刻*/
    private long shownAtMillis;
    
	// 「開く」「閉じる」 押した時のリスナー
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		// Each case logs an analytics event chosen by the weather state, then finishes the
		// activity, except when the weather banner was already clicked.
		public void onClick(View v) {
			
			boolean isImmediatelty = false; //即時タップの場合
			switch (v.getId()) {
			case R.id.push_button_open:
				//即時タップ
				Calendar cal = Calendar.getInstance();
				long tip = cal.getTimeInMillis();
				// A tap counts as immediate when it falls within 10 seconds after shownAtMillis:
				// if shown at 1,000,000 ms, a tap at 1,009,000 qualifies but one at 1,010,001 does
				// not.
				if(tip > shownAtMillis  && (shownAtMillis+10000) >= tip) {
					isImmediatelty = true;
				}
				// Branches on weatherReady alone, so a fetch that finished with no data still logs
				// and saves as with-weather.
				if(weatherReady) {
					logFirUtil.accessFir("batch_alarm_with_weather_tap_yes");
					if(isImmediatelty) {
						logFirUtil.accessFir("batch_alarm_with_weather_tap_yes_immediately");
					}
					
					Settings settings = Settings.getInstance(DailyReminderActivity.this);
					settings.save("event_alarm_dialog_daily_weather", true);
				}else {
					logFirUtil.accessFir("batch_alarm_no_weather_tap_yes");
					if(isImmediatelty) {
						logFirUtil.accessFir("batch_alarm_no_weather_tap_yes_immediately");
					}
					Settings settings = Settings.getInstance(DailyReminderActivity.this);
					settings.save("EVENT_ALARM_DIALOG_DAILY", true);
				}
				// Launches the main app in a new task and closes the reminder; finishing leads to
				// onDestroy, which stops the ringtone.
				Intent intent = new Intent(getApplicationContext(), BootActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				finish();
				break;
			case R.id.push_button_close:
				if(weatherReady) {
					logFirUtil.accessFir("batch_alarm_with_weather_tap_no");
				}else {
					logFirUtil.accessFir("batch_alarm_no_weather_tap_no");
				}
				finish();
				break;
			case R.id.request_daily_weather:
				// Acts only on the first click; later clicks leave the activity open and do
				// nothing.
				final boolean isDailyWeatherBannerClicked = settings.load("EVENT_DAILY_REMINDER_WEATHER_BANNER", false);
				if(!isDailyWeatherBannerClicked) {
					settings.save("EVENT_DAILY_REMINDER_WEATHER_BANNER", true);
					// Reuses the intent variable declared in the first case, which is in scope
					// across the whole switch block; it is assigned here before use.
					intent = new Intent(getApplicationContext(), WeatherSettingsActivity.class);
					intent.putExtra("extras_from_daily_reminder", true);
					startActivity(intent);

					finish();
				}
				
				break;
			}
			
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Taken first so the immediate-tap window in the click listener is measured from creation.
    	shownAtMillis = Calendar.getInstance().getTimeInMillis();

        applyTheme();
        
        setLockNeeds(false);
        setLockOnDemand(false);

        Settings s = Settings.getInstance(getApplicationContext());
     
        Calendar cal = Calendar.getInstance();
		// Local-time midnight of today; the date label, the schedule query and the holiday checks
		// all use this calendar.
		DateUtil.setToFirstOfDay(cal);
		
		colorDao = new SyncEventsColorDao(this);
        
        // 明日の通知の場合は明日に日付をオフセット
        if (!AlarmReceiver.isTodayDailyReminder(s.getReminderType())) {
           // Moves to tomorrow whenever the reminder type is not a today reminder.
           cal.add(Calendar.DATE, 1);
           showingTomorrow = true;
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.daily_reminder_schedules);

        ((TextView) findViewById(R.id.daily_reminder_date)).setText(DateUtil.createDateWeekStr(cal.getTimeInMillis()));
        TextView title = (TextView) findViewById(R.id.daily_reminder_title);
        if(showingTomorrow) {
        	title.setText(R.string.daily_reminder_tommorow);
        	
        }else {
        	title.setText(R.string.daily_reminder_today);
        }
        

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January is passed to getDailySchedule as 1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int cdow = s.getStartDayOfWeek();
        SparseArray<Schedule> schedules = new MonthSchedulesFactory(this).getDailySchedule(year, month, day, cdow);

        int length = 0;
        if (schedules != null) {
            length = schedules.size();
        }

        // With nothing to show, the activity closes before the weather fetch and before the
        // ringtone starts.
        if (length == 0) {            
            finish();

            return;
        }

        // 表示条数
        maxRows = 5;
        
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        getIntent();
        this.weatherReady = false;
        this.weatherData = null;
        
        // Weather is requested only when a non-empty weather_code is stored; otherwise the fetch
        // and the wait are skipped.
        String weather_code = s.load("weather_code", "");
        if(weather_code != null && !weather_code.equals("")) {
        	this.weatherReady =false;
			// Every callback sets weatherReady last, which ends the wait loop below; weatherData
			// stays null on error or when the chosen day is missing.
			Weather.IWeatherDataReceiver receiver = new Weather.IWeatherDataReceiver() {


				@Override
				public void onGetWeatherDataList( final WeatherData[] weather) {
					if( weather != null ) {
						// Index 1 is tomorrow's forecast and index 0 is today's; an array too
						// short for the index yields null.
						if(showingTomorrow) {
							//明日の予報
							if( weather.length > 1 )
								weatherData = weather[1];
							else
								weatherData = null;
						}else {
							//今日の予報
							if( weather.length > 0 )
								weatherData = weather[0];
							else
								weatherData = null;
						}
					} else {
						weatherData = null;

					}
					weatherReady = true;

				}
				@Override
				public void onGetWeatherData( final WeatherData weather ) {

					weatherData = weather;
					weatherReady = true;

				}
				@Override
				public void onError( WeatherException error ) {
					weatherData = null;
					weatherReady = true;
				}

			};
			Weather wi = new Weather(this);
			wi.setServerPath("weather-server.example", "weather/coletto/");
	        // Asks for WeatherSettingsActivity.forecastCount days; results arrive through the
	        // receiver above.
	        wi.getWeatherData(weather_code, receiver, WeatherSettingsActivity.forecastCount, false, 2);
 
			
			
			// Polls weatherReady every 100 ms up to 50 times, so onCreate blocks for at most about
			// 5 seconds before drawing rows; on timeout the weather block stays hidden.
			int waitCount = 0;
			// 天気の取得完了を待つ
			while(!weatherReady && waitCount < 50) {
				try {
					Thread.sleep(100);
					waitCount++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			 // 天気
            if( weatherReady && this.weatherData!=null ) {
            	
            	// 天気アイコン
                ((ImageView)((LinearLayout) findViewById(R.id.layout_weather)).findViewById(R.id.weather)).setImageResource(this.weatherData.getImageId());
                
                // 気温
                ((TextView)((LinearLayout) findViewById(R.id.layout_weather)).findViewById(R.id.highs)).setText(this.weatherData.getTemperatureMax());
                ((TextView)((LinearLayout) findViewById(R.id.layout_weather)).findViewById(R.id.lows)).setText(this.weatherData.getTemperatureMin());
                // 降水確率
                ((TextView)((LinearLayout) findViewById(R.id.layout_weather)).findViewById(R.id.humidity)).setText(this.weatherData.getRainPercentage());
                
                ((LinearLayout) findViewById(R.id.layout_weather)).setVisibility(View.VISIBLE);
                
                //天気表示の時は5つ目の予定を表示しない
                maxRows = 4;
     
                LinearLayout mLayout = (LinearLayout)findViewById(R.id.daily_reminder_schedules);
                ViewGroup.LayoutParams p = mLayout.getLayoutParams();
                int tmp = p.height;
                // Integer arithmetic: a height of 500 becomes 400, matching four rows instead of
                // five.
                p.height = ((tmp * 4)/5);//親は５だったので天気表示がある時は　４項目なので、比率は高さの比率を4/5にする


            }
          
        }

        // The show event is chosen by isWeatherShown, which requires both a finished fetch and
        // data, unlike the button handlers, which check weatherReady only.
        if(isWeatherShown()) {
        	logFirUtil.accessFirWithLag("batch_alarm_with_weather_show", 1,600);//600ミリ遅れてカウント開始
        }else {
        	logFirUtil.accessFirWithLag("batch_alarm_no_weather_show", 1,600);//600ミリ遅れてカウント開始
        }
        
        /**ここまでの天気についての追加コード  */

        int i=0;
        // A nonzero value enables hiding holiday-type schedules on days that are themselves
        // holidays.
        int integer = settings.load("schedule_holiday_show_type", 0);
        // j walks the SparseArray by key from 0 to length-1 while i counts rows actually added, so
        // skipped or null entries do not use up the maxRows slots.
        for (int j = 0; j < length && i < maxRows; j++) {

            // 期間重複しているものがあれば取得して表示
            Schedule schedule = schedules.get(j);
            
            if(schedule == null) { //nullだと NullPointerExceptionで落ちます
            	continue;
            }
            //休日を設定する場合、その日が休日なら休日と判定された予定を表示しない
            if(integer != 0){
            	
            	// On a holiday, schedules judged to be holidays are skipped without counting; on
            	// other days every schedule counts.
            	if (ScheduleDisplayUtil.isHoliday(settings, cal)) {
            		// その日が休日の場合、休日と判定された予定は表示しない
            		if (!ScheduleDisplayUtil.isHoliday(settings, cal, schedule)) {
            			i = i + 1;
            		} else {
            			continue;
            		}
            	} else {
            		i = i + 1;
            	}
            	
            }else {	
            	i = i + 1;	
            }
            
            String subject = schedule.getSubject();
            // The third string is used when non-empty; otherwise the first two are shown on two
            // lines.
            String[] str = ScheduleDisplayUtil.createDatetimeStr(this ,schedule, cal.getTimeInMillis(), DateUtil.is24HourFormat(this));
            String datetime = str[2];
            if(datetime.equals("")) {
            	datetime = str[0]+"\n"+str[1];
            }
            
            // The tint comes from schedule.getColor, given the color colorDao stores for this
            // calendar and event id.
            int col = schedule.getColor(colorDao.getColor(schedule.getCalendarId(),schedule.getEventId()));
            boolean alarm = schedule.isAlarmEnabled();
            boolean memo = schedule.hasMemo();

            View mView = inflater.inflate(R.layout.daily_reminder_row, null);
            TextView textView = (TextView)mView.findViewById(R.id.reminder_text);
            TextView dayView = (TextView) mView.findViewById(R.id.reminder_day);
            
            dayView.setText(datetime);
            textView.setText(subject);

            ImageView imageView = (ImageView)mView.findViewById(R.id.reminder_index);
            imageView.setColorFilter(col);

            ImageView alarmView = (ImageView) mView.findViewById(R.id.reminder_alarm);
            // Icons keep their layout tint when enabled and are dimmed otherwise.
            if( !alarm )
            	alarmView.setColorFilter(dimColor);
            ImageView memoView = (ImageView) mView.findViewById(R.id.reminder_memo);
            if( !memo )
            	memoView.setColorFilter(dimColor);
            
            layout.addView(mView);

        }
        // Pads with dashed placeholder rows until maxRows rows exist; for example, two shown
        // schedules with weather give two placeholders. The index mark is hidden in these rows.
        if( i < maxRows ) {

        	for( ; i<maxRows ; i++ ) {
                View mView = inflater.inflate(R.layout.daily_reminder_row, null);
                TextView textView = (TextView)mView.findViewById(R.id.reminder_text);
                textView.setText("- - - - - - - - - - - - - - - - - -");
                textView.setTextColor(dimColor);
                
                ImageView imageView = (ImageView)mView.findViewById(R.id.reminder_index);
                imageView.setColorFilter(dimColor);
                imageView.setVisibility(View.GONE);
                ImageView alarmView = (ImageView) mView.findViewById(R.id.reminder_alarm);
                alarmView.setColorFilter(dimColor);
                ImageView memoView = (ImageView) mView.findViewById(R.id.reminder_memo);
                memoView.setColorFilter(dimColor);
                
                layout.addView(mView);
        	}
        }
        
        ((ImageView) findViewById(R.id.push_button_open)).setOnClickListener(buttonClickListener);
        ((ImageView) findViewById(R.id.push_button_close)).setOnClickListener(buttonClickListener);

        // Overflow counts every schedule, including skipped or null ones: 7 schedules with maxRows
        // 4 show '+ 3'. Otherwise the ribbon is made invisible and keeps its space.
        if( length > maxRows ) {
            TextView mTextView = (TextView)findViewById(R.id.ribbon_text);
            String t = "+ " + String.valueOf(length - maxRows);
            mTextView.setText(t);
        } else {
            ViewGroup mViewGroup = (ViewGroup)findViewById(R.id.push_ribbon);
            mViewGroup.setVisibility(View.INVISIBLE);
        }



		// Started last, only after a non-empty list has been drawn.
		ringtone = RingtoneUtil.getRingtone(this);
		RingtoneUtil.ringStart(this, ringtone, true, false);
    
		  
    }

    
    @Override
    protected void onResume() {
    	// Read before super.onResume and before the window flags below can turn the screen on.
    	PowerManager manager=(PowerManager)getSystemService(Context.POWER_SERVICE);
		if (manager != null) {
			
			screenOff = !manager.isScreenOn();
	    } 
		super.onResume();
		// These flags let the reminder turn the screen on and show above the keyguard; onPause
		// clears them.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				);

    }
    
    @Override
	protected void onPause() {
    	
    	// When the activity resumed with the screen off, pausing leaves the ringtone playing;
    	// onDestroy stops it in every case.
    	if(!screenOff) {
    		RingtoneUtil.ringStop(ringtone);
    	}
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				);

	};

    @Override
    protected void onDestroy() {
    	RingtoneUtil.ringStop(ringtone);
        super.onDestroy();
    }


	@Override
	protected void applyTheme() {
		
        // The background comes from the theme's push background resource; onCreate calls this
        // after super.onCreate.
        findViewById(R.id.push_background).setBackgroundResource(theme.pushBackgroundResId); 
        findViewById(R.id.push_background).invalidate();
		
	}
    
    private boolean isWeatherShown() {
    	// True only when a fetch finished and produced data; onError or an empty result leaves it
    	// false.
    	if( this.weatherData != null && this.weatherReady) {
    		return true;
    	}else {
    		return false;
    	}
    }
}
