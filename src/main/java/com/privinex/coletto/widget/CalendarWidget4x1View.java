/*
 * Renders a one-row, seven-day widget that starts from today: a row of weekday header images and
 * seven date cells, each showing up to four schedule rows. The constructor clears the schedule
 * factory's static cache and then builds everything at once through setGridCalendar. That method
 * draws the headers, asks the factory for each day's schedules, passes them to
 * setGridCalendarCellLayout, and attaches one click intent to the whole calendar. Each cell is a
 * fresh RemoteViews that replaces what its container held. The header, footer and contents board
 * are left empty.
 */
package com.privinex.coletto.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.privinex.coletto.R;
import com.privinex.coletto.db.BackgroundColorDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.util.Calendar;

public class CalendarWidget4x1View extends ACalendarWidgetCommonView {
	public CalendarWidget4x1View(Context context) {
		super(context);
		layoutId = R.layout.widget_4x1;
		backgroundColorDao = new BackgroundColorDao(context);

		new MonthSchedulesFactory(this.context);
		// clearCache runs before setGridCalendar, so the cells below are built after the factory's
		// static cache has been emptied.
		MonthSchedulesFactory.clearCache();

		setGridCalendar();
	}

	BackgroundColorDao backgroundColorDao;

	@Override
	protected void setHeader() {
	}
	@Override
	protected void setFooter() {
	}
	@Override
	protected void setGridCalendar() {

		// cal starts at the current moment, not at midnight. It advances one day per cell, so the
		// seven cells cover today and the next six days, matching the headers.
		Calendar cal = Calendar.getInstance();

		setGridCalendarWeekdays();

		//スケジュール対応
		MonthSchedulesFactory monthSchedules = new MonthSchedulesFactory(context);

		// 日の表示
		for (int i = 0; i < 7; i++) {
			// Calendar months are zero-based, so one is added: a January cell asks for month 1.
			// The last argument is the weekday of the shared calendar, which is today's weekday.
			// The cell method compares each cell's weekday with it when deciding whether a
			// continuation bar shows its subject.
			setGridCalendarCellLayout(i, cal, monthSchedules.getDailySchedule(
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1,
					cal.get(Calendar.DAY_OF_MONTH),
					settings.getStartDayOfWeek()), 
					calendar.get(Calendar.DAY_OF_WEEK));

			cal.add(Calendar.DATE, 1);
		}

		// FLAG_UPDATE_CURRENT makes a rebuild replace the extras of an existing pending intent
		// with the same request code instead of adding another.
		Intent intent = IntentCreater.getWidgetProxyIntent(context, 20);
		PendingIntent pendingIntent;
		pendingIntent = PendingIntent.getActivity(
				context,
				1068,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_4x1_calendar, pendingIntent);	
	}
	@Override
	protected void setContentsBoard() {
	}
	/**
	 * Returns a constant because the super constructor calls it before layoutId is assigned.
	 */
	@Override
	protected int getLayoutId() {

		int layoutId = R.layout.widget_4x1;

		return layoutId;
	}

	private final int layoutId;
	/**
	 * The seven date-cell containers in display order. Index 0 is today's cell, and the index
	 * passed to setGridCalendarCellLayout selects one of them.
	 */
	private static final int[] cellIds = new int[] {
		R.id.month_cell_area_1_1, R.id.month_cell_area_1_2, R.id.month_cell_area_1_3,
		R.id.month_cell_area_1_4, R.id.month_cell_area_1_5, R.id.month_cell_area_1_6,
		R.id.month_cell_area_1_7
	};


	/**
	 * Builds one date cell in this order: background, date label and its color, then schedule
	 * rows. It then swaps the cell into container index. startDayOfWeek is compared with the
	 * cell's weekday only when styling multi-day bars.
	 */
	private void setGridCalendarCellLayout(int index, Calendar cal, SparseArray<Schedule> schedules, int startDayOfWeek) {

		// absCal is a start-of-day copy used for the holiday lookup, while cal keeps its time of
		// day.
		Calendar absCal = Calendar.getInstance();
		absCal.setTimeInMillis(cal.getTimeInMillis());
		DateUtil.setToFirstOfDay(absCal);

		Theme theme = Theme.getTheme(settings.getTheme());

		RemoteViews dateCellRemoteView = new RemoteViews(context.getPackageName(), R.layout.month_cell);

		// An id of -1 means no color is saved for this date, and a color of -1 is treated the same
		// way. In either case the background is set to 0, which is fully transparent.
		long id = backgroundColorDao.getIdByDate(cal.getTimeInMillis());
		boolean isBackgroundColorSet = false;
		if(-1 != id){
			int color = backgroundColorDao.getColorById(id);
			if(-1 != color){
				dateCellRemoteView.setInt(R.id.root_view, "setBackgroundColor", color);
				isBackgroundColorSet = true;
			}
		}
		if (!isBackgroundColorSet) {
			dateCellRemoteView.setInt(R.id.root_view, "setBackgroundColor", 0);
		}

		// Only cells outside today's month show a month prefix, and only on the 1st. For example,
		// with today January 29, the February 1 cell reads "2/1" and the February 2 cell reads
		// "2".
		if (cal.get(Calendar.MONTH) + 1 != calendar.get(Calendar.MONTH) + 1) {
			if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
				dateCellRemoteView.setTextViewText(R.id.calendar_month_date, String.valueOf(cal.get(Calendar.MONTH) + 1) +"/"+String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			} else {
				dateCellRemoteView.setTextViewText(R.id.calendar_month_date, String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));		
			}
		} else {
			dateCellRemoteView.setTextViewText(R.id.calendar_month_date, String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));			
		}

		// Today wins over holiday, and holiday wins over day off. A Saturday day off is sky blue,
		// any other day off is coral, and ordinary days are black.
		if (DateUtil.isSameDate(calendar, cal)) {
			dateCellRemoteView.setTextColor(R.id.calendar_month_date, Color.WHITE);
			dateCellRemoteView.setInt(R.id.calendar_month_date, "setBackgroundColor", theme.getMonthTodayCellDateBackColor(context));

		} else if (settings.isHoliday(absCal.getTimeInMillis())) {
			dateCellRemoteView.setTextColor(R.id.calendar_month_date, Defines.colorCoral);

		} else if (settings.isDayOff(cal)) {
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				dateCellRemoteView.setTextColor(R.id.calendar_month_date, Defines.colorSkyBlue);
			} else {
				dateCellRemoteView.setTextColor(R.id.calendar_month_date, Defines.colorCoral);
			}
		} else {
			dateCellRemoteView.setTextColor(R.id.calendar_month_date, Defines.colorBlack);
		}

		// 予定表示
		if (schedules != null) {

			// A hideEventType of 1 suppresses holiday schedules on holiday dates. scheduleShowType
			// picks the row style codes used further down.
			int hideEventType = settings.load("schedule_holiday_show_type", 0);
			int scheduleShowType = settings.load("schedule_show_type", 0);

			boolean isHolidayCallendar = ScheduleDisplayUtil.isHoliday(this.settings, cal);
			// 非表示にした祝日予定は表示件数に数えない
			for (int mScheduleIdx = 0, displayCnt = 0; mScheduleIdx < schedules.size() && displayCnt <= 3; mScheduleIdx++, displayCnt++) {

				// get looks up by key, not position. Rows continue while displayCnt is at most 3,
				// so up to four rows are shown. A hidden holiday schedule decrements displayCnt,
				// and the loop's increment cancels that, so it takes no slot. For example, if the
				// schedule at 1 is hidden, the schedules at 0, 2, 3 and 4 are shown.
				Schedule aSchedule = schedules.get(mScheduleIdx);

				// A missing key still adds an empty transparent row, so the slot stays occupied.
				if (aSchedule == null) {
					// 予定なし
					RemoteViews scheduleRemoteView = new RemoteViews(context.getPackageName(), R.layout.month_cell_schedule);
					scheduleRemoteView.setTextViewText(R.id.month_cell_schedule_text, "");
					scheduleRemoteView.setTextColor(R.id.month_cell_schedule_text, Defines.colorTransparentWhite);
					dateCellRemoteView.addView(R.id.month_cell_schedule_container, scheduleRemoteView);
				} else {
					// 予定あり
					if ((hideEventType == 1) && isHolidayCallendar && ScheduleDisplayUtil.isHoliday(this.settings, cal, aSchedule)) {
						displayCnt--;
					} else {
						RemoteViews scheduleRemoteView = new RemoteViews(context.getPackageName(), R.layout.month_cell_schedule);
						String subject = aSchedule.getSubject();
						if (subject == null) {subject = "";}
						// Subjects are cut to four characters, so "Meeting" becomes "Meet".
						if (subject.length() > 4) {
							subject = subject.substring(0, 4);
						}

						scheduleRemoteView.setTextViewText(R.id.month_cell_schedule_text, subject);

						Calendar start = Calendar.getInstance();
						start.setTimeInMillis(aSchedule.getStartDatetime());
						// Both ends are moved to the start of their day, so durationTime counts
						// whole days, not hours.
						DateUtil.setToFirstOfDay(start);

						Calendar end = Calendar.getInstance();
						end.setTimeInMillis(aSchedule.getEndDatetime());
						DateUtil.setToFirstOfDay(end);

						long durationTime = end.getTimeInMillis() - start.getTimeInMillis();

						// An all-day event from one midnight to the next gives exactly 24 hours
						// and is styled as a one-day event. Show types 0 and 2 give it a filled
						// background, and 1 and 3 give it colored text.
						if (aSchedule.isAllDay() && (durationTime <=  DateUtil.hoursToMilliseconds(24))) {
							switch (scheduleShowType) {
							case 0:
								setScheduleView(scheduleRemoteView, aSchedule, 3);
								break;
							case 1:
								setScheduleView(scheduleRemoteView, aSchedule, 10);
								break;
							case 2:
								setScheduleView(scheduleRemoteView, aSchedule, 3);
								break;
							case 3:
								setScheduleView(scheduleRemoteView, aSchedule, 10);						
								break;

							default:
								break;
							}
						} else if (!DateUtil.isSameDate(start, end)) {

							// A multi-day event gets a left-rounded bar on its start date, a
							// right-rounded bar on its last date and a square fill in between.
							// Together these read as one continuous bar across the row.
							if (DateUtil.isSameDate(cal, start)) {
								// 當日予定
								scheduleRemoteView.setTextColor(R.id.month_cell_schedule_text, Color.WHITE);
								scheduleRemoteView.setImageViewResource(R.id.month_cell_schedule_background_margin_left, R.drawable.schedule_back_round_left);
								scheduleRemoteView.setInt(R.id.month_cell_schedule_background_margin_left, "setColorFilter", aSchedule.getColor(colorDao.getColor(aSchedule.getCalendarId(), aSchedule.getEventId())));
								scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_fill, View.INVISIBLE);
								scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_left, View.VISIBLE);
								scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_right, View.INVISIBLE);
								scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_both, View.INVISIBLE);

							} else {

								boolean setRight = false;
								// For an all-day event from day D to D+2 at midnight, the cell for
								// D+1 has an end less than 24 hours ahead, so it gets the right
								// end. A timed event gets the right end on its end date.
								if (aSchedule.isAllDay() && (end.getTimeInMillis() - cal.getTimeInMillis() <  DateUtil.hoursToMilliseconds(24))) {
									setRight = true;
								} else if (!aSchedule.isAllDay() && DateUtil.isSameDate(cal, end)) {
									setRight = true;
								}

								if (setRight) {
									// The subject shows in white only where the cell's weekday
									// equals startDayOfWeek. Elsewhere it is transparent, so the
									// text does not repeat along the bar.
									if (cal.get(Calendar.DAY_OF_WEEK) == startDayOfWeek) {
										scheduleRemoteView.setTextColor(R.id.month_cell_schedule_text, Color.WHITE);
									} else {
										scheduleRemoteView.setTextColor(R.id.month_cell_schedule_text, Color.TRANSPARENT);
									}

									scheduleRemoteView.setImageViewResource(R.id.month_cell_schedule_background_margin_right, R.drawable.schedule_back_round_right);		
									scheduleRemoteView.setInt(R.id.month_cell_schedule_background_margin_right, "setColorFilter", aSchedule.getColor(colorDao.getColor(aSchedule.getCalendarId(), aSchedule.getEventId())));
									scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_fill, View.INVISIBLE);
									scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_left, View.INVISIBLE);
									scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_right, View.VISIBLE);
									scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_both, View.INVISIBLE);
								} else {
									// 当日、開始のみ以外
									if (cal.get(Calendar.DAY_OF_WEEK)== startDayOfWeek) {
										scheduleRemoteView.setTextColor(R.id.month_cell_schedule_text, Color.WHITE);
									} else {
										scheduleRemoteView.setTextColor(R.id.month_cell_schedule_text, Color.TRANSPARENT);
									}
									// Middle days use the square-cornered fill, tinted with the
									// event color.
									scheduleRemoteView.setImageViewResource(R.id.month_cell_schedule_background_fill, R.drawable.schedule_back_round_none);
									scheduleRemoteView.setInt(R.id.month_cell_schedule_background_fill, "setColorFilter", aSchedule.getColor(colorDao.getColor(aSchedule.getCalendarId(), aSchedule.getEventId())));
									scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_fill, View.VISIBLE);
									scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_left, View.INVISIBLE);
									scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_right, View.INVISIBLE);
									scheduleRemoteView.setViewVisibility(R.id.month_cell_schedule_background_margin_both, View.INVISIBLE);
								}
							}
						} else {
							// 1日予定

							switch (scheduleShowType) {
							// Timed one-day events use the opposite mapping from all-day ones for
							// types 0 and 1. Type 2 fills both kinds, and type 3 colors the text
							// of both.
							case 0:
								setScheduleView(scheduleRemoteView, aSchedule, 10);
								break;

							case 1:
								setScheduleView(scheduleRemoteView, aSchedule, 3);
								break;

							case 2:
								setScheduleView(scheduleRemoteView, aSchedule, 3);
								break;

							case 3:
								setScheduleView(scheduleRemoteView, aSchedule, 10);
								break;

							default:
								break;
							}
						}

						// Only schedules that are shown reach here. A hidden holiday schedule adds
						// no row at all.
						dateCellRemoteView.addView(R.id.month_cell_schedule_container, scheduleRemoteView);
					}
				}
			}
			// The more-schedules icon stays hidden whether or not the day has schedules.
			dateCellRemoteView.setViewVisibility(R.id.calendar_month_cell_more_schedule_icon, View.INVISIBLE);
		} else {
			dateCellRemoteView.setViewVisibility(R.id.calendar_month_cell_more_schedule_icon, View.INVISIBLE);
		}
		try {
		// RemoteViews.addView appends, so the container is emptied first to avoid stacking cells
		// on repeated builds. An index past the seven ids is printed and skipped.
		remoteViews.removeAllViews(cellIds[index]);
		remoteViews.addView(cellIds[index], dateCellRemoteView);
		} catch(IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
	}


	private void setGridCalendarWeekdays() {
		Theme theme = Theme.getTheme(settings.getTheme());

		int[] headerCellIds = new int[] {
				R.id.month_cell_weekday_1, R.id.month_cell_weekday_2, R.id.month_cell_weekday_3,
				R.id.month_cell_weekday_4, R.id.month_cell_weekday_5, R.id.month_cell_weekday_6,
				R.id.month_cell_weekday_7
		};

		// The clone starts at today's midnight and steps one day per header, in the same order as
		// the date cells.
		Calendar calClone = (Calendar) calendar.clone();

		for (int i = 0; i < 7; i++) {
			DateUtil.setToFirstOfDay(calClone);
			remoteViews.setImageViewResource(
					headerCellIds[i], 
					theme.getMonthCalWeekEngStrResId(
							context,
							calClone.get(Calendar.DAY_OF_WEEK)));

			// Headers get the same day-off tint as date labels, but holidays are not checked here.
			if (settings.isDayOff(calClone)) {
				if (calClone.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					remoteViews.setInt(headerCellIds[i], "setColorFilter", Defines.colorSkyBlue);
				} else {
					remoteViews.setInt(headerCellIds[i], "setColorFilter", Defines.colorCoral);
				}
			} else {
				remoteViews.setInt(headerCellIds[i], "setColorFilter", Color.BLACK);
			}
			calClone.add(Calendar.DATE, 1);
		}

	}
}
