/*
 * Builds the RemoteViews for a light-themed month-grid widget showing the current month. The
 * constructor calls initialize first, which loads today's date, the grid's first and last dates,
 * colors from settings and the week-row count. setHeader, setWeekdays, setGridCalendar, setWeather
 * and setBackgroundLines all read those fields, so initialize must run before them.
 * setGridCalendar walks day by day from the first grid date, filling each cell's number, today
 * frame, day color and a capped list of schedule rows. Weather is fetched by polling flags that an
 * asynchronous receiver sets, and then click targets for the background and the settings area are
 * attached.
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

import com.privinex.coletto.LocaleUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.IntentCreater;

import java.util.Calendar;

public class CalendarWidget4x4ViewLight extends ACalendarWidgetCommonView {

	/** layout のリソースID */
	private final int layoutId = R.layout.widget_4x4_light;

	/** このカレンダーの月の全スケジュール */
	private MonthSchedulesFactory scheduleFactory = null;

	private int perDayHeight = -1;
	private int weekCount = -1;
	private final int daysPerWeek = 7;
	/**
	 * Upper bound on schedule rows added to one day cell, derived from the week count in
	 * initialize; -1 until then.
	 */
	private int maxShowScheduleCount = -1;
	/**
	 * Filled by initialize; setGridCalendar starts from firstDateCalendar and moves one day per
	 * cell.
	 */
	private Calendar firstDateCalendar = null;
	private Calendar lastDateCalendar = null;
	private Calendar todayCalendar = null;

	// resource id に付与しているprefix
	private final String weekDatePrefix = "week_date_";
	/**
	 * Each prefix is joined with 1-based week and weekday numbers, e.g. "week_schedules_2_3" for
	 * weekIndex 1 and weekdayIndex 2, and then resolved to an id by WidgetUtil.getResourceId.
	 */
	private final String weekSchedulesPrefix = "week_schedules_";
	private final String weekdayPrefix = "weekday_";
	private final String dateCellPrefix = "date_cell_";

	// 背景色
	int backgroundColor = Color.WHITE;
	// 背景の透過度
	int backgroundAlpha = 102;

	// 基本の文字色
	int basicTextColor = Color.BLACK;
	// 日曜文字色
	int sundayTextColor = WidgetSettingActivityDialog.DEFAULT_SUNDAY_COLOR;
	// 土曜文字色
	int saturdayTextColor = WidgetSettingActivityDialog.DEFAULT_SATURDAY_COLOR;

	final int typeOneValue = 1;
	final int typeTwoValue = 2;

	// 天気の取得処理が完了したか否か
	boolean weatherReceived = false;
	// 天気の取得に失敗したか否か
	boolean weatherFailed = false;
	// 取得した天気
	WeatherData widgetWeather = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param intent
	 */
	public CalendarWidget4x4ViewLight(Context context, Intent intent) {
		super(context);

		// Must run before the setters below, because they read todayCalendar, weekCount and the
		// colors that it loads.
		initialize();

		setHeader();
		setWeekdays();
		setGridCalendar();
		// Can block the constructor for about five seconds while it waits for weather data.
		setWeather();
		setBackgroundLines();

		// 背景がタップされた時のための intent
		Intent intentSt = IntentCreater.getWidgetProxyIntent(this.context, 30);
		// 背景がタップされた時のための pending intent
		PendingIntent pending = PendingIntent.getActivity(context, 1, intentSt,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// intent の設定
		remoteViews.setOnClickPendingIntent(R.id.widget_background, pending);

		// 設定画面へのインテント
		Intent settingIntent = new Intent(this.context, WidgetSettingActivityDialog.class);
		// NEW_TASK together with MULTIPLE_TASK starts the settings dialog in a new task on each
		// launch instead of bringing an existing one forward; request codes 1 and 2 keep the two
		// PendingIntents separate.
		settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// 設定画面起動エリア用の pending intent
		PendingIntent settingAreaPending = PendingIntent.getActivity(
				context,
				2,
				settingIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// 設定画面起動エリア用のpendingintentを設定
		remoteViews.setOnClickPendingIntent(R.id.header_setting_area, settingAreaPending);

	}

	@Override
	protected void setHeader() {
		int year = todayCalendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March (2) is shown as "3".
		int month = todayCalendar.get(Calendar.MONTH) + 1;
		remoteViews.setTextViewText(R.id.header_year_text, String.valueOf(year));
		remoteViews.setTextColor(R.id.header_year_text, basicTextColor);
		remoteViews.setTextViewText(R.id.header_month_num_text, String.valueOf(month));
		remoteViews.setTextColor(R.id.header_month_num_text, basicTextColor);
	}

	/**
	 * This widget fills no contents board or footer, so both overrides set nothing.
	 */
	@Override
	protected void setContentsBoard() {
	}

	@Override
	protected void setFooter() {
	}

	/*
	 * (非 Javadoc)
	 * @see com.privinex.coletto.widget.ACalendarWidgetCommonView#getLayoutId()
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.widget_4x4_light;
	}

	/*
	 * (非 Javadoc)
	 * @see com.privinex.coletto.widget.ACalendarWidgetCommonView#setGridCalendar()
	 */
	@Override
	protected void setGridCalendar() {

		long todayInMillis = todayCalendar.getTimeInMillis();

		// A separate cursor, so stepping through the cells never moves firstDateCalendar.
		Calendar calendarOfSetting = Calendar.getInstance();
		calendarOfSetting.setTimeInMillis(firstDateCalendar.getTimeInMillis());

		// Chooses the schedule style with a default of 0: all-day events get a filled bar for 0 or
		// 2 and colored text otherwise; timed events get colored text for 0 or 3 and a filled bar
		// otherwise.
		int scheduleShowType = settings.load("schedule_show_type", 0);

		// Covers weekCount rows of 7 cells; the cursor advances exactly one day per cell,
		// including on the early continue, so cell (w, d) shows the first date plus w*7+d days.
		for (int weekIndex = 0; weekIndex < weekCount; weekIndex++) {

			for (int weekdayIndex = 0; weekdayIndex < daysPerWeek; weekdayIndex++) {

				int schedulesId = WidgetUtil.getResourceId(context,
						getScheduleContainerIdName(weekIndex, weekdayIndex));
				int dayId = WidgetUtil.getResourceId(context,
						getDayIdName(weekIndex, weekdayIndex));

				int todayCellId = WidgetUtil.getResourceId(context,
						getTodayIdName(weekIndex, weekdayIndex));

				// schedules の中のスケジュールをすべて除去
				remoteViews.removeAllViews(schedulesId);

				// 日付
				String value = String.valueOf(calendarOfSetting.get(Calendar.DAY_OF_MONTH));
				remoteViews.setTextViewText(dayId, value);

				// For today, on the last row a bottom-edge frame is chosen: left corner in column
				// 0, right corner in column 6, plain bottom otherwise; on other rows the layout's
				// own frame image is kept.
				if (DateUtil.isSameDate(todayCalendar, calendarOfSetting)) {
					if (weekIndex == weekCount - 1) {
						if (weekdayIndex == 0) {
							remoteViews.setInt(todayCellId, "setImageResource",
									R.drawable.frame_left_bottom);
						} else if (weekdayIndex == 6) {
							remoteViews.setInt(todayCellId, "setImageResource",
									R.drawable.frame_right_bottom);
						} else {
							remoteViews.setInt(todayCellId, "setImageResource",
									R.drawable.frame_bottom);
						}
					}
					// Tints the frame with the basic text color; every other cell has its frame
					// hidden.
					remoteViews.setInt(todayCellId, "setColorFilter", basicTextColor);
					remoteViews.setViewVisibility(todayCellId, View.VISIBLE);
				} else {
					remoteViews.setViewVisibility(
							WidgetUtil.getResourceId(
									context,
									getTodayIdName(weekIndex, weekdayIndex)),
							View.INVISIBLE);
				}

				// Priority order: a holiday gets the Sunday color whatever its weekday, a day-off
				// weekday gets the Saturday color only on Saturday and the Sunday color otherwise,
				// and any other day gets the basic color.
				if (settings.isHoliday(calendarOfSetting.getTimeInMillis())) {
					remoteViews.setTextColor(dayId, sundayTextColor);
				} else if (settings.isDayOff(calendarOfSetting.get(Calendar.DAY_OF_WEEK))) {
					if (calendarOfSetting.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
						remoteViews.setTextColor(dayId, saturdayTextColor);
					} else {
						remoteViews.setTextColor(dayId, sundayTextColor);
					}
				} else {
					remoteViews.setTextColor(dayId, basicTextColor);
				}

				// The month is passed 1-based, e.g. 12 for December.
				SparseArray<Schedule> schedules = scheduleFactory.getDailySchedule(
						calendarOfSetting.get(Calendar.YEAR),
						(calendarOfSetting.get(Calendar.MONTH) + 1),
						calendarOfSetting.get(Calendar.DAY_OF_MONTH),
						settings.getStartDayOfWeek());

				// No schedules for this day: the cursor still has to advance before continue, or
				// every later cell would show the wrong date.
				if (schedules == null) {
					calendarOfSetting.add(Calendar.DAY_OF_MONTH, 1);
					continue;
				}

				// Shows at most maxShowScheduleCount entries, e.g. 5 schedules with a cap of 3
				// gives the first 3. SparseArray.get looks up by key, so keys 0, 1, 2… are read; a
				// missing key gives null and still adds an empty row.
				for (int scheduleIndex = 0; scheduleIndex < schedules.size()
						&& scheduleIndex < maxShowScheduleCount; scheduleIndex++) {

					Schedule schedule = schedules.get(scheduleIndex);

					RemoteViews scheduleRemoteViews = new RemoteViews(
							context.getPackageName(), R.layout.widget_schedule);

					if (schedule != null) {

						// Multi-day events are drawn as a bar across cells: left-rounded with
						// white subject text on the start date, right-rounded on the end date, and
						// the shape decided by the next day on dates in between. The subject is
						// set only on the start date.
						if (schedule.isMultiDays()) {
							// 複数日の予定
							if (DateUtil.isSameDate(DateUtil.getCalendar(schedule.getStartDatetime()), calendarOfSetting)) {
								// 最初の日
								scheduleRemoteViews.setTextColor(R.id.month_cell_schedule_text, Color.WHITE);
								scheduleRemoteViews.setTextViewText(
										R.id.month_cell_schedule_text, schedule.getSubject());

								scheduleRemoteViews.setImageViewResource(R.id.widget_schedule_background,
										R.drawable.widget_4x4_schedule_back_round_left);
							} else if (DateUtil
									.isSameDate(DateUtil.getCalendar(schedule.getEndDatetime()),
											calendarOfSetting)) {
								// 最終日
								scheduleRemoteViews.setImageViewResource(R.id.widget_schedule_background,
										R.drawable.widget_4x4_schedule_back_round_right);
							} else {
								// 表示している日ではなく、次の日でこのスケジュールが表示されているか否か
								SparseArray<Schedule> nextSchedules = scheduleFactory
										.getDailySchedule(
												calendarOfSetting.get(Calendar.YEAR),
												(calendarOfSetting.get(Calendar.MONTH) + 1),
												calendarOfSetting.get(Calendar.DAY_OF_MONTH) + 1,
												settings.getStartDayOfWeek());
								// Between the start and end dates the bar stays open (no rounding)
								// when the same event id also appears on the next day; it closes
								// with a right-rounded end when that day lacks the event or has no
								// schedules.
								if (nextSchedules != null) {
									boolean nextScheduleExists = false;
									for (int nextScheduleIndex = 0; nextScheduleIndex < nextSchedules
											.size(); nextScheduleIndex++) {
										Schedule nextSchedule = nextSchedules.get(nextScheduleIndex);
										if (nextSchedule == null) {
											continue;
										}
										if (nextSchedule.getEventId() == schedule.getEventId()) {
											nextScheduleExists = true;
											break;
										}
									}

									if (!nextScheduleExists) {
										scheduleRemoteViews.setImageViewResource(
												R.id.widget_schedule_background,
												R.drawable.widget_4x4_schedule_back_round_right);
									} else {
										// 次の日もこのスケジュールが存在する場合
										scheduleRemoteViews.setImageViewResource(
												R.id.widget_schedule_background,
												R.drawable.widget_4x4_schedule_back_round_none);
									}
								} else {
									scheduleRemoteViews.setImageViewResource(R.id.widget_schedule_background,
											R.drawable.widget_4x4_schedule_back_round_right);
								}
							}
							// Tints the bar with the schedule's color, which is resolved through
							// colorDao by calendar and event id.
							scheduleRemoteViews.setInt(
									R.id.widget_schedule_background, "setColorFilter", schedule
											.getColor(colorDao.getColor(schedule.getCalendarId(),
													schedule.getEventId())));
						} else {
							// A filled bar gets white text on the schedule color; the other style
							// leaves the background alone and colors the text instead.
							if (schedule.isAllDay()) {
								// 終日
								if (scheduleShowType == 0 || scheduleShowType == 2) {
									scheduleRemoteViews.setImageViewResource(R.id.widget_schedule_background,
											R.drawable.widget_4x4_schedule_back_round_both);
									scheduleRemoteViews.setInt(
											R.id.widget_schedule_background, "setColorFilter", schedule
													.getColor(colorDao.getColor(schedule.getCalendarId(),
															schedule.getEventId())));
									scheduleRemoteViews.setTextColor(R.id.month_cell_schedule_text, Color.WHITE);
								} else {
									scheduleRemoteViews.setTextColor(R.id.month_cell_schedule_text, schedule
											.getColor(colorDao.getColor(schedule.getCalendarId(),
													schedule.getEventId())));
								}
							} else {
								if (scheduleShowType == 0 || scheduleShowType == 3) {
									scheduleRemoteViews.setTextColor(R.id.month_cell_schedule_text, schedule
											.getColor(colorDao.getColor(schedule.getCalendarId(),
													schedule.getEventId())));
								} else {
									scheduleRemoteViews.setImageViewResource(R.id.widget_schedule_background,
											R.drawable.widget_4x4_schedule_back_round_both);
									scheduleRemoteViews.setInt(
											R.id.widget_schedule_background, "setColorFilter", schedule
													.getColor(colorDao.getColor(schedule.getCalendarId(),
															schedule.getEventId())));
									scheduleRemoteViews.setTextColor(R.id.month_cell_schedule_text, Color.WHITE);
								}
							}
							scheduleRemoteViews.setTextViewText(
									R.id.month_cell_schedule_text, schedule.getSubject());
						}

					}

					// The row is added even when the schedule is null, so it takes a slot as an
					// empty row.
					remoteViews.addView(schedulesId, scheduleRemoteViews);
				}

				// Advance to the next cell's date.
				calendarOfSetting.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	private void initialize() {
		todayCalendar = DateUtil.createTodayCalendar();
		firstDateCalendar = DateUtil.createFirstDateOfCalendar(
				todayCalendar.get(Calendar.YEAR),
				todayCalendar.get(Calendar.MONTH) + 1,
				settings.getStartDayOfWeek());
		lastDateCalendar = DateUtil.createLastDateOfCalendar(
				todayCalendar.get(Calendar.YEAR),
				todayCalendar.get(Calendar.MONTH) + 1,
				settings.getStartDayOfWeek());
		scheduleFactory = new MonthSchedulesFactory(context);
		// Clears MonthSchedulesFactory's static cache as part of each widget build.
		MonthSchedulesFactory.clearCache();

		// 塗りつぶし背景色の読み込みと設定
		backgroundColor = settings.load("widget_4x4_light_background_color", Color.WHITE);
		// Background tint and alpha come from settings, defaulting to white and 102.
		remoteViews.setInt(R.id.widget_background, "setColorFilter", backgroundColor);
		// 塗りつぶし背景の透過度
		backgroundAlpha = settings.load("widget_4x4_light_background_color_alpha", 102);
		remoteViews.setInt(R.id.widget_background, "setAlpha", backgroundAlpha);

		// 基本の文字色
		basicTextColor = settings.load("widget_4x4_light_text_basic_color", Color.BLACK);
		sundayTextColor = settings.load("widget_4x4_light_text_sunday_color",
				WidgetSettingActivityDialog.DEFAULT_SUNDAY_COLOR);
		saturdayTextColor = settings.load("widget_4x4_light_text_saturday_color",
				WidgetSettingActivityDialog.DEFAULT_SATURDAY_COLOR);

		// The grid has fewer than six rows in some months; the blocks below hide the sixth row
		// when weekCount < 6 and also the fifth when weekCount < 5, e.g. 5 weeks hides only
		// week_line_5 and week_schedules_6_area.
		weekCount = WidgetUtil.getWeekCount(todayCalendar, settings.getStartDayOfWeek());

		if (weekCount < 6) {
			remoteViews.setViewVisibility(R.id.week_line_5, View.GONE);
			remoteViews.setViewVisibility(R.id.week_schedules_6_area, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.week_line_5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.week_schedules_6_area, View.VISIBLE);
		}

		if (weekCount < 5) {
			remoteViews.setViewVisibility(R.id.week_line_4, View.GONE);
			remoteViews.setViewVisibility(R.id.week_schedules_5_area, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.week_line_4, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.week_schedules_5_area, View.VISIBLE);
		}

		perDayHeight = WidgetUtil.getWidget4x4LightPerDayHeight(context, weekCount);

		// The per-day schedule cap depends on the row count and bounds the loop in
		// setGridCalendar.
		maxShowScheduleCount = WidgetUtil.getWidget4x4LightMaxShowScheduleCount(context, weekCount);
	}

	/**
	 * Colors the grid lines with the basic text color. week_line_ ids are 0-based here (0 to
	 * weekCount-1), unlike the 1-based cell ids, and all six day_line_ ids of each of the seven
	 * columns are colored whatever the row count.
	 */
	private void setBackgroundLines() {
		for (int weekIndex = 0; weekIndex < weekCount; weekIndex++) {
			int id = WidgetUtil.getResourceId(context, "week_line_" + weekIndex);
			remoteViews.setInt(id, "setBackgroundColor", basicTextColor);
		}

		for (int i = 0; i < daysPerWeek; i++) {
			for (int lineId = 1; lineId < 7; lineId++) {
				int id = WidgetUtil.getResourceId(context, "day_line_" + i + "_" + lineId);
				remoteViews.setInt(id, "setBackgroundColor", basicTextColor);
			}
		}
	}

	/**
	 * Moves a calendar to the configured start weekday of the current week and steps one day per
	 * header slot, so slot i shows weekday start+i. Each slot's image comes from the theme and is
	 * tinted with the same day-off colors as the grid, without the holiday check.
	 */
	private void setWeekdays() {
		Calendar cal = Calendar.getInstance();

		int startDayOfWeek = settings.getStartDayOfWeek();

		cal.set(Calendar.DAY_OF_WEEK, startDayOfWeek);

		for (int i = 0; i < daysPerWeek; i++) {
			int color = basicTextColor;
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

			if (settings.isDayOff(dayOfWeek)) {
				if (dayOfWeek == Calendar.SATURDAY) {
					color = saturdayTextColor;
				} else {
					color = sundayTextColor;
				}
			}

			int id = WidgetUtil.getResourceId(context, getWeedayIdName(i));
			remoteViews.setInt(id, "setColorFilter", color);
			remoteViews.setImageViewResource(id, theme.getMonthCalWeekEngStrResId(context, dayOfWeek));
			cal.add(Calendar.DATE, 1);
		}
	}

	private void setWeather() {
		// The weather area is shown only for a Japanese locale and non-null data; on a fetch error
		// the receiver supplies placeholder data with "---" fields, so the area still appears.
		if (LocaleUtil.isJapanese() == false) {
			remoteViews.setViewVisibility(R.id.weather_area, View.GONE);
		} else {
			WeatherData weatherData = getWidgetWeather();

			if (weatherData == null) {
				remoteViews.setViewVisibility(R.id.weather_area, View.GONE);
			} else {
				remoteViews.setViewVisibility(R.id.weather_area, View.VISIBLE);
				String temperatureMax = weatherData.getTemperatureMax();
				String temperatureMin = weatherData.getTemperatureMin();
				// 降水確率
				String probPrecip = weatherData.getRainPercentage();
				// 天気のイメージ
				remoteViews.setImageViewResource(R.id.weather_image, weatherData.getImageId());
				// 気温最高、最低
				remoteViews.setTextViewText(
						R.id.weather_temp, temperatureMax + "\u2103/"
								+ temperatureMin + "\u2103");
				// Shows text like "25℃/18℃" followed by the rain percentage, e.g. "30%", all in
				// the basic text color.
				remoteViews.setTextColor(R.id.weather_temp, basicTextColor);
				// 降水確率
				remoteViews.setTextViewText(R.id.weather_rain_percentage, probPrecip + "%");
				remoteViews.setTextColor(R.id.weather_rain_percentage, basicTextColor);
				// 降水確率アイコン
				remoteViews.setInt(R.id.weather_rain_icon, "setColorFilter", basicTextColor);
			}
		}
	}

	/**
	 * 天気を取得し、取得処理が終わるまで待つ
	 */
	private WeatherData getWidgetWeather() {
		// Flags are reset on every call. When weather is turned off, the device is not local
		// Japanese or the code is empty, it returns null at once without a fetch.
		weatherReceived = false;
		weatherFailed = false;
		widgetWeather = null;
		String weatherCode = settings.load("weather_code", "");
		if (!settings.load("weather_is_use", false)
				|| !AppUtil.isLocalJPN()
				|| weatherCode == null || "".equals(weatherCode)) {
			weatherReceived = true;
			widgetWeather = null;
		} else {

			// Each callback stores widgetWeather before it sets weatherReceived, which ends the
			// polling loop below; the list variant keeps only the first element, or null when the
			// array is empty or null.
			Weather.IWeatherDataReceiver weatherDataReceiver = new Weather.IWeatherDataReceiver() {

				@Override
				public void onGetWeatherDataList(WeatherData[] weatherData) {
					if (weatherData == null || weatherData.length <= 0) {
						widgetWeather = null;
					} else {
						// 配列の最初の要素のみ扱う
						widgetWeather = weatherData[0];
					}
					weatherReceived = true;
				}

				@Override
				public void onGetWeatherData(WeatherData weatherData) {
					widgetWeather = weatherData;
					weatherReceived = true;
				}

				@Override
				public void onError(WeatherException error) {
					// On error a placeholder WeatherData with "---" fields and the stored weather
					// code is returned, and weatherFailed is set.
					widgetWeather = new WeatherData(
							"", "", "", "---", "---",
							"---", "", settings.load(
									"weather_code", ""));
					weatherReceived = true;
					weatherFailed = true;
				}
			};
			Weather weather = new Weather(context);
			weather.setServerPath("forecast.example", "weather/coletto/");
			weather.getWeatherData(weatherCode, weatherDataReceiver,
					WeatherSettingsActivity.forecastCount, false);
		}

		int waitCount = 0;
		// Polls every 100 ms while waitCount runs 0 to 50, so up to 51 sleeps (about 5.1 s). On
		// timeout it returns whatever widgetWeather holds, which is null unless a callback has
		// already arrived.
		while (!weatherReceived && waitCount <= 50) {
			try {
				Thread.sleep(100);
				waitCount++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return widgetWeather;
	}

	/**
	 * The name helpers turn 0-based positions into 1-based resource names, e.g. getWeedayIdName(0)
	 * gives "weekday_1" and getTodayIdName(0, 6) gives "date_cell_1_7".
	 */
	private String getWeedayIdName(int pos) {
		return weekdayPrefix + (pos + 1);
	}

	private String getDayIdName(int week, int pos) {
		return weekDatePrefix + (week + 1) + "_" + (pos + 1);
	}

	private String getScheduleContainerIdName(int week, int pos) {
		return weekSchedulesPrefix + (week + 1) + "_" + (pos + 1);
	}

	private String getTodayIdName(int week, int pos) {
		return dateCellPrefix + (week + 1) + "_" + (pos + 1);
	}
}
