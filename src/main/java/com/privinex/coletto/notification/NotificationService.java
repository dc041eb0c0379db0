/*
 * Keeps an ongoing status-bar notification showing today's date, up to three of today's schedules
 * and, under a Japanese locale, the weather. onCreate registers a receiver for screen, time and
 * date events and builds the first notification. onStartCommand rebuilds it according to the
 * action, and for start and date-change commands it also arms a restart alarm three minutes ahead.
 * The receiver turns events back into startService calls and re-arms a midnight broadcast alarm,
 * so the view is redrawn when the day changes. Drawing goes into the remoteViews and notification
 * fields held by the base class, and notify and onDestroy's cancel use the same id.
 */
package com.privinex.coletto.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.DB;
import com.privinex.coletto.db.SyncEventsColorDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;
import java.util.Locale;

public class NotificationService extends NotificationServiceBase {

	private Handler handler;

	private WeatherData weatherData = null;// 天気情報
	private boolean japanLocale = false;

	@Override
	public void onCreate() {
		super.onCreate();
		
		Looper looper = Looper.getMainLooper();
		handler = new Handler(looper);

		setFilter();
		setNotificationSchedule();
	}

	// 設定で通知バーが有効な場合にサービスを起動する
	public static void startNotificationService(Context context, String action){
		// Nothing starts when Settings is null or the notification bar setting is off; the action
		// string passed here is what onStartCommand dispatches on.
		Settings settings = Settings.getInstance(context);
		if(settings!=null&&settings.load("notification_bar_is_use",false)){
			Intent intent = new Intent(context, NotificationService.class);
			intent.setAction(action);
			context.startService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onDestroy() {
		// The receiver was registered on the application context in setFilter, so it must be
		// unregistered on that same context.
		getApplicationContext().unregisterReceiver(systemEventReceiver);

		if(notificationManager != null) {
			// The cancel uses the same id as notify, so the ongoing notification goes away when
			// the service ends.
			notificationManager.cancel(R.string.notification_name);
		}
		
		super.onDestroy();
	}

	/**
	 * Forwards system events to the service as start commands instead of rebuilding here;
	 * date-changed and connectivity broadcasts reach only the trailing setDateAm call.
	 */
	private BroadcastReceiver systemEventReceiver = new BroadcastReceiver() {

		private void restartService(Context context) {
			Intent svc = new Intent(context, NotificationService.class);
			svc.setAction("action_set_schedule");
			startService(svc);
		}
		
		private void changeDateService(Context context) {
			Intent svc = new Intent(context, NotificationService.class);
			svc.setAction("action_date_change");
			startService(svc);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast received, matched or not, ends by re-arming the midnight alarm.
			String action = intent.getAction();

			// 再起動・画面ON・時刻変更などを受け取った場合
			if (Intent.ACTION_REBOOT.equals(action)
					|| Intent.ACTION_SCREEN_ON.equals(action)
					|| Intent.ACTION_BOOT_COMPLETED.equals(action)
					|| Intent.ACTION_TIME_CHANGED.equals(action)
					
				){
					restartService(context);
			}
			// This is the broadcast that setDateAm schedules, so the midnight alarm becomes an
			// action_date_change start command, which redraws and re-arms the restart alarm.
			if ("action_date_change".equals(action)
				){
					changeDateService(context);
			}
			// 日付変更のAlarmをセットする.
			setDateAm();
		}
	};

	/**
	 * 通知システムを起動する 通知をクリックすることでカレンダが起動します。
	 *
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system restarts a killed service with a null intent, which the
		// first branch handles by re-arming the alarm and redrawing.
		int ret = START_STICKY;
		Settings settings = Settings.getInstance(context);
		if (intent == null) {
			setStartServiceAlarm(settings);
			setNotificationSchedule();
		} else {
			String action = intent.getAction();
			
			// stop the service on a stop request
			if (action != null && "action_stop_service".equals(action)) {
				// The stop is requested but the method goes on, and the setting check below still
				// runs for this call.
				Intent svc = new Intent(this, NotificationService.class);
				stopService(svc);
			}
			
			// When Settings is null or the bar is disabled, any non-null intent stops the service
			// and returns START_STICKY_COMPATIBILITY instead.
			if (settings != null&&settings.load("notification_bar_is_use",false)) {
				if (action != null) {
					// Start and date-change commands also push the restart alarm forward, so while
					// the bar is enabled the service reruns about every three minutes;
					// action_set_schedule only redraws.
					if (action.equals("action_start_service") || action.equals("action_date_change")) {
						setStartServiceAlarm(settings);
						setNotificationSchedule();
					}
					if (action.equals("action_set_schedule")) {
						setNotificationSchedule();
					}
				}
			} else {
				// 通知バーが無効な場合はサービスを停止する
				Intent svc = new Intent(this, NotificationService.class);
				stopService(svc);
				ret = START_STICKY_COMPATIBILITY;
			}
		}
		return ret;
	}

	private void setNotificationSchedule() {
		// context is set by the base onCreate; while it is null nothing happens. Any exception
		// during the build is printed, and the last posted notification stays as it was.
		if (context != null) {
			try {
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				DB.ensureOpenedDB(context);
				Calendar cal = Calendar.getInstance();
				DateUtil.setToFirstOfDay(cal);
				String date = setDate(cal);
				MonthSchedulesFactory factory = new MonthSchedulesFactory(context);
				MonthSchedulesFactory.clearCache();
				SparseArray<Schedule> schedules = factory.getDailySchedule(
						cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
						cal.get(Calendar.DAY_OF_MONTH), settings.getStartDayOfWeek());
				int scheduleCount = 0;
				if (schedules != null) {
					// Counts entries found under keys 0 through size()-1 that are not null; this
					// count sets both the number of rows and the +N badge.
					for (int i = 0; i < schedules.size(); i++) {
						if (schedules.get(i) != null) {
							scheduleCount++;
						}
					}
				}

				remoteViews = new RemoteViews(getPackageName(), R.layout.notification_bar);

				if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
					japanLocale = true;
				} else {
					japanLocale = false;
				}

				// Create Weather Data or remove related views if it is not JPN.
				if (this.japanLocale == true) {
					initWeather(cal, Settings.getInstance(context));
				} else {
					weatherData = null;
				}

				remoteViews.setTextViewText(R.id.title,date);
				remoteViews.setTextViewText(R.id.notification_button,getString(R.string.settings_notification_schedule_btn));
				final int[] VIEW_CONTAINER_IDS = { R.id.schedule_container_1, R.id.schedule_container_2, R.id.schedule_container_3 };
				
				for (int i = 0; i < VIEW_CONTAINER_IDS.length; ++i) {
					remoteViews.removeAllViews(VIEW_CONTAINER_IDS[i]);
				}
				
				// Caps rows at the three containers: five schedules give viewCount 3, two give 2.
				int viewCount = (scheduleCount > VIEW_CONTAINER_IDS.length)?VIEW_CONTAINER_IDS.length:scheduleCount;
				
				if (viewCount>0){
					Schedule[] valid_schedules = new Schedule[viewCount];
					if(schedules != null){
						int schedules_index = 0;
						// Copies the first viewCount non-null entries, in key order, into a dense
						// array and stops once it is full.
						for (int i = 0; i < schedules.size(); i++) {
							if(schedules.get(i) != null){
								try{
									valid_schedules[schedules_index] = schedules.get(i);
								}catch(IndexOutOfBoundsException e){
									e.printStackTrace();
								}
								schedules_index ++;
								
								if(schedules_index == viewCount) break;
							}
						}
					}
					
					SyncEventsColorDao syncEventsColorDao = new SyncEventsColorDao(this.context);
					for (int i = 0; i < viewCount; ++i) {
						Schedule schedule = null;
		                try{
		                	schedule = valid_schedules[i];
		                }catch(IndexOutOfBoundsException e){
		                	e.printStackTrace();
		                }
		                
						if (schedule == null) {
		                	break;
		                }
		                
		                RemoteViews views = new RemoteViews(this.context.getPackageName(),
		                		 R.layout.notification_schedule); // 新しく追加したRemoteViewをインフレート
		                views.setImageViewResource(R.id.widget_schedule_background, R.drawable.widget_4x4_schedule_back_round_both);
		                // The color filter tints the rounded background with the schedule's color,
		                // worked out from a per-event color looked up by calendar and event id.
		                views.setInt(R.id.widget_schedule_background,
		        				"setColorFilter", schedule.getColor(syncEventsColorDao.getColor(schedule.getCalendarId(), schedule.getEventId())));
		        		views.setTextViewText(R.id.month_cell_schedule_text,
		        				schedule.getSubject());
		        		views.setTextColor(R.id.month_cell_schedule_text,
		        				Color.WHITE);
		                remoteViews.addView(VIEW_CONTAINER_IDS[i], views); // 子として通知バーのレイアウト内に追加
					}
				}
				
				// Schedules beyond the three rows show as a badge: five schedules give +2, while
				// three or fewer hide it with INVISIBLE, which keeps its layout space.
				final int extraViewScheduleCount = scheduleCount - VIEW_CONTAINER_IDS.length;
				if (extraViewScheduleCount > 0) {
					remoteViews.setTextViewText(R.id.schedule_extra_count,
							String.format("+%d", extraViewScheduleCount));
					remoteViews.setViewVisibility(R.id.schedule_extra_count, View.VISIBLE);
				} else {
					remoteViews.setViewVisibility(R.id.schedule_extra_count, View.INVISIBLE);
				}

				// Usable weather takes the app icon's place; otherwise the weather frame is hidden
				// and the icon is shown instead.
				if (japanLocale == true && weatherData != null) {
					if (setWeatherData() == false) {
						removeWeatherData();

						remoteViews.setViewVisibility(R.id.icon, View.VISIBLE);
						remoteViews.setImageViewResource(R.id.icon, getIconId(scheduleCount));
					} else {
						remoteViews.setViewVisibility(R.id.icon, View.GONE);
					}
				} else {
					removeWeatherData();

					remoteViews.setViewVisibility(R.id.icon, View.VISIBLE);
					remoteViews.setImageViewResource(R.id.icon, getIconId(scheduleCount));
				}

				// A new Notification is built each time, and posting it under the same id updates
				// the existing entry instead of adding another.
				notification = new Notification();
				notification.contentView = remoteViews;

				Intent intent_cal = new Intent(this.context,
						NotificationProxyActivity.class);
				// NotificationProxyActivity saves this value as app_start_notification before
				// opening the app.
				intent_cal.putExtra("app_start_notification", 500);
				// FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and refreshes
				// its extras; the code is offset by pendingIntentRequestBase from the base class.
				PendingIntent pendingCalIntent = PendingIntent
						.getActivity(
								context,
								2131230777
										+ NotificationServiceBase.pendingIntentRequestBase,
								intent_cal, PendingIntent.FLAG_UPDATE_CURRENT);

				notification.when = 0;
				notification.icon = R.drawable.ic_launcher;
				notification.flags = Notification.FLAG_ONGOING_EVENT; // ステータスバーのアイコン常時表示
				notification.contentIntent = pendingCalIntent;

				notificationManager.notify(R.string.notification_name,
						notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The weather callbacks set this, and initWeather resets it before each request and then polls
	 * it.
	 */
	boolean weatherReceived = false;

	/**
	 * 天気をセット.
	 * @return weather not empty.
	 */
	private boolean setWeatherData() {
		// Returns true only when data exists and its image is not R.drawable.cf_weather_still_get;
		// the frame is made visible here, and the caller hides it again on false.
		boolean setWeather = false;
		// 天気セット
		remoteViews.setViewVisibility(R.id.widget_weather_frame,
				View.VISIBLE);
		if (weatherData != null) {
			remoteViews.setImageViewResource(R.id.widget_weather_image,
					weatherData.getImageId());

				if(weatherData.getImageId() != R.drawable.cf_weather_still_get)
				{
					remoteViews
						.setTextViewText(R.id.widget_weather_max,
								weatherData.getTemperatureMax()
										+ context
												.getString(R.string.weather_degrees_celcius));
					remoteViews
						.setTextViewText(R.id.widget_weather_min,
								weatherData.getTemperatureMin()
										+ context
												.getString(R.string.weather_degrees_celcius));
					remoteViews
						.setTextViewText(R.id.widget_weather_rain,
								weatherData.getRainPercentage()
										+ context
												.getString(R.string.weather_rain_pertentage));
					setWeather = true;
				}
			} else {
				// Without data, the unknown-weather image and dashes fill the frame, and false is
				// returned.
				remoteViews.setImageViewResource(R.id.widget_weather_image,
						WeatherData.getWeatherUnknownId());

				remoteViews.setTextViewText(R.id.widget_weather_max, "---"
						+ context.getString(R.string.weather_degrees_celcius));
				remoteViews.setTextViewText(R.id.widget_weather_min, "---"
						+ context.getString(R.string.weather_degrees_celcius));
				remoteViews.setTextViewText(R.id.widget_weather_rain, "--"
						+ context.getString(R.string.weather_rain_pertentage));
			}
		return setWeather;
	}

	// 天気表示を隠す
	private void removeWeatherData() {
		remoteViews.setViewVisibility(R.id.widget_weather_frame, View.GONE);
	}

	/**
	 * サービスを再起動するためのアラームをセットする.
	 *
	 * @param settings
	 */
	private void setStartServiceAlarm(Settings settings) {
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier restart alarm from this
		// code, so only one is pending; the type set here takes part in intent matching too.
		if (settings != null && settings.load("notification_bar_is_use",
				false)) {
			Intent intent = new Intent(context, NotificationService.class);
			intent.setAction("action_start_service");
			intent.setType("action_start_service");

			PendingIntent pendingIntent = PendingIntent.getService(context, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// An RTC alarm does not wake the device, so it fires three minutes from now or at the
			// next wake-up after that.
			cal.add(Calendar.MINUTE, 3);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
		}
	}

	private void setDateAm() {
		// 日付が変わったタイミングで作り直したいためAlarmを設定する.
		Intent it = new Intent("action_date_change");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call moves the
		// single alarm rather than adding one.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        // Computes the next local midnight plus 1 ms: now moved one day ahead with hour, minute
        // and second zeroed, so 22:30 on one day becomes 00:00:00.001 on the next.
        cal.clear();
        cal.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        cal.add(Calendar.DAY_OF_MONTH,1);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,1);
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), pending);
	}

	private void setFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_REBOOT);
		intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
		// the midnight alarm set by setDateAm
		intentFilter.addAction("action_date_change");

		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getApplicationContext().registerReceiver(systemEventReceiver, intentFilter);
	}

	// 日付の表示文字列を作る
	private String setDate(Calendar cal) {
		// Builds yyyy/MM/dd(weekday) with zero padding: month index 2 becomes 3, and 3/10 is 0, so
		// it prints 03; day 15 gives 15/10 = 1 and gets no pad.
		StringBuffer buf = new StringBuffer();
		buf.append(cal.get(Calendar.YEAR));
		buf.append("/");
		if ((cal.get(Calendar.MONTH) + 1) / 10 < 1) {
			buf.append("0");
		}
		buf.append(cal.get(Calendar.MONTH) + 1);
		buf.append("/");
		if ((cal.get(Calendar.DAY_OF_MONTH)) / 10 < 1) {
			buf.append("0");
		}
		buf.append(cal.get(Calendar.DAY_OF_MONTH));

		buf.append("(");
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and each value maps to its weekday
		// string.
		if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
			buf.append(getResources().getString(
					R.string.settings_weekday_title_sunday));
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 2) {
			buf.append(getResources().getString(
					R.string.settings_weekday_title_monday));
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 3) {
			buf.append(getResources().getString(
					R.string.settings_weekday_title_tuesday));
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 4) {
			buf.append(getResources().getString(
					R.string.settings_weekday_title_wednesday));
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 5) {
			buf.append(getResources().getString(
					R.string.settings_weekday_title_thursday));
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 6) {
			buf.append(getResources().getString(
					R.string.settings_weekday_title_friday));
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 7) {
			buf.append(getResources().getString(
					R.string.settings_weekday_title_saturday));
		}
		buf.append(")");

		return buf.toString();
	}

	// アイコンを返す
	private int getIconId(int scheduleCount) {
		// The launcher icon is returned for any scheduleCount.
		int id = R.drawable.ic_launcher;

		return id;
	}

	/**
	 * 天気を取得する.
	 * @param target_cal
	 * @param settings
	 */
	private void initWeather(Calendar target_cal, Settings settings) {
		// Both fields are cleared first, so an early return leaves no weather and the caller hides
		// the frame.
		weatherData = null;
		weatherReceived = false;

		if (AppUtil.isLocalJPN() == false || settings.load("weather_is_use", false) == false) {
			return;
		}
		Calendar today_cal = Calendar.getInstance();
		DateUtil.setToFirstOfDay(today_cal);
		long today_time = today_cal.getTimeInMillis();
		long target_time = target_cal.getTimeInMillis();
		final int diff_days = DateUtil.getDateDiff(today_time, target_time);
		String code = settings.load("weather_code", "");
		// Only targets from today through six days ahead, with a non-empty saved weather code,
		// lead to a request.
		if(today_time > target_time || diff_days < 0 || diff_days >= 7
				|| code == null || code.equals("")){
			return;
		}
		Weather.IWeatherDataReceiver receiver = new Weather.IWeatherDataReceiver(){
			@Override
			public void onGetWeatherDataList(WeatherData[] datas) {
				if(datas != null && datas.length > 0){
					weatherData = datas[0];
				}else{
					weatherData = null;
				}
				weatherReceived = true;
			}

			@Override
			public void onGetWeatherData(WeatherData data) {
				weatherData = data;

				weatherReceived = true;
			}

			@Override
			public void onError(WeatherException e) {
				weatherData = null;
				weatherReceived = true;
			}
	    };
		Weather weather = new Weather(context);
		weather.setServerPath("calendar-apps.weltalin.co.jp", "weather/coletto/");
		// The third argument is the hours the cached forecast stays valid, as the other callers pass it.
		weather.getWeatherData(code, receiver, WeatherSettingsActivity.forecastCount, false,
								target_cal.get(Calendar.YEAR),
								target_cal.get(Calendar.MONTH)+1,
								target_cal.get(Calendar.DAY_OF_MONTH));

	    // 天気の受信を待つ.
		int wait_cnt = 0;
	    // Blocks the calling thread in 100 ms steps until a callback sets weatherReceived or 50
	    // tries pass, about five seconds at most; on timeout weatherData stays null unless a late
	    // callback fills it.
	    while(!weatherReceived && wait_cnt < 50){
	    	try {
				Thread.sleep(100);
				wait_cnt++;
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
}
