/*
 * Wraps the "blt_preference" shared-preferences file with typed accessors on top of the helpers in
 * SimpleSharedPreference. It holds alarm and last-run times, a dialog message, a log scheme, a
 * settings JSON address, a dialog flag and a notification id.
 */
package jp.co.weltalin.android.yphoto.blt.domain.preference;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * data/data/【package name】/shared_prefs/blt_preference.xml
 */
public class BltPreference extends SimpleSharedPreference {

    /**
     * Shared instance created lazily by getInstance. It is built from the application context so
     * that it does not keep an activity alive.
     */
    private static BltPreference instance = null;

    public BltPreference(Context context) {
        super(context, "blt_preference");
    }

    public static synchronized BltPreference getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new BltPreference(context.getApplicationContext());
        }
        return instance;
    }

    public long getBltAlarmTimeInMillis() {
        // Both time getters return 0 when nothing has been stored, so 0 means the time was never
        // written.
        return readLong("key_blt_alarm_date_time", 0L);
    }

    public void setBltAlarmTimeInMillis(long timeInMillis) {
        writeLong("key_blt_alarm_date_time", timeInMillis);
    }

    public long getBltLastTimeInMillis() {
        return readLong("key_blt_last_date_time", 0L);
    }

    public void setBltLastTimeInMillis(long timeInMillis) {
        writeLong("key_blt_last_date_time", timeInMillis);
    }

    public String getBltDialogMessage() {
        return readString("key_blt_dialog_message", null);
    }

    public String getLogScheme() {
        return readString("key_blt_broad_cast_scheme", null);
    }

    public void setLogScheme(String text) {
        writeString("key_blt_broad_cast_scheme", text);
    }

    public String getBltSettingsJsonUrl() {
        return readString("key_blt_settings_json_url", null);
    }

    public void setBltSettingsJsonUrl(String jsonUrl) {
        writeString("key_blt_settings_json_url", jsonUrl);
    }

    /**
     * Returns the value that setBltDialogCancelFlag stores under the same key, or false until that
     * key is first written.
     */
    public boolean shouldShownBltDialog() {
        return readBoolean("key_blt_dialog_cancel_flag", false);
    }

    public void setBltDialogCancelFlag(boolean canceled) {
        writeBoolean("key_blt_dialog_cancel_flag", canceled);
    }

    /**
     * Falls back to 10000 when no id has been stored.
     */
    public int getNotificationId() {
        return readInt("key_blt_notification_id", 10000);
    }

}
