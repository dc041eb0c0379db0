/*
 * Shows one fixed tutorial image, scaled to the screen width, with a close button on the left and
 * a review-now button on the right, and ends with a result code for the caller. onCreate decodes
 * the drawable and passes it through resizeBitmap. When that gives no bitmap, it finishes at once
 * with result 2. Tapping the image sets result 0 and starts the widget how-to Intent built by
 * IntentCreater before finishing. The left button finishes with 2 and the right with 1.
 */
package com.privinex.coletto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.IntentCreater;

/**
 * 画像付きのダイアログ画面．
 */
public class ReviewImageDialogActivity extends ThemeSettableActivity {
	@Override
	protected int contentViewId() {
		return R.layout.review_image_dialog_activity;
	}

	@Override
	protected void applyTheme() {
		// No need to apply theme.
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

	/** ボタンエリアのvivew */
	View buttonArea;
	/** ボタン群の左側のボタン */
	View leftButton;
	/** ボタン群の左側のボタンのテキスト */
	TextView leftButtonText;
	/** ボタン群の左側のボタンのイメージ */
	ImageView leftButtonImage;
	/** ボタン群の右側のボタン */
	View rightButton;
	/** ボタン群の右側のボタンのテキスト */
	TextView rightButtonText;
	/** ボタン群の右側のボタンのイメージ */
	ImageView rightButtonImage;

	/** ダイアログdelegate layout */
	View rootView;
	/** 画像 */
	ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = findViewById(R.id.inform_dialog_root);
		imageView = (ImageView) findViewById(R.id.inform_dialog_image);
		buttonArea = findViewById(R.id.inform_dialog_button_area);
		leftButton = findViewById(R.id.inform_dialog_button_l);
		leftButtonText = (TextView) findViewById(R.id.inform_dialog_button_l_text);
		leftButtonImage = (ImageView) findViewById(R.id.inform_dialog_button_l_image);
		rightButton = findViewById(R.id.inform_dialog_button_r);
		rightButtonText = (TextView) findViewById(R.id.inform_dialog_button_r_text);
		rightButtonImage = (ImageView) findViewById(R.id.inform_dialog_button_r_image);

		getIntent();

		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_widget_custom_dialogue);
		b = resizeBitmap(b);

		// A null bitmap means decoding or scaling failed; ending with 2 matches the code of the
		// left close button.
		if (b == null) {
			setResult(2);
			finish();
		} else {
			leftButtonText.setText(R.string.close);
			rightButtonText.setText(R.string.review_now);

			// Wrapped with the resources so the drawable is set up for the screen density.
			imageView.setImageDrawable(new BitmapDrawable(getResources(), b));

			// 画像にタッチ
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(0);

					// カスタマイズ画面に推移
					Intent intent = IntentCreater.getWidgetHowToIntent(ReviewImageDialogActivity.this, new int[] {
							4, 5 }, -1);
					startActivity(intent);
					finish();
				}
			});
			// 左ボタン
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(2);
					finish();
				}
			});
			// 右ボタン
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(1);
					finish();
				}
			});

			if (rootView != null) {
				rootView.invalidate();
			}
		}
	}

	/**
	 * Scales the bitmap by one factor so its width becomes a target derived from the screen size.
	 * Returns null for null input or for any exception.
	 */
	private Bitmap resizeBitmap(Bitmap b) {
		if (b == null) {
			return null;
		}

		try {
			DisplayMetrics dm = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);

			// In landscape the result is set to -2 and finish is requested. finish does not
			// return, so the scaling below still runs.
			if (dm.widthPixels > dm.heightPixels) {
				setResult(-2);
				finish();
			}

			// パディングと最小限の枠を入れるように調整
			int padHorizontal = (int) Math.floor(20 * Float.valueOf(dm.density));
			int outlinePad = (int) Math.floor(200 * Float.valueOf(dm.density));

			int bmpW = b.getWidth();
			int bmpH = b.getHeight();
			float screenRatio = (float) dm.heightPixels / (float) dm.widthPixels;
			int dstW = dm.widthPixels - padHorizontal;
			int dstH = (int) Math.floor(dstW * screenRatio);
			int padVertical = outlinePad;
			// dstH is fixed before the loop, and only dstW shrinks, by 10 each pass, until dstW
			// plus padVertical is at most dstH. For 720x1280 at density 3.0, the pads are 60 and
			// 600, dstW starts at 660 and dstH is 1173, so the loop stops at dstW 570.
			while ((dstH < dstW + padVertical)) {
				dstW -= 10;// 1回の計算は10ずつ小さくしていく
			}

			// The same factor on both axes keeps the aspect ratio, so the output width equals dstW
			// and the height follows.
			float scale = (float) dstW / bmpW;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			b = Bitmap.createBitmap(b, 0, 0, bmpW, bmpH, matrix, true);
		} catch (Exception e) {
			// Any exception yields null, which makes onCreate finish with result 2.
			e.printStackTrace();
			return null;
		}

		return b;
	}
}
