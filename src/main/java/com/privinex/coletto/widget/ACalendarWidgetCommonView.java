/*
 * Holds what every calendar widget view shares, and one helper that styles a single schedule row.
 * The constructor loads settings, sets calendar to the start of today through
 * DateUtil.setToFirstOfDay, builds the root RemoteViews from the subclass's getLayoutId, and opens
 * the event color DAO. Subclasses then fill that root through their abstract set methods, and
 * callers read it back through getRemoteViews. setScheduleView lets a subclass choose one of two
 * row styles by code instead of repeating the view calls.
 */
package com.privinex.coletto.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.SyncEventsColorDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;

public abstract class ACalendarWidgetCommonView {
	protected final Context context;
	protected final Settings settings;
	protected final Calendar calendar;
	protected final RemoteViews remoteViews;
	protected final SyncEventsColorDao colorDao;

	/**
	 * getLayoutId is called here, inside the super constructor, before any subclass field is
	 * assigned, so an override must return a value that needs no subclass state.
	 */
	public ACalendarWidgetCommonView(Context context) {
		super();

		this.context = context;
		settings = Settings.getInstance(context);  		
		calendar = Calendar.getInstance();
		// Subclasses compare cell dates against this start-of-today calendar and clone it to walk
		// forward day by day.
		DateUtil.setToFirstOfDay(calendar);
		this.remoteViews = new RemoteViews(
				context.getPackageName(), getLayoutId());

		colorDao = new SyncEventsColorDao(context);
		theme = Theme.getTheme(settings.getTheme());
	}

	protected abstract void setContentsBoard();
	protected abstract void setGridCalendar();
	protected abstract void setHeader();
	protected abstract void setFooter();
	protected abstract int getLayoutId();

	final protected RemoteViews getRemoteViews() {
		return remoteViews;
	}

	protected final String setBackgroundResourceName = "setBackgroundResource";
	protected final String setImageResourceName = "setImageResource";

	// 3: 白文字＋色背景, 10: 色文字
	protected void setScheduleView(RemoteViews scheduleRemoteView, Schedule schedule, int scheduleShowType) {		
		// Code 3 also hides the fill, left and right backgrounds so only the both-ends rounded
		// shape shows. Code 10 hides all four backgrounds. Any other code leaves the row
		// untouched. The tint is schedule.getColor applied to the DAO color stored for that
		// calendar id and event id.
		switch (scheduleShowType) {
		case 3:
			scheduleRemoteView.setTextColor(R.id.month_cell_schedule_text, Color.WHITE);
			scheduleRemoteView.setImageViewResource(R.id.month_cell_schedule_background_margin_both, R.drawable.schedule_back_round_both);
			scheduleRemoteView.setInt(R.id.month_cell_schedule_background_margin_both, "setColorFilter", schedule.getColor(colorDao.getColor(schedule.getCalendarId(), schedule.getEventId())));
			scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_fill, View.INVISIBLE);
			scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_left, View.INVISIBLE);
			scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_right, View.INVISIBLE);
			scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_both, View.VISIBLE);
			break;

		case 10:
			scheduleRemoteView.setTextColor(R.id.month_cell_schedule_text, schedule.getColor(colorDao.getColor(schedule.getCalendarId(), schedule.getEventId())));
			scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_fill, View.INVISIBLE);
			scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_left, View.INVISIBLE);
			scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_right, View.INVISIBLE);
			scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_both, View.INVISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * Assigned from the settings theme in the constructor and package-private, so other classes in
	 * this package can read it.
	 */
	Theme theme;
}
