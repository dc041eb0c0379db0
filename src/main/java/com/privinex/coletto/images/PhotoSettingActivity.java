/*
 * Photo settings screen with an on choice, an off choice and a reset button. The on and off
 * choices write the list-photo setting in settingsStore. The reset button, after a confirmation
 * dialog, clears every hidden-image mark through ImageDao. Check marks are redrawn from the stored
 * setting on each onResume and after each on or off tap.
 */
package com.privinex.coletto.images;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.db.ImageDao;
import com.privinex.coletto.settings.SettingsSubActivity;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.IntentCreater;

import java.util.Calendar;

public class PhotoSettingActivity extends SettingsSubActivity {

	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_photo;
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyTheme();
		View view = findViewById(R.id.settings_photo_reset_hidden_photo);
		View button = view.findViewById(R.id.settings_button);
		// Opens a confirmation dialog with request code 100; the reset itself runs in
		// onActivityResult.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent diag = IntentCreater.getInformDialogIntent(PhotoSettingActivity.this, null, getString(R.string.photo_deleted_reset_check),
						getString(R.string.ok), getString(R.string.button_cancel), false);
				startActivityForResult(diag, 100);
			}
		});

		TextView textView = (TextView) view.findViewById(R.id.settings_button_label);
		textView.setText(getString(R.string.photo_reset));
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupLabels();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onFinish() {
	}

	private void setupLabels() {
		// Each call builds new PhotoItem objects, whose constructors bind the listener, label and
		// check image again. Only resetView depends on the stored setting.
		PhotoItem[] items = items();
		for (PhotoItem i : items) {
			i.resetView();
		}
	}

	private PhotoItem[] items() {
		return new PhotoItem[] {
				new PhotoItem(R.id.settings_photo_on, getString(R.string.settings_set_photo_on), true),
				new PhotoItem(R.id.settings_photo_off, getString(R.string.settings_set_photo_off), false) };
	}

	/**
	 * One choice row bound to a layout view by id. selected is the setting value this row stands
	 * for, and its check mark is visible only when the stored setting equals it.
	 */
	private class PhotoItem {
		public final int viewId;
		public boolean selected;

		public PhotoItem(final int viewId, String name, final boolean photoflg) {
			this.viewId = viewId;
			this.selected = photoflg;

			View view = findViewById(viewId);
			View button = view.findViewById(R.id.settings_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (photoflg) {
						settingsStore.setListPhotoEnabled(true);
					} else {
						// The stored value is in seconds; 1000L keeps the product in long
						// arithmetic, since a value such as 1,700,000,000 times 1000 is far past
						// the int range. A missing value falls back to 0, the epoch.
						long initialActivateMillis = 1000L * settingsStore.load("initial_activate_date_unix", 0);
						Calendar initialActivateCal = Calendar.getInstance();
						initialActivateCal.setTimeInMillis(initialActivateMillis);
						Calendar nowCal = Calendar.getInstance();
						if (DateUtil.isSameDate(initialActivateCal, nowCal)) {
							// Read before the setting is written below, so the event is logged
							// only when photos go from on to off on the first-activation day.
							if (settingsStore.getListPhotoEnabled()) {
								FlurryWrap.onEvent("EVENT_FIRST_DAY_SYNC_PHOTO_OFF");
							}
						}
						settingsStore.setListPhotoEnabled(false);
					}
					// Redraws after every tap so the check marks follow the new setting.
					setupLabels();
				}
			});
			TextView label = (TextView) findViewById(viewId).findViewById(R.id.settings_button_label);
			label.setText(name);

			ImageView imageView = (ImageView) findViewById(viewId).findViewById(R.id.settings_button_img);
			imageView.setImageResource(R.drawable.settings_check);
		}

		public void resetView() {
			if (settingsStore.getListPhotoEnabled() == selected) {
				ImageView imageView = (ImageView) findViewById(viewId).findViewById(R.id.settings_button_img);
				imageView.setVisibility(View.VISIBLE);
			} else {
				ImageView imageView = (ImageView) findViewById(viewId).findViewById(R.id.settings_button_img);
				imageView.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 100:
			// Only result code 1 clears the hidden marks; any other code leaves them untouched.
			if (resultCode == 1) {
				ImageDao imDao = new ImageDao(getApplicationContext());
				imDao.resetAllHiddenImages();
				logFirUtil.accessFir("photo_hide_tap_reset");
			}
			break;
		}
	}
}
