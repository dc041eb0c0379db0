/*
 * Builds the RemoteViews content of a 4x2 calendar widget. It has a header with the date and time
 * drawn from digit images, a strip of seven day cells with up to four schedule rows each, and a
 * footer of shortcut buttons. The constructor clears the month schedule cache and then fills the
 * grid, the header and the footer, in that order. The locale and the weather settings pick one of
 * three header modes: memo, weather forecast or weather banner. getLayoutId, setHeader and
 * setFooter branch on the same settings, so they must change together. Each clickable area set
 * here gets a PendingIntent built from a widget proxy intent with its own request code.
 */
package com.privinex.coletto.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.privinex.coletto.R;
import com.privinex.coletto.db.BackgroundColorDao;
import com.privinex.coletto.db.NoteDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.util.Calendar;

/** カレンダーウィジェットサイズ4x2のView. */
public class CalendarWidget4x2View extends ACalendarWidgetCommonView {
	/** 各日付セルの配置先ID. */
	private static final int monthCellAreaIds[] = new int[] {
		R.id.month_cell_area_1_1,
		R.id.month_cell_area_1_2,
		R.id.month_cell_area_1_3,
		R.id.month_cell_area_1_4,
		R.id.month_cell_area_1_5,
		R.id.month_cell_area_1_6,
		R.id.month_cell_area_1_7,
	};
	/**
	 * Shared between setWidgetWeather and the receiver callbacks it creates. The callbacks store
	 * the result and set weatherLoaded, and onError also sets weatherFailed. setWidgetWeather
	 * resets all three before a request and polls weatherLoaded afterwards.
	 */
	private WeatherData weatherData;
    private boolean weatherLoaded;
    private boolean weatherFailed;
    private final int layoutId = R.layout.widget_4x2;
    private final int weatherLayoutId = R.layout.widget_4x2_weather;

    /**
     * Queried once per day cell for a per-date background color; it is created before
     * setGridCalendar runs, because that method needs it.
     */
    BackgroundColorDao backgroundColorDao;

    /** コンストラクタ.
	 * @param context コンテキスト
	 */
	public CalendarWidget4x2View(Context context){
		super(context);

		// 背景色dao
		backgroundColorDao = new BackgroundColorDao(context);

	    // スケジュールのキャッシュをクリア
		MonthSchedulesFactory factory = new MonthSchedulesFactory(this.context);
		// Runs before setGridCalendar, so the daily schedules are read only after this factory's
		// cache has been cleared.
		factory.clearCache();

	    // The grid, header and footer are filled in this order.
	    setGridCalendar();
		setHeader();
		setFooter();
	}
	
	/** ヘッダーの設定*/
	@Override
	protected void setHeader() {
		// 日付の設定
		setWidgetDate();
		// 時間の設定
		setWidgetTime();
		// メモの設定
		if(!AppUtil.isLocalJPN()){
		    // Outside the Japanese locale the header shows the memo whatever the weather settings
		    // say.
		    setWidgetNote();
		}
		else{
			// With weather enabled, the forecast is fetched and shown; setWidgetWeather can block
			// for about five seconds while it waits.
			if(settings.load("weather_is_use", false)){
			    // 天気情報の設定
			    setWidgetWeather();
			}
			else{
				// While the banner has not been tapped, it replaces the memo; once tapped, the
				// header falls back to the memo. getLayoutId makes the same decision when it picks
				// the weather layout.
				if(!settings.load("request_key_widget_4x2_weather_banner_tapped", false)){
				    // 天気情報バナーの設定
				    setWidgetWeatherBanner();
				}
				else{
					setWidgetNote();
				}
			}
		}
	}
	
	/** フッターの設定*/
	@Override
	protected void setFooter() {
		// footer
		remoteViews.setInt(R.id.widget_4x2_footer_button_add, "setBackgroundResource",
				R.drawable.widget_4x2_footer_button_add);
		remoteViews.setInt(R.id.widget_4x2_footer_button_apps, "setBackgroundResource",
				R.drawable.widget_4x2_footer_button_apps);
		remoteViews.setInt(R.id.widget_4x2_footer_button_diary, "setBackgroundResource",
				R.drawable.widget_4x2_footer_button_diary);
		remoteViews.setInt(R.id.widget_4x2_footer_button_diary_word, "setBackgroundResource",
				R.drawable.widget_4x2_button_word_diary);

		// 今日の日付を取得
		Calendar calendar = Calendar.getInstance();
		// This local calendar shadows the calendar field, so the add button always passes midnight
		// of the current day.
		DateUtil.setToFirstOfDay(calendar);
		// 予定の追加ボタンを選択時のIntentの設定
    	Intent i = IntentCreater.getWidgetProxyIntent(context, 13);
    	i.putExtra("extras_date_milis_key", calendar.getTimeInMillis());
    	i.putExtra("extras_from_key", "extras_from_widget_4x2");
		remoteViews.setOnClickPendingIntent(R.id.widget_4x2_footer_button_add, PendingIntent.getActivity(context, 1062, i, PendingIntent.FLAG_UPDATE_CURRENT));
		
		// アプリ一覧ボタン選択時のIntentの設定
		i = IntentCreater.getWidgetProxyIntent(context, 11);
		i.putExtra("extras_from_key", "extras_from_widget_4x2");
		remoteViews.setOnClickPendingIntent(R.id.widget_4x2_footer_button_apps, PendingIntent.getActivity(context, 1063, i, PendingIntent.FLAG_UPDATE_CURRENT));

		// 日記ボタン選択時のIntentの設定
		i = IntentCreater.getWidgetProxyIntent(context, 12);
		// this.calendar is needed because the local variable above shadows the field; the diary
		// opens on the field's date rather than on today.
		i.putExtra("extras_diary_date_millis_key", this.calendar.getTimeInMillis());
		i.putExtra("extras_from_key", "extras_from_widget_4x2");

		remoteViews.setOnClickPendingIntent(R.id.widget_4x2_footer_button_diary, PendingIntent.getActivity(context, 1064, i, PendingIntent.FLAG_UPDATE_CURRENT));
		
		// With weather on, or with the banner still untapped, the memo view is filled here as well
		// and the apps label has no icon. Once the banner is tapped, the label shows its icon.
		// Unlike setHeader, there is no locale check here.
		if(settings.load("weather_is_use", false)){
		    setWidgetNote();
		    remoteViews.setInt(R.id.widget_4x2_footer_button_apps_word, "setBackgroundResource",
				R.drawable.widget_4x2_button_word_app_no_icon);
		}
		else{
			if(!settings.load("request_key_widget_4x2_weather_banner_tapped", false)){
			    setWidgetNote();
			    remoteViews.setInt(R.id.widget_4x2_footer_button_apps_word, "setBackgroundResource",
				    R.drawable.widget_4x2_button_word_app_no_icon);
			}
			else{
				remoteViews.setInt(R.id.widget_4x2_footer_button_apps_word, "setBackgroundResource",
				    R.drawable.widget_4x2_button_word_app);
			}
		}

	}
	
	/** 日付表示部分の設定.*/
	@Override
	protected void setGridCalendar() {
		// Starts from the current moment, not from the calendar field, and keeps its time of day.
		// Cell x shows today plus x days: cell 0 is today and cell 6 is six days later.
		Calendar focusDay = Calendar.getInstance();
		setGridCalendarWeekdays();
		MonthSchedulesFactory schedulesFactory = new MonthSchedulesFactory(this.context);
		for(int x = 0; x < 7; x++){
			// The month is passed 1-based. setGridCalendarCellLayout reads the returned
			// SparseArray by keys 0 to size()-1.
			SparseArray<Schedule> monthlySchedules = schedulesFactory.getDailySchedule(
					focusDay.get(focusDay.YEAR), focusDay.get(focusDay.MONTH) + 1, focusDay.get(focusDay.DATE)
					, settings.getStartDayOfWeek());
			// The fourth argument is the weekday of the calendar field. The cell layout compares
			// each cell's weekday against it to decide where a continued multi-day bar repeats its
			// subject in white.
			setGridCalendarCellLayout(x, focusDay, monthlySchedules, calendar.get(Calendar.DAY_OF_WEEK));
			focusDay.add(Calendar.DATE, 1);
		}
		
		// 月間カレンダー選択時のIntentの設定
    	Intent i = IntentCreater.getWidgetProxyIntent(context, 10);
		// The whole calendar strip opens the same proxy target (code 10) as the header date and
		// time, under its own request code.
		remoteViews.setOnClickPendingIntent(R.id.widget_4x2_calendar, PendingIntent.getActivity(context, 1060, i, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	/** 本文部分の設定.*/
	@Override
	protected void setContentsBoard() {
		// 4x2は本文部分をもたない
	}
	
	/** 選択された種類に応じたLayoutIdを取得する.
	 * @return layoutId
	 */
	@Override
	protected int getLayoutId() {
		int layout_id = R.layout.widget_4x2;
		// Besides choosing the layout, this writes three WidgetPref flags that name the header
		// mode; on every path exactly one of weather, banner or memo is true.
		WidgetPref widgetPref = new WidgetPref(context);
		// Mirrors the branches of setHeader, so the chosen layout holds the views that setHeader
		// fills: weather and banner use the weather layout, memo uses the base layout.
		if(!AppUtil.isLocalJPN()){
			widgetPref.setPreferenceBoolean("event_widget_4x2_weather_user", false);
			widgetPref.setPreferenceBoolean("event_widget_4x2_weather_banner_user", false);
			widgetPref.setPreferenceBoolean("event_widget_4x2_memo_user", true);
		}
		else{
			if(settings.load("weather_is_use", false)){
				widgetPref.setPreferenceBoolean("event_widget_4x2_weather_user", true);
				widgetPref.setPreferenceBoolean("event_widget_4x2_weather_banner_user", false);
				widgetPref.setPreferenceBoolean("event_widget_4x2_memo_user", false);
				layout_id = R.layout.widget_4x2_weather;
			}
			else{
				if(!settings.load("request_key_widget_4x2_weather_banner_tapped", false)){
					widgetPref.setPreferenceBoolean("event_widget_4x2_weather_user", false);
					widgetPref.setPreferenceBoolean("event_widget_4x2_weather_banner_user", true);
					widgetPref.setPreferenceBoolean("event_widget_4x2_memo_user", false);
					layout_id = R.layout.widget_4x2_weather;
				}
				else{
					widgetPref.setPreferenceBoolean("event_widget_4x2_weather_user", false);
					widgetPref.setPreferenceBoolean("event_widget_4x2_weather_banner_user", false);
					widgetPref.setPreferenceBoolean("event_widget_4x2_memo_user", true);
				}
			}
		}

		return layout_id;
	}
	

	/** Sets date. */
	private void setWidgetDate() {
		// 表示日付に設定
		// 日付画像(0～9)
		int[] imgIds = {R.drawable.widget_4x2_day_0, R.drawable.widget_4x2_day_1,
			R.drawable.widget_4x2_day_2, R.drawable.widget_4x2_day_3,
			R.drawable.widget_4x2_day_4, R.drawable.widget_4x2_day_5,
			R.drawable.widget_4x2_day_6, R.drawable.widget_4x2_day_7,
			R.drawable.widget_4x2_day_8, R.drawable.widget_4x2_day_9,};
		// Each number is split into tens and ones images with a leading zero: month 3 gives
		// imgIds[0] and imgIds[3], and date 25 gives imgIds[2] and imgIds[5].
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		int dayweek = calendar.get(Calendar.DAY_OF_WEEK);
		// 月 
		remoteViews.setInt(R.id.widget_4x2_header_date_x000, "setBackgroundResource", imgIds[(int)(month / (int)10)]);
		remoteViews.setInt(R.id.widget_4x2_header_date_0x00, "setBackgroundResource", imgIds[(month % 10)]);
		// / 
		remoteViews.setInt(R.id.widget_4x2_header_date_separater, "setImageResource", R.drawable.widget_4x2_day_slash);
		// 日 
		remoteViews.setInt(R.id.widget_4x2_header_date_00x0, "setBackgroundResource", imgIds[(int)(date / (int)10)]);
		remoteViews.setInt(R.id.widget_4x2_header_date_000x, "setBackgroundResource", imgIds[(date % 10)]);
		// 曜日
		// 曜日画像
		int[] imgIdsDay = {R.drawable.widget_4x2_week_7, R.drawable.widget_4x2_week_1,
			R.drawable.widget_4x2_week_2, R.drawable.widget_4x2_week_3,
			R.drawable.widget_4x2_week_4, R.drawable.widget_4x2_week_5,
			R.drawable.widget_4x2_week_6};
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the array
		// index: Sunday selects week_7, Monday week_1 and Saturday week_6.
		remoteViews.setInt(R.id.widget_4x2_header_day_of_the_week, "setBackgroundResource", imgIdsDay[(int)(dayweek - 1)]);
		
		// 日付時刻/曜日選択時のIntentの設定
		Intent i = IntentCreater.getWidgetProxyIntent(context, 10);
		// The date block and the time block share one intent but use different request codes, 1058
		// and 1059.
		remoteViews.setOnClickPendingIntent(R.id.widget_date_day_of_week_set, PendingIntent.getActivity(context, 1058, i, PendingIntent.FLAG_UPDATE_CURRENT));
		remoteViews.setOnClickPendingIntent(R.id.widget_4x2_header_time, PendingIntent.getActivity(context, 1059, i, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	/** Sets time. */
	private void setWidgetTime() {
		// 表示時間に設定
		// 時間画像(0～9)
		int[] imgIds = {R.drawable.widget_4x2_time_0, R.drawable.widget_4x2_time_1,
			R.drawable.widget_4x2_time_2, R.drawable.widget_4x2_time_3,
			R.drawable.widget_4x2_time_4, R.drawable.widget_4x2_time_5,
			R.drawable.widget_4x2_time_6, R.drawable.widget_4x2_time_7,
			R.drawable.widget_4x2_time_8, R.drawable.widget_4x2_time_9,};
		// Uses the current clock in 24-hour form rather than the calendar field. For example,
		// 09:05 gives hour digits 0 and 9 and minute digits 0 and 5.
		Calendar cl = Calendar.getInstance();
		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int minute = cl.get(Calendar.MINUTE);
		// 時 
		remoteViews.setInt(R.id.widget_4x2_header_time_x000, "setBackgroundResource", imgIds[(int)(hour / (int)10)]);
		remoteViews.setInt(R.id.widget_4x2_header_time_0x00, "setBackgroundResource", imgIds[(hour % 10)]);
		// : 
		remoteViews.setInt(R.id.widget_4x2_header_time_separater, "setImageResource", R.drawable.widget_4x2_time_colon);
		// 分 
		remoteViews.setInt(R.id.widget_4x2_header_time_00x0, "setBackgroundResource", imgIds[(int)(minute / (int)10)]);
		remoteViews.setInt(R.id.widget_4x2_header_time_000x, "setBackgroundResource", imgIds[(minute % 10)]);
	}	

	/** ヘッダーへの書き込み(メモ).*/
	private void setWidgetNote(){
		// ヘッダーにメモ内容を設定
		NoteDao noteDao = new NoteDao(context);
		remoteViews.setTextViewText(R.id.widget_4x2_header_memo, noteDao.getGlobalMemoBody());
		remoteViews.setInt(R.id.widget_4x2_header_memo, "setBackgroundResource",
				R.drawable.widget_4x2_note_backgrounf);

		// メモ(ヘッダー)選択時のIntentの設定
		Intent i = IntentCreater.getWidgetProxyIntent(context, 14);
		i.putExtra("extras_from_key", "extras_from_widget_4x2");
		remoteViews.setOnClickPendingIntent(R.id.widget_4x2_header_memo, PendingIntent.getActivity(context, 1061, i, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	/** 天気表示を行う.（日本限定）*/
	private void setWidgetWeather(){
		// Reset before each request, so values left from an earlier call can't end the wait loop
		// or pick a display branch.
		weatherLoaded = false;
		weatherFailed = false;
		weatherData = null;
		String woeid = settings.load("weather_code", "");
    	// The settings and locale are checked again here. An empty weather code skips the request,
    	// and the else branch marks the load done with no data. The wait then ends at once,
    	// neither display branch runs, and the weather views stay as the layout has them.
    	if(settings.load("weather_is_use", false) &&
    			AppUtil.isLocalJPN() &&
    			woeid != null && (!woeid.equals(""))){
    		Weather.IWeatherDataReceiver receiver = new Weather.IWeatherDataReceiver(){
				@Override
				public void onGetWeatherDataList(WeatherData[] weatherDataList) {
					// A null or empty list counts as loaded with no data, which skips both display
					// branches.
					if(weatherDataList != null && weatherDataList.length > 0){
						weatherData = weatherDataList[0];
					}else{
						weatherData = null;
					}
					weatherLoaded = true;
				}

				@Override
				public void onGetWeatherData(WeatherData weatherData) {
					CalendarWidget4x2View.this.weatherData = weatherData;
					weatherLoaded = true;
				}

				@Override
				public void onError(WeatherException e) {
					// Stores a placeholder made of '---' strings and the saved weather code, so
					// weatherData is not null when the failure branch calls getImageId.
					weatherData = new WeatherData("","","","---","---","---","", settings.load("weather_code", ""));
					weatherLoaded = true;
					weatherFailed = true;
				}
    		};

			Weather weather = new Weather(context);
			weather.setServerPath("forecast-host.example", "weather/coletto/");
			// Whichever callback the library invokes sets weatherLoaded, and the loop below polls
			// that flag.
			weather.getWeatherData(woeid, receiver, WeatherSettingsActivity.forecastCount, false);
    	}
    	else{
    		weatherLoaded = true;
    		weatherData = null;
    	}
    	
    	// 取得完了を最大約5秒待つ
    	int count = 0;
        // Sleeps 100 ms per pass while count runs from 0 to 50: at most 51 sleeps, about 5.1
        // seconds, on the calling thread. If no callback has fired by then, neither branch below
        // runs.
        while(!weatherLoaded && count <= 50){
        	try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			count++;
		}
        // 天気情報の取得に失敗
        if(weatherFailed){
			// Failure is checked first and shows only the placeholder's image. The temperature
			// texts stay unchanged, and taps go to proxy code 17 instead of 15.
			remoteViews.setViewVisibility(R.id.widget_4x2_header_weather, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.widget_4x2_header_weather_dummy, View.GONE);
			remoteViews.setInt(R.id.weather, "setImageResource",
					weatherData.getImageId());

        	Intent i = IntentCreater.getWidgetProxyIntent(context, 17);
            remoteViews.setOnClickPendingIntent(R.id.widget_4x2_header_weather, PendingIntent.getActivity(context, 1067, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // 天気情報の取得に成功
        else if(weatherLoaded && weatherData != null){
			remoteViews.setViewVisibility(R.id.widget_4x2_header_weather, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.widget_4x2_header_weather_dummy, View.GONE);
			remoteViews.setInt(R.id.weather, "setImageResource",
					weatherData.getImageId());
			// The maximum and minimum temperatures and the rain percentage are passed as strings
			// to the highs, lows and humidity views.
			remoteViews.setTextViewText(R.id.highs, weatherData.getTemperatureMax());
			remoteViews.setTextViewText(R.id.lows, weatherData.getTemperatureMin());
			remoteViews.setTextViewText(R.id.humidity, weatherData.getRainPercentage());

        	Intent i = IntentCreater.getWidgetProxyIntent(context, 15);
            remoteViews.setOnClickPendingIntent(R.id.widget_4x2_header_weather, PendingIntent.getActivity(context, 1065, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
	}
	
	/** 天気情報バナーの設定.*/
	private void setWidgetWeatherBanner(){
		// Banner mode hides the real weather area and shows the dummy view, which is the only view
		// here that gets a click intent (code 16).
		remoteViews.setViewVisibility(R.id.widget_4x2_header_weather, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_4x2_header_weather_dummy, View.VISIBLE);
		
	 	Intent i = IntentCreater.getWidgetProxyIntent(context, 16);
        remoteViews.setOnClickPendingIntent(
        		R.id.widget_4x2_header_weather_dummy,
        		PendingIntent.getActivity(context, 1066, i, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/** 日付の枠（月間スケジュールのセルの設定）.
	 * @param cellX 位置(x)
	 * @param date 表示する日付
	 * @param schedules 表示するスケジュールのリスト
	 * @param startDayOfWeek 週の初めのID
	 */
	private void setGridCalendarCellLayout(int cellX, Calendar date, SparseArray<Schedule> schedules, int startDayOfWeek) {
		// A copy truncated to midnight is used for the holiday lookup, leaving the caller's date
		// untouched; that date keeps its time of day.
		Calendar cloneDate = Calendar.getInstance();
		cloneDate.setTimeInMillis(date.getTimeInMillis());
		DateUtil.setToFirstOfDay(cloneDate);
		Theme theme = Theme.getTheme(settings.getTheme());

		// Each cell is a fresh RemoteViews built from month_cell and placed into its slot at the
		// end.
		RemoteViews button = new RemoteViews(context.getPackageName(), R.layout.month_cell);
		boolean isSetBgColor = false;

		// 背景色取得
		long bgColorId = backgroundColorDao.getIdByDate(date.getTimeInMillis());
		// 背景色を設定
		if(bgColorId != -1){
			// A value of -1 from either lookup means the date has no stored color; then
			// isSetBgColor stays false and the cell is made transparent below.
			int bgColor = backgroundColorDao.getColorById(bgColorId);
			if(bgColor != -1){
				button.setInt(R.id.root_view, "setBackgroundColor", bgColor);	
				isSetBgColor = true;
			}
		}
		// 背景色を未設定の場合、透過色を設定
		if(!isSetBgColor){
			button.setInt(R.id.root_view, "setBackgroundColor", Color.TRANSPARENT);	
		}

		// 日付部ボタン作成
		if(date.get(Calendar.MONTH) + 1 != calendar.get(Calendar.MONTH) + 1){
			// Only the months are compared, not the years. For a date outside the field's month,
			// the first day shows as month/day, such as '4/1', and other days show the plain
			// number.
			if(date.get(Calendar.DATE) == 1){
				// 1日だったら「月/日」で表示
				button.setTextViewText(R.id.calendar_month_date, String.valueOf(date.get(Calendar.MONTH) + 1) + "/" + String.valueOf(date.get(Calendar.DATE)));
			}
			else{
				button.setTextViewText(R.id.calendar_month_date, String.valueOf(date.get(Calendar.DATE)));
			}
		}
		else{
			button.setTextViewText(R.id.calendar_month_date, String.valueOf(date.get(Calendar.DATE)));
		}
		// Color priority: the calendar field's date gets white text on the theme's today color,
		// then holidays get coral, then days off (sky blue on Saturday, coral otherwise), and
		// everything else gets black.
		if(DateUtil.isSameDate(calendar, date)){
			button.setTextColor(R.id.calendar_month_date, Color.WHITE);
			button.setInt(R.id.calendar_month_date, "setBackgroundColor", theme.getMonthTodayCellDateBackColor(context));
		}else
			if(settings.isHoliday(cloneDate.getTimeInMillis())){
				button.setTextColor(R.id.calendar_month_date, Defines.colorCoral);
			}
			else if(settings.isDayOff(date)){
				if(date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
					button.setTextColor(R.id.calendar_month_date, Defines.colorSkyBlue);
				else
					button.setTextColor(R.id.calendar_month_date, Defines.colorCoral);
			}
			else{
				button.setTextColor(R.id.calendar_month_date, Defines.colorBlack);
			}
		// スケジュール部を作成
    	if(schedules != null){
    		// 祝日の場合、祝日スケジュールを表示する設定かどうか
    		int holidayType = settings.load("schedule_holiday_show_type", 0);
    		// type selects the value passed to setScheduleView in the all-day and same-day
    		// switches below.
    		int type = settings.load("schedule_show_type", 0);
    		boolean isHoliday = ScheduleDisplayUtil.isHoliday(settings, date);
			// Rows skipped as holidays are counted so they don't use up the row limit.
			int hiddenCount = 0;
    		// SparseArray.get takes a key, not an index, so this walks keys 0 to size()-1; any
    		// absent key yields null and is drawn as a blank row.
    		for(int i=0; i<schedules.size(); i++){
    			// スケジュール表示の上限を超えたら、以降は表示しない
    			if(i-hiddenCount > 3){
    				// Stops once i minus the hidden rows exceeds 3, so at most four rows are
    				// added. For example, with one hidden row, i runs to 4 and i = 5 breaks.
    				break;
    			}
    			Schedule schedule = schedules.get(i);
    			if(schedule == null){
    				// 予定がない行は空の透過テキストで埋める
					RemoteViews rvSchedule = new RemoteViews(context.getPackageName(), R.layout.month_cell_schedule);
	        		rvSchedule.setTextViewText(R.id.month_cell_schedule_text, "");
	        		rvSchedule.setTextColor(R.id.month_cell_schedule_text, Defines.colorTransparentWhite);
	    			button.addView(R.id.month_cell_schedule_container, rvSchedule);
    			}
    			else if(holidayType == 1 && isHoliday &&
    					ScheduleDisplayUtil.isHoliday(settings, date, schedule)){
    				// With holiday display type 1 on a holiday, holiday schedules are left out
    				// entirely and don't count toward the limit.
    				hiddenCount++;
    				continue;
    			}
    			else{
					RemoteViews rvSchedule = new RemoteViews(context.getPackageName(), R.layout.month_cell_schedule);

	    			String subject = schedule.getSubject();
	    			if(subject == null)	subject = "";
	    			// Subjects are cut to four characters, so 'Meeting' becomes 'Meet'.
	    			if(subject.length() > 4) subject = subject.substring(0, 4);
	    			rvSchedule.setTextViewText(R.id.month_cell_schedule_text, subject);

					Calendar startDatetime = Calendar.getInstance();
					startDatetime.setTimeInMillis(schedule.getStartDatetime());
					DateUtil.setToFirstOfDay(startDatetime);
					Calendar endDatetime = Calendar.getInstance();
					endDatetime.setTimeInMillis(schedule.getEndDatetime());
					DateUtil.setToFirstOfDay(endDatetime);
					
					// Both ends are truncated to midnight before subtracting. An all-day event
					// from midnight on the 10th to midnight on the 11th gives 24 hours and is
					// shown as single-day. One that ends at midnight on the 12th gives 48 hours
					// and takes the multi-day path.
					long multiday = endDatetime.getTimeInMillis() - startDatetime.getTimeInMillis();
	    			// 終日で、24時間以下のみ終日表示
	    			if(schedule.isAllDay() && multiday <= DateUtil.hoursToMilliseconds(24)){
	    				// For all-day schedules, types 0 and 2 pass 3 and types 1 and 3 pass 10;
	    				// any other type leaves the row with only its subject text.
	    				switch (type) {
	    				case 0:
	    					setScheduleView(rvSchedule, schedule, 3);
							break;
	    				case 1:
	    					setScheduleView(rvSchedule, schedule, 10);
	    					break;
						case 2:
							setScheduleView(rvSchedule, schedule, 3);
							break;
						case 3:
							setScheduleView(rvSchedule, schedule, 10);
							break;
						default:
							break;
				}
	        		}
					// 日付を跨ぐ複数日の予定は連続して表示する
					else if(!DateUtil.isSameDate(startDatetime, endDatetime)){
	    				// スケジュールの開始日
	    				if(DateUtil.isSameDate(date, startDatetime)){
							// The start cell shows the left rounded piece in the schedule's color
							// and hides the other three pieces.
							rvSchedule.setTextColor(R.id.month_cell_schedule_text, Color.WHITE);
							rvSchedule.setImageViewResource(R.id.month_cell_schedule_background_margin_left, R.drawable.schedule_back_round_left);
							rvSchedule.setInt(R.id.month_cell_schedule_background_margin_left, "setColorFilter",
									schedule.getColor(colorDao.getColor(schedule.getCalendarId(), schedule.getEventId())));
							rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_fill, View.INVISIBLE);
							rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_margin_left, View.VISIBLE);
							rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_margin_right, View.INVISIBLE);
							rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_margin_both, View.INVISIBLE);
	    				}
	    				else{
	    					boolean isEndDay = false;
	    					// date keeps the current time of day. Take an all-day event whose end
	    					// truncates to midnight on the 11th: the cell for the 10th at 09:00
	    					// gives 15 hours, under 24, so it is the end day. The cell for the 9th
	    					// gives 39 hours, so it counts as a middle day. Timed schedules just
	    					// compare calendar dates.
	    					if(schedule.isAllDay() && (endDatetime.getTimeInMillis() -
	    							date.getTimeInMillis() < DateUtil.hoursToMilliseconds(24))){
	    						isEndDay = true;
	    					}
	    					else if(!schedule.isAllDay() && DateUtil.isSameDate(date, endDatetime)){
	    						isEndDay = true;
	    					}
	    					// 終了日
	    					if(isEndDay){
	    						// 週の初めの場合白文字に設定
	    	    				if(date.get(Calendar.DAY_OF_WEEK) == startDayOfWeek)
		    						rvSchedule.setTextColor(R.id.month_cell_schedule_text, Color.WHITE);
	    						else
		    						rvSchedule.setTextColor(R.id.month_cell_schedule_text, Color.TRANSPARENT);
	    						// On later days the subject is transparent so the bar reads as one
	    						// piece. The cell whose weekday equals startDayOfWeek repeats the
	    						// subject in white.
	    						rvSchedule.setImageViewResource(R.id.month_cell_schedule_background_margin_right, R.drawable.schedule_back_round_right);
	    						rvSchedule.setInt(R.id.month_cell_schedule_background_margin_right, "setColorFilter",
	    								schedule.getColor(colorDao.getColor(schedule.getCalendarId(), schedule.getEventId())));
	    						rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_fill, View.INVISIBLE);
	    						rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_margin_left, View.INVISIBLE);
	    						rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_margin_right, View.VISIBLE);
	    						rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_margin_both, View.INVISIBLE);
	    					}
	    					// 途中日
	    					else{
	    						// 週の初めの場合白文字に設定
	    	    				if(date.get(Calendar.DAY_OF_WEEK) == startDayOfWeek)
		    						rvSchedule.setTextColor(R.id.month_cell_schedule_text, Color.WHITE);
	    						else
		    						rvSchedule.setTextColor(R.id.month_cell_schedule_text, Color.TRANSPARENT);
	    						// Middle days use the square-ended fill piece, so the start,
	    						// middle and end cells join into one bar with rounded ends.
	    						rvSchedule.setImageViewResource(R.id.month_cell_schedule_background_fill, R.drawable.schedule_back_round_none);
	    						rvSchedule.setInt(R.id.month_cell_schedule_background_fill, "setColorFilter",
	    								schedule.getColor(colorDao.getColor(schedule.getCalendarId(), schedule.getEventId())));
	    						rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_fill, View.VISIBLE);
	    						rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_margin_left, View.INVISIBLE);
	    						rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_margin_right, View.INVISIBLE);
	    						rvSchedule.setViewVisibility(R.id.month_cell_schedule_background_margin_both, View.INVISIBLE);
	    					}
	    				}
	        		}
	        		// 同日内の予定
	        		else{
	    				// Same-day schedules use a different mapping: type 0 passes 10, types 1
	    				// and 2 pass 3, and type 3 passes 10.
	    				switch (type) {
	    				case 0:
	    					setScheduleView(rvSchedule, schedule, 10);
	    					break;
	    				case 1:
	    					setScheduleView(rvSchedule, schedule, 3);
	    					break;
	    				case 2:
	    					setScheduleView(rvSchedule, schedule, 3);
	    					break;
	    				case 3:
	    					setScheduleView(rvSchedule, schedule, 10);
	    					break;
	    				default:
	    					break;
	    				}
	        		}
	    			button.addView(R.id.month_cell_schedule_container, rvSchedule);
    			}
        	}
    		// The more-schedules icon is made invisible on both paths, even when the row limit cut
    		// rows off.
    		button.setViewVisibility(R.id.calendar_month_cell_more_schedule_icon, View.INVISIBLE);
    	}
    	else{
    		button.setViewVisibility(R.id.calendar_month_cell_more_schedule_icon, View.INVISIBLE);
    	}

    	// ボタン配置
    	try {
    		// Clearing the slot first means a re-render replaces the old cell instead of adding
    		// another. cellX 0 to 6 matches the seven ids, and an index outside them is caught and
    		// logged.
    		remoteViews.removeAllViews(monthCellAreaIds[cellX]);
			remoteViews.addView(monthCellAreaIds[cellX], button);
		} catch (IndexOutOfBoundsException e) {
			// 範囲外のセル位置
			e.printStackTrace();
		}
	}
	

	/** 月間カレンダーの曜日ボタンの設定.*/
	private void setGridCalendarWeekdays(){
		Theme theme = Theme.getTheme(settings.getTheme());
		int[] ids = new int[] {
				R.id.month_cell_weekday_1, R.id.month_cell_weekday_2, R.id.month_cell_weekday_3, R.id.month_cell_weekday_4,
				R.id.month_cell_weekday_5, R.id.month_cell_weekday_6, R.id.month_cell_weekday_7};
		// The labels start at the calendar field's weekday and run for seven days, while the cells
		// start at the current day.
		Calendar clone = (Calendar)calendar.clone();

    	for(int i=0; i < 7; i++){
    		// Truncated on each pass so isDayOff sees midnight of that day.
    		DateUtil.setToFirstOfDay(clone);
    		remoteViews.setImageViewResource(ids[i], theme.getMonthCalWeekEngStrResId(context, clone.get(Calendar.DAY_OF_WEEK)));
    		// Day-off labels are tinted sky blue on Saturday and coral otherwise, matching the
    		// date colors in the cells; all other labels are tinted black.
    		if(settings.isDayOff(clone)){
    			if(clone.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
    				remoteViews.setInt(ids[i], "setColorFilter", Defines.colorSkyBlue);
    			else
    				remoteViews.setInt(ids[i], "setColorFilter", Defines.colorCoral);
    		}
    		else{
    			remoteViews.setInt(ids[i], "setColorFilter", Color.BLACK);
    		}
    		clone.add(Calendar.DATE, 1);
    	}
	}
}
