/*
 * Computes pixel sizes for the light-theme 4x4 month widget and answers small widget questions.
 * The canvas height, less the weekday header and one dip per week, is split evenly across the
 * month's weeks. Each day's height, divided by the height of one schedule and less one, caps how
 * many schedules a day lists. isWidgetCurrentlySet asks AppWidgetManager whether any of four
 * widget providers is placed.
 */
package com.privinex.coletto.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.privinex.coletto.Settings;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.LayoutUtil;

import java.util.Calendar;

public class WidgetUtil {

	/**
	 * 4x4ウィジェット(ライトテーマ)のセルの高さ(入れ物だけ)を取得
	 * 
	 * @param context
	 * @return 高さ（Pixel）
	 */
	public static int getWidget4x4LightCanvasHeight(Context context) {
		// Takes the value Settings loads for "maxheight", with 400dip passed as the second
		// argument, and subtracts 40dip; at one pixel per dip that gives 400 - 40 = 360.
		return (Settings.getInstance(context).load("maxheight", LayoutUtil.dip2Pixel(context, 400)) - LayoutUtil.dip2Pixel(context, 40));
	}
	
	/**
	 * 4x4ウィジェット(ライトテーマ)の曜日ヘッダーの高さを取得
	 * 
	 * @param context
	 * @return 高さ（Pixel）
	 */
	public static int getWidget4x4LightCanvasWeekdayHeight(Context context) {
		// Both branches return 15dip, so the result is the same at every API level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// 4.0未満は15dip固定
			return LayoutUtil.dip2Pixel(context, 15);
			
		} else {
			// 4.0以降も15dip
			return LayoutUtil.dip2Pixel(context, 15);
		}
	}

	/**
	 * 4x4ウィジェット(ライトテーマ)の一日あたりに表示できる予定の最大数を取得
	 * マージンを考慮して最後の一つ分減らす
	 *
	 * @param context
	 * @return 件数
	 */
	public static int getWidget4x4LightMaxShowScheduleCount(Context context, int weekCount) {
		// Integer division drops partial rows before the one is subtracted: 68 / 13 = 5, then 4. A
		// day shorter than two rows yields 0 or -1.
		return (getWidget4x4LightPerDayHeight(context, weekCount)/getWidget4x4LightScheduleHeight(context) - 1);
	}


	/**
	 * 4x4ウィジェット(ライトテーマ)の予定一件あたりの高さを取得
	 *
	 * @param context
	 * @return 高さ（Pixel）
	 */
	public static int getWidget4x4LightScheduleHeight(Context context) {
		return LayoutUtil.dip2Pixel(context, 13);
	}
	
	/**
	 * 4x4ウィジェット(ライトテーマ)の一日あたりの高さを取得
	 * 
	 * @param context
	 * @return 高さ（Pixel）
	 */
	public static int getWidget4x4LightPerDayHeight(Context context, int weekCount) {
		// weekCount must be positive, because 0 throws ArithmeticException. At one pixel per dip
		// with 5 weeks: (360 - 15 - 5) / 5 = 68px per day, and the remainder is discarded.
		return ((getWidget4x4LightCanvasHeight(context) - getWidget4x4LightCanvasWeekdayHeight(context) - LayoutUtil.dip2Pixel(context, weekCount)) / weekCount);
	}
	
	/**
	 * 表示月の週数を取得
	 * 
	 * @param cal
	 * @return 週数
	 */
	public static int getWeekCount(Calendar cal, int firstWeekdayToShow) {
		// Calendar.MONTH is zero-based, so one is added to pass a month in 1..12.
		return DateUtil.getCalendarWeekCount(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), firstWeekdayToShow);
	}
	
	/**
	 * ID名からリソースIDを取得
	 * 
	 * @param context
	 * @param type
	 * @return リソースID
	 */
	public static int getResourceId(Context context, String type) {
		// Android returns 0 when the app has no "id" resource with this name.
		return context.getResources().getIdentifier(type, "id", context.getPackageName());
	}
	
	
	/**
	 * いずれかのウィジェットがホームに設置されているかを判定
	 * 
	 * @param context
	 * @return 設置されていれば true
	 */
	public static boolean isWidgetCurrentlySet(Context context) {
		// Providers are checked in the order 4x4, light 4x4, 4x2, 4x1, and the first one with an
		// instance ends the search.
		try{
			/** 4x4を確認 */
			ComponentName calendarWidget4x4ComponentName = new ComponentName(context, CalendarWidget4x4Provider.class);
			int[] calendarWidget4x4WidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(calendarWidget4x4ComponentName);
			if(calendarWidget4x4WidgetIds != null && calendarWidget4x4WidgetIds.length > 0){
				return true;
			}
			
			/** ライト4x4を確認 */
			ComponentName calendarWidget4x4LightComponentName = new ComponentName(context, CalendarWidget4x4ProviderLight.class);
			int[] calendarWidget4x4MiniWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(calendarWidget4x4LightComponentName);
			if(calendarWidget4x4MiniWidgetIds != null && calendarWidget4x4MiniWidgetIds.length > 0){
				return true;
			}
			
			/** 4x2を確認 */
			ComponentName calendarWidget4x2ComponentName = new ComponentName(context, CalendarWidget4x2Provider.class);
			int[] calendarWidget4x2WidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(calendarWidget4x2ComponentName);
			if(calendarWidget4x2WidgetIds != null && calendarWidget4x2WidgetIds.length > 0){
				return true;
			}
			
			/** 4x1を確認 */
			ComponentName calendarWidget4x1ComponentName = new ComponentName(context, CalendarWidget4x1Provider.class);
			int[] calendarWidget4x1WidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(calendarWidget4x1ComponentName);
			if(calendarWidget4x1WidgetIds != null && calendarWidget4x1WidgetIds.length > 0){
				return true;
			}
			
		}catch(Exception e){
			// A failure while querying is printed and reported as no widget.
			e.printStackTrace();
		}
					
		return false;
	}
	

}
