/*
 * Shows a dialog screen whose title, body, up to two images and up to three labelled buttons all
 * come from Intent extras, then reports which control was tapped through the activity result and
 * finishes. onCreate binds the views, reads the extras, counts the non-empty button labels and
 * passes that count to setDefaultWithResult, which fills the texts and picks which buttons show.
 * Each button and the close button get a listener from setButtonListener that sets a fixed code: 0
 * for close, 1 for right, 2 for left and 3 for centre. Outside the Japanese locale, the template
 * area is made invisible and the button area is removed whatever the count.
 */
package com.privinex.coletto;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.view.DialogScrollView;

/**
 * レビュー依頼のダイアログ画面．
 */
public class ReviewDialogActivity extends ThemeSettableActivity {
	/**
	 * The view lookups in onCreate expect ids from this layout.
	 */
	@Override
	protected int contentViewId() {
		return R.layout.review_dialog_activity;
	}

	/**
	 * Left empty so the base class's theme hook does nothing for this dialog.
	 */
	@Override
	protected void applyTheme() {
		// No need to apply theme.
	}

	@Override
	protected void onStart() {
		// Set before calling super, so the flag is already false when the base class's onStart
		// runs.
		analyticsEnabled = false;
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Set before calling super, so the flag is already false when the base class's onStop
		// runs.
		analyticsEnabled = false;
		super.onStop();
	}

	/** テンプレートメッセージ */
	View templateMessageArea;
	/** タイトルTextView */
	TextView titleView;
	/** 本文TextView */
	TextView contentView;
	/** 画面右上の閉じるボタン */
	View closeButton;
	/** ボタンエリアのvivew */
	View buttonArea;
	/** ボタン群の左側のボタン */
	View leftButton;
	/** ボタン群の左側のボタンのテキスト */
	TextView leftButtonText;
	/** ボタン群の左側のボタンのイメージ */
	ImageView leftButtonImage;
	/** ボタン群の中央のボタン */
	View centerButton;
	/** ボタン群の中央のボタンのテキスト */
	TextView centerButtonText;
	/** ボタン群の中央のボタンのイメージ */
	ImageView centerButtonImage;
	/** ボタン群の右側のボタン */
	View rightButton;
	/** ボタン群の右側のボタンのテキスト */
	TextView rightButtonText;
	/** ボタン群の右側のボタンのイメージ */
	ImageView rightButtonImage;

	/** コンテンツ部分のスクロールView */
	DialogScrollView contentScrollView = null;
	/** ダイアログdelegate layout */
	View rootView;
	/** 画面右上の閉じるボタン表示フラグ */
	boolean showCloseButton = true;
	/** タイトル */
	String titleText;
	/** 本文 */
	String messageText;
	/** ポジティブボタンのテキスト */
	String positiveText;
	/**
	 * Label for the centre button; null or empty means the centre button is not counted.
	 */
	String neutralText;
	/**
	 * Label for the left button; null or empty means the left button is not counted.
	 */
	String negativeText;

	/** 本文の上部のイメージ */
	ImageView imageAboveContent;
	/** 本文の下部のイメージ */
	ImageView imageBelowContent;
	/** imageAboveContentのリソースID */
	int imageAboveResId;
	/** imageBelowContentのリソースID */
	int imageBelowResId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extraFlag = true;
		defaultEnabled = false;

		templateMessageArea = findViewById(R.id.review_template_message_area);
		titleView = (TextView) findViewById(R.id.inform_dialog_title);
		contentView = (TextView) findViewById(R.id.inform_dialog_content);
		closeButton = findViewById(R.id.inform_dialog_button_close);
		buttonArea = findViewById(R.id.inform_dialog_button_area);
		leftButton = findViewById(R.id.inform_dialog_button_l);
		leftButtonText = (TextView) findViewById(R.id.inform_dialog_button_l_text);
		leftButtonImage = (ImageView) findViewById(R.id.inform_dialog_button_l_image);
		centerButton = findViewById(R.id.inform_dialog_button_c);
		centerButtonText = (TextView) findViewById(R.id.inform_dialog_button_c_text);
		centerButtonImage = (ImageView) findViewById(R.id.inform_dialog_button_c_image);
		rightButton = findViewById(R.id.inform_dialog_button_r);
		rightButtonText = (TextView) findViewById(R.id.inform_dialog_button_r_text);
		rightButtonImage = (ImageView) findViewById(R.id.inform_dialog_button_r_image);
		imageAboveContent = (ImageView) findViewById(R.id.inform_dialog_image_above_content);
		imageBelowContent = (ImageView) findViewById(R.id.inform_dialog_image_below_content);

		contentScrollView = (DialogScrollView) findViewById(R.id.inform_dialog_content_area);
		// The cast requires the layout's content area to be a DialogScrollView.
		contentScrollView.setMarginHeight(360);

		rootView = findViewById(R.id.inform_dialog_root);

		Intent intent = getIntent();
		// Every extra is optional: a missing string comes back null and is then treated as an
		// absent label, or leaves the layout's own text.
		titleText = intent.getStringExtra("intent_extra_key_inform_dialog_title");
		messageText = intent.getStringExtra("intent_extra_key_inform_dialog_message");
		positiveText = intent.getStringExtra("intent_extra_key_inform_dialog_btn_positive");
		neutralText = intent.getStringExtra("intent_extra_key_inform_dialog_btn_neutral");
		negativeText = intent.getStringExtra("intent_extra_key_inform_dialog_btn_negative");
		// The close button shows unless the caller passes false.
		showCloseButton = intent.getBooleanExtra("intent_extra_key_inform_dialog_show_btn_close", true);

		// -1 marks no image; any other value is used as a drawable resource id. A caller that
		// sends no extra gets -1, and that image keeps its layout visibility.
		imageAboveResId = intent.getIntExtra("intent_extra_key_inform_dialog_image_above_rid", -1);
		imageBelowResId = intent.getIntExtra("intent_extra_key_inform_dialog_image_below_rid", -1);

		// Both the id and the view are checked, so a layout without this ImageView just skips the
		// image.
		if (imageAboveResId != -1 && imageAboveContent != null) {
			imageAboveContent.setImageResource(imageAboveResId);
			imageAboveContent.setVisibility(View.VISIBLE);
		}

		if (imageBelowResId != -1 && imageBelowContent != null) {
			imageBelowContent.setImageResource(imageBelowResId);
			imageBelowContent.setVisibility(View.VISIBLE);
		}

		// Counts labels that are non-null and non-empty, so null and "" both mean absent. For
		// example, positive "OK", neutral null and negative "" give 1 button. The count picks the
		// layout, and with one or two buttons only the labelled ones show. Labels are placed by
		// role: right is positive, centre is neutral, left is negative.
		int nButton = 0;
		if (positiveText != null && positiveText.length() > 0) {
			nButton++;
		}
		if (neutralText != null && neutralText.length() > 0) {
			nButton++;
		}
		if (negativeText != null && negativeText.length() > 0) {
			nButton++;
		}
		// Must run after the extras are read, because it uses the text fields and showCloseButton
		// set above.
		setDefaultWithResult(nButton);

		// The template message and its centre separator show by default; passing false hides both.
		boolean isShowTemplateMessage = intent.getBooleanExtra(
				"intent_extra_key_inform_dialog_show_template_message", true);
		if (!isShowTemplateMessage) {
			findViewById(R.id.inform_dialog_template_message).setVisibility(View.GONE);
			findViewById(R.id.inform_dialog_separator_center).setVisibility(View.GONE);
		} else {
			findViewById(R.id.inform_dialog_template_message).setVisibility(View.VISIBLE);
			findViewById(R.id.inform_dialog_separator_center).setVisibility(View.VISIBLE);
		}

		// 日本語以外の時の対応
		if (!AppUtil.isLocalJPN()) {
			// Runs after setDefaultWithResult, so it overrides any button layout chosen there.
			// INVISIBLE keeps the template area's space, while GONE removes the buttons' space.
			templateMessageArea.setVisibility(View.INVISIBLE);
			buttonArea.setVisibility(View.GONE);
		}

		// Requests a redraw of the root once all visibility changes are done.
		rootView.invalidate();
	}

	// ================================================================================
	// private methods.
	// ================================================================================
	/**
	 * ボタンの表示数から表示設定を行う．
	 * 
	 * @param buttonNumber
	 *            表示ボタン数
	 */
	private void setDefaultWithResult(int buttonNumber) {
		// 表示のデフォルト設定
		if (titleText != null) {
			// A null title or message leaves the layout's own text in place.
			titleView.setText(titleText);
		}
		if (messageText != null) {
			contentView.setText(messageText);
		}

		// 閉じるボタン
		if (showCloseButton) {
			closeButton.setVisibility(View.VISIBLE);
			// Close reports result 0 through the same path as the other buttons.
			setButtonListener(closeButton, 0);
		} else {
			closeButton.setVisibility(View.INVISIBLE);
			// The listener is also cleared, so the hidden view carries no result path.
			closeButton.setOnClickListener(null);
		}

		// 右ボタンの色を調整
		rightButtonImage.setImageResource(R.drawable.push_button_open);
		// The right button always gets the open-style image and white text, even when it is hidden
		// later.
		rightButtonText.setTextColor(Color.WHITE);

		// buttonNumber comes from counting non-empty labels, so only 0 to 3 arrive from onCreate.
		// The default case handles any other value by hiding the buttons, as for 0.
		switch (buttonNumber) {
		case 0: {
			// ボタンなし
			buttonArea.setVisibility(View.GONE);
		}
			break;

		case 1: {
			// the labelled button
			buttonArea.setVisibility(View.VISIBLE);
			leftButton.setVisibility(TextUtils.isEmpty(negativeText) ? View.GONE : View.VISIBLE);
			centerButton.setVisibility(TextUtils.isEmpty(neutralText) ? View.GONE : View.VISIBLE);
			rightButton.setVisibility(TextUtils.isEmpty(positiveText) ? View.GONE : View.VISIBLE);

			// Hidden buttons still get listeners, but a GONE view receives no taps, so only the
			// visible ones can finish the dialog.
			setButtonListener(leftButton, 2);
			setButtonListener(centerButton, 3);
			setButtonListener(rightButton, 1);

			// An empty label is still set here, but its button is already GONE, so it never shows.
			if (positiveText != null) {
				rightButtonText.setText(positiveText);
			}
			if (neutralText != null) {
				centerButtonText.setText(neutralText);
			}
			if (negativeText != null) {
				leftButtonText.setText(negativeText);
			}
		}
			break;

		case 2: {
			// the two labelled buttons
			buttonArea.setVisibility(View.VISIBLE);
			leftButton.setVisibility(TextUtils.isEmpty(negativeText) ? View.GONE : View.VISIBLE);
			centerButton.setVisibility(TextUtils.isEmpty(neutralText) ? View.GONE : View.VISIBLE);
			rightButton.setVisibility(TextUtils.isEmpty(positiveText) ? View.GONE : View.VISIBLE);

			setButtonListener(leftButton, 2);
			setButtonListener(centerButton, 3);
			setButtonListener(rightButton, 1);

			if (positiveText != null) {
				rightButtonText.setText(positiveText);
			}
			if (neutralText != null) {
				centerButtonText.setText(neutralText);
			}
			if (negativeText != null) {
				leftButtonText.setText(negativeText);
			}
		}
			break;

		case 3: {
			// 左右中央ボタン
			buttonArea.setVisibility(View.VISIBLE);
			// With three counted labels none is empty, so all three show without a per-label
			// check.
			leftButton.setVisibility(View.VISIBLE);
			centerButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);

			setButtonListener(leftButton, 2);
			setButtonListener(centerButton, 3);
			setButtonListener(rightButton, 1);

			if (positiveText != null) {
				rightButtonText.setText(positiveText);
			}
			if (neutralText != null) {
				centerButtonText.setText(neutralText);
			}
			if (negativeText != null) {
				leftButtonText.setText(negativeText);
			}
		}
			break;

		default: {
			// ボタンなしとする
			buttonArea.setVisibility(View.GONE);
		}
			break;
		}
	}

	/**
	 * ボタンリスナの設定を行う．
	 * 
	 * @param v
	 *            ボタンview
	 * @param response
	 *            結果
	 */
	private void setButtonListener(View v, final int response) {
		// A null view is skipped rather than failing.
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The fixed code is captured in the listener. finish right after means the
					// caller's onActivityResult receives that code with a null data Intent.
					setResult(response);
					finish();
				}
			});
		}
	}
}
