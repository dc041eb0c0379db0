/*
 * Shows a notice screen with a close button and a tappable checkbox row. The checkbox state lives
 * only in the checked field. It is stored as multi_locale_close_dialog_finish = true only when the
 * user closes the screen while the box is ticked.
 */
package com.privinex.coletto.schedule.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.privinex.coletto.R;
import com.privinex.coletto.settings.ThemeSettableActivity;

/**
 * お知らせ画面
 *
 */
public class MultiLocaleCloseActivity extends ThemeSettableActivity {
	@Override
	protected int contentViewId() {
		return R.layout.multi_locale_close_activity;
	}

	// チェックボックスの状態
	private boolean checked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
		// Resets the checkbox state each time the screen is created, so the box starts unticked.
		checked = false;
		// 閉じる
		findViewById(R.id.inform_dialog_button_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing with the box unticked saves nothing, so a true value saved
						// earlier is never cleared here.
						if(checked){
							// しない
							settings.save("multi_locale_close_dialog_finish", true);
						}
						finish();
					}
				});
		// チェックボックス
		findViewById(R.id.password_checkbox_area).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The whole row toggles the state, then redraws the image so it matches
						// the new value.
						checked = !checked;
						setCheckboxState(checked);
					}
				});
	}

	/**
	 * チェックボックスの表示を更新する。
	 */
	private void setCheckboxState(boolean check){
		ImageView checkImage = (ImageView) findViewById(R.id.password_check_image);
		if(check){
			checkImage.setImageResource(R.drawable.simple_checkbox_select);
		}else{
			checkImage.setImageResource(R.drawable.simple_checkbox_not_select);
		}
	}

	/**
	 * Left empty, so this screen does not apply the parent theme colors.
	 */
	@Override
	protected void applyTheme() {
		// 子画面は親テーマ無視でよい。
	}

}
