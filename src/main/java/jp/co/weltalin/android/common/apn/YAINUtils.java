/*
 * Static helpers for the package: date range and parse checks, comma-separated integer parsing,
 * package lookup, referrer strings, debug-aware logging, guarded activity launch and screen
 * density. Debug output depends on shared static flags that isDebuggable fills in once. So debug()
 * logs nothing until isDebuggable has run with the context of a debuggable app. Bad input mostly
 * gives null, false or an empty string rather than an exception. The exceptions are the places
 * where a null Context or Date is dereferenced.
 */
package jp.co.weltalin.android.common.apn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Date;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class YAINUtils {

    /**
     * Cached result of the manifest debuggable flag; it means something only once
     * debuggableChecked is true.
     */
    private static boolean debuggable = false;
    private static boolean debuggableChecked = false;
    /**
     * Gate read by debug(); it stays false until isDebuggable copies debuggable into it.
     */
    private static boolean debugEnabled = false;

    /**
     * 2つの日付が、範囲内にあるかチェック
     */
    public static boolean checkDatesInRange(Date base, Date date, long range) {
        // The absolute gap in milliseconds is compared, so the order of the two dates does not
        // matter. Base 10:00:00 and date 10:00:05 differ by 5000, which passes with range 5000 but
        // not with 4999. Neither date may be null.
        return Math.abs(base.getTime() - date.getTime()) <= (range);
    }

    public static boolean checkDatesInRange(Date date, long range) {
        return YAINUtils.checkDatesInRange(new Date(), date, range);
    }

    /**
     * 文字列を日付(Date)形式に変換します
     */
    public static Date parseDate(String date) {
        Date d = null;
        try {
            if(date != null) {
                // The patterns are tried in the listed order. Input that matches none throws
                // DateParseException, which is swallowed, so the method returns null, as it does
                // for null input.
                d = DateUtils.parseDate(date, new String[]{
                        "EEE MMM dd HH:mm:ss zzz yyyy",
                        "EEE, dd MMM yyyy HH:mm:ss Z",
                        "EEE MMM d HH:mm:ss yyyy",
                        "EEEE, dd-MMM-yy HH:mm:ss zzz",
                        "EEE, dd MMM yyyy HH:mm:ss zzz"
                });

            }
        } catch(DateParseException dpe) {}
        return d;
    }

    /**
     * 対象時間が、現在時刻より範囲以上の差があるかチェック
     */
    public static boolean isOvertime(Date current, Date value, long maxrange) {
        // Only a positive gap counts: current 1000 and value 400 give 600, which is over a
        // maxrange of 500. A value later than current gives a negative gap and is never overtime.
        // A null date counts as overtime.
        return current == null || value == null || (current.getTime() - value.getTime()) > maxrange;
    }
    /**
     * 対象時間が、現在時刻より範囲以上の差があるかチェック
     */
    public static boolean isOvertime(Date value, long maxrange) {
        return YAINUtils.isOvertime(new Date(), value, maxrange);
    }

    /**
     * カンマ区切りの数値文字列を整数の配列に変換。何らかの異常が発生したらnullを返す。
     * @return 整数配列。失敗時はnull
     */
    public static int[] parseIntArray(String text) {
        int[] retInt = null;
        try {
            if(text != null) {
                // カンマが含まれれば配列に
                if(text.contains(",")) {
                    // split drops trailing empty tokens, so "1,2," gives {1,2} and "," gives an
                    // empty array. An inner empty token, as in "1,,2", fails parsing and makes the
                    // whole result null.
                    String[] splitTexts = text.split(",");
                    int length = splitTexts.length;
                    retInt = new int[length];
                    for (int i = 0; i < length; i++) {
                        retInt[i] = Integer.parseInt(splitTexts[i].trim());
                    }
                } else {
                    // カンマが含まれなければ1つの配列
                    retInt = new int[]{Integer.parseInt(text.trim())};
                }
            }
        } catch (NumberFormatException nfe) {
            retInt = null;
        }
        return retInt;
    }

    /**
     * ApplicationInfoを取得する
     */
    @SuppressLint("InlinedApi")
    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        ApplicationInfo appInfo = null;
        if (packageName != null) {
            PackageManager pm = context.getPackageManager();
            try {
                // GET_UNINSTALLED_PACKAGES also finds packages that are on the device but not
                // installed for this user. The FLAG_INSTALLED check below filters those out on API
                // 17 and later.
                appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Android4.2で追加されたフラグの有無を判定する
                if ((appInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                    appInfo = null;
                    YAINUtils.debug("Android4.2以降: このユーザーには " + packageName + " はインストールされていません");
                }
            }

        }
        return appInfo;
    }

    /**
     * referrerを生成
     */
    public static String getReferrer(Context context, YAINModel.AppInfo appInfo) {
        // For own package com.a linking to com.b this yields apn__com.a__com.b. A missing context
        // or app info gives an empty string.
        return context != null && appInfo != null ? "apn__" + context.getPackageName() + "__" + appInfo.getPackage() : "";
    }

    /**
     * デバッグ可能モードか
     */
    public static synchronized boolean isDebuggable (Context context) {
        // The check runs once per process. If the first call passes a null context, debuggable and
        // debugEnabled stay false for the rest of the process.
        if (!debuggableChecked) {
            debuggableChecked = true;
            if (context != null) {
                PackageManager manager = context.getPackageManager();
                try {
                    ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), 0);
                    if (info != null) {
                        debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    }
                } catch (PackageManager.NameNotFoundException e) {/* do nothing */}
            }
            debugEnabled = debuggable;
        }
        return debuggable;
    }

    /**
     * デバッグログ
     */
    public static void debug(String logmes){
        if(debugEnabled){
            Log.d("AppPeron","DEBUG: "+logmes);
        }
    }

    /**
     * エラーログ
     */
    public static void error(String logmes){
        Log.e("AppPeron",logmes);
    }

    /**
     * 安全にIntentを発行する
     */
    public static boolean startActivity(Context context, Intent intent) {
        try {
            // Any exception, such as no activity matching the intent, is logged and reported as
            // false instead of propagating.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            error("startActivity " + intent + " " + e);
        }
        return false;
    }

    /**
     * 画面のdensityDpiを取得する
     */
    public static int getDisplayDpi(Context context) {
        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        final int dpi = dm.densityDpi;
        switch (dpi) {
        default:
            return dm.densityDpi;
        }
    }
}
