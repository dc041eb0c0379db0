package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.util.HashMap;

/**
 * Beaconされるデータを構築し、サーバー側へ送信する。
 */
public class YSSensBeaconer {

  /**
   * This stays null if the sender constructor throws. Calls on it then fail inside their own try
   * blocks and are only logged.
   */
  YSSensBeaconSender beacon;

  /**
   * Deprecated!
   * コンストラクタ
   * 
   * @deprecated
   */
  @Deprecated
  public YSSensBeaconer() {
    // Passes a null Context and an empty siteID on to the two-argument constructor.
    this(null, "");
  }

  /**
   * Deprecated!
   * コンストラクタ
   * 
   * @param context
   *          Context
   * @param siteID
   *          ID
   * @deprecated
   */
  @Deprecated
  public YSSensBeaconer(Context context, String siteID) {
    // Throwable is caught, Errors included, so constructing this object never throws.
    try {
      beacon = new YSSensBeaconSender(context, siteID);
    } catch (Throwable th) {
      YSSensLogger.logError("YSSensBeaconer.YSSensBeaconer", th);
    }
  }

  /**
   * コンストラクタ
   * 
   * @param context
   *          Context
   * @param siteID
   *          ID
   * @param spaceID
   *          String
   */
  public YSSensBeaconer(Context context, String siteID, String spaceID) {
    try {
      beacon = new YSSensBeaconSender(context, siteID, spaceID);
    } catch (Throwable th) {
      YSSensLogger.logError("YSSensBeaconer.YSSensBeaconer", th);
    }
  }

  /**
   * アプリ起動時に呼び出す。
   * 
   * @param activity
   *          の{ Context }を渡します。
   */
  public static void doStartBeacon(Context activity) {
    // Passes null for both the package name and the extra data.
    doStartBeacon(activity, null, null);
  }

  /**
   * アプリ起動時に呼び出す。
   * 
   * @param activity
   *          の { Context}を渡します。
   * @param packageName
   *          パッケージ名
   * @param data
   *          の{ HashMap<String, String> }を渡します。
   */
  public static void doStartBeacon(Context activity, String packageName, HashMap<String, String> data) {
    try {
      YSSensBeaconSender.startBeacon(activity, packageName, data);
    } catch (Throwable th) {
      YSSensLogger.logError("YSSensBeaconer.doStartBeacon", th);
    }
  }

  /**
   * イベントタグ（＝イベント送信）
   *
   * @param eventName
   *          イベント名定数
   * @param data
   *          イベントに付与するパラメータ
   */
  public void doEventBeacon(String eventName, HashMap<String, String> data) {
    try {
      // If beacon is null, the call fails here, and the failure is caught and logged like any
      // other.
      beacon.sendEvent(eventName, data);
    } catch (Throwable th) {
      YSSensLogger.logError("YSSensBeaconer.doEventBeacon", th);
    }
  }

}
