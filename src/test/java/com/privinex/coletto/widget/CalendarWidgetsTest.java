/*
 * Places each calendar widget through WidgetTestHost and checks the widget's own views.
 * WidgetHostShadow is installed, so provider-wide updates reach the placed widgets. setUp saves
 * one schedule for today, and the tests check the date, the schedule text and the focus frame. For
 * the 4x4 widgets, taps start a widget service whose intent the test must run explicitly, one per
 * tap, before the redraw can be read. Cell ids are built from names such as month_date_text_ plus
 * a row_column suffix that todayCell computes from the start day of the week.
 */
package com.privinex.coletto.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.howto.WidgetHowToActivity;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.LayoutUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/**
 * Each widget placed as a launcher places it shows the current week or month with a schedule
 * saved in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class CalendarWidgetsTest {
	/**
	 * A new host is made per test in setUp, so widgets and saved data from one test do not carry
	 * into the next.
	 */
	private WidgetTestHost host;
	/**
	 * Today is read once when the test instance is built, so every check in a test compares
	 * against the same date.
	 */
	private final Calendar today = Calendar.getInstance();
	private final String day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));

	@Before
	public void setUp() {
		host = new WidgetTestHost();
		host.saveScheduleToday("Dentist");
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The month grid's cell name suffix "row_column" of today. */
	private String todayCell() {
		Calendar first = (Calendar) today.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int start = Settings.getInstance(host.app).getStartDayOfWeek();
		// The first part is how many cells before day 1 belong to the previous week. Example:
		// start day 1 and day 1 on DAY_OF_WEEK 4 give (4-1+7)%7 = 3. Adding day 10 minus 1 gives
		// index 12.
		int index = (first.get(Calendar.DAY_OF_WEEK) - start + 7) % 7 + today.get(Calendar.DAY_OF_MONTH) - 1;
		// Turns the zero-based index into one-based row and column: 12 gives 12/7+1 = 2 and 12%7+1
		// = 6, so "2_6".
		return (index / 7 + 1) + "_" + (index % 7 + 1);
	}

	private int id(String name) {
		// Resolves a view id by its resource name, needed because the 4x4 cell ids are built as
		// strings.
		return WidgetUtil.getResourceId(host.app, name);
	}

	@Test
	public void weekWidget4x1ShowsTodayFirstWithItsSchedule() {
		View widget = host.view(host.place(CalendarWidget4x1Provider.class, R.layout.widget_4x1));
		View firstCell = widget.findViewById(R.id.month_cell_area_1_1);
		assertEquals(day, text(firstCell, R.id.calendar_month_date));
		// The 4x1 cell holds only "Dent", the first four characters of the saved "Dentist".
		assertEquals("Dent", text(firstCell, R.id.month_cell_schedule_text));
	}

	@Test
	public void weekWidget4x2ShowsTodayWithItsScheduleAndTheMemoAndKeepsItsMinuteAlarm() {
		new com.privinex.coletto.db.NoteDao(host.app).saveGlobalMemo("buy milk");
		View widget = host.view(host.place(CalendarWidget4x2Provider.class, R.layout.widget_4x2));
		View firstCell = widget.findViewById(R.id.month_cell_area_1_1);
		assertEquals(day, text(firstCell, R.id.calendar_month_date));
		assertEquals("Dent", text(firstCell, R.id.month_cell_schedule_text));
		assertEquals("buy milk", text(widget, R.id.widget_4x2_header_memo));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The 4x2 widget keeps a repeating alarm every 60000 ms (one minute) whose pending intent
		// targets its service.
		assertEquals(60000L, alarm.interval);
		assertEquals(CalendarWidget4x2Service.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void monthWidget4x4ShowsTheMonthMovesAndSelectsDays() {
		int widgetId = host.place(CalendarWidget4x4Provider.class, R.layout.widget_4x4);
		View widget = host.view(widgetId);
		String cell = todayCell();
		// In the month grid, today's date, first schedule slot (_1) and focus frame all use the
		// same row_column suffix.
		assertEquals(day, text(widget, id("month_date_text_" + cell)));
		assertEquals("Dentist", text(widget, id("month_cell_schedule_text_" + cell + "_1")));
		assertEquals(View.VISIBLE, widget.findViewById(id("month_cell_focus_frame_" + cell)).getVisibility());
		assertEquals("Dentist", text(widget, R.id.calendar_month_bottom_subject1));

		// the next-month arrow: the header shows the next month and today is no longer in the grid
		host.tap(widgetId, R.id.calendar_button_next);
		// The tap only queues a start of the 4x4 service; running that intent is what redraws the
		// widget.
		host.runService(host.nextStartedService(CalendarWidget4x4Service.class.getName()));
		Calendar next = (Calendar) today.clone();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		ImageView month = (ImageView) host.view(widgetId).findViewById(R.id.header_month_num);
		// Month is zero-based in Calendar, hence +1. For example, in December MONTH is 11, the
		// next month is 0 and the header resource asked for is 1.
		assertEquals(Theme.getTheme(0).getCalHeadMonthNumResId(host.app, next.get(Calendar.MONTH) + 1),
				shadowOf(month.getDrawable()).getCreatedFromResId());

		// a day cell: it becomes the selected day, whose list has no schedule
		host.tap(widgetId, R.id.month_cell_area_2_1);
		host.runService(host.nextStartedService(CalendarWidget4x4Service.class.getName()));
		widget = host.view(widgetId);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.month_cell_focus_frame_2_1).getVisibility());
		// Cell 2_1 of the next month holds no schedule, so the first list row is hidden.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_list_row1).getVisibility());

		// "today" goes back to this month with today selected
		host.tap(widgetId, R.id.widget_4x4_footer_button_today);
		host.runService(host.nextStartedService(CalendarWidget4x4Service.class.getName()));
		assertEquals(View.VISIBLE, host.view(widgetId).findViewById(id("month_cell_focus_frame_" + cell)).getVisibility());
		assertEquals("Dentist", text(host.view(widgetId), R.id.calendar_month_bottom_subject1));
	}

	/** A selected holiday with no schedule of its own shows the holiday in the day's list. */
	@Test
	public void monthWidget4x4ListsTheSelectedHoliday() {
		int widgetId = host.place(CalendarWidget4x4Provider.class, R.layout.widget_4x4);
		// Starts the service directly with action_select_date. The extras are one-based: month 1
		// with day 1 is the first of January, as the holiday name checked below shows.
		host.runService(new android.content.Intent(host.app, CalendarWidget4x4Service.class).setAction("action_select_date")
				.putExtra("year", 2027).putExtra("month", 1).putExtra("day", 1)
				.putExtra("show_year", 2027).putExtra("show_month", 1));
		View widget = host.view(widgetId);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_list_row1).getVisibility());
		assertEquals("New Year's Day", text(widget, R.id.calendar_month_bottom_subject1));

		// "today" again: the selected day is kept for the process's widgets
		host.tap(widgetId, R.id.widget_4x4_footer_button_today);
		// This step has no assertion; it only has to run after the holiday selection without
		// throwing.
		host.runService(host.nextStartedService(CalendarWidget4x4Service.class.getName()));
	}

	@Test
	public void lightWidgetShowsTheMonthSavesItsSizeAndOpensTheHowToOnce() {
		AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
		// Created without place(), so the size options below are set before the light widget's
		// service is run.
		int widgetId = host.widgets.createWidget(CalendarWidget4x4ProviderLight.class, R.layout.widget_4x4_light);
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 280);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 360);
		// Changing the options queues a start of the light service, which the next line runs.
		manager.updateAppWidgetOptions(widgetId, size);
		host.runService(host.nextStartedService(CalendarWidget4x4ServiceLight.class.getName()));

		// The maximum height of 360 dp is stored converted to pixels under "maxheight".
		assertEquals(LayoutUtil.dip2Pixel(host.app, 360), Settings.getInstance(host.app).load("maxheight", 0));
		View widget = host.view(widgetId);
		String cell = todayCell();
		// The light layout uses week_date_, date_cell_ and week_schedules_ names, with the same
		// row_column suffix as the month grid.
		assertEquals(day, text(widget, id("week_date_" + cell)));
		assertEquals(View.VISIBLE, widget.findViewById(id("date_cell_" + cell)).getVisibility());
		View schedules = widget.findViewById(id("week_schedules_" + cell));
		assertEquals("Dentist", text(schedules, R.id.month_cell_schedule_text));

		assertEquals(WidgetHowToActivity.class.getName(),
				shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		// A second light widget must not start the how-to again, so the queue stays empty.
		host.widgets.createWidget(CalendarWidget4x4ProviderLight.class, R.layout.widget_4x4_light);
		assertTrue(shadowOf(host.app).getNextStartedActivity() == null);
	}
}
