/*
 * Runs the common widget service for the Light 4x4 widget after storing the widget size in
 * Settings. Each intent first reads the size options of the first placed instance, converts them
 * from dp to pixels and saves them under minheight, maxheight, minwidth and maxwidth. It then
 * hands the intent to the common handling, and views are created as CalendarWidget4x4ViewLight.
 */
package com.privinex.coletto.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.privinex.coletto.Settings;
import com.privinex.coletto.utils.LayoutUtil;

import java.util.Calendar;

/**
 * [概　要] 月表用ウィジェット用のServiceクラス<br>
 *
 */
public class CalendarWidget4x4ServiceLight extends CalendarWidgetCommonService {

	public CalendarWidget4x4ServiceLight(String name) {
		super(name);
	}
	public CalendarWidget4x4ServiceLight() {
		super("CalendarWidgetService4x4Light");
	}

	/**
	 * Intentを受け取って処理
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = this.getApplicationContext();
		Settings settings = Settings.getInstance(context);
		ComponentName cn = new ComponentName(context, this.getWidgetProviderClass());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int [] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);

		boolean hasOption = false;
		// With no placed instances nothing is saved, and the previously stored sizes stay.
		if(appWidgetIds != null && appWidgetIds.length > 0) {
			int minWidth = 0;
			int maxWidth = 0;
			int minHeight = 0;
			int maxHeight = 0;
			// getAppWidgetOptions exists only from API 16, so older devices skip this block with
			// hasOption false and get the fallback sizes.
			if (Build.VERSION.SDK_INT >= 16) {
				// Only the first id is read, so with several instances the saved sizes follow that
				// one.
				Bundle bundle = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetIds[0]);
				minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
				maxWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
				minHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
				maxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

				// A host that reports no sizes gives 0 here, which leads to the fallback below;
				// the converted zeros are still saved first and then overwritten.
				hasOption = maxHeight != 0;

				minHeight = LayoutUtil.dip2Pixel(context, minHeight);
				maxHeight = LayoutUtil.dip2Pixel(context, maxHeight);
				minWidth = LayoutUtil.dip2Pixel(context, minWidth);
				maxWidth = LayoutUtil.dip2Pixel(context, maxWidth);

				//Optionのサイズを保存
				settings.save("minheight", minHeight);
				settings.save("maxheight", maxHeight);
				settings.save("minwidth", minWidth);
				settings.save("maxwidth",  maxWidth);
			}
			//AppWidgetManagerから取得できなかった場合は暫定的なサイズを保存する。
			if(!hasOption){
				// The fallback is a fixed box 320 dp wide and 380 dp tall, converted to pixels
				// like the reported sizes.
				int min = LayoutUtil.dip2Pixel(context, 320);
				int max = LayoutUtil.dip2Pixel(context, 320);
				int minH = LayoutUtil.dip2Pixel(context, 380);
				int maxH = LayoutUtil.dip2Pixel(context, 380);
				settings.save("minheight", minH);
				settings.save("maxheight", maxH);
				settings.save("minwidth", min);
				settings.save("maxwidth",  max);
			}
		}


		// Runs last, so the saved sizes are in place before the common handling.
		super.onHandleIntent(intent);
	}


	@Override
	protected ACalendarWidgetCommonView getWidgetViewCalss(Intent intent) {
		// 月表示ウィジットクラスを生成
		return new CalendarWidget4x4ViewLight(getApplicationContext(), intent);
	}

	@Override
	public Class getWidgetProviderClass() {
		return CalendarWidget4x4ProviderLight.class;
	}

	private static Calendar lastCalendar = null;


}
