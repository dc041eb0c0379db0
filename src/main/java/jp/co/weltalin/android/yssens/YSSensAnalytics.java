package jp.co.weltalin.android.yssens;

import android.content.Context;

/**
 * 集計用のsessionActive,sessionInactiveを発行します。
 */

public class YSSensAnalytics {

  /**
   * Every static call below goes through this single shared instance.
   */
  static SensAnalytics core = new SensAnalytics();

  /**
   * セッションの開始を通知します。種別は「app」、ラベルは空文字となります。
   *
   * @param context
   *            アプリの { Context }を渡します。
   */
  public static void sessionActive(Context context) {
    // Shorthand for the type "app" with an empty subtype.
    sessionActive(context, "app", "");
  }

  /**
   * セッションの開始を通知します。
   *
   * @param context
   *            アプリの {Context}を渡します。
   * @param type
   *            セッションの種別。未指定の場合は「app」となります。
   * @param subtype
   *            種別に紐づくラベル
   */
  public static void sessionActive(Context context, String type, String subtype) {
    try {
      // A null or empty type falls back to "app".
      if (!YSSensLogger.isNotEmpty(type)) {
        type = "app";
      }
      // Exceptions are logged and never reach the caller, so a session start can fail without the
      // caller knowing.
      core.startSession(type, subtype);
    } catch (Exception e) {
      YSSensLogger.logError("YSSensAnalytics.sessionActive(String type, String subtype)", e);
    }
  }

  /**
   * セッションの終了を通知します。種別は「app」、ラベルは空文字となります。
   *
   * @param context
   *            アプリの { Context }を渡します。
   */
  public static void sessionInactive(Context context) {
    sessionInactive(context, "app", "");
  }

  /**
   * セッションの終了を通知します。
   *
   * @param context
   *            アプリの { Context }を渡します。
   * @param type
   *            セッションの種別。未指定の場合は「app」となります。
   * @param subtype
   *            種別に紐づくラベル
   */
  public static void sessionInactive(Context context, String type, String subtype) {
    try {
      if (!YSSensLogger.isNotEmpty(type)) {
        type = "app";
      }
      // Exceptions are logged and never reach the caller, so a session end can fail without the
      // caller knowing.
      core.endSession(type, subtype);
    } catch (Exception e) {
      YSSensLogger.logError("YSSensAnalytics.sessionInactive(String type, String subtype)", e);
    }
  }

  /**
   * アプリに登録されたアプリウィジェットの数を集計を取ります。
   *
   * @param subtype
   *            集計のラベル。
   * @param widgetIds
   *            ウィジェットIDの配列。
   */
  public static void countWidgetUser(String subtype, int[] widgetIds) {
    try {
      // Exceptions are logged here and are not rethrown.
      core.sendWidgetCounts(subtype, widgetIds);
    } catch (Exception e) {
      YSSensLogger.logError("YSSensAnalytics.countWidgetUser(String subtype, int[] widgetIds)", e);
    }
  }
}
