/*
 * Reports an event by space id; debuggable builds only log and toast it, while release builds send
 * it through an ad view request under a Japanese locale.
 */
package com.privinex.coletto;

import android.content.Context;
import android.util.Log;

import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.ToastUtil;

import jp.co.weltalin.android.ads.AdViewForInstance;

/**
 * bir 呼び出し用ラッパ
 * 
 */
public class BirWrap {

    /**
     * イベント送信
     * 
     * @param spaceId spaceId
     */
    public static void onEvent(Context context, String spaceId) {
        if (Defines.isDebuggable(context)) {
            Log.e("onEvent", spaceId);
            ToastUtil.show(context, spaceId, 80);
        } else {
            // Outside Japanese locales, release builds drop the event with no output.
            if (LocaleUtil.isJapanese()) {
                // Each call builds a new ad view and sets the space id before requesting.
                new AdViewForInstance(context, "20225", "pv", false).spaceid(
                        spaceId).requestFreshAd();
            }
        }
    }

}
