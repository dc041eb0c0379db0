/*
 * Shows the reminder choices for the schedule reminder, one per layout row, and marks the row
 * whose reminder type matches the one in settingsStore. Each ReminderItem binds its row's label,
 * check image and click listener when it is built. A click stores the item's type, redraws all
 * rows and sets the daily reminder alarm through AlarmReceiver. resetViews builds fresh items
 * every time it runs, so the rows are rebound on each call.
 */
package com.privinex.coletto.settings;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.R;
import com.privinex.coletto.alarm.AlarmReceiver;
import com.privinex.coletto.batch.BatchTaskPref;

///////////////////////////////////////////////////////////////////////
//
//　予定リマインダーの設定画面
//
///////////////////////////////////////////////////////////////////////
public class ReminderSettingActivity extends SettingsSubActivity {
	/**
	 * Ties one row view to an integer reminder type; the type, not the row position, is what gets
	 * stored.
	 */
	private class ReminderItem {
		public final int viewId;
		public final int reminderType;

		public ReminderItem(int viewId, String label, int reminderType ) {
			this.viewId = viewId;
			this.reminderType = reminderType;
			findViewById(viewId).findViewById(R.id.settings_button)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// 保存
							settingsStore.setReminderType(ReminderSettingActivity.this, ReminderItem.this.reminderType);
							resetViews();
							// 設定時刻にリマインダーを発行するアラームを設定する．
							AlarmReceiver.setDailyReminder(getApplicationContext());
						}
					});
			((TextView) findViewById(viewId)
					.findViewById(R.id.settings_button_label)).setText(label);
			((ImageView) findViewById(viewId)
					.findViewById(R.id.settings_button_img))
					.setImageResource(R.drawable.settings_check);
		}

		public void resetView() {
			// At most one row shows its check, since the types 0 to 11 in items() are distinct; a
			// stored type outside that range leaves every check hidden.
			if (settingsStore.getReminderType() == reminderType ) {
				((ImageView) findViewById(viewId)
						.findViewById(R.id.settings_button_img))
						.setVisibility(View.VISIBLE);
			} else {
				((ImageView) findViewById(viewId)
						.findViewById(R.id.settings_button_img))
						.setVisibility(View.INVISIBLE);
			}
		}
	}

	private BatchTaskPref batchTaskPref;

	@Override
	protected void onFinish() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean fromActMonth = getIntent()
				.getBooleanExtra("extras_from_activity_month", false);
		// When opened with this extra, type 10 (the y8h row) is stored and the alarm is set before
		// the first resetViews, so that row is already checked when the screen appears.
		if(fromActMonth){
			settingsStore.setReminderType( this, 10 );
			AlarmReceiver.setDailyReminder(getApplicationContext());
		}
		batchTaskPref = new BatchTaskPref(getApplicationContext());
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
		// Redraws on return so that a type changed while the screen was away is shown.
		resetViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Each call builds new items whose constructors set the listeners and labels again;
	 * setOnClickListener replaces the earlier listener, so repeated calls do not stack handlers.
	 */
	private ReminderItem[] items() {
		return new ReminderItem[] {
				new ReminderItem(R.id.settings_schedule_reminder_none,getString(R.string.settings_schedule_reminder_none), 0 ),
				new ReminderItem(R.id.settings_schedule_reminder_10h,getString(R.string.settings_schedule_reminder_10h), 1 ),
				new ReminderItem(R.id.settings_schedule_reminder_9h,getString(R.string.settings_schedule_reminder_9h), 2 ),
				new ReminderItem(R.id.settings_schedule_reminder_8h,getString(R.string.settings_schedule_reminder_8h), 3 ),
				new ReminderItem(R.id.settings_schedule_reminder_7h,getString(R.string.settings_schedule_reminder_7h), 4 ),
				new ReminderItem(R.id.settings_schedule_reminder_6h,getString(R.string.settings_schedule_reminder_6h), 5 ),
				new ReminderItem(R.id.settings_schedule_reminder_5h,getString(R.string.settings_schedule_reminder_5h), 6 ),
				new ReminderItem(R.id.settings_schedule_reminder_y11h,getString(R.string.settings_schedule_reminder_y11h), 7 ),
				new ReminderItem(R.id.settings_schedule_reminder_y10h,getString(R.string.settings_schedule_reminder_y10h), 8 ),
				new ReminderItem(R.id.settings_schedule_reminder_y9h,getString(R.string.settings_schedule_reminder_y9h), 9 ),
				new ReminderItem(R.id.settings_schedule_reminder_y8h,getString(R.string.settings_schedule_reminder_y8h), 10 ),
				new ReminderItem(R.id.settings_schedule_reminder_y7h,getString(R.string.settings_schedule_reminder_y7h), 11 ),
		};
	}

	private void resetViews() {
		for (ReminderItem item : items()) {
			item.resetView();
		}
	}


	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_reminder;
	}
}
