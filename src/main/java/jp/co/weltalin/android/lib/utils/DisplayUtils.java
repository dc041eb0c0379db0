/*
 * Reads the screen density from the context's display metrics and tests it against the xhdpi
 * constant.
 */
package jp.co.weltalin.android.lib.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    /**
     * 画面密度を取得する。
     *
     * @param context
     * @return 画面密度
     */
    public static int getDensityDpi(Context context) {

        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * 画面密度が"xhdpi"かどうかチェックする。
     *
     * @param context
     * @return 画面密度が「xhdpi」の場合は、true、違う場合は、false
     */
    public static boolean isXHDpi(Context context) {

        // Exact match only: xxhdpi and higher densities return false.
        return DisplayMetrics.DENSITY_XHIGH == getDensityDpi(context);
    }
}
