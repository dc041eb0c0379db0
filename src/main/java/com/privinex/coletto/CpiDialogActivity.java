/*
 * Shows a promotional dialog built from a locally stored image and offers to open a market link.
 * The launching intent names the image file and the market URL. onCreate loads and scales the
 * image to the portrait screen and wires the buttons; if no image results, it closes at once.
 * Every exit sets a result code for the caller: 1 when the image or the top button is tapped, 2
 * for the left button, back or a missing image, 0 for the right button, and -2 when resizeBitmap
 * sees a landscape screen.
 */
package com.privinex.coletto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.ServerImageUtilService;
import com.privinex.coletto.utils.StrUtils;

public class CpiDialogActivity extends ThemeSettableActivity {

	View rootView;

	View buttonArea;
	View leftButton;
	TextView leftButtonText;
	ImageView leftButtonImage;
	View rightButton;
	TextView rightButtonText;
	ImageView rightButtonImage;
	View topButton;
	TextView topButtonText;
	ImageView topButtonImage;

	ImageView dialogImage;

	String marketUrl;

	@Override
	protected int contentViewId() {
		return R.layout.cpi_dialog_activity;
	}
	/**
	 * Left empty, so this activity applies no theme of its own.
	 */
	@Override
	protected void applyTheme() {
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 取得元素以及事件處理
		// 取得background,image
		rootView = findViewById(R.id.inform_dialog_root);
		dialogImage = (ImageView) findViewById(R.id.inform_dialog_image);
		// 取得button area
		buttonArea = findViewById(R.id.inform_dialog_button_area);
		leftButton = findViewById(R.id.inform_dialog_button_l);
		leftButtonText = (TextView) findViewById(R.id.inform_dialog_button_l_text);
		leftButtonImage = (ImageView) findViewById(R.id.inform_dialog_button_l_image);
		rightButton = findViewById(R.id.inform_dialog_button_r);
		rightButtonText = (TextView) findViewById(R.id.inform_dialog_button_r_text);
		rightButtonImage = (ImageView) findViewById(R.id.inform_dialog_button_r_image);
		topButton = findViewById(R.id.inform_dialog_button_top);
		topButtonText = (TextView)findViewById(R.id.inform_dialog_button_top_text);
		topButtonImage = (ImageView)findViewById(R.id.inform_dialog_button_top_image);


		Intent intent = getIntent();
		// 取得表示用画像ファイル名
		String cpiDialogImageName = intent.getStringExtra("intent_extra_cpi_dialog_image_file_name");
		marketUrl = intent.getStringExtra("intent_extra_cpi_dialog_market_url");

		// Loads from the local "image" store; the name comes from the intent extra, so a missing
		// extra or file leaves resource null and resizeBitmap returns null.
		Bitmap resource = ServerImageUtilService.getImageFromLocal(this, "image", cpiDialogImageName);
		Bitmap newBmp = resizeBitmap(resource);
		
		// Null covers both a missing image and a scaling failure caught in resizeBitmap; both
		// report 2, the same code as the left button.
		if (newBmp == null) {
			// 如果没有则返回
			setResult(2);
			finish();
			return;
		}

		topButtonText.setText(R.string.try_use);
		leftButtonText.setText(R.string.quit);
		rightButtonText.setText(R.string.button_cancel);

		dialogImage.setImageDrawable(new BitmapDrawable(getResources(), newBmp));

		// Tapping the image does exactly what the top button does: it opens the market URL when
		// one is given, then closes with result 1.
		dialogImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//마켓에 가서 다운받아라...
				if(!StrUtils.isEmpty(marketUrl)){
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(marketUrl));
					startActivity(intent);
				}
				// Result 1 is set even when marketUrl is empty and nothing was opened.
				setResult(1);
				finish();
			}
		});

		topButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//마켓에 가서 다운받아라...
				if(!StrUtils.isEmpty(marketUrl)){
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(marketUrl));
					startActivity(intent);					
				}
				setResult(1);
				finish();
			}
		});

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// result 지정해서 전달
				setResult(2);
				finish();
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// result 지정해서 전달
				setResult(0);
				finish();
			}
		});
		if (rootView != null) {
			rootView.invalidate();
		}
	}

	@Override
	public void onBackPressed() {
		// Back counts as quitting and reports 2, as the left button does.
		setResult(2);
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	private Bitmap resizeBitmap(Bitmap resizeResoruce) {
		Bitmap newBmp = null;
		try {
			if (resizeResoruce == null) {
				return newBmp;
			}
			

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int w = metrics.widthPixels;
			int h = metrics.heightPixels;
			// landscape: close the dialog
			if (w > h) {
				setResult(-2);
				finish();
			}
			// ww is a 20dp side margin and hs is 200dp of height kept for the buttons, both
			// converted to pixels by the screen density.
			int ww = (int)(Float.valueOf(metrics.density) * 20);
			int hs = (int)(Float.valueOf(metrics.density) * 200);

			float prop = (float) h / w;
			
			// hr is the height the image could take at the full margin-reduced width if it kept
			// the screen's aspect ratio; it is computed once and not updated inside the loop.
			int hr = (int) Math.floor((w - ww) * prop);
			int wr = w - ww;
			// shrink the width until the image leaves room for the buttons
			while (hr < wr + hs) {
				wr -= 10;
			}

			// One factor from the width is used for both axes, so the aspect ratio is kept; a
			// 600px-wide image with wr=1020 is scaled by 1.7.
			float scaleWidth = ((float) wr) / resizeResoruce.getWidth();
			float scaleHeight = scaleWidth;

			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			// createBitmap with filtering applies this matrix to the whole source, giving a bitmap
			// about wr pixels wide.
			matrix.postScale(scaleWidth, scaleHeight);
			// 取得新的图片
			newBmp = Bitmap.createBitmap(resizeResoruce, 0, 0,
					resizeResoruce.getWidth(), resizeResoruce.getHeight(),
					matrix, true);
		} catch (Exception e) {
			// Any failure leaves newBmp null, which onCreate treats as a missing image.
			e.printStackTrace();
		}
		return newBmp;
	}

}
