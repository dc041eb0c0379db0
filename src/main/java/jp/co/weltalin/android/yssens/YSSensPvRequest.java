/*
 * Wraps a PageViewTracker so that page views, a no-page request and B cookie lookups can be sent
 * using a context taken from the constructor or from YSSensCore. Each public entry point first
 * checks the API level and returns without action on API level 8 or lower. Each one also catches
 * any Throwable and logs its stack trace, so callers see no error. The constructor sets the
 * context, the test-mode flag and the tracker's user id that later calls use; on an old API level
 * it returns before setting any of them.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.weltalin.tracking.PageViewTracker;

/**
 * PV送信に対応したメソッド群
 */
public class YSSensPvRequest {
    /**
     * Obtained when the object is created, before the constructor body runs, so it is set even
     * when the API-level check returns early.
     */
    private final PageViewTracker pvCore = PageViewTracker.getInstance();
    /**
     * Stays null when neither the argument nor YSSensCore supplies a context, and is then passed
     * to the tracker as null.
     */
    private Context context = null;
    /**
     * Passed to every send call; becomes true whenever the YSSensCore environment is anything
     * other than exactly "production".
     */
    private boolean testMode = false;

    public YSSensPvRequest(Context context) {
        if (isPvUnsupport()) {
            YSSensLogger.log("YSSensPvRequest : Android2.3未満では動作しません");
            return;
        }
        try {
            this.context = context;
            // The application context is kept instead of the caller's, so this object does not
            // hold on to an Activity.
            if (this.context != null) {
                this.context = this.context.getApplicationContext();
            } else if (YSSensCore.getInstance().context != null) {
                this.context = YSSensCore.getInstance().context;
            }
            if (!YSSensCore.getInstance().getEnvironment().equals("production")) {
                testMode = true;
            }
            if (YSSensLogger.isNotEmpty(YSSensCore.getInstance().getUserId())) {
                pvCore.setUserId(YSSensCore.getInstance().getUserId());
            }
        } catch (Throwable th) {
            final StringWriter strbuf = new StringWriter();
            final PrintWriter writer = new PrintWriter(strbuf);
            th.printStackTrace(writer);
            writer.flush();
            YSSensLogger.logStackTrace(strbuf.toString());
        }
    }

    /**
     * Android2.3未満では動作しない
     */
    private boolean isPvUnsupport() {
        // SDK_INT 9 or above gives false, so only levels up to 8 count as unsupported.
        return (android.os.Build.VERSION.SDK_INT > 8) ? false : true;
    }

    /**
     * B cookie値を生成する
     *
     * @param spaceId スペースID
     */
    void generateBCookie(String spaceId) {
        if (isPvUnsupport()) {
            YSSensLogger.log("generateBCookie : Android2.3未満では動作しません");
            return;
        }
        try {
            pvCore.sendNoPageView(context, spaceId, testMode);
        } catch (Throwable th) {
            final StringWriter strbuf = new StringWriter();
            final PrintWriter writer = new PrintWriter(strbuf);
            th.printStackTrace(writer);
            writer.flush();
            YSSensLogger.logStackTrace(strbuf.toString());
        }
    }

    /**
     * B cookie値を返す
     *
     * @return B cookie値。取得できない場合はnull
     */
    public final String getBcookie() {
        String bcookie = null;
        if (isPvUnsupport()) {
            YSSensLogger.log("getBcookie : Android2.3未満では動作しません");
            return bcookie;
        }
        try {
            bcookie = pvCore.getBCookie();
            // The in-memory value is tried first; only when it is null is the cookie loaded
            // through the context.
            if (bcookie == null) {
                bcookie = pvCore.loadBCookie(context);
            }
            return bcookie;
        } catch (Throwable th) {
            final StringWriter strbuf = new StringWriter();
            final PrintWriter writer = new PrintWriter(strbuf);
            th.printStackTrace(writer);
            writer.flush();
            YSSensLogger.logStackTrace(strbuf.toString());
            return bcookie;
        }
    }

    /**
     * PV(PageView)を送信する
     *
     * @param spaceid スペースID
     * @param accessToken アクセストークン
     */
    public final void pvRequest(String spaceid, String accessToken) {
        if (isPvUnsupport()) {
            YSSensLogger.log("pvRequest : Android2.3未満では動作しません");
            return;
        }
        try {
            // Delegates with pageless set to false, for an ordinary page view.
            pvRequest(spaceid, accessToken, false);
        } catch (Throwable th) {
            final StringWriter strbuf = new StringWriter();
            final PrintWriter writer = new PrintWriter(strbuf);
            th.printStackTrace(writer);
            writer.flush();
            YSSensLogger.logStackTrace(strbuf.toString());
        }
    }

    /**
     * PV(PageView)を送信する
     *
     * @param spaceid スペースID
     * @param accessToken アクセストークン
     * @param pageless ページを伴わない送信の場合true
     */
    public final void pvRequest(String spaceid, String accessToken, boolean pageless) {
        if (isPvUnsupport()) {
            YSSensLogger.log("pvRequest : Android2.3未満では動作しません");
            return;
        }

        try {
            pvCore.sendPageView(context, spaceid, accessToken, pageless, testMode);
        } catch (Throwable th) {
            final StringWriter strbuf = new StringWriter();
            final PrintWriter writer = new PrintWriter(strbuf);
            th.printStackTrace(writer);
            writer.flush();
            YSSensLogger.logStackTrace(strbuf.toString());
        }
    }

    /**
     * PageViewTrackerのイベント取得を行うリスナを設定する
     *
     * @param listener
     *          PageViewTrackerのイベント取得を行うリスナ
     */
    public final void setYSSensPvRequestListener(YSSensPvRequestListener listener) {
        if (isPvUnsupport()) {
            YSSensLogger.log("setYSSensPvRequestListener : Android2.3未満では動作しません");
            return;
        }
        try {
            pvCore.setListener(listener);
        } catch (Throwable th) {
            final StringWriter strbuf = new StringWriter();
            final PrintWriter writer = new PrintWriter(strbuf);
            th.printStackTrace(writer);
            writer.flush();
            YSSensLogger.logStackTrace(strbuf.toString());
        }
    }
}
