/*
 * Static helpers that query the device locale and the package manager. They cover Japanese and
 * Korean locale checks, version code and version name lookups for this or another package, whether
 * a package has a launcher activity, where this app is installed, and whether one specific package
 * is new enough. Failed lookups print the stack trace and return a neutral value (0, an empty
 * string or false) instead of throwing.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.Locale;

public class AppUtil {
    /**
     * 日本語圏か否かを判定する.
     *
     * @return 日本語圏ならtrueを返す
     */
    public static boolean isLocalJPN() {
        // Matches either ja_JP or the bare ja locale. Japanese with any other country, such as
        // ja_US, returns false.
        return Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault());
    }

    /**
     * 韓国語圏か否かを判定する.
     *
     * @return 韓国語圏ならtrueを返す
     */
    public static boolean isLocalKorean() {
        return Locale.KOREA.equals(Locale.getDefault()) || Locale.KOREAN.equals(Locale.getDefault());
    }

    /**
     * バージョンコードの取得
     *
     * @param context コンテキスト
     * @return バージョン
     */
    public static int getAppVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        // A missing package yields 0, which callers cannot tell apart from a real version code of
        // 0.
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    /**
     * バージョンコードの取得
     *
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @return バージョンコード
     */
    public static int getTargetAppVersionCode(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    /**
     * バージョン名の取得
     *
     * @param context コンテキスト
     * @return バージョン
     */
    public static String getAppVersionName(Context context) {
        // Starts empty, so a failed lookup returns an empty string.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * アプリケーションがインストール済みか否かの判定.
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @return インストール済みかつ起動できるactivityをもっていれば true
     */
    public static boolean isApplicationInstalled(Context context, String packageName) {
        // A null or empty name returns false without asking the package manager.
        if (packageName==null || packageName.length() <= 0) {
            return false;
        } else {
            PackageManager pm = context.getPackageManager();
            // 起動できるアプリケーションのみを対象とするため、
            // CATEGORY_LAUNCHER を指定する
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only packages with a launcher activity are found, so an installed app without one
            // counts as not installed. The result is scanned linearly for an exact package-name
            // match.
            List<ResolveInfo> lists = pm.queryIntentActivities(intent, 0);
            if (lists!=null) {
                for (ResolveInfo resolveInfo : lists) {
                    String s = resolveInfo.activityInfo.packageName;
                    if (packageName.equals(s)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * アプリケーションが端末内部ストレージにインストールされているか否かの判定
     * @return /data/app 以下にインストールされていればtrue
     */
    public static boolean isSavedInDevice(Context context) {
        try {
            // インストールされているパスを確認
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The source path must start with /data/app/ followed by at least one character. Any
            // other install location gives false.
            if (packageInfo.applicationInfo.sourceDir.matches("^/data/app/.+")) return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    // デコピックの有効判定
    public static boolean isDecopicActivatable(Context context) {
        try {
            if (!AppUtil.isApplicationInstalled(context, "com.privinex.decopic")) {
                return false;
            }

            // デコピックのバージョンコードが100より大きければ有効
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.privinex.decopic", PackageManager.GET_META_DATA);
            // The check is strictly greater than 100, so version 100 gives false and 101 gives
            // true. Any exception, including one from the second lookup, is swallowed and gives
            // false.
            return packageInfo.versionCode > 100;
        } catch (Exception e) {
        }
        return false;
    }
}
