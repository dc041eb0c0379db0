/*
 * Lets the user pick which calendars from GoogleCalendarsDao are shown, with one checkable row per
 * calendar, and records analytics about that choice. onCreate builds the rows, and each row's
 * click flips the display flag in settingsStore, clears the month schedule cache and sets
 * syncRequired. onStop reports the selected share of calendars as a ten-percent bucket, but only
 * on the install day. onDestroy reads syncRequired and, if any row was clicked, schedules a resync
 * alarm for the current time and clears HistoryScheduleFactory, so this runs once however many
 * toggles were made.
 */
package com.privinex.coletto.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.alarm.GoogleScheduleAlarmManager;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.schedule.CalendarInfoHolder;
import com.privinex.coletto.schedule.factory.HistoryScheduleFactory;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.schedule.google.GoogleCalendarsDao;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SyncSettingsActivity extends SettingsSubActivity {

	private LayoutInflater layoutInflater;
	private GoogleCalendarsDao calendarsDao;

	/**
	 * Set by any row click and read once in onDestroy; a toggle that is later undone still counts,
	 * so the resync runs even if the final selection matches the starting one.
	 */
	private boolean syncRequired = false;

	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_sync;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		syncRequired = false;

		// The DAO and the inflater must exist before setupGlobalArea, which queries the calendars
		// and inflates a row for each.
		calendarsDao = new GoogleCalendarsDao(SyncSettingsActivity.this);

		layoutInflater = (LayoutInflater) SyncSettingsActivity.this
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		setupGlobalArea();

		applyTheme();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {

		// アプリインストール日を取得
		SharedPreferences sPref = getSharedPreferences("first_install_info",
				MODE_PRIVATE);
		// -1 is the value used when the install time was never written.
		long installedTimeMillis = sPref.getLong("install_date_time_millis", -1);
		Calendar nowLong = Calendar.getInstance();
		Calendar installedCal = Calendar.getInstance();
		installedCal.setTimeInMillis(installedTimeMillis);
		// 今日がアプリインストール日の場合のみKPIを収集
		boolean isFirstRun = DateUtil.isSameDate(installedCal, nowLong);
		if (isFirstRun) {

			CalendarInfoHolder globalCalendar[] = calendarsDao
					.getGlobalCalendar();

			int selectedCount = 0;
			// A null calendar array skips the event entirely, so nothing is sent.
			if (globalCalendar != null) {
				for (int i = 0; i < globalCalendar.length; i++) {
					if (settingsStore
							.isDisplayCalendar(globalCalendar[i].calendarId)) {
						selectedCount++;
					}
				}

				Map<String, String> kpiParams = new HashMap<String, String>();
				// Buckets the selected share by upper bound in steps of 0.1, each bucket covering
				// (previous bound, bound]: 3 of 10 gives 0.3 and RATIO_30, 1 of 3 gives 0.333 and
				// RATIO_40, and 0 selected gives exactly 0 and RATIO_0. An empty array gives
				// 0.0/0.0, which is NaN, fails every comparison and falls to the error bucket.
				if ((double) selectedCount / (double) globalCalendar.length == 0) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_0");
				} else if ((double) selectedCount / (double) globalCalendar.length <= 0.1) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_10");
				} else if ((double) selectedCount / (double) globalCalendar.length <= 0.2) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_20");
				} else if ((double) selectedCount / (double) globalCalendar.length <= 0.3) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_30");
				} else if ((double) selectedCount / (double) globalCalendar.length <= 0.4) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_40");
				} else if ((double) selectedCount / (double) globalCalendar.length <= 0.5) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_50");
				} else if ((double) selectedCount / (double) globalCalendar.length <= 0.6) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_60");
				} else if ((double) selectedCount / (double) globalCalendar.length <= 0.7) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_70");
				} else if ((double) selectedCount / (double) globalCalendar.length <= 0.8) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_80");
				} else if ((double) selectedCount / (double) globalCalendar.length <= 0.9) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_90");
				} else if ((double) selectedCount / (double) globalCalendar.length <= 1.0) {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_100");
				} else {
					kpiParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_PARAM",
							"EVENT_FIRST_DAY_SYNC_CALENDAR_RATIO_error");
				}
				// Sent on every onStop, so leaving and reopening this screen on the install day
				// reports again.
				FlurryWrap.onEvent("EVENT_FIRST_DAY_SYNC_RATIO", kpiParams);
			}
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// With no click the alarm is not set and the cache is left untouched.
		if (syncRequired) {
			// 再同期
			GoogleScheduleAlarmManager alarmManager = new GoogleScheduleAlarmManager(
					this);
			// The resync is scheduled for the current time, not after a delay.
			alarmManager.set((new Date()).getTime());

			HistoryScheduleFactory.clear();
		}

		super.onDestroy();
	}

	private void setupGlobalArea() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.settings_sync_calendar_edit_global);
		// Clearing first lets the method rebuild the list without duplicating rows.
		layout.removeAllViews();

		CalendarInfoHolder globalCalendar[] = calendarsDao.getGlobalCalendar();
		if (globalCalendar != null) {
			for (int i = 0; i < globalCalendar.length; i++) {
				// The first row uses the top layout and the last row uses the bottom one. With a
				// single calendar, index 0 matches first, so it gets the top layout and no bottom
				// row appears; two calendars give one top and one bottom with no middle.
				if (i == 0) {
					layout.addView(createRow(
							globalCalendar[i],
							false,
							R.layout.settings_sync_button_top));
				} else if (i == globalCalendar.length - 1) {
					layout.addView(createRow(
							globalCalendar[i],
							false,
							R.layout.settings_sync_button_bottom));
				} else {
					layout.addView(createRow(
							globalCalendar[i],
							false,
							R.layout.settings_sync_button));
				}
			}
		}
	}

	private ViewGroup createRow(CalendarInfoHolder cal, boolean useCache,
			int buttonLayout) {
		final String displayName = cal.displayName;
		final long calendarId = cal.calendarId;
		final int color = cal.color;

		// Inflated with no parent, because the caller adds it to the list. The calendar colour
		// tints the icon and also fills the whole row background.
		final ViewGroup group = (ViewGroup) layoutInflater.inflate(
				buttonLayout, null);
		((ImageView) group.findViewById(R.id.settings_button_icon))
				.setColorFilter(color);
		((TextView) group.findViewById(R.id.settings_button_label))
				.setText(displayName);
		group.setBackgroundColor(color);

		final ImageView checkImage = (ImageView) group
				.findViewById(R.id.settings_button_img);
		checkImage.setImageResource(R.drawable.settings_check);
		// The check mark shows the stored flag at build time; later clicks change its visibility
		// directly instead of rebuilding the row.
		if (settingsStore.isDisplayCalendar(calendarId)) {
			checkImage.setVisibility(View.VISIBLE);
		} else {
			checkImage.setVisibility(View.INVISIBLE);
		}

		final Button button = (Button) group.findViewById(R.id.settings_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncRequired = true;
				// Reads the stored flag on every click rather than a captured copy, so repeated
				// clicks alternate correctly; the check mark changes before the store is written.
				if (settingsStore.isDisplayCalendar(calendarId)) {
					// Analytics
					FlurryWrap.onEvent("EVENT_SYNC_CALENDAR_REMOVE");
					checkImage.setVisibility(View.INVISIBLE);
					settingsStore.setDisplayCalendar(calendarId, false);

				} else {
					// Analytics
					FlurryWrap.onEvent("EVENT_SYNC_CALENDAR_SELECT");
					checkImage.setVisibility(View.VISIBLE);
					settingsStore.setDisplayCalendar(calendarId, true);
				}
				// Both run after every toggle, so the month screen is asked to redraw with the new
				// calendar set.
				MonthSchedulesFactory.clearCache();
				MonthActivity.requestInvalidate();
			}
		});

		return group;
	}
}
