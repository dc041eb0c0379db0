/*
 * Sets image and background resources while catching OutOfMemoryError so a failed decode is logged
 * rather than crashing, and converts dp values to pixels.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class LayoutUtil {
	public static void setImageResource(ImageView imageView, int resId) {
		try {
			imageView.setImageResource(resId);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
	public static void setBackgroundResource(View view, int resId) {
		try {
			view.setBackgroundResource(resId);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Multiplies by screen density and adds 0.5 before truncating, rounding to nearest: 10 dp at
	 * density 1.5 gives (int) 15.5 = 15, 3 dp gives (int) 5.0 = 5.
	 */
	public static int dip2Pixel(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) ((dp * scale) + 0.5f);
	}
}
