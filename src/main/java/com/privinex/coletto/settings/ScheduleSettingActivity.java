/*
 * Offers two single-choice groups on the schedule settings screen: how schedules are drawn, stored
 * under "schedule_show_type", and whether holidays are shown, stored under
 * "schedule_holiday_show_type". Each ScheduleItem binds one row to a key and a value. A click
 * stores that value, asks MonthActivity to invalidate, redraws both groups and sends a Flurry
 * event naming the choice. The holiday group is made visible only for Japanese or Korean locale,
 * and this is checked on every resume.
 */
package com.privinex.coletto.settings;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.utils.AppUtil;

import java.util.HashMap;

public class ScheduleSettingActivity extends SettingsSubActivity {

	/**
	 * Items that share a keyName form one group; only the item whose typeId equals the stored
	 * value shows its check.
	 */
	private class ScheduleItem {
		public final int viewId;
		public final int typeId;
		public final String keyName;
		public final int defaultValue;
		private final String flurryEvent;
		private final String flurryParamName;
		private final String flurryParamDetail;

		public ScheduleItem(int viewId, String label, String keyName, int typeId, int defaultValue, String flurryEvent,
				String flurryParamName, String flurryParamDetail) {
			this.viewId = viewId;
			this.typeId = typeId;
			this.keyName = keyName;
			this.defaultValue = defaultValue;
			this.flurryEvent = flurryEvent;
			this.flurryParamName = flurryParamName;
			this.flurryParamDetail = flurryParamDetail;
			findViewById(viewId).findViewById(R.id.settings_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramView) {
					int value = settingsStore.load(ScheduleItem.this.keyName, 0);
					// Tapping the row that is already chosen does nothing, so no invalidation or
					// event is sent for it.
					if (value != ScheduleItem.this.typeId) {
						settingsStore.save(ScheduleItem.this.keyName, ScheduleItem.this.typeId);
						// the month screen rebuilds its cached schedules when it comes back
						MonthActivity.requestInvalidate();
						resetViews();
						// Flurry
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(ScheduleItem.this.flurryParamName, ScheduleItem.this.flurryParamDetail);
						FlurryWrap.onEvent(ScheduleItem.this.flurryEvent, map);
					}
				}
			});
			((TextView) findViewById(viewId).findViewById(R.id.settings_button_label)).setText(label);
			((ImageView) findViewById(viewId).findViewById(R.id.settings_button_img))
					.setImageResource(R.drawable.settings_check);
		}

		public void resetView() {
			// With nothing stored, defaultValue 0 checks the default background row and the
			// show-holiday row.
			if (settingsStore.load(keyName, defaultValue) == typeId) {
				((ImageView) findViewById(viewId).findViewById(R.id.settings_button_img)).setVisibility(View.VISIBLE);
			} else {
				((ImageView) findViewById(viewId).findViewById(R.id.settings_button_img)).setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resetViews();
		applyTheme();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resetViews();
		// Re-evaluated on every resume; in other locales the holiday rows stay hidden, though
		// resetViews still keeps their checks in step with the stored value.
		if (AppUtil.isLocalJPN() || AppUtil.isLocalKorean()) {
			findViewById(R.id.settings_schedule_holiday_area).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.settings_schedule_holiday_area).setVisibility(View.GONE);
		}
	}

	/**
	 * Background values are 0, 2 and 3; each call builds new items, which rebinds their listeners
	 * and labels.
	 */
	private ScheduleItem[] backgroundItems() {
		return new ScheduleItem[] {
				new ScheduleItem(R.id.settings_schedule_background_default,
						getString(R.string.settings_schedule_show_default), "schedule_show_type",
						0, 0, "EVENT_SCHEDULE_SHOW_SCHEDULE",
						"EVENT_SCHEDULE_SHOW_SCHEDULE_PARAM", "default"),
				new ScheduleItem(R.id.settings_schedule_background_all_ribbon,
						getString(R.string.settings_schedule_show_all_ribbon), "schedule_show_type",
						2, 0, "EVENT_SCHEDULE_SHOW_SCHEDULE",
						"EVENT_SCHEDULE_SHOW_SCHEDULE_PARAM", "ribbon_only"),
				new ScheduleItem(R.id.settings_schedule_background_all_text,
						getString(R.string.settings_schedule_show_all_text), "schedule_show_type",
						3, 0, "EVENT_SCHEDULE_SHOW_SCHEDULE",
						"EVENT_SCHEDULE_SHOW_SCHEDULE_PARAM", "text_only") };
	}

	private ScheduleItem[] holidayItems() {
		return new ScheduleItem[] {
				new ScheduleItem(R.id.settings_schedule_holiday_show,
						getString(R.string.settings_schedule_holiday_show), "schedule_holiday_show_type",
						0, 0, "EVENT_SCHEDULE_SHOW_HOLIDAY",
						"EVENT_SCHEDULE_SHOW_HOLIDAY_PARAM", "show"),
				new ScheduleItem(R.id.settings_schedule_holiday_hide,
						getString(R.string.settings_schedule_holiday_hide), "schedule_holiday_show_type",
						1, 0, "EVENT_SCHEDULE_SHOW_HOLIDAY",
						"EVENT_SCHEDULE_SHOW_HOLIDAY_PARAM", "hide") };
	}

	/**
	 * Both groups are redrawn together so that one click updates every row sharing its key.
	 */
	private void resetViews() {
		for (ScheduleItem item : backgroundItems()) {
			item.resetView();
		}
		for (ScheduleItem item : holidayItems()) {
			item.resetView();
		}
	}


	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_schedule;
	}

}
