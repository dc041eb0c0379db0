/*
 * Thin helper over a private SharedPreferences file named by the subclass. Reads return the stored
 * value or the given default, and each write opens its own editor and applies a single key.
 */
package jp.co.weltalin.android.yphoto.blt.domain.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class SimpleSharedPreference {

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * @param name の SharedPreference で初期化する
     */
    public SimpleSharedPreference(@NonNull Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.context = context;
    }

    public boolean readBoolean(final String key, final boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int readInt(final String key, final int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long readLong(final String key, final long defValue) {
        return preferences.getLong(key, defValue);
    }

    /**
     * Returns defValue when the key is absent. If a value of another type is stored under the key,
     * SharedPreferences throws ClassCastException.
     */
    public String readString(final String key, final String defValue) {
        return preferences.getString(key, defValue);
    }

    public void writeBoolean(final String key, final boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory map at once and writes to disk asynchronously, so a
        // following read sees the new value before the file is saved.
        editor.apply();
    }

    public void writeLong(final String key, final long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void writeString(final String key, final String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

}
