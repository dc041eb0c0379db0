/*
 * Provides a lazily created singleton front end that forwards flush, batch parameters and events
 * to a YSSensCore held in a static field. start obtains that core and starts it once with a
 * context and Properties. Until then isStarted is false, and flush, setBatchParam and logEvent log
 * an ordering error and return false. flush, setBatchParam and start catch errors from the core,
 * log them and return false; the logEvent overloads have no catch.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

/**
 * ログの収集・送信を行うシングルトン。
 */
public class YSmartSensor {
    /**
     * Created on the first getInstance call; the constructor is protected, so subclasses in other
     * packages can also be made.
     */
    protected static YSmartSensor sharedInstance = null;
    /**
     * Static and volatile, so all instances share one core, and a value assigned in start is seen
     * by other threads calling isStarted.
     */
    private static volatile YSSensCore core = null;

    /**
     * デバッグフラグ
     */
    public final static Boolean DEBUG = false;

    protected YSmartSensor() {

    }

    /**
     * シングルトンの取得
     *
     * @return シングルトン
     */
    public static synchronized YSmartSensor getInstance() {
        // The method is synchronized, so two threads racing on the first call still get the same
        // instance.
        if (sharedInstance == null) {
            sharedInstance = new YSmartSensor();
        }
        return sharedInstance;
    }

    /**
     * SDKのバージョンを返します。
     *
     * @return String
     */
    public static String getSdkVersion() {
        return "3.3.2";
    }

    /**
     * SDKのバージョンコードを返します。
     *
     * @return int
     */
    public static int getSdkVersionCode() {
        return 24;
    }

    static boolean isEmpty(String param) {
        return ((param == null) || (param.length() == 0));
    }

    private void logActivityEmpty() {
        Log.e("YSmartSensor", YSSensLogger.LogType.USAGE + " " + YSSensLogger.LogReason.MSTPARAM
                + " メソッド start() のパラメータ Context activity は指定必須です。");
        Log.e("YSmartSensor", "start() メソッドが完了しなかったため、全てのログが取得・送信されません。");
    }

    private void logMustParamEmpty(String method, String param) {
        YSSensLogger.log(YSSensLogger.LogType.USAGE, YSSensLogger.LogReason.MSTPARAM, "メソッド "
                + method + " のパラメータ " + param + " は指定必須です");
    }

    private void logNoSpaceID(String method) {
        YSSensLogger.log(YSSensLogger.LogType.USAGE, YSSensLogger.LogReason.CONFIG,
                "アプリ共通のSpaceIDを設定しなかった場合、SpaceIDを引数で指定しない "
                + method + " は実行できません。");
    }

    private void logNotStarted(String method) {
        Log.e("YSmartSensor", YSSensLogger.LogType.USAGE + " "
                + YSSensLogger.LogReason.ORDER + " YSmartSensor.start() "
                + "を実行してからメソッド " + method + " を呼んで下さい。");
    }

    /**
     * 溜まっているログの送信を行う
     *
     * @return 成功した時true
     */
    public boolean flush() {
        boolean result = false;
        try {
            YSSensLogger.log("YSmartSensorのメソッド flush() が呼ばれました。");
            if (!isStarted()) {
                logNotStarted("flush()");
            } else {
                result = core.flush();
            }
        } catch (Throwable th) {
            YSSensLogger.logError("YSmartSensor.flush", th);
        }
        return result;
    }

    /**
     * 既に初期化済みか否かを返す。
     *
     * @return 初期化が完了している場合はtrue、初期化されていない場合はfalse
     */
    public boolean isStarted() {
        // A null core, meaning start has not run yet, counts as not started.
        return (core == null ? false : core.isStarted());
    }

    boolean logEvent(String eventName, long spaceid, YSSensPageParams params) {
        boolean result = false;
        if (!isStarted()) {
            logNotStarted("logEvent()");
        } else if (eventName == null) {
            logMustParamEmpty("logEvent()", "String name");
        } else {
            // With no params a new empty set is made; otherwise the caller's object gets the _E
            // key added to it directly.
            if (params == null) {
                params = new YSSensPageParams();
            }
            params._put("_E", eventName);
            result = core.sendEvent(YSSensEventKind.Type.EVENT, spaceid, params, null, null, false);
        }
        return result;
    }

    boolean logEvent(String eventName, YSSensPageParams params) {
        boolean result = false;
        if (!isStarted()) {
            logNotStarted("logEvent()");
        } else if (!core.hasSpaceId()) {
            logNoSpaceID("logEvent()");
        } else {
            result = logEvent(eventName, Long.valueOf(core.getSpaceId()), params);
        }
        return result;
    }

    /**
     * パラメータを setBatchParam により登録する
     *
     * @param key
     *            変数キー
     * @param value
     *            変数値
     * @return 成功した時true
     */
    public boolean setBatchParam(String key, String value) {
        boolean result = false;
        try {
            YSSensLogger.log("YSmartSensorのメソッド setBatchParam() が呼ばれました");
            if (!isStarted()) {
                logNotStarted("setBatchParam()");
            } else {
                result = core.setBatchParam(key, value);
            }
        } catch (Exception e) {
            YSSensLogger.logError("YSmartSensor.setBatchParam", e);
        }
        return result;
    }

    /**
     * アプリ起動直後に1回だけ呼び出すべきメソッドです。
     *
     * @param activity
     *            呼び出し元の Context。指定必須。
     * @param config
     *            設定値
     * @return 開始処理を行った場合true
     */
    public boolean start(Context activity, Properties config) {
        boolean result = false;
        try {
            // The core is fetched only once, and later calls reuse it even before it has started.
            if (core == null) {
                core = YSSensCore.getInstance();
            }
            // A second start after a successful one only logs an ordering warning and returns
            // false. A null context logs both errors and leaves the core unstarted, so start can
            // be tried again.
            if (!core.isStarted()) {
                if (activity == null) {
                    logActivityEmpty();
                } else {
                    // result becomes true only when core.start returns without throwing.
                    core.start(activity, config);
                    result = true;
                }
            } else {
                YSSensLogger.log(YSSensLogger.LogType.USAGE, YSSensLogger.LogReason.ORDER,
                        "YSmartSensor.start() はアプリから1度だけ実行して下さい。");
            }
        } catch (Throwable th) {
            YSSensLogger.logError("YSmartSensor.start", th);
        }
        return result;
    }
}
