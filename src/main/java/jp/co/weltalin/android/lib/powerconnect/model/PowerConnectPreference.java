/*
 * Persists per-campaign state in a named preference file: a "don't show" flag and the time the
 * last notification was shown, plus one stored JSON URL. Keys are built per campaign id. The class
 * is a process-wide singleton: init must run once with a Context before getInstance, which
 * otherwise throws.
 */
package jp.co.weltalin.android.lib.powerconnect.model;

import android.content.Context;

import jp.co.weltalin.android.lib.common.YSimpleSharedPreferences;

public class PowerConnectPreference extends YSimpleSharedPreferences {

    private static PowerConnectPreference instance = null;

    private PowerConnectPreference(Context context) {
        super(context, "power_connect_preference");
    }

    /**
     * The id is formatted into the key, so each campaign gets its own flag; a null id yields the
     * key ending in "null".
     */
    private String getDontShowKey(String id) {
        return String.format("key_power_connect_dialog_dont_show_%s", id);
    }

    private String getNotificationShowedTimeKey(String id) {
        return String.format("key_power_connect_notification_showed_time_%s", id);
    }

    public static final synchronized PowerConnectPreference getInstance() {
        if (instance == null) {
            throw new RuntimeException("Do call after 'init' method.");
        }
        return instance;
    }

    /**
     * Preferenceを初期化.
     *
     * @param context Context
     */
    public static final synchronized void init(Context context) {
        // Later calls are no-ops, so the first Context passed is the one kept.
        if (instance == null) {
            instance = new PowerConnectPreference(context);
        }
    }

    /**
     * Notificationを表示した時間を返す.
     *
     * @param id ID
     * @return 時間
     */
    public long getCampaignNotificationShowedTime(String id) {
        final String key = getNotificationShowedTimeKey(id);
        // Defaults to 0 when nothing is stored, which the five-day check treats as never shown.
        return readLong(key, 0L);
    }

    /**
     * 保存したJSONのURLを返す。
     *
     * @return URL
     */
    public String getJsonUrl() {
        return readString("key_json_url", null);
    }

    /**
     * ダイアログを表示しない設定かどうか
     *
     * @param id ID
     * @return boolean
     */
    public boolean isCampaignDialogDontShow(String id) {
        String key = getDontShowKey(id);
        boolean flag = readBoolean(key, false);
        return flag;
    }

    /**
     * 指定されたIDのキャンペーンの「もう表示しない」を設定する。
     *
     * @param id ID
     */
    public void setCampaignDialogDontShow(String id) {
        final String key = getDontShowKey(id);
        // Only true is ever written; no method here clears the flag once it is set.
        writeBoolean(key, true);
    }

    /**
     * Notificationを表示した時間を保存する.
     *
     * @param id ID
     */
    public void setCampaignNotificationShowedTime(String id) {
        final String key = getNotificationShowedTimeKey(id);
        // Stores the current wall-clock time in epoch milliseconds.
        writeLong(key, System.currentTimeMillis());
    }

    /**
     * JSONのURLを保持する。
     *
     * @param jsonUrl URL
     */
    public void setJsonUrl(String jsonUrl) {
        writeString("key_json_url", jsonUrl);
    }

}
