/*
 * Lets the user choose whether weeks start on Sunday or Monday and which weekdays count as days
 * off, each shown as a checkable row. Settings comes from the application-wide instance obtained
 * in onCreate. onResume and every click call setupLabels, which builds fresh DaysItem and
 * HolidayItem objects: their constructors bind labels and click handlers, and their resetView sets
 * each check mark from the stored settings. Each click writes to Settings and asks MonthActivity
 * to redraw.
 */
package com.privinex.coletto.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.month.MonthActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WeekdaySettingsActivity extends SettingsSubActivity {

	/**
	 * Must be set in onCreate before onResume, since every resetView and every click reads it.
	 */
	private Settings settings7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings7 = Settings.getInstance(getApplicationContext());

		applyTheme();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here makes the check marks follow the stored settings each time the screen
		// comes back.
		setupLabels();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_day_of_week;
	}

	private void setupLabels() {
		// items() and holidayitems() create new objects on every call, and their constructors
		// reattach click listeners and labels to the same views, so each refresh binds them again.
		DaysItem[] items = items();
		for (DaysItem item : items) {
			item.resetView();
		}

		HolidayItem[] holidayItems2 = holidayitems();
		for (HolidayItem item : holidayItems2) {
			item.resetView();
		}
	}

	private DaysItem[] items() {
		// Only Sunday and Monday can start the week; weekId holds the Calendar constant, SUNDAY 1
		// or MONDAY 2.
		return new DaysItem[] { new DaysItem(R.id.start_weekday_sunday, getString(R.string.common_sunday),
				Calendar.SUNDAY), new DaysItem(R.id.start_weekday_monday, getString(R.string.common_monday),
				Calendar.MONDAY), };
	}

	private HolidayItem[] holidayitems() {
		return new HolidayItem[] { new HolidayItem(R.id.holiday_sunday, getString(R.string.common_sunday),
				Calendar.SUNDAY), new HolidayItem(R.id.holiday_monday, getString(R.string.common_monday),
				Calendar.MONDAY), new HolidayItem(R.id.holiday_tuesday, getString(R.string.common_tuesday),
				Calendar.TUESDAY), new HolidayItem(R.id.holiday_wednesday, getString(R.string.common_wednesday),
				Calendar.WEDNESDAY), new HolidayItem(R.id.holiday_thursday, getString(R.string.common_thursday),
				Calendar.THURSDAY), new HolidayItem(R.id.holiday_friday, getString(R.string.common_friday),
				Calendar.FRIDAY), new HolidayItem(R.id.holiday_saturday, getString(R.string.common_saturday),
				Calendar.SATURDAY) };
	}

	private class HolidayItem {
		public final int viewId;
		public int weekId;

		/**
		 * The parameter i is captured by the click handler and passed straight to toggleDayOff, so
		 * it is the same Calendar day constant kept in weekId.
		 */
		public HolidayItem(int viewId, String label, int i) {
			this.viewId = viewId;

			this.weekId = i;
			findViewById(viewId).findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles the day, then redraws every check mark from the stored settings. The
					// month screen redraws its cached cells when it comes back.
					settings7.toggleDayOff(i);
					MonthActivity.requestInvalidate();
					setupLabels();
				}
			});

			TextView tv = (TextView) findViewById(viewId).findViewById(R.id.settings_button_label);
			tv.setText(label);

			ImageView img = (ImageView) findViewById(viewId).findViewById(R.id.settings_button_img);
			img.setImageResource(R.drawable.settings_check);
		}

		public void resetView() {
			// Shows the check only when the stored setting marks weekId as a day off; INVISIBLE
			// keeps the row layout fixed.
			if (settings7.isDayOff(weekId)) {
				ImageView img = (ImageView) findViewById(viewId).findViewById(R.id.settings_button_img);
				img.setVisibility(View.VISIBLE);
			} else {
				ImageView img = (ImageView) findViewById(viewId).findViewById(R.id.settings_button_img);
				img.setVisibility(View.INVISIBLE);
			}
		}

	}

	private class DaysItem {
		public final int viewId;
		public int weekId;

		public DaysItem(int viewId, String label, int i) {
			this.viewId = viewId;

			this.weekId = i;
			findViewById(viewId).findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Analytics fire only on an actual change. Any day other than Monday is
					// reported as SUNDAY, which holds because only these two items exist.
					if (settings7.getStartDayOfWeek() != i) {
						// 開始曜日を変更した場合
						Map<String, String> paramMap = new HashMap<String, String>();
						if (Calendar.MONDAY == i) {
							paramMap.put("EVENT_SETTING_DAY_SELECT_PARAM", "MONDAY");
						} else {
							paramMap.put("EVENT_SETTING_DAY_SELECT_PARAM", "SUNDAY");
						}
						FlurryWrap.onEvent("EVENT_SETTING_DAY_SELECT", paramMap);
					}
					
					// Written even when unchanged, so pressing the checked row again still stores
					// the value and redraws.
					settings7.setStartDayOfWeek(WeekdaySettingsActivity.this, i);
					MonthActivity.requestInvalidate();
					setupLabels();
				}
			});

			TextView tv = (TextView) findViewById(viewId).findViewById(R.id.settings_button_label);
			tv.setText(label);

			ImageView img = (ImageView) findViewById(viewId).findViewById(R.id.settings_button_img);
			img.setImageResource(R.drawable.settings_check);
		}

		public void resetView() {
			if (settings7.getStartDayOfWeek() == weekId) {
				ImageView img = (ImageView) findViewById(viewId).findViewById(R.id.settings_button_img);
				img.setVisibility(View.VISIBLE);
			} else {
				ImageView img = (ImageView) findViewById(viewId).findViewById(R.id.settings_button_img);
				img.setVisibility(View.INVISIBLE);
			}
		}

	}

}
