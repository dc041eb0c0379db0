/*
 * Builds the RemoteViews for a month-calendar widget. It has a header that shows the displayed
 * month and year as images, and a grid of up to six weeks. Each grid cell shows the date styling,
 * a stored background color and up to three schedule slots. Below the grid is a board for the
 * selected day, with an optional weather icon and a three-row schedule list, and a footer of
 * buttons. The constructor decides the displayed month and the selected day from the static
 * pending values and the intent's action and extras, then calls setHeader, setFooter,
 * setGridCalendar, setContentsBoard and setOnClickPendingIntent2 in that order. The static
 * showYear, showMonth and currentDate outlive each instance, so a new instance starts from the
 * month and day that were last drawn. Cell taps, the month arrows and the today button send
 * action_select_date or action_move_month intents to CalendarWidget4x4Service, and these are the
 * same actions the constructor handles.
 */
package com.privinex.coletto.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.privinex.coletto.R;
import com.privinex.coletto.db.BackgroundColorDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * カレンダーウィジェットを作成するクラス
 * 
 */
public class CalendarWidget4x4View extends ACalendarWidgetCommonView {
	/** リセット要求を受けたかどうかのフラグ */
	private boolean resetRequested = false;

	/** 表示年 */
	private static int showYear;
	/** 表示月 */
	private static int showMonth;
	/** グリッドレイアウトのIDを持つ２重配列 */
	private static final int[][] monthCellAreaIds = { { R.id.month_cell_area_1_1, R.id.month_cell_area_1_2, R.id.month_cell_area_1_3, R.id.month_cell_area_1_4, R.id.month_cell_area_1_5, R.id.month_cell_area_1_6, R.id.month_cell_area_1_7 }, { R.id.month_cell_area_2_1, R.id.month_cell_area_2_2, R.id.month_cell_area_2_3, R.id.month_cell_area_2_4, R.id.month_cell_area_2_5, R.id.month_cell_area_2_6, R.id.month_cell_area_2_7 }, { R.id.month_cell_area_3_1, R.id.month_cell_area_3_2, R.id.month_cell_area_3_3, R.id.month_cell_area_3_4, R.id.month_cell_area_3_5, R.id.month_cell_area_3_6, R.id.month_cell_area_3_7 }, { R.id.month_cell_area_4_1, R.id.month_cell_area_4_2, R.id.month_cell_area_4_3, R.id.month_cell_area_4_4, R.id.month_cell_area_4_5, R.id.month_cell_area_4_6, R.id.month_cell_area_4_7 }, { R.id.month_cell_area_5_1, R.id.month_cell_area_5_2, R.id.month_cell_area_5_3, R.id.month_cell_area_5_4, R.id.month_cell_area_5_5, R.id.month_cell_area_5_6, R.id.month_cell_area_5_7 }, { R.id.month_cell_area_6_1, R.id.month_cell_area_6_2, R.id.month_cell_area_6_3, R.id.month_cell_area_6_4, R.id.month_cell_area_6_5, R.id.month_cell_area_6_6, R.id.month_cell_area_6_7 } };

	/** グリッド内の数字部分のID */
	private static final int[][] monthDateTextIds = { { R.id.month_date_text_1_1, R.id.month_date_text_1_2, R.id.month_date_text_1_3, R.id.month_date_text_1_4, R.id.month_date_text_1_5, R.id.month_date_text_1_6, R.id.month_date_text_1_7 }, { R.id.month_date_text_2_1, R.id.month_date_text_2_2, R.id.month_date_text_2_3, R.id.month_date_text_2_4, R.id.month_date_text_2_5, R.id.month_date_text_2_6, R.id.month_date_text_2_7 }, { R.id.month_date_text_3_1, R.id.month_date_text_3_2, R.id.month_date_text_3_3, R.id.month_date_text_3_4, R.id.month_date_text_3_5, R.id.month_date_text_3_6, R.id.month_date_text_3_7 }, { R.id.month_date_text_4_1, R.id.month_date_text_4_2, R.id.month_date_text_4_3, R.id.month_date_text_4_4, R.id.month_date_text_4_5, R.id.month_date_text_4_6, R.id.month_date_text_4_7 }, { R.id.month_date_text_5_1, R.id.month_date_text_5_2, R.id.month_date_text_5_3, R.id.month_date_text_5_4, R.id.month_date_text_5_5, R.id.month_date_text_5_6, R.id.month_date_text_5_7 }, { R.id.month_date_text_6_1, R.id.month_date_text_6_2, R.id.month_date_text_6_3, R.id.month_date_text_6_4, R.id.month_date_text_6_5, R.id.month_date_text_6_6, R.id.month_date_text_6_7 } };

	/** グリッドセルのスケジュール背景部の ID */
	private static final int[][][] scheduleBackgroundIds = { { { R.id.month_cell_schedule_background_1_1_1, R.id.month_cell_schedule_background_1_1_2, R.id.month_cell_schedule_background_1_1_3 }, { R.id.month_cell_schedule_background_1_2_1, R.id.month_cell_schedule_background_1_2_2, R.id.month_cell_schedule_background_1_2_3 }, { R.id.month_cell_schedule_background_1_3_1, R.id.month_cell_schedule_background_1_3_2, R.id.month_cell_schedule_background_1_3_3 }, { R.id.month_cell_schedule_background_1_4_1, R.id.month_cell_schedule_background_1_4_2, R.id.month_cell_schedule_background_1_4_3 }, { R.id.month_cell_schedule_background_1_5_1, R.id.month_cell_schedule_background_1_5_2, R.id.month_cell_schedule_background_1_5_3 }, { R.id.month_cell_schedule_background_1_6_1, R.id.month_cell_schedule_background_1_6_2, R.id.month_cell_schedule_background_1_6_3 }, { R.id.month_cell_schedule_background_1_7_1, R.id.month_cell_schedule_background_1_7_2, R.id.month_cell_schedule_background_1_7_3 } }, { { R.id.month_cell_schedule_background_2_1_1, R.id.month_cell_schedule_background_2_1_2, R.id.month_cell_schedule_background_2_1_3 }, { R.id.month_cell_schedule_background_2_2_1, R.id.month_cell_schedule_background_2_2_2, R.id.month_cell_schedule_background_2_2_3 }, { R.id.month_cell_schedule_background_2_3_1, R.id.month_cell_schedule_background_2_3_2, R.id.month_cell_schedule_background_2_3_3 }, { R.id.month_cell_schedule_background_2_4_1, R.id.month_cell_schedule_background_2_4_2, R.id.month_cell_schedule_background_2_4_3 }, { R.id.month_cell_schedule_background_2_5_1, R.id.month_cell_schedule_background_2_5_2, R.id.month_cell_schedule_background_2_5_3 }, { R.id.month_cell_schedule_background_2_6_1, R.id.month_cell_schedule_background_2_6_2, R.id.month_cell_schedule_background_2_6_3 }, { R.id.month_cell_schedule_background_2_7_1, R.id.month_cell_schedule_background_2_7_2, R.id.month_cell_schedule_background_2_7_3 } }, { { R.id.month_cell_schedule_background_3_1_1, R.id.month_cell_schedule_background_3_1_2, R.id.month_cell_schedule_background_3_1_3 }, { R.id.month_cell_schedule_background_3_2_1, R.id.month_cell_schedule_background_3_2_2, R.id.month_cell_schedule_background_3_2_3 }, { R.id.month_cell_schedule_background_3_3_1, R.id.month_cell_schedule_background_3_3_2, R.id.month_cell_schedule_background_3_3_3 }, { R.id.month_cell_schedule_background_3_4_1, R.id.month_cell_schedule_background_3_4_2, R.id.month_cell_schedule_background_3_4_3 }, { R.id.month_cell_schedule_background_3_5_1, R.id.month_cell_schedule_background_3_5_2, R.id.month_cell_schedule_background_3_5_3 }, { R.id.month_cell_schedule_background_3_6_1, R.id.month_cell_schedule_background_3_6_2, R.id.month_cell_schedule_background_3_6_3 }, { R.id.month_cell_schedule_background_3_7_1, R.id.month_cell_schedule_background_3_7_2, R.id.month_cell_schedule_background_3_7_3 } }, { { R.id.month_cell_schedule_background_4_1_1, R.id.month_cell_schedule_background_4_1_2, R.id.month_cell_schedule_background_4_1_3 }, { R.id.month_cell_schedule_background_4_2_1, R.id.month_cell_schedule_background_4_2_2, R.id.month_cell_schedule_background_4_2_3 }, { R.id.month_cell_schedule_background_4_3_1, R.id.month_cell_schedule_background_4_3_2, R.id.month_cell_schedule_background_4_3_3 }, { R.id.month_cell_schedule_background_4_4_1, R.id.month_cell_schedule_background_4_4_2, R.id.month_cell_schedule_background_4_4_3 }, { R.id.month_cell_schedule_background_4_5_1, R.id.month_cell_schedule_background_4_5_2, R.id.month_cell_schedule_background_4_5_3 }, { R.id.month_cell_schedule_background_4_6_1, R.id.month_cell_schedule_background_4_6_2, R.id.month_cell_schedule_background_4_6_3 }, { R.id.month_cell_schedule_background_4_7_1, R.id.month_cell_schedule_background_4_7_2, R.id.month_cell_schedule_background_4_7_3 } }, { { R.id.month_cell_schedule_background_5_1_1, R.id.month_cell_schedule_background_5_1_2, R.id.month_cell_schedule_background_5_1_3 }, { R.id.month_cell_schedule_background_5_2_1, R.id.month_cell_schedule_background_5_2_2, R.id.month_cell_schedule_background_5_2_3 }, { R.id.month_cell_schedule_background_5_3_1, R.id.month_cell_schedule_background_5_3_2, R.id.month_cell_schedule_background_5_3_3 }, { R.id.month_cell_schedule_background_5_4_1, R.id.month_cell_schedule_background_5_4_2, R.id.month_cell_schedule_background_5_4_3 }, { R.id.month_cell_schedule_background_5_5_1, R.id.month_cell_schedule_background_5_5_2, R.id.month_cell_schedule_background_5_5_3 }, { R.id.month_cell_schedule_background_5_6_1, R.id.month_cell_schedule_background_5_6_2, R.id.month_cell_schedule_background_5_6_3 }, { R.id.month_cell_schedule_background_5_7_1, R.id.month_cell_schedule_background_5_7_2, R.id.month_cell_schedule_background_5_7_3 } }, { { R.id.month_cell_schedule_background_6_1_1, R.id.month_cell_schedule_background_6_1_2, R.id.month_cell_schedule_background_6_1_3 }, { R.id.month_cell_schedule_background_6_2_1, R.id.month_cell_schedule_background_6_2_2, R.id.month_cell_schedule_background_6_2_3 }, { R.id.month_cell_schedule_background_6_3_1, R.id.month_cell_schedule_background_6_3_2, R.id.month_cell_schedule_background_6_3_3 }, { R.id.month_cell_schedule_background_6_4_1, R.id.month_cell_schedule_background_6_4_2, R.id.month_cell_schedule_background_6_4_3 }, { R.id.month_cell_schedule_background_6_5_1, R.id.month_cell_schedule_background_6_5_2, R.id.month_cell_schedule_background_6_5_3 }, { R.id.month_cell_schedule_background_6_6_1, R.id.month_cell_schedule_background_6_6_2, R.id.month_cell_schedule_background_6_6_3 }, { R.id.month_cell_schedule_background_6_7_1, R.id.month_cell_schedule_background_6_7_2, R.id.month_cell_schedule_background_6_7_3 } } };

	/** グリッドセルのスケジュールテキスト部のID */
	private static final int[][][] scheduleTextIds = { { { R.id.month_cell_schedule_text_1_1_1, R.id.month_cell_schedule_text_1_1_2, R.id.month_cell_schedule_text_1_1_3 }, { R.id.month_cell_schedule_text_1_2_1, R.id.month_cell_schedule_text_1_2_2, R.id.month_cell_schedule_text_1_2_3 }, { R.id.month_cell_schedule_text_1_3_1, R.id.month_cell_schedule_text_1_3_2, R.id.month_cell_schedule_text_1_3_3 }, { R.id.month_cell_schedule_text_1_4_1, R.id.month_cell_schedule_text_1_4_2, R.id.month_cell_schedule_text_1_4_3 }, { R.id.month_cell_schedule_text_1_5_1, R.id.month_cell_schedule_text_1_5_2, R.id.month_cell_schedule_text_1_5_3 }, { R.id.month_cell_schedule_text_1_6_1, R.id.month_cell_schedule_text_1_6_2, R.id.month_cell_schedule_text_1_6_3 }, { R.id.month_cell_schedule_text_1_7_1, R.id.month_cell_schedule_text_1_7_2, R.id.month_cell_schedule_text_1_7_3 } }, { { R.id.month_cell_schedule_text_2_1_1, R.id.month_cell_schedule_text_2_1_2, R.id.month_cell_schedule_text_2_1_3 }, { R.id.month_cell_schedule_text_2_2_1, R.id.month_cell_schedule_text_2_2_2, R.id.month_cell_schedule_text_2_2_3 }, { R.id.month_cell_schedule_text_2_3_1, R.id.month_cell_schedule_text_2_3_2, R.id.month_cell_schedule_text_2_3_3 }, { R.id.month_cell_schedule_text_2_4_1, R.id.month_cell_schedule_text_2_4_2, R.id.month_cell_schedule_text_2_4_3 }, { R.id.month_cell_schedule_text_2_5_1, R.id.month_cell_schedule_text_2_5_2, R.id.month_cell_schedule_text_2_5_3 }, { R.id.month_cell_schedule_text_2_6_1, R.id.month_cell_schedule_text_2_6_2, R.id.month_cell_schedule_text_2_6_3 }, { R.id.month_cell_schedule_text_2_7_1, R.id.month_cell_schedule_text_2_7_2, R.id.month_cell_schedule_text_2_7_3 } }, { { R.id.month_cell_schedule_text_3_1_1, R.id.month_cell_schedule_text_3_1_2, R.id.month_cell_schedule_text_3_1_3 }, { R.id.month_cell_schedule_text_3_2_1, R.id.month_cell_schedule_text_3_2_2, R.id.month_cell_schedule_text_3_2_3 }, { R.id.month_cell_schedule_text_3_3_1, R.id.month_cell_schedule_text_3_3_2, R.id.month_cell_schedule_text_3_3_3 }, { R.id.month_cell_schedule_text_3_4_1, R.id.month_cell_schedule_text_3_4_2, R.id.month_cell_schedule_text_3_4_3 }, { R.id.month_cell_schedule_text_3_5_1, R.id.month_cell_schedule_text_3_5_2, R.id.month_cell_schedule_text_3_5_3 }, { R.id.month_cell_schedule_text_3_6_1, R.id.month_cell_schedule_text_3_6_2, R.id.month_cell_schedule_text_3_6_3 }, { R.id.month_cell_schedule_text_3_7_1, R.id.month_cell_schedule_text_3_7_2, R.id.month_cell_schedule_text_3_7_3 } }, { { R.id.month_cell_schedule_text_4_1_1, R.id.month_cell_schedule_text_4_1_2, R.id.month_cell_schedule_text_4_1_3 }, { R.id.month_cell_schedule_text_4_2_1, R.id.month_cell_schedule_text_4_2_2, R.id.month_cell_schedule_text_4_2_3 }, { R.id.month_cell_schedule_text_4_3_1, R.id.month_cell_schedule_text_4_3_2, R.id.month_cell_schedule_text_4_3_3 }, { R.id.month_cell_schedule_text_4_4_1, R.id.month_cell_schedule_text_4_4_2, R.id.month_cell_schedule_text_4_4_3 }, { R.id.month_cell_schedule_text_4_5_1, R.id.month_cell_schedule_text_4_5_2, R.id.month_cell_schedule_text_4_5_3 }, { R.id.month_cell_schedule_text_4_6_1, R.id.month_cell_schedule_text_4_6_2, R.id.month_cell_schedule_text_4_6_3 }, { R.id.month_cell_schedule_text_4_7_1, R.id.month_cell_schedule_text_4_7_2, R.id.month_cell_schedule_text_4_7_3 } }, { { R.id.month_cell_schedule_text_5_1_1, R.id.month_cell_schedule_text_5_1_2, R.id.month_cell_schedule_text_5_1_3 }, { R.id.month_cell_schedule_text_5_2_1, R.id.month_cell_schedule_text_5_2_2, R.id.month_cell_schedule_text_5_2_3 }, { R.id.month_cell_schedule_text_5_3_1, R.id.month_cell_schedule_text_5_3_2, R.id.month_cell_schedule_text_5_3_3 }, { R.id.month_cell_schedule_text_5_4_1, R.id.month_cell_schedule_text_5_4_2, R.id.month_cell_schedule_text_5_4_3 }, { R.id.month_cell_schedule_text_5_5_1, R.id.month_cell_schedule_text_5_5_2, R.id.month_cell_schedule_text_5_5_3 }, { R.id.month_cell_schedule_text_5_6_1, R.id.month_cell_schedule_text_5_6_2, R.id.month_cell_schedule_text_5_6_3 }, { R.id.month_cell_schedule_text_5_7_1, R.id.month_cell_schedule_text_5_7_2, R.id.month_cell_schedule_text_5_7_3 } }, { { R.id.month_cell_schedule_text_6_1_1, R.id.month_cell_schedule_text_6_1_2, R.id.month_cell_schedule_text_6_1_3 }, { R.id.month_cell_schedule_text_6_2_1, R.id.month_cell_schedule_text_6_2_2, R.id.month_cell_schedule_text_6_2_3 }, { R.id.month_cell_schedule_text_6_3_1, R.id.month_cell_schedule_text_6_3_2, R.id.month_cell_schedule_text_6_3_3 }, { R.id.month_cell_schedule_text_6_4_1, R.id.month_cell_schedule_text_6_4_2, R.id.month_cell_schedule_text_6_4_3 }, { R.id.month_cell_schedule_text_6_5_1, R.id.month_cell_schedule_text_6_5_2, R.id.month_cell_schedule_text_6_5_3 }, { R.id.month_cell_schedule_text_6_6_1, R.id.month_cell_schedule_text_6_6_2, R.id.month_cell_schedule_text_6_6_3 }, { R.id.month_cell_schedule_text_6_7_1, R.id.month_cell_schedule_text_6_7_2, R.id.month_cell_schedule_text_6_7_3 } } };

	/** グリッドセルのフォーカスフレーム部の ID */
	private static final int[][] focusFrameIds = { { R.id.month_cell_focus_frame_1_1, R.id.month_cell_focus_frame_1_2, R.id.month_cell_focus_frame_1_3, R.id.month_cell_focus_frame_1_4, R.id.month_cell_focus_frame_1_5, R.id.month_cell_focus_frame_1_6, R.id.month_cell_focus_frame_1_7 }, { R.id.month_cell_focus_frame_2_1, R.id.month_cell_focus_frame_2_2, R.id.month_cell_focus_frame_2_3, R.id.month_cell_focus_frame_2_4, R.id.month_cell_focus_frame_2_5, R.id.month_cell_focus_frame_2_6, R.id.month_cell_focus_frame_2_7 }, { R.id.month_cell_focus_frame_3_1, R.id.month_cell_focus_frame_3_2, R.id.month_cell_focus_frame_3_3, R.id.month_cell_focus_frame_3_4, R.id.month_cell_focus_frame_3_5, R.id.month_cell_focus_frame_3_6, R.id.month_cell_focus_frame_3_7 }, { R.id.month_cell_focus_frame_4_1, R.id.month_cell_focus_frame_4_2, R.id.month_cell_focus_frame_4_3, R.id.month_cell_focus_frame_4_4, R.id.month_cell_focus_frame_4_5, R.id.month_cell_focus_frame_4_6, R.id.month_cell_focus_frame_4_7 }, { R.id.month_cell_focus_frame_5_1, R.id.month_cell_focus_frame_5_2, R.id.month_cell_focus_frame_5_3, R.id.month_cell_focus_frame_5_4, R.id.month_cell_focus_frame_5_5, R.id.month_cell_focus_frame_5_6, R.id.month_cell_focus_frame_5_7 }, { R.id.month_cell_focus_frame_6_1, R.id.month_cell_focus_frame_6_2, R.id.month_cell_focus_frame_6_3, R.id.month_cell_focus_frame_6_4, R.id.month_cell_focus_frame_6_5, R.id.month_cell_focus_frame_6_6, R.id.month_cell_focus_frame_6_7 } };

	/**
	 * 表示年月指定用
	 * 
	 * @param year
	 * @param month
	 */
	public static void setShowDate(int year, int month) {
		// The month is 1-based. These values are not cleared here, so every later constructor call
		// applies them first. An action_move_month or action_select_date intent can still override
		// them afterwards.
		pendingShowYear = year;
		pendingShowMonth = month;
	}

	/** 表示年指定用 */
	public static int pendingShowYear = -1;
	/** 表示月指定用 */
	public static int pendingShowMonth = -1;
	/** 選択日指定用 */
	public static int selectYear = -1;
	/** 選択日指定用 */
	public static int selectMonth = -1;
	/** 選択日指定用 */
	public static int selectDay = -1;

	/**
	 * 表示日指定用
	 * 
	 * @param year
	 * @param month
	 * @param day
	 */
	public static void setSelectDate(int year, int month, int day) {
		// The month is 1-based, and the constructor subtracts 1 before setting Calendar.MONTH. All
		// three values must be non-negative to take effect, and they stay set, so each later
		// construction moves currentDate back to this day before the intent's action is handled.
		selectYear = year;
		selectMonth = month;
		selectDay = day;
	}

	/** 選択日を保存する変数 */
	private static Calendar currentDate = Calendar.getInstance();
	/** 前回表示した年 */
	private static int previousShowYear = -1;
	/** 前回表示した月 */
	private static int previousShowMonth = -1;

	/** 初期表示年 */
	private static int initialYear = -1;
	/** 初期表示月 */
	private static int initialMonth = -1;
	/** 初期表示日 */
	private static int initialDay = -1;

	/** 天気をロードし終えたかどうかのフラグ */
	protected boolean weatherLoaded = false;

	/** 天気データの配列 */
	protected WeatherData[] weatherDataList = new WeatherData[7];

	/** 天気表示有効フラグ */
	protected boolean weatherEnabled = false;

	/**
	 * Holds the same layout resource that getLayoutId returns.
	 */
	private final int layoutId = R.layout.widget_4x4;

	/** 日付ごとの背景色を扱う DAO */
	private BackgroundColorDao backgroundColorDao;

	/** 祝日の表示方法 */
	int holidayShowType;

	/** スケジュールの表示方法 */
	int scheduleShowType;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param intent
	 */
	public CalendarWidget4x4View(Context context, Intent intent) {
		// remoteViews, settings, theme, colorDao, calendar and context are not declared in this
		// class, so they are inherited from ACalendarWidgetCommonView. Everything below relies on
		// the superclass constructor having run.
		super(context);
		// currentDate is static, so at this point it still holds the day selected by the previous
		// instance, or the load time on the first run. It gets the same DateUtil.setToFirstOfDay
		// normalisation as every Calendar it is later compared with.
		DateUtil.setToFirstOfDay(currentDate);
		// マンスリーウィジェットの描画
		Calendar c = Calendar.getInstance();
		// A DAO is created per instance. setGridCalendarCellLayout queries it once per grid cell
		// for a stored background color.
		backgroundColorDao = new BackgroundColorDao(context);
		// Records the month drawn by the previous instance. This must happen before showYear and
		// showMonth are overwritten below.
		previousShowMonth = showMonth;
		previousShowYear = showYear;
		// These are taken from currentDate before any pending or intent values are applied, so
		// they describe the previously selected day rather than necessarily today. The month is
		// converted to 1-based here.
		initialYear = currentDate.get(Calendar.YEAR);
		initialMonth = currentDate.get(Calendar.MONTH) + 1;
		initialDay = currentDate.get(Calendar.DATE);
		// カレンダー表示日の設定
		if (pendingShowYear >= 0 && pendingShowMonth >= 0) {
			// A month requested through setShowDate takes precedence over the month of
			// currentDate.
			showYear = pendingShowYear;
			showMonth = pendingShowMonth;
		} else {
			// Otherwise the grid shows the month that contains currentDate. For example, a
			// selected day in March gives showMonth 3.
			showYear = currentDate.get(Calendar.YEAR);
			showMonth = currentDate.get(Calendar.MONTH) + 1;
		}
		// The select values default to -1, so currentDate is left alone until setSelectDate has
		// been called. The stored month is 1-based, hence the subtraction of 1 below.
		if (selectYear >= 0 && selectMonth >= 0 && selectDay >= 0) {
			currentDate.set(Calendar.YEAR, selectYear);
			currentDate.set(Calendar.MONTH, selectMonth - 1);
			currentDate.set(Calendar.DAY_OF_MONTH, selectDay);
		}

		// A null action fails all three equals checks and falls through to the last branch. Only
		// action_select_date keeps the existing grid container; every other action replaces it.
		if ("action_reset".equals(intent.getAction())) {
			// Clearing widget_grid and adding a new copy of widget_4x4_inc_grid starts the cells
			// from that layout instead of from views configured by earlier updates.
			remoteViews.removeAllViews(R.id.widget_grid);
			remoteViews.addView(R.id.widget_grid, new RemoteViews(context.getPackageName(), R.layout.widget_4x4_inc_grid));
			resetRequested = true;
			// cachedMonth is set to -1 so that the next getDailySchedules call refills
			// cachedSchedules from the factory.
			this.cachedMonth = -1;
			// A factory is constructed before the static clearCache call, which empties the cache
			// that the schedule lookups below read from.
			new MonthSchedulesFactory(this.context);
			MonthSchedulesFactory.clearCache();
		} else if ("action_select_date".equals(intent.getAction())) {
			// The extras month is 1-based, the same as the Calendar-month-plus-one default. If an
			// extra is absent, today's value from c is used instead.
			currentDate.set(Calendar.YEAR, intent.getIntExtra("year", c.get(Calendar.YEAR)));
			currentDate.set(Calendar.MONTH, intent.getIntExtra("month", c.get(Calendar.MONTH) + 1) - 1);
			currentDate.set(Calendar.DATE, intent.getIntExtra("day", c.get(Calendar.DATE)));
			// The display month comes from the intent rather than from the selected day. A tapped
			// grey cell from a neighbouring month therefore keeps the grid on the month that was
			// shown, because cell intents carry showYear and showMonth.
			showYear = intent.getIntExtra("show_year", c.get(Calendar.YEAR));
			showMonth = intent.getIntExtra("show_month", c.get(Calendar.MONTH) + 1);
		} else if ("action_move_month".equals(intent.getAction())) {
			// Month navigation rebuilds the grid but leaves currentDate alone, so the selected day
			// stays highlighted whenever its month is shown again.
			remoteViews.removeAllViews(R.id.widget_grid);
			remoteViews.addView(R.id.widget_grid, new RemoteViews(context.getPackageName(), R.layout.widget_4x4_inc_grid));

			// setOnClickPendingIntent2 already wrapped the year, so these values arrive as a valid
			// 1-based month.
			showYear = intent.getIntExtra("show_year", c.get(Calendar.YEAR));
			showMonth = intent.getIntExtra("show_month", c.get(Calendar.MONTH) + 1);
		} else {
			// Used for any other action, including a null one. The display month stays as decided
			// above.
			remoteViews.removeAllViews(R.id.widget_grid);
			remoteViews.addView(R.id.widget_grid, new RemoteViews(context.getPackageName(), R.layout.widget_4x4_inc_grid));
		}

		// Both settings default to 0. holidayShowType 0 puts the holiday name into schedule slot 0
		// of a cell. scheduleShowType (0 to 3) chooses between a filled bar and colored text in
		// setGridCalendarCellLayout.
		holidayShowType = settings.load("schedule_holiday_show_type", 0);
		scheduleShowType = settings.load("schedule_show_type", 0);

		// The boundary-line image is taken from the theme, like the other decorations in
		// setHeaderDate.
		remoteViews.setImageViewResource(R.id.horizontal_boundaryline_grid_list, theme.horizontalBoundaryLineGridListResId);
		// setFooter reads currentDate for the add button, so it must run after the action handling
		// above. setContentsBoard can sleep while waiting for weather data, so it runs after the
		// grid has been configured.
		setHeader();
		setFooter();
		setGridCalendar();
		setContentsBoard();
		setOnClickPendingIntent2();
	}

	/**
	 * カレンダーヘッダのセット
	 */
	@Override
	protected void setHeader() {
		// There are four image views, one per year digit, filled from left to right.
		int[] monthYearViewIds = new int[] { R.id.header_month_label_year_1, R.id.header_month_label_year_2, R.id.header_month_label_year_3, R.id.header_month_label_year_4 };

		// showMonth is 1-based. The theme maps it to both an English month-name image and a
		// month-number image.
		remoteViews.setImageViewResource(R.id.header_month_eng, theme.getCalHeadMonthEngStrResId(context, showMonth));
		remoteViews.setImageViewResource(R.id.header_month_num, theme.getCalHeadMonthNumResId(context, showMonth));

		// 年を反映
		String strYear = String.valueOf(showYear);
		if (strYear != null) {
			// View i receives the character at position i of the year string, where position 0 is
			// the leftmost digit. For a four-digit year, substring(2, 3) gives the third digit to
			// header_month_label_year_3. A shorter year string leaves the higher views untouched.
			for (int i = monthYearViewIds.length - 1; i >= 0; i--) {
				if (strYear.length() > i) {
					// The digit string 0 to 9 is parsed and mapped to the theme's image for that
					// numeral.
					remoteViews.setImageViewResource(monthYearViewIds[i], theme.getCalHeadYearNumResId(context, Integer.valueOf(strYear.substring(i, i + 1))));
				}
			}
		}
	}

	/**
	 * コンテンツボードのセット
	 */
	@Override
	protected void setContentsBoard() {
		// 日付セットの部分
		setHeaderDate();
		// Despite its name, today is a copy of the selected day, currentDate, normalised to the
		// start of the day. The actual current day is calNow below.
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(currentDate.getTimeInMillis());
		DateUtil.setToFirstOfDay(today);
		// Weather is only considered when AppUtil.isLocalJPN() is true and the weather_is_use
		// setting is on. Otherwise the weather area is hidden by the last else branch.
		if (AppUtil.isLocalJPN() && settings.load("weather_is_use", false)) {
			// 今日を基準にする
			Calendar calNow = Calendar.getInstance();
			// The real current day is normalised the same way, so the day difference below is
			// taken between two normalised values.
			DateUtil.setToFirstOfDay(calNow);

			long now = calNow.getTimeInMillis();
			long selected = today.getTimeInMillis();
			// index is the day count from today to the selected day, and it doubles as the slot in
			// the weather array. With 0 <= index < 7, only today through six days ahead can show
			// weather. For example, selecting the day after tomorrow gives index 2.
			int index = DateUtil.getDateDiff(now, selected);
			// The location code defaults to an empty string. An empty code hides the weather area
			// in the inner else branch.
			String locationCode = settings.load("weather_code", "");
			// Selected days before today, or more than six days ahead, hide the weather area.
			if (now <= selected && 0 <= index && index < 7) {
				if (settings.load("weather_is_use", false) && AppUtil.isLocalJPN() && !(locationCode == null) && !locationCode.equals("")) {
					// 天気を取得
					initWeather();
					// This loop polls every 100 ms while count runs from 0 to 50. That allows up
					// to 51 sleeps, roughly 5.1 seconds, before drawing continues with whatever
					// weatherDataList holds. An interrupted sleep does not increase count.
					int count = 0;
					// 天気の取得完了を最大 50 回まで待つ
					while (!weatherLoaded && count <= 50) {
						try {
							Thread.sleep(100);
							count++;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The receiver can install an array shorter than 7. Reading index beyond its
					// end throws, and that case is caught below and drawn as the unknown icon.
					try {
						// A non-null entry shows its own icon and, if it has a URL, makes the
						// weather area open that URL.
						if (weatherDataList != null && weatherDataList[index] != null) {
							remoteViews.setViewVisibility(R.id.month_contents_weather, View.VISIBLE);
							// 天気アイコンのセット
							remoteViews.setViewVisibility(R.id.month_contents_weather_icon, View.VISIBLE);
							remoteViews.setImageViewResource(R.id.month_contents_weather_icon, weatherDataList[index].getImageId());
							// 天気Web版にアクセスできるタッチエリア
							String url = weatherDataList[index].getUrl();
							// With no URL, the weather area keeps whatever click action it had
							// before.
							if (url != null && url.length() > 0) {
								// ACTION_VIEW with an http(s) URI is handled by whichever app the
								// system resolves for that URI.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								if (intent != null) {
									// FLAG_UPDATE_CURRENT replaces the extras of an existing
									// matching PendingIntent with this request code instead of
									// creating a second one.
									remoteViews.setOnClickPendingIntent(R.id.month_contents_weather, PendingIntent.getActivity(context, 1069, intent, PendingIntent.FLAG_UPDATE_CURRENT));
								}
							}
						} else {
							// The weather slot is empty, so the area stays visible but shows the
							// generic unknown-weather icon.
							remoteViews.setViewVisibility(R.id.month_contents_weather, View.VISIBLE);
							// 天気アイコンのセット
							remoteViews.setViewVisibility(R.id.month_contents_weather_icon, View.VISIBLE);
							remoteViews.setImageViewResource(R.id.month_contents_weather_icon, WeatherData.getWeatherUnknownId());
						}
					} catch (Exception e) {
						// インデックスが変な場合の例外処理
						remoteViews.setViewVisibility(R.id.month_contents_weather, View.VISIBLE);
						// 天気アイコンのセット
						remoteViews.setViewVisibility(R.id.month_contents_weather_icon, View.VISIBLE);
						// This covers any exception in the block above, such as an index past the
						// end of a short array, and shows the same fallback as an empty slot.
						remoteViews.setImageViewResource(R.id.month_contents_weather_icon, WeatherData.getWeatherUnknownId());
						e.printStackTrace();
					}
				} else {
					// Weather is enabled, but there is no location code to query.
					remoteViews.setViewVisibility(R.id.month_contents_weather, View.GONE);
				}
			} else {
				// The selected day lies outside today through six days ahead.
				remoteViews.setViewVisibility(R.id.month_contents_weather, View.GONE);
			}
		} else {
			// The weather feature is disabled or the locale check failed.
			remoteViews.setViewVisibility(R.id.month_contents_weather, View.GONE);
		}

		// リストアイコンクリック時の PendingIntent を設定
		Intent calendarAppIntent = IntentCreater.getWidgetProxyIntent(context, 7);
		// The list button and its wider tap area share one intent and request code 1054, so both
		// open the same target.
		remoteViews.setOnClickPendingIntent(R.id.widget_4x4_list_button_note, PendingIntent.getActivity(context, 1054, calendarAppIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		// This reuses the intent built just above.
		remoteViews.setOnClickPendingIntent(R.id.widget_list_note_tap_area, PendingIntent.getActivity(context, 1054, calendarAppIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		// 選択日のスケジュールを取得
		SparseArray<Schedule> dailys = new MonthSchedulesFactory(context).getDailySchedule(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH) + 1, currentDate.get(Calendar.DATE), settings.getStartDayOfWeek());

		// dailys is null when the factory has nothing for the selected day. In that case all three
		// list rows are hidden instead of being filled.
		if (dailys != null) {
			// setListRow fills up to three rows from the schedules and controls their visibility
			// itself.
			setListRow(dailys);
		} else {
			// All three rows are hidden without touching their contents, so stale text from an
			// earlier update stays in the hidden views.
			remoteViews.setViewVisibility(R.id.widget_list_row1, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.widget_list_row2, View.INVISIBLE);
			// Hides the third list row, the same as the two lines above.
			remoteViews.setViewVisibility(R.id.widget_list_row3, View.INVISIBLE);
		}

		// リストエリアクリック時の PendingIntent
		Intent listIntent = IntentCreater.getWidgetProxyIntent(context, 0);
		// The list contents use a different proxy intent (code 0) and a different request code
		// (1053) from the list button.
		remoteViews.setOnClickPendingIntent(R.id.widget_list_contents, PendingIntent.getActivity(context, 1053, listIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * カレンダーのグリッドをセット
	 */
	@Override
	protected void setGridCalendar() {
		// This is compared with Calendar.DAY_OF_WEEK values below, so it is one of the Calendar
		// SUNDAY to SATURDAY constants.
		int startDayOfWeek = settings.getStartDayOfWeek();
		// The month needs 4, 5 or 6 grid rows depending on its length and the weekday of its first
		// day. Rows 1 to 4 are never hidden here.
		int weekCount = DateUtil.getCalendarWeekCount(showYear, showMonth, startDayOfWeek);

		// 最終行非表示処理
		if (weekCount < 6) {
			// Each of rows 5 and 6 is shown or hidden explicitly on every draw, so a row hidden
			// for a short month reappears for a longer one.
			remoteViews.setViewVisibility(R.id.month_cell_week_6, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.month_cell_week_6, View.VISIBLE);
		}
		if (weekCount < 5) {
			// Only a month that fits in four rows hides row 5 as well.
			remoteViews.setViewVisibility(R.id.month_cell_week_5, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.month_cell_week_5, View.VISIBLE);
		}

		// tmpDate keeps the current time of day until setGridCalendarCellLayout normalises it on
		// the first cell.
		Calendar tmpDate = Calendar.getInstance();
		// java.util.Calendar defers recomputation until the next get. Setting year, month and date
		// together therefore avoids a day such as the 31st pushing a shorter month forward before
		// the date is set to 1.
		tmpDate.set(Calendar.YEAR, showYear);
		tmpDate.set(Calendar.MONTH, showMonth - 1);
		tmpDate.set(Calendar.DATE, 1);
		// Steps back from the 1st to the nearest day on or before it that falls on startDayOfWeek.
		// For example, if the 1st is a Wednesday and weeks start on Sunday, the loop steps back
		// three days. If the 1st already matches, it does not move.
		while (startDayOfWeek != tmpDate.get(Calendar.DAY_OF_WEEK)) {
			tmpDate.add(Calendar.DATE, -1);
		}

		// ウィークデイ部分を描画する
		setGridCalendarWeekdays(startDayOfWeek);

		// Cells are filled row by row. For example, i = 9 becomes row 9 / 7 = 1 and column 9 % 7 =
		// 2, and 6 rows times 7 days covers at most 42 cells.
		for (int i = 0; i < weekCount * 7; i++) {
			// Leading and trailing days from neighbouring months are looked up under their own
			// month. The cache in getDailySchedules is therefore refilled each time the month
			// changes while walking the grid.
			SparseArray<Schedule> schedules = getDailySchedules(tmpDate.get(Calendar.YEAR), tmpDate.get(Calendar.MONTH) + 1, tmpDate.get(Calendar.DATE), startDayOfWeek);
			setGridCalendarCellLayout(i / 7, i % 7, tmpDate, schedules, startDayOfWeek);
			// setGridCalendarCellLayout normalised tmpDate in place, since the same object was
			// passed as cellDate. From then on each step moves exactly one day from midnight.
			tmpDate.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * フッターのセット
	 */
	@Override
	protected void setFooter() {
		// 追加ボタン押下時に Activity 起動するための PendingIntent
		Intent addScheduleStartActivityIntent = IntentCreater.getWidgetProxyIntent(context, 6);
		// The add button carries the selected day, so a schedule started from here defaults to
		// that day.
		addScheduleStartActivityIntent.putExtra("extras_date_milis_key", currentDate.getTimeInMillis());
		// Every footer intent is tagged with the same origin value, extras_from_widget_4x4.
		addScheduleStartActivityIntent.putExtra("extras_from_key", "extras_from_widget_4x4");
		// Each footer button has its own request code (1055, 1056, 1057). FLAG_UPDATE_CURRENT on
		// one button therefore cannot overwrite the extras of another, even if the intents match.
		remoteViews.setOnClickPendingIntent(R.id.widget_4x4_footer_button_add, PendingIntent.getActivity(context, 1055, addScheduleStartActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		// アプリ一覧ボタン押下時に Activity 起動するための PendingIntent
		Intent appsStartActivityIntent = IntentCreater.getWidgetProxyIntent(context, 4);
		// The apps button intent carries only the origin tag, with no date.
		appsStartActivityIntent.putExtra("extras_from_key", "extras_from_widget_4x4");
		remoteViews.setOnClickPendingIntent(R.id.widget_4x4_footer_button_apps, PendingIntent.getActivity(context, 1056, appsStartActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		// The diary button uses the inherited calendar rather than currentDate. That is the same
		// field setGridCalendarCellLayout compares cells with to highlight today.
		Intent diaryStartActivityIntent = IntentCreater.getWidgetProxyIntent(context, 5);
		diaryStartActivityIntent.putExtra("extras_diary_date_millis_key", calendar.getTimeInMillis());
		diaryStartActivityIntent.putExtra("extras_from_key", "extras_from_widget_4x4");
		remoteViews.setOnClickPendingIntent(R.id.widget_4x4_footer_button_diary, PendingIntent.getActivity(context, 1057, diaryStartActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		// 今日ボタン押下時に描画更新のためのサービス起動をする PendingIntent
		Calendar c = Calendar.getInstance(); // 今日の日付を取得する
		// Tapping this button sends the same action_select_date intent that a grid cell does, but
		// with today's date and month. Both the selection and the display jump back to today.
		Intent intent = new Intent();
		intent.setClass(context, CalendarWidget4x4Service.class);
		intent.setAction("action_select_date");
		intent.putExtra("year", c.get(Calendar.YEAR));
		intent.putExtra("month", c.get(Calendar.MONTH) + 1);
		intent.putExtra("day", c.get(Calendar.DATE));
		intent.putExtra("show_year", c.get(Calendar.YEAR));
		intent.putExtra("show_month", c.get(Calendar.MONTH) + 1);
		// The view ID is used as the request code, the same scheme as for cell clicks and the
		// month arrows. This keeps each service PendingIntent distinct, while FLAG_UPDATE_CURRENT
		// refreshes the date extras on every draw.
		PendingIntent pending = PendingIntent.getService(context, R.id.widget_4x4_footer_button_today, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_4x4_footer_button_today, pending);
	}

	/**
	 * レイアウトIDの取得
	 */
	@Override
	protected int getLayoutId() {
		// Returns the 4x4 layout resource directly.
		return R.layout.widget_4x4;
	}

	/**
	 * 月移動・選択日移動のクリックにPendingIntentをセット
	 */
	private void setOnClickPendingIntent2() {

		// 次の月へのPendingIntent
		int nextYear = showYear;
		// Both neighbours start from the displayed month and are then shifted by one, with
		// wrapping at the year boundary.
		int nextMonth = showMonth;
		int backYear = showYear;
		int backMonth = showMonth;

		// 前、次の月・年を導出
		nextMonth++;
		// For example, showMonth 12 gives a next target of month 1 of the following year, and
		// showMonth 1 gives a back target of month 12 of the previous year. Any other month, such
		// as 6, gives next 7 and back 5 within the same year.
		backMonth--;
		if (showMonth >= 12) {
			nextYear++;
			nextMonth = 1;
		}
		if (showMonth <= 1) {
			backYear--;
			backMonth = 12;
		}

		// Next and back use the same action, and each carries its target month as show_year and
		// show_month extras. The constructor's action_move_month branch reads those extras.
		Intent intentNext = new Intent();
		intentNext.setClass(context, CalendarWidget4x4Service.class);
		intentNext.setAction("action_move_month");
		intentNext.putExtra("show_year", nextYear);
		intentNext.putExtra("show_month", nextMonth);
		// The request code is the button's view ID, so the two arrows keep separate PendingIntents
		// even though their intents differ only in extras.
		PendingIntent pendingNext = PendingIntent.getService(context, R.id.calendar_button_next, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.calendar_button_next, pendingNext);

		Intent intentBack = new Intent();
		intentBack.setClass(context, CalendarWidget4x4Service.class);
		intentBack.setAction("action_move_month");
		intentBack.putExtra("show_year", backYear);
		intentBack.putExtra("show_month", backMonth);
		// The back arrow is wired the same way as the next arrow, with its own view ID as the
		// request code.
		PendingIntent pendingBack = PendingIntent.getService(context, R.id.calendar_button_back, intentBack, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.calendar_button_back, pendingBack);

	}

	/** 最後にスキャンした月 */
	int cachedMonth = -1;

	/** 最後にスキャンした月に紐づくスケジュールレコード群 */
	SparseArray<SparseArray<Schedule>> cachedSchedules = null;

	/**
	 * The factory is created on the first getDailySchedules call and reused for the rest of this
	 * instance's grid drawing.
	 */
	MonthSchedulesFactory scheduleFactory = null;
	/** 表示の開始日 */
	Calendar firstDateOfCalendar = null;

	/**
	 * 月と日の指定から該当日のスケジュールレコード群を取得します（該当月のスケジュールはキャッシュを利用します）
	 * 
	 * @param year
	 * @param month
	 * @param date
	 * @param dateFrom
	 * @return 該当日のスケジュールレコードのリスト
	 */
	private SparseArray<Schedule> getDailySchedules(int year, int month, int date, int dateFrom) {
		// The factory is created lazily, only once a cell actually needs schedules.
		if (scheduleFactory == null) {
			scheduleFactory = new MonthSchedulesFactory(context);
		}
		// The cache is keyed on the month number and refilled whenever the requested month differs
		// from cachedMonth. While the grid walks from a previous-month day into the shown month,
		// the cache is reloaded for the new month.
		if (cachedSchedules == null || cachedMonth != month) {
			cachedMonth = month;
			// The returned map is indexed below by day offset from the first grid day of that
			// month's calendar.
			cachedSchedules = scheduleFactory.get(year, month);
			// The reference day is recomputed together with the cache, so offsets are always
			// measured within the same month's grid.
			firstDateOfCalendar = DateUtil.createFirstDateOfCalendar(year, month, dateFrom);
		}
		if (firstDateOfCalendar == null) {
			firstDateOfCalendar = DateUtil.createFirstDateOfCalendar(year, month, dateFrom);
		}
		// dateCal is set to the requested day and keeps the current time of day. The offset below
		// counts days between it and the start of that month's grid.
		Calendar dateCal = Calendar.getInstance();
		dateCal.set(year, month - 1, date);
		// For example, if the grid for the requested month starts three days before the 1st, the
		// 1st has offset 3 and the 2nd has offset 4.
		int diffDate = DateUtil.getDateDiff(firstDateOfCalendar.getTimeInMillis(), dateCal.getTimeInMillis());
		// Returns null when the map has no entry for that offset. setGridCalendarCellLayout then
		// blanks every slot below any holiday line.
		return cachedSchedules.get(diffDate);

	}

	/**
	 * カレンダーグリッドの上に並んでいる「SUN,MON...」等のウィークデイ部分の描画メソッド
	 * 
	 * @param dateFrom
	 */
	private void setGridCalendarWeekdays(int dateFrom) {
		// This local theme is loaded fresh from settings and shadows the inherited theme field for
		// the weekday labels only.
		Theme theme = Theme.getTheme(settings.getTheme());
		int[] weekdays = new int[] { R.id.month_cell_weekday_1, R.id.month_cell_weekday_2, R.id.month_cell_weekday_3, R.id.month_cell_weekday_4, R.id.month_cell_weekday_5, R.id.month_cell_weekday_6,
				R.id.month_cell_weekday_7 };
		// Setting DAY_OF_WEEK moves tmpDate within its current week to the first weekday. The loop
		// then adds one day per label, giving seven consecutive weekdays in grid order.
		Calendar tmpDate = Calendar.getInstance();
		tmpDate.set(Calendar.DAY_OF_WEEK, dateFrom);
		for (int i = 0; i < weekdays.length; i++) {
			// Normalising each day gives isDayOff the same start-of-day values that the grid cells
			// use.
			DateUtil.setToFirstOfDay(tmpDate);
			remoteViews.setImageViewResource(weekdays[i], theme.getMonthCalWeekEngStrResId(context, tmpDate.get(Calendar.DAY_OF_WEEK)));
			// Days off are tinted sky blue when they fall on a Saturday and coral otherwise.
			// Working days are tinted black.
			if (settings.isDayOff(tmpDate)) {
				if (tmpDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					remoteViews.setInt(weekdays[i], "setColorFilter", Defines.colorSkyBlue);
				} else {
					remoteViews.setInt(weekdays[i], "setColorFilter", Defines.colorCoral);
				}
			} else {
				remoteViews.setInt(weekdays[i], "setColorFilter", Color.BLACK);
			}

			tmpDate.add(Calendar.DAY_OF_MONTH, 1);
		}

	}

	/**
	 * Fills one cell from top to bottom: the selection frame, the stored background color, the
	 * date text style, an optional holiday line and up to three schedule slots, and finally the
	 * tap intent. cellDate is the caller's Calendar and is normalised in place here.
	 */
	@SuppressWarnings("deprecation")
	private void setGridCalendarCellLayout(int row, int column, Calendar cellDate, SparseArray<Schedule> dailySchedules, int startDayOfWeek) {

		// This normalisation changes the caller's tmpDate, which setGridCalendar relies on when it
		// then steps a whole day at a time.
		DateUtil.setToFirstOfDay(cellDate);
		// 選択日用
		if (DateUtil.isSameDate(currentDate, cellDate)) {
			// Only the cell that matches currentDate shows the frame, tinted with the theme color.
			// Every other cell hides its frame explicitly, so a previously selected cell loses its
			// frame.
			remoteViews.setViewVisibility(focusFrameIds[row][column], View.VISIBLE);
			remoteViews.setInt(focusFrameIds[row][column], "setBackgroundResource", theme.colorHotPink);
		} else {
			remoteViews.setViewVisibility(focusFrameIds[row][column], View.INVISIBLE);
		}

		// A return of -1L means no color is stored for the day. A color of -1 from getColorById is
		// likewise treated as no color.
		long id = backgroundColorDao.getIdByDate(cellDate.getTimeInMillis());
		boolean isColored = false;
		if (-1L != id) {
			int bgColor = backgroundColorDao.getColorById(id);
			if (-1 != bgColor) {
				remoteViews.setInt(monthCellAreaIds[row][column], "setBackgroundColor", bgColor);
				isColored = true;
			}
		}
		// Cells without a stored color get 0 (fully transparent), which clears a color left on
		// that view by an earlier draw.
		if (!isColored) {
			remoteViews.setInt(monthCellAreaIds[row][column], "setBackgroundColor", 0);
		}

		remoteViews.setTextViewText(monthDateTextIds[row][column], String.valueOf(cellDate.get(Calendar.DATE)));
		// The date style is checked in this order: today, then outside the shown month, then
		// holiday, then day off, then ordinary. For example, a holiday that is also today gets
		// white text on the today background, and a holiday in the next month stays translucent
		// black.
		if (DateUtil.isSameDate(calendar, cellDate)) {
			remoteViews.setTextColor(monthDateTextIds[row][column], Color.WHITE);
			remoteViews.setInt(monthDateTextIds[row][column], "setBackgroundColor", this.theme.getMonthTodayCellDateBackColor(context));
		} else if (cellDate.get(Calendar.MONTH) + 1 != showMonth) {
			remoteViews.setTextColor(monthDateTextIds[row][column], Defines.colorTranslucentBlack);
			remoteViews.setInt(monthDateTextIds[row][column], "setBackgroundColor", 0);
		} else if (settings.isHoliday(cellDate.getTimeInMillis())) {
			remoteViews.setTextColor(monthDateTextIds[row][column], Defines.colorCoral);
			remoteViews.setInt(monthDateTextIds[row][column], "setBackgroundColor", 0);
		} else if (settings.isDayOff(cellDate)) {
			remoteViews.setInt(monthDateTextIds[row][column], "setBackgroundColor", 0);
			if (cellDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				remoteViews.setTextColor(monthDateTextIds[row][column], Defines.colorSkyBlue);
			} else {
				remoteViews.setTextColor(monthDateTextIds[row][column], Defines.colorCoral);
			}
		} else {
			remoteViews.setTextColor(monthDateTextIds[row][column], Defines.colorBlack);
			remoteViews.setInt(monthDateTextIds[row][column], "setBackgroundColor", 0);
		}

		// This holiday check goes through ScheduleDisplayUtil, separately from settings.isHoliday
		// above. It controls the holiday line and the skipping of schedules that duplicate it.
		boolean isHoliday = ScheduleDisplayUtil.isHoliday(settings, cellDate);
		// offset counts the slots already used by the holiday line, 0 or 1, so schedules start
		// below it.
		int offset = 0;
		// 祝日表示があると判断した場合
		if (holidayShowType == 0 && isHoliday) {
			String holidayName = settings.getHolidayName(cellDate.getTimeInMillis());
			if (!(holidayName == null) && holidayName.length() > 0) {
				// offset is set before the switch, so style 3, which does not set it itself, still
				// reserves slot 0 for the holiday.
				offset = 1;
				remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][0], View.VISIBLE);
				remoteViews.setTextViewText(scheduleTextIds[row][column][0], holidayName);
				// Styles 0 and 2 draw a rounded deep-pink bar with white text. Styles 1 and 3 hide
				// the bar and color the text deep pink instead.
				switch (scheduleShowType) {
				case 0:
					remoteViews.setTextColor(scheduleTextIds[row][column][0], Color.WHITE);
					remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][0], R.drawable.widget_4x4_schedule_back_round_both);
					remoteViews.setInt(scheduleBackgroundIds[row][column][0], "setColorFilter", Defines.colorDeepPink);
					remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][0], View.VISIBLE);
					offset = 1;
					break;
				case 1:
					remoteViews.setTextColor(scheduleTextIds[row][column][0], Defines.colorDeepPink);
					remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][0], View.INVISIBLE);
					offset = 1;
					break;
				case 2:
					remoteViews.setTextColor(scheduleTextIds[row][column][0], Color.WHITE);
					remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][0], R.drawable.widget_4x4_schedule_back_round_both);
					remoteViews.setInt(scheduleBackgroundIds[row][column][0], "setColorFilter", Defines.colorDeepPink);
					remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][0], View.VISIBLE);
					offset = 1;
					break;
				case 3:

					remoteViews.setTextColor(scheduleTextIds[row][column][0], Defines.colorDeepPink);
					remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][0], View.INVISIBLE);
					break;
				}

			}
		}

		if (dailySchedules != null) {
			int displayedCount = 0;
			// The loop keeps walking past the third slot but does nothing once displayedCount +
			// offset reaches 3.
			for (int i = 0; i < dailySchedules.size(); i++) {

				// リストの範囲チェック
				if (displayedCount + offset < 3) {
					Schedule cursor = dailySchedules.get(i);
					// A null entry still uses up a slot and leaves it blank, which keeps later
					// schedules in the same slot row.
					if (cursor == null) {
						remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], 0x00000000);
						remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.INVISIBLE);
						displayedCount++;
						continue;
					}
					// 祝日と被っていたら飛ばす
					if (isHoliday && ScheduleDisplayUtil.isHoliday(settings, cellDate, cursor)) {
						continue;
					}
					// The bar is hidden first. Each branch below shows it again only when its
					// style calls for it.
					remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][offset + displayedCount], View.INVISIBLE);
					Calendar calStart = Calendar.getInstance();
					calStart.setTimeInMillis(cursor.getStartDatetime());
					DateUtil.setToFirstOfDay(calStart);
					Calendar calEnd = Calendar.getInstance();
					calEnd.setTimeInMillis(cursor.getEndDatetime());
					DateUtil.setToFirstOfDay(calEnd);
					// This is the span between the start and end days, both normalised to the
					// start of the day. It decides between a single-day all-day event, a multi-day
					// bar and a same-day timed event.
					long endDiffMillis = calEnd.getTimeInMillis() - calStart.getTimeInMillis();

					// 終日スケジュールの時
					if (cursor.isAllDay() && endDiffMillis <= DateUtil.hoursToMilliseconds(24)) {

						remoteViews.setTextViewText(scheduleTextIds[row][column][displayedCount + offset], cursor.getSubject());
						switch (scheduleShowType) {
						case 0:
							remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], Color.WHITE);
							remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][displayedCount + offset], R.drawable.widget_4x4_schedule_back_round_both);
							// The slot color comes from the schedule, given the color that
							// colorDao has stored for its calendar and event IDs.
							remoteViews.setInt(scheduleBackgroundIds[row][column][displayedCount + offset], "setColorFilter", cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
							remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.VISIBLE);
							break;
						case 1:
							remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
							remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.INVISIBLE);
							break;
						case 2:
							remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], Color.WHITE);
							remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][displayedCount + offset], R.drawable.widget_4x4_schedule_back_round_both);
							remoteViews.setInt(scheduleBackgroundIds[row][column][displayedCount + offset], "setColorFilter", cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
							remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.VISIBLE);
							break;
						case 3:
							remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
							remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.INVISIBLE);
							break;
						}

						// 複数日に渡るスケジュールの時
					} else if (!DateUtil.isSameDate(calStart, calEnd)) {
						// スケジュールの開始日のセルの時
						if (DateUtil.isSameDate(cellDate, calStart)) {
							remoteViews.setTextViewText(scheduleTextIds[row][column][displayedCount + offset], cursor.getSubject());
							remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], Color.WHITE);
							remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][displayedCount + offset], R.drawable.widget_4x4_schedule_back_round_left);
							remoteViews.setInt(scheduleBackgroundIds[row][column][displayedCount + offset], "setColorFilter", cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
							remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.VISIBLE);
							// 開始日ではない
						} else {

							boolean finishSameDate = false;

							// 終日で、終了日がこのセルの日付から1日以内の場合
							if (cursor.isAllDay() && (calEnd.getTimeInMillis() - cellDate.getTimeInMillis()) < DateUtil.hoursToMilliseconds(24)) {
								finishSameDate = true;
							}
							// 終日でない場合は、普通に終了時刻と日付が一致しているかどうかで判断
							if (!cursor.isAllDay() && DateUtil.isSameDate(cellDate, calEnd)) {
								finishSameDate = true;
							}

							if (finishSameDate) {
								// On the first column of a week row, the subject is repeated so
								// that a bar continuing from the row above is labelled again. In
								// other columns the text is made fully transparent so that only
								// the colored bar shows.
								if (cellDate.get(Calendar.DAY_OF_WEEK) == startDayOfWeek) {
									remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], Color.WHITE);
									remoteViews.setTextViewText(scheduleTextIds[row][column][displayedCount + offset], cursor.getSubject());
								} else {
									remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], 0x00000000);
								}
								remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][displayedCount + offset], R.drawable.widget_4x4_schedule_back_round_right);
								remoteViews.setInt(scheduleBackgroundIds[row][column][displayedCount + offset], "setColorFilter", cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
								remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.VISIBLE);
							} else {
								if (cellDate.get(Calendar.DAY_OF_WEEK) == startDayOfWeek) {
									remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], Color.WHITE);
									remoteViews.setTextViewText(scheduleTextIds[row][column][displayedCount + offset], cursor.getSubject());
								} else {
									remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], 0x00000000);
								}
								remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][displayedCount + offset], R.drawable.widget_4x4_schedule_back_round_none);
								remoteViews.setInt(scheduleBackgroundIds[row][column][displayedCount + offset], "setColorFilter", cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
								remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.VISIBLE);
							}
						}

						// 1日のスケジュールの時
					} else {
						// A timed event within one day. Style 0 shows colored text without a bar,
						// styles 1 and 2 show a filled bar, and style 3 shows colored text with a
						// hidden right-rounded image.
						remoteViews.setTextViewText(scheduleTextIds[row][column][displayedCount + offset], cursor.getSubject());
						switch (scheduleShowType) {
						case 0:
							remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][displayedCount + offset], R.drawable.widget_4x4_schedule_back_round_both);
							remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
							remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.INVISIBLE);
							break;
						case 1:
							remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], Color.WHITE);
							remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][displayedCount + offset], R.drawable.widget_4x4_schedule_back_round_both);
							remoteViews.setInt(scheduleBackgroundIds[row][column][displayedCount + offset], "setColorFilter", cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
							remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.VISIBLE);
							break;
						case 2:
							remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], Color.WHITE);
							remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][displayedCount + offset], R.drawable.widget_4x4_schedule_back_round_both);
							remoteViews.setInt(scheduleBackgroundIds[row][column][displayedCount + offset], "setColorFilter", cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
							remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.VISIBLE);
							break;
						case 3:
							remoteViews.setImageViewResource(scheduleBackgroundIds[row][column][displayedCount + offset], R.drawable.widget_4x4_schedule_back_round_right);
							remoteViews.setTextColor(scheduleTextIds[row][column][displayedCount + offset], cursor.getColor(colorDao.getColor(cursor.getCalendarId(), cursor.getEventId())));
							remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][displayedCount + offset], View.INVISIBLE);
							break;
						}
					}
					// Only entries that were actually drawn reach this point and use up a slot.
					// Null entries are counted above, and holiday duplicates never reach this
					// line.
					displayedCount++;
				}
			}
			// 空になっている文字TextViewは消す
			for (int j = displayedCount + offset; j < 3; j++) {
				try {
					remoteViews.setTextColor(scheduleTextIds[row][column][j], 0x00000000);
					remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][j], View.INVISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		} else {
			// With no schedules for the day, every slot below the holiday line is blanked. That is
			// all three slots when offset is 0.
			for (int j = offset; j < 3; j++) {
				remoteViews.setTextColor(scheduleTextIds[row][column][j], 0x00000000);
				remoteViews.setViewVisibility(scheduleBackgroundIds[row][column][j], View.INVISIBLE);

			}
		}


		try {
			// The month is passed as 1-based, the same as the extras read by the constructor's
			// action_select_date branch.
			setGridCalendarCellClickPendingIntent(monthCellAreaIds[row][column], row, column, cellDate.get(Calendar.YEAR), cellDate.get(Calendar.MONTH) + 1, cellDate.get(Calendar.DATE));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The cell's view ID is the request code, so each cell keeps its own PendingIntent and
	 * FLAG_UPDATE_CURRENT refreshes its date on every draw. show_year and show_month carry the
	 * displayed month, so selecting a grey neighbouring-month day keeps the same grid.
	 */
	private void setGridCalendarCellClickPendingIntent(int id, int row, int column, int year, int month, int date) {

		Intent intent = new Intent();
		intent.setClass(context, CalendarWidget4x4Service.class);
		intent.setAction("action_select_date");
		intent.putExtra("year", year);
		intent.putExtra("month", month);
		intent.putExtra("day", date);
		intent.putExtra("show_year", showYear);
		intent.putExtra("show_month", showMonth);
		PendingIntent pending = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(id, pending);
	}

	/**
	 * 渡された currentDate のスケジュールで、リストの表示を変更します
	 * 
	 * @param dailys
	 */
	private void setListRow(SparseArray<Schedule> dailys) {
		// The alarm and memo icons are tinted with this pink when active, and with 0 when
		// inactive.
		int colorPink = Color.parseColor("#ff9fbc");

		/**
		 * 上から1行目から順に、
		 * 
		 * (終日 又は 開始日付-終了日付).(開始時間-終了時間)
		 */
		int[] idAllDay = new int[] { R.id.calendar_month_bottom_allday1, R.id.calendar_month_bottom_allday2, R.id.calendar_month_bottom_allday3 };
		// Each array holds one view ID per list row. Index counter picks the row that the next
		// holiday or schedule writes to.
		int[] idStartEnd = new int[] { R.id.calendar_month_bottom_start_end1, R.id.calendar_month_bottom_start_end2, R.id.calendar_month_bottom_start_end3 };

		int[] idStarts = new int[] { R.id.calendar_month_bottom_start1, R.id.calendar_month_bottom_start2, R.id.calendar_month_bottom_start3 }; // 	開始時間
		int[] idEnds = new int[] { R.id.calendar_month_bottom_end1, R.id.calendar_month_bottom_end2, R.id.calendar_month_bottom_end3 }; // 終了時間
		int[] idSubjects = new int[] { R.id.calendar_month_bottom_subject1, R.id.calendar_month_bottom_subject2, R.id.calendar_month_bottom_subject3 }; // 件名
		int[] idIcons = new int[] { R.id.calendar_month_bottom_icon1, R.id.calendar_month_bottom_icon2, R.id.calendar_month_bottom_icon3 }; // アイコン
		int[] idAlarms = new int[] { R.id.calendar_month_bottom_alarm1, R.id.calendar_month_bottom_alarm2, R.id.calendar_month_bottom_alarm3 }; // 通知アイコン
		int[] idMemos = new int[] { R.id.calendar_month_bottom_memo1, R.id.calendar_month_bottom_memo2, R.id.calendar_month_bottom_memo3 }; // メモアイコン

		// All rows start hidden and are revealed one by one as they are filled, so rows without a
		// holiday or schedule stay hidden.
		remoteViews.setViewVisibility(R.id.widget_list_row1, View.INVISIBLE);
		// Hides the second list row, the same as the line above.
		remoteViews.setViewVisibility(R.id.widget_list_row2, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.widget_list_row3, View.INVISIBLE);

		// today is a normalised copy of the selected day, not the actual current day.
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(currentDate.getTimeInMillis());
		DateUtil.setToFirstOfDay(today);

		// The holiday show type is read again from the same setting as holidayShowType, so the
		// grid and the list follow one option.
		boolean isHoliday1 = settings.isHoliday(today.getTimeInMillis());
		int showType1 = settings.load("schedule_holiday_show_type", 0);
		String holidayName = settings.getHolidayName(today.getTimeInMillis());

		int counter = 0;
		// 祝日表示を表リストに表示する場合
		if (isHoliday1 && showType1 == 0) {
			remoteViews.setViewVisibility(R.id.widget_list_row1, View.VISIBLE);
			remoteViews.setTextViewText(idSubjects[counter], holidayName);
			remoteViews.setTextColor(idSubjects[counter], Defines.colorDeepPink);
			remoteViews.setViewVisibility(idAllDay[counter], View.VISIBLE);
			remoteViews.setTextViewText(idAllDay[counter], context.getString(R.string.bank_holiday));
			remoteViews.setViewVisibility(idStartEnd[counter], View.GONE);
			remoteViews.setTextColor(idAllDay[counter], Defines.colorDeepPink);
			remoteViews.setInt(idIcons[counter], "setColorFilter", Defines.colorDeepPink);

			remoteViews.setViewVisibility(idAlarms[counter], View.INVISIBLE);
			remoteViews.setViewVisibility(idMemos[counter], View.INVISIBLE);
			// 祝日で1行目を使ったので、スケジュールは2行目からセットする
			counter++;
		} else {
			// Without a holiday line, only row 1's icons, colors and all-day label are reset here.
			// The rows a schedule later fills get the remaining settings inside the loop.
			remoteViews.setViewVisibility(idAlarms[counter], View.VISIBLE);
			remoteViews.setViewVisibility(idMemos[counter], View.VISIBLE);
			remoteViews.setTextColor(idSubjects[counter], Defines.colorBlack);
			remoteViews.setTextViewText(idAllDay[counter], context.getString(R.string.all_day));
			remoteViews.setTextColor(idAllDay[counter], Defines.colorBlack);
		}

		// 表示するアイテムを選ぶ
		long minDate = 0L;
		// counter goes up for every schedule that passes the two skips, even beyond the third row.
		// Only the first three schedules are written to views.
		for (int index = 0; index < dailys.size(); index++) {
			Schedule schedule = dailys.get(index);
			if (schedule == null) {
				continue;
			}
			// 祝日と被っているスケジュールがあれば飛ばす
			if (isHoliday1 && holidayName.equals(schedule.getSubject())) {
				continue;
			}

			if (counter < 3) {
				Calendar calStart = Calendar.getInstance();
				calStart.setTimeInMillis(schedule.getStartDatetime());
				DateUtil.setToFirstOfDay(calStart);
				Calendar calEnd = Calendar.getInstance();
				calEnd.setTimeInMillis(schedule.getEndDatetime());
				DateUtil.setToFirstOfDay(calEnd);
				// There are two formatters, one for the start text and one for the end text. Each
				// pattern can be switched on its own below. The 24-hour setting chooses H:mm or
				// h:mm with an AM/PM marker.
				SimpleDateFormat sdfHHmm;
				SimpleDateFormat sdfHHmm2;
				if (DateUtil.is24HourFormat(context)) {
					sdfHHmm = new SimpleDateFormat("H:mm");
					sdfHHmm2 = new SimpleDateFormat("H:mm");
				} else {
					sdfHHmm = new SimpleDateFormat("h:mm a");
					sdfHHmm2 = new SimpleDateFormat("h:mm a");
				}

				// This is the span in milliseconds between the normalised start and end days, the
				// same test used for grid cells.
				Long endDiffMillis = calEnd.getTimeInMillis() - calStart.getTimeInMillis();

				// 終日スケジュールの時
				if (schedule.isAllDay() && endDiffMillis <= DateUtil.hoursToMilliseconds(24)) {
					remoteViews.setViewVisibility(idAllDay[counter], View.VISIBLE);
					remoteViews.setViewVisibility(idStartEnd[counter], View.GONE);
					remoteViews.setTextViewText(idAllDay[counter], context.getString(R.string.all_day));
				} else {
					// A multi-day schedule shows the start–end text, with dates in place of times
					// as decided below.
					if (!DateUtil.isSameDate(calStart, calEnd)) {
						// 開始日と終了日が違う場合は、日付を明記する
						remoteViews.setViewVisibility(idAllDay[counter], View.GONE);
						remoteViews.setViewVisibility(idStartEnd[counter], View.VISIBLE);
						// For a multi-day all-day event, both ends are shown as M/d and 24 hours
						// are subtracted from the end. For example, an end at midnight starting
						// the 6th is displayed as the 5th, the last day the event covers.
						if (schedule.isAllDay()) {
							sdfHHmm.applyPattern("M/d");
							sdfHHmm2.applyPattern("M/d");
							minDate = DateUtil.hoursToMilliseconds(24);
						} else {
							// For a timed multi-day event: if the selected day is the start day,
							// the start is shown as a time and the end as a date. If the end is
							// less than 24 hours after the selected day, the start is shown as a
							// date and the end as a time. Otherwise both are shown as dates.
							if (DateUtil.isSameDate(currentDate, calStart)) {
								sdfHHmm2.applyPattern("M/d");
							} else {
								if (calEnd.getTimeInMillis() - currentDate.getTimeInMillis() < DateUtil.hoursToMilliseconds(24)) {
									sdfHHmm.applyPattern("M/d");
								} else {
									sdfHHmm.applyPattern("M/d");
									sdfHHmm2.applyPattern("M/d");
								}
							}
							minDate = 0;
						}
					} else {
						// A timed event within one day shows plain start and end times.
						remoteViews.setViewVisibility(idAllDay[counter], View.GONE);
						remoteViews.setViewVisibility(idStartEnd[counter], View.VISIBLE);
						minDate = 0;
					}

				}
				remoteViews.setTextViewText(idStarts[counter], sdfHHmm.format(schedule.getStartDatetime()));
				// minDate is nonzero only in the multi-day all-day branch, where it shifts the
				// exclusive midnight end back by one day.
				remoteViews.setTextViewText(idEnds[counter], sdfHHmm2.format(schedule.getEndDatetime() - minDate));
				remoteViews.setTextViewText(idSubjects[counter], schedule.getSubject());
				// The row icon is tinted only when the schedule resolves to a color other than -1.
				// Otherwise it keeps its previous tint.
				if (schedule.getColor(colorDao.getColor(schedule.getCalendarId(), schedule.getEventId())) != -1) {
					remoteViews.setInt(idIcons[counter], "setColorFilter", schedule.getColor(colorDao.getColor(schedule.getCalendarId(), schedule.getEventId())));
				}
				// A filter of 0 on the alarm and memo icons marks the feature as absent, and pink
				// marks it as present.
				if (schedule.isAlarmEnabled()) {
					// アラームがある場合
					remoteViews.setInt(idAlarms[counter], "setColorFilter", colorPink);
				} else {
					remoteViews.setInt(idAlarms[counter], "setColorFilter", 0);

				}
				if (schedule.hasMemo()) {
					remoteViews.setInt(idMemos[counter], "setColorFilter", colorPink);
				} else {
					remoteViews.setInt(idMemos[counter], "setColorFilter", 0);
				}
			}

			// 表示スケジュール 0 件, 1 件, 2 件で背景の表示変更
			if (counter == 0) {
				remoteViews.setViewVisibility(R.id.widget_list_row1, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_list_row2, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.widget_list_row3, View.INVISIBLE);
			} else if (counter == 1) {
				remoteViews.setViewVisibility(R.id.widget_list_row1, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_list_row2, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_list_row3, View.INVISIBLE);
			} else if (counter >= 2) {
				remoteViews.setViewVisibility(R.id.widget_list_row1, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_list_row2, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_list_row3, View.VISIBLE);
			}
			counter++;

		}

	}

	/**
	 * 天気情報をロードします
	 */
	protected void initWeather() {
		// weatherEnabled is saved, but the request is only made when the setting is on, the locale
		// check passes and a location code exists.
		weatherEnabled = settings.load("weather_is_use", false);
		// ロケールが日本以外の場合は天気を取得しない
		if (weatherEnabled && AppUtil.isLocalJPN()) {
			String locationCode = settings.load("weather_code", "");
			// With an empty code, no request is made and weatherLoaded keeps its current value.
			if (!locationCode.equals("")) {
				// weatherLoaded is reset before the request so that the wait loop in
				// setContentsBoard waits for this request's callback.
				weatherLoaded = false;
				// 天気データの取得
				Weather weather = new Weather(context);
				Weather.IWeatherDataReceiver receiver = new Weather.IWeatherDataReceiver() {

					@Override
					public void onGetWeatherData(WeatherData weatherData) {
						// This callback marks loading as finished but does not store weatherData.
						// Lookups then see whatever array weatherDataList already held.
						weatherLoaded = true;
					}

					@Override
					public void onGetWeatherDataList(WeatherData[] weatherDataList) {
						// The received array replaces the instance's array. Its length is not
						// checked here, and setContentsBoard's catch handles an index past its
						// end.
						CalendarWidget4x4View.this.weatherDataList = weatherDataList;
						weatherLoaded = true;
					}

					@Override
					public void onError(WeatherException weatherException) {
						// On error, the array is filled with seven placeholder entries with "---"
						// fields and the location code. Lookups then find a non-null entry for
						// every index from 0 to 6.
						CalendarWidget4x4View.this.weatherDataList = new WeatherData[7];
						for (int i = 0; i < CalendarWidget4x4View.this.weatherDataList.length; i++) {
							CalendarWidget4x4View.this.weatherDataList[i] = new WeatherData("", "", "", "---", "---", "---", "", settings.load("weather_code", ""));
						}
						weatherLoaded = true;
					}
				};
				// 天気コードを登録しているので、それに対して天気をサーバーから取得
				weather.setServerPath("forecast.example", "weather/coletto/");
				// The request is issued after the server path is set. Its result arrives only
				// through the receiver callbacks above, which set weatherLoaded.
				weather.getWeatherData(locationCode, receiver, WeatherSettingsActivity.forecastCount, false, 7);
			}
		}
	}

	private void setHeaderDate() {
		//日付セットの部分
		int month = currentDate.get(Calendar.MONTH) + 1;
		// Month and day are split into tens and units digit images. For example, day 7 gives 0 and
		// 7, and month 12 gives 1 and 2.
		int day = currentDate.get(Calendar.DATE);

		// 月のセット
		remoteViews.setInt(R.id.month_contents_month_1, "setBackgroundResource", theme.getMonthContentsHeaderNum(context, month / 10));
		remoteViews.setInt(R.id.month_contents_month_2, "setBackgroundResource", theme.getMonthContentsHeaderNum(context, month % 10));
		// 日付のセット
		remoteViews.setInt(R.id.month_contents_day_1, "setBackgroundResource", theme.getMonthContentsHeaderNum(context, day / 10));
		remoteViews.setInt(R.id.month_contents_day_2, "setBackgroundResource", theme.getMonthContentsHeaderNum(context, day % 10));
		// 曜日のセット
		remoteViews.setInt(R.id.month_contents_day_of_week, "setBackgroundResource", theme.getDayOfWeekInContentsBoardResId(context, currentDate.get(Calendar.DAY_OF_WEEK)));

		// 来月前月ボタンのセット

		remoteViews.setInt(R.id.calendar_button_next, "setBackgroundResource", theme.calendarButtonNextResId);
		// The remaining lines apply theme drawables as view backgrounds. Only the today button
		// uses setImageResource instead.
		remoteViews.setInt(R.id.calendar_button_back, "setBackgroundResource", theme.calendarButtonBackResId);
		// 真ん中TOPアイコンのセット
		remoteViews.setInt(R.id.header_image, "setBackgroundResource", theme.headerImageResId);
		// 右上リストボタンのセット
		remoteViews.setInt(R.id.widget_4x4_list_button_note, "setBackgroundResource", theme.listButtonNoteResId);
		// リストボタンワードのセット
		remoteViews.setInt(R.id.widget_4x4_list_button_note_word, "setBackgroundResource", theme.listButtonNoteWordResId);
		// 中央箱セット
		remoteViews.setInt(R.id.widget_grid_list, "setBackgroundResource", theme.gridListResId);
		// 右下リスト箱セット
		remoteViews.setInt(R.id.widget_list_set, "setBackgroundResource", theme.listSetResId);
		// 下箱
		remoteViews.setInt(R.id.widget_4x4_footer, "setBackgroundResource", theme.footerResId);
		// 左下の追加ボタン
		remoteViews.setInt(R.id.widget_4x4_footer_button_add, "setBackgroundResource", theme.footerButtonAddResId);
		// 真ん中下アプリボタン
		remoteViews.setInt(R.id.widget_4x4_footer_button_apps, "setBackgroundResource", theme.footerButtonAppsResId);
		// 下段アプリワードのセット
		remoteViews.setInt(R.id.widget_4x4_footer_button_apps_word, "setBackgroundResource", theme.footerButtonAppsWordResId);
		// 下段の日記ボタン
		remoteViews.setInt(R.id.widget_4x4_footer_button_diary, "setBackgroundResource", theme.footerButtonDiaryResId);
		// 日記ワード
		remoteViews.setInt(R.id.widget_4x4_footer_button_diary_word, "setBackgroundResource", theme.footerButtonDiaryWordResId);
		// 今日ボタンのセット
		remoteViews.setInt(R.id.widget_4x4_footer_button_today, "setImageResource", theme.footerButtonTodayResId);
	}

}
