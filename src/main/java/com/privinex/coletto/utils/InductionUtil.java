/*
 * Decides whether to show a prompt dialog from the platform level, a locale check and stored day
 * counters, and records when the user taps it. Both counters are read through one PrefUtil that is
 * cached statically on first use.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.os.Build;

import com.privinex.coletto.PrefUtil;

public class InductionUtil {

    /**
     * 誘導ダイアログ表示必要判定
     */
    public static boolean inductionNecessaryFromGridBanner(Context context) {
        //android ver4.1未満は対象外
        if(Build.VERSION.SDK_INT < 16) {
            return false;
        }

        //LOCAL:JP以外は対象外
        if(!AppUtil.isLocalJPN()) {
            return false;
        }

        return true;
    }

    /**
     * 誘導ダイアログ表示必要判定
     */
    public static boolean inductionNecessary(Context context) {
        boolean result = false;

        //使用経過日数
        int LATEST_APP_USES_DAYS = pref(context).load("APPLICATION_USE_DAYS", 0);
        //最後にキャンペーンダイアログをタップした経過日数
        int LATEST_TAP_INDUCTION = pref(context).load("LATEST_TAP_INDUCTION", 0);

        //android ver4.1未満は対象外
        if(Build.VERSION.SDK_INT < 16) {
            return false;
        }

        //LOCAL:JP以外は対象外
        if(!AppUtil.isLocalJPN()) {
            return false;
        }

        //[初回起動時] or [(使用経過日数-キャンペーン表示経過日数)が+3の場合]
        if((LATEST_TAP_INDUCTION == 0)
                || (LATEST_APP_USES_DAYS - LATEST_TAP_INDUCTION) >= 3) {
            result = true;
        }

        return result;
    }



    /**
     * Built from whichever context first calls pref and reused for every later context.
     */
    static private PrefUtil prefUtil;
    static private PrefUtil pref(final Context context) {
        if(prefUtil == null) {
            prefUtil = new PrefUtil(context);
        }

        return prefUtil;
    }


    /**
     * タップ事の処理
     */
    public static void clickInduction(final Context context) {
        //使用経過日数
        int APPLICATION_USE_DAYS = pref(context).load("APPLICATION_USE_DAYS", 0);

        //最後にキャンペーンダイアログをタップした経過日数を記録
        pref(context).save("LATEST_TAP_INDUCTION", APPLICATION_USE_DAYS);
    }

}
