/*
 * Shows a grid of colour swatches and returns the one tapped. onCreate picks the background or
 * text palette from the "select_text" extra, paints each numbered swatch view with its colour and
 * stores that colour as the view's tag. A tap sends the colour back as "select_color" with
 * RESULT_OK. The static lookups let callers turn a stored colour back into its palette position.
 */
package com.privinex.coletto.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.R;
import com.privinex.coletto.settings.ThemeSettableActivity;

/**
 * ウィジット色設定アクティビティ
 * 
 */
public class WidgetColorSettingActivity extends ThemeSettableActivity {
	/**
	 * Position i is painted on the layout view named color_i, so the layout needs one view per
	 * entry. Equal entries are allowed, and the index lookups then return the lower position.
	 */
	static int[] backgroundColors = {
		0xfffab4c3,
		0xfffacdb4,
		0xffffe6aa,
		0xffffffb4,
		0xffe6f5af,
		0xffcdebc3,
		0xffb4e1d7,
		0xffb4cde1,
		0xffb4cde1,
		0xffb4b4d7,
		0xffc8b4d7,
		0xffe1afd7,
		0xffd7000f,
		0xffe48e00,
		0xfff3e100,
		0xff86b81b,
		0xff009140,
		0xff00958d,
		0xff0097db,
		0xff0062ac,
		0xff1b1c80,
		0xff8a017c,
		0xffd60077,
		0xffd7004a,
		0xff000000,
		0xfeffffff,
		0xff777777,
		0xff5b4136,
		};
	
	static int[] textColors = {
		0xfffa7382,
		0xfffa8273,
		0xffffb46e,
		0xfffff07d,
		0xffb4dc69,
		0xff7dc87d,
		0xff64c3af,
		0xff69b4c8,
		0xff69a0c8,
		0xff827db9,
		0xffb473b4,
		0xffe16ea5,
		0xffd7000f,
		0xffe48e00,
		0xfff3e100,
		0xff86b81b,
		0xff009140,
		0xff00958d,
		0xff0097db,
		0xff0062ac,
		0xff1b1c80,
		0xff8a017c,
		0xffd60077,
		0xffd7004a,
		0xff000000,
		0xfeffffff,
		0xff777777,
		0xff5b4136,
	};
	
	/**
	 * Holds the background palette until onCreate picks one.
	 */
	int[] activeColors = backgroundColors;
	
	/**
	 * Linear search that returns the first index holding exactly this ARGB value, alpha byte
	 * included, or -1 when nothing matches.
	 */
	public static int getBGColorIndex(int color) {
		if (backgroundColors == null) return -1;
		int i = 0; 
		for (; i < backgroundColors.length; i++) {
			if (backgroundColors[i] == color) {
				return i;
			}
		}
		return -1;
	}
	
	public static int getTextColorIndex(int color) {
		if (textColors == null) return -1;
		int i = 0; 
		for (; i < textColors.length; i++) {
			if (textColors[i] == color) return i;
		}
		return -1;
	}

	int colorIndex = -1;

	@Override
	protected int contentViewId() {
		return R.layout.widget_setting_color_dialog;
	}
	
	@Override
	protected void applyTheme() {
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
		Intent data = getIntent();
        // A missing extra defaults to 4, the weekday text colour; any unknown value falls back to
        // the background palette.
        int type = data.getIntExtra("select_text", 4);
        // color index
        // 2, 3, 4 -> textcolor
        // 1 -> backgroundcolor
        
        TextView title = (TextView) findViewById(R.id.widget_color_setting_title);
       
        switch (type) {
        case 1:
        	activeColors = backgroundColors;
        	title.setText(R.string.background_color);
        	break;
        case 2:
        	activeColors = textColors;
        	title.setText(R.string.widget_setting_holiday);
        	break;
        case 3:
        	activeColors = textColors;
        	title.setText(R.string.widget_setting_saturday);
        	break;
        case 4:
        	activeColors = textColors;
        	title.setText(R.string.widget_setting_weekday);
        	break;
        default:
        	activeColors = backgroundColors;
        	title.setText(R.string.background_color);
        	break;
        }
        for(int i = 0; i < activeColors.length; i++){
        // Swatch views are found by the resource name "color_" plus the palette index, so the
        // palette and the layout must agree in length.
        final int id = WidgetUtil.getResourceId(WidgetColorSettingActivity.this, "color_" + i);
        ((ImageView)findViewById(id)).setBackgroundColor(activeColors[i]);
        findViewById(id).setTag(activeColors[i]);
        findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// The tag holds the boxed colour set above, so the result is the colour value
				// itself, not its index.
				result.putExtra("select_color", ((Integer) v.getTag()).intValue());
				setResult(RESULT_OK, result);
				finish();
			}
		});
        }
    }
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
	        super.onWindowFocusChanged(hasFocus);
	        final View layout = findViewById(R.id.widget_setting_dialog_layout_area);
	        final int DIALOG_HEIGHT = layout.getHeight();
	        final View bg = findViewById(R.id.widget_setting_dialog_background);
	        bg.getLayoutParams().height = (DIALOG_HEIGHT);
	        bg.invalidate();
	    }
}
