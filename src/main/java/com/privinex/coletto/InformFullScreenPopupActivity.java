/*
 * Shows a full-screen image with two buttons, all set from Intent extras, and reports the choice
 * through setResult: 1 for the positive right button and 2 for the negative left button. Each view
 * may be missing from the layout, so each is null-checked before use.
 */
package com.privinex.coletto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.settings.ThemeSettableActivity;

public class InformFullScreenPopupActivity extends ThemeSettableActivity {

	@Override
	protected int contentViewId() {
		return R.layout.inform_full_screen_popup_activity;
	}

	@Override
	protected void onStart() {
		analyticsEnabled = false;

		super.onStart();
	}

	@Override
	protected void onStop() {
		analyticsEnabled = false;

		super.onStop();
	}

	@Override
	protected void applyTheme() {
		// 何もしない
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView positiveButton = (ImageView) findViewById(R.id.inform_full_screen_button_positive);
		TextView positiveButtonText = (TextView) findViewById(R.id.inform_full_screen_button_positive_text);
		ImageView negativeButton = (ImageView) findViewById(R.id.inform_full_screen_button_negative);
		TextView negativeButtonText = (TextView) findViewById(R.id.inform_full_screen_button_negative_text);
		ImageView imageView = (ImageView) findViewById(R.id.inform_full_screen_image);

		Intent intent = getIntent();
		String positiveButtonTextString = intent.getStringExtra("INTENT_EXTRA_INFORM_FULL_SCREEN_POPUP_BUTTON_POSITIVE_TEXT");
		String negativeButtonTextString = intent.getStringExtra("INTENT_EXTRA_INFORM_FULL_SCREEN_POPUP_BUTTON_NEGATIVE_TEXT");
		// 0, the default when the extra is absent, means no image is loaded, so the layout's image
		// stays.
		int imageResourceId = intent.getIntExtra("INTENT_EXTRA_INFORM_FULL_SCREEN_POPUP_IMAGE_RID", 0);

		// 画像表示
		if (imageResourceId != 0 && imageView != null) {
			ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), imageView, imageResourceId);
		}

		// 左側ボタン
		if (negativeButtonTextString != null && negativeButtonTextString.length() > 0 && negativeButtonText != null) {
			negativeButtonText.setText(negativeButtonTextString);
		}
		// Uses the same left=2, right=1 result codes as InformDialogActivity; any other return,
		// such as the back key, sets no result here.
		if (negativeButton != null)
			negativeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(2);
					finish();
				}
			});

		// 右側ボタン
		if (positiveButtonTextString != null && positiveButtonTextString.length() > 0 && positiveButtonText != null) {
			positiveButtonText.setText(positiveButtonTextString);
		}
		if (positiveButton != null)
			positiveButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(1);
					finish();
				}
			});
	}
}
