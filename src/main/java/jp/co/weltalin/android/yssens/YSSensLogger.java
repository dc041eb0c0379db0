/*
 * Static helpers for the package: format checks for strings, period characters, dates and
 * counters, a foreground test, an install-time lookup, and Log wrappers under one tag. Only log
 * and logDebug depend on the debug switch; warnings and errors are always written.
 */
package jp.co.weltalin.android.yssens;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * SDKのログ出力と値の検査
 */
class YSSensLogger {

    private static final String TAG = "YSmartSensor";

    enum LogType {
        USAGE
    }

    enum LogReason {
        MSTPARAM, CONFIG, ORDER
    }

    static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    /** 期間の制御文字 d(日) w(週) m(月) */
    static boolean isValidChar(char ctrl) {
        // Any other character, uppercase included, is rejected.
        return ctrl == 'd' || ctrl == 'w' || ctrl == 'm';
    }

    /** 空（履歴なし）またはパターンどおりの日付 */
    static boolean isValidDate(String value, String pattern) {
        if (!isNotEmpty(value)) {
            return true;
        }
        // Parsing stops once the pattern is filled and ignores trailing text, and digit fields
        // accept varying widths, so the length must match the pattern exactly first.
        if (value.length() != pattern.length()) {
            return false;
        }
        // Locale.US keeps parsing the same whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        try {
            format.parse(value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** 空（履歴なし）または数字だけのカウンタ */
    static boolean isValidCounter(String value) {
        // Digits only, with no length limit; an empty string passes, but unlike in isValidDate,
        // null fails.
        return value != null && value.matches("[0-9]*");
    }

    /** アプリのプロセスが前面にあるか */
    static boolean isForeground() {
        Context context = YSSensCore.getInstance().context;
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first process whose name equals the package name decides; the app's
                // processes with other names are not considered.
                if (context.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** アプリの初回インストール日時（UNIX秒）。不明な場合は0 */
    static long loadFirstTime(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            // firstInstallTime is in milliseconds, so dividing by 1000 gives seconds, as in
            // 123456789 ms becoming 123456 s.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000L;
        } catch (Exception e) {
            return 0;
        }
    }

    static void log(String message) {
        if (YSmartSensor.DEBUG) {
            Log.d(TAG, message);
        }
    }

    static void log(LogType type, LogReason reason, String message) {
        Log.w(TAG, type + " " + reason + " " + message);
    }

    static void logDebug(String message) {
        log(message);
    }

    static void logWarning(String message) {
        Log.w(TAG, message);
    }

    static void logError(String where, Throwable th) {
        Log.e(TAG, where, th);
    }

    static void logStackTrace(String stackTrace) {
        Log.e(TAG, stackTrace);
    }
}
