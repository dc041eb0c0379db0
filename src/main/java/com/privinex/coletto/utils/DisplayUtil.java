/*
 * Reads the default display's DisplayMetrics afresh on every call and returns the width or height
 * in pixels, or the width in density-independent units.
 */
package com.privinex.coletto.utils;

import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 画面サイズの取得
 */
public class DisplayUtil {

	private static DisplayMetrics getMetrics(WindowManager windowManager) {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/** 画面の幅 (dp) */
	public static int getDisplayWDp(WindowManager windowManager) {
		DisplayMetrics metrics = getMetrics(windowManager);
		// Pixels are divided by density and cut toward zero, so 1080 px at density 3.0 gives 360
		// dp.
		return (int) (metrics.widthPixels / metrics.density);
	}

	/** 画面の幅 (px) */
	public static int getDisplayWPx(WindowManager windowManager) {
		return getMetrics(windowManager).widthPixels;
	}

	/** 画面の高さ (px) */
	public static int getDisplayHPx(WindowManager windowManager) {
		return getMetrics(windowManager).heightPixels;
	}
}
