/*
 * Base class for settings sub-screens: onCreate fetches the Settings instance and the header
 * views, and applyTheme paints the header, title, back button and background from theme. The
 * header back button and the hardware back key both end in finishWithResult, which runs the
 * onFinish hook, sets RESULT_OK and finishes.
 */
package com.privinex.coletto.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.utils.LayoutUtil;

public abstract class SettingsSubActivity extends ThemeSettableActivity {
	
	protected Settings settingsStore;
	protected ViewGroup settingsHeader;
	protected ImageView titleImage;
	ImageView backButton;
	ViewGroup backgroundView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		settingsStore = Settings.getInstance(getApplicationContext());
		settingsHeader = (ViewGroup)findViewById(R.id.settings_header);
		// Subclass layouts without a header leave titleImage and backButton null, and applyTheme checks for that.
		if(settingsHeader != null) {
			titleImage = (ImageView)settingsHeader.findViewById(R.id.image_viewer_title);
			backButton = (ImageView)settingsHeader.findViewById(R.id.header_back_button);
		}
		
		if(backButton != null) backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		
		backgroundView = (ViewGroup)findViewById(R.id.background);
	}
	
	protected void finishWithResult() {
		onFinish();
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * This hook is empty here; subclasses can override it to act before the result is set and the
	 * activity finishes.
	 */
	protected void onFinish() {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finishWithResult();
			ret = true;
			break;
		}
		
		return ret;
	}
	
	@Override
	protected void applyTheme() {
		LayoutUtil.setBackgroundResource(settingsHeader, theme.headerBackgroundResId);
		
		if(titleImage != null) {
			titleImage.setImageResource(theme.titleImageResId);
		}
		
		if(backButton != null) {
			backButton.setImageResource(theme.backButtonImageResId);
		}
		
		// backgroundView must exist in every subclass layout; invalidating its parent makes the
		// new background redraw.
		LayoutUtil.setBackgroundResource(backgroundView, theme.backgroundResId);
		((View)backgroundView.getParent()).invalidate();
	}
}
