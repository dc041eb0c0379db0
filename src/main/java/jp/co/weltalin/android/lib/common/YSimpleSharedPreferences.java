/*
 * Wraps one named SharedPreferences file with typed reads that fall back to the caller's default
 * when the key is absent, and typed writes that each store a single key.
 */
package jp.co.weltalin.android.lib.common;

import android.content.Context;
import android.content.SharedPreferences;

public class YSimpleSharedPreferences {
    private final Context context;
    private final SharedPreferences prefs;

    public YSimpleSharedPreferences(Context context, String sharedPreferencesName) {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        this.prefs = context.getSharedPreferences(sharedPreferencesName, 0);
        this.context = context;
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return this.prefs.getBoolean(key, defaultValue);
    }

    public long readLong(String key, long defaultValue) {
        return this.prefs.getLong(key, defaultValue);
    }

    public String readString(String key, String defaultValue) {
        return this.prefs.getString(key, defaultValue);
    }

    public void writeBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so an
        // immediate read already sees the new value.
        editor.apply();
    }

    public void writeLong(String key, long value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void writeString(String key, String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
