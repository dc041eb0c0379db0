/*
 * Lets the user choose a background color for one date, or jump to adding a schedule for it.
 * onCreate reads the date from the intent and closes if it is absent. It reads any stored color
 * through BackgroundColorDao and builds six color rows, checking the one that matches. Tapping a
 * row saves the color for that date, finishes with result 1 and logs the choice. The tap also
 * increments a persisted counter that, from the third selection on, marks a review prompt as
 * available.
 */
package com.privinex.coletto.schedule.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.db.BackgroundColorDao;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.settings.ThemeSettableActivity;

public class BackgroundColorActivity extends ThemeSettableActivity {

	LinearLayout contentLayout;
	/**
	 * The row index is also the index into colorValues, colorImageIds, colorNameKeys and
	 * colorNames, so all five arrays must keep six entries in the same order.
	 */
	RelativeLayout[] colorRows = new RelativeLayout[6];
	
	/**
	 * The first value, -1, is the "none" choice. It is also the default used when no color is
	 * stored, so the "none" row starts out checked.
	 */
	int[] colorValues = new int[] {-1, -1291853590, -1291847990, -1292894256, -1294209537 ,-1292639745};  
	int[] colorImageIds = new int[] {R.drawable.color_image_template, R.drawable.color_image_cherry, R.drawable.color_image_lemon, 
			R.drawable.color_image_lime, R.drawable.color_image_blue_hawaii, R.drawable.color_image_grape };
	String[] colorNameKeys = new String[] { "cell_color_dialog_none","cell_color_dialog_cherry","cell_color_dialog_lemon",
			"cell_color_dialog_lime","cell_color_dialog_blue_hawaii","cell_color_dialog_grape"};
	String[] colorNames;
	
	/**
	 * Built at field initialization with this activity, so it is ready before onCreate runs.
	 */
	BackgroundColorDao backgroundColorDao = new BackgroundColorDao(this);
	
	@Override
	protected int contentViewId() {
		return R.layout.background_color_activity;
	}
	
	@Override
	protected void applyTheme() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		colorNames = new String[] {getString(R.string.color_none), getString(R.string.color_cherry), getString(R.string.color_lemon),
				getString(R.string.color_lime), getString(R.string.color_blue_hawaii), getString(R.string.color_grape) };
		
		Intent intent = getIntent();
		final long dateMillis = intent.getLongExtra("intent_extra_date", -1);
		// -1 is the sentinel for a missing date extra; the screen closes without showing anything.
		if (dateMillis == -1) {
			finish();
			return;
		}
		
		findViewById(R.id.inform_dialog_button_c).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logFirUtil.accessFir("cell_color_dialog_add_schedule");
				Intent intent = new Intent(getApplicationContext(), InputSchedulesActivity.class);
				intent.putExtra("extras_date_milis_key", dateMillis);
				// This screen sets RESULT_OK and finishes right after starting the input screen,
				// so it does not stay in the back stack behind it.
				startActivityForResult(intent, 2);
				setResult(RESULT_OK);
				finish();
			}
		});
		
		findViewById(R.id.inform_dialog_button_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logFirUtil.accessFir("cell_color_dialog_close");
				finish();
			}
		});
		
		long id = backgroundColorDao.getIdByDate(dateMillis);
		int selectedColorValue = -1;
		// An id of -1 means no stored record, so selectedColorValue stays -1 and the "none" row is
		// checked.
		if (-1 != id) {
			selectedColorValue = backgroundColorDao.getColorById(id);
		}
		
		contentLayout = (LinearLayout)findViewById(R.id.inform_dialog_content);
		
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for (int i = 0; i < colorRows.length; i++) {
			colorRows[i] = (RelativeLayout)layoutInflater.inflate(R.layout.background_color_selector_row, null);
			// The index stored as the tag is read back in onClick to pick the matching color value
			// and analytics key.
			colorRows[i].setTag(i);
			((ImageView)colorRows[i].findViewById(R.id.color_image)).setImageResource(colorImageIds[i]);
			colorRows[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						final int index = (Integer) v.getTag();
						int colorValue = colorValues[index];
						backgroundColorDao.createOrUpdate(dateMillis, colorValue);
						// Result code 1 is distinct from the RESULT_OK set by the add-schedule
						// button.
						setResult(1);
						finish();
						logFirUtil.accessFir(colorNameKeys[index]);
					} catch (Exception e) {
						// A failure while saving is only printed; the analytics and counter
						// updates below still run.
						e.printStackTrace();
					}

					FlurryWrap.onEvent("EVENT_BACKGROUND_COLOR_SELECT");
					
					//レビュー誘導表示対象件数カウント
					int backgroundColorSelectCount = settings.load("background_color_select_count", 0);
					backgroundColorSelectCount++;
					settings.save("background_color_select_count", backgroundColorSelectCount);
					// The counter keeps growing, so every selection from the third onward calls
					// setReviewAvailableAtAnyInstance again.
					if (backgroundColorSelectCount >= 3) {
						RequestUtil.setReviewAvailableAtAnyInstance(BackgroundColorActivity.this, "review_background_color_status");
					}
				}
			});
			
			contentLayout.addView(colorRows[i]);
			
			((TextView)colorRows[i].findViewById(R.id.color_name)).setText(colorNames[i]);
			// Rows are checked by comparing values, so only the row equal to the stored color gets
			// the selected box.
			if (selectedColorValue != colorValues[i]) {
				((ImageView)colorRows[i].findViewById(R.id.check_btn)).setImageResource(R.drawable.simple_checkbox_not_select);
			} else {
				((ImageView)colorRows[i].findViewById(R.id.check_btn)).setImageResource(R.drawable.simple_checkbox_select);
			}
		}
		
		logFirUtil.accessFir("cell_color_dialog_show");
	}
}
