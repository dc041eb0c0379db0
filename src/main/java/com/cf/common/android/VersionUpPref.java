/*
 * Stores a version string and a notified flag in the private "version_up_pref" file. setVersion
 * resets the flag only when the version changes, so calling it again with the same version keeps
 * an earlier setNotify.
 */
package com.cf.common.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the newest version the server named and whether the user was told about it.
 */
public class VersionUpPref {
    private static final String PREF_NAME = "version_up_pref";
    private static final String KEY_VERSION = "version";
    private static final String KEY_NOTIFIED = "notified";

    private final SharedPreferences pref;

    public VersionUpPref(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The version last saved, "" when none. */
    public String getVersion() {
        return pref.getString(KEY_VERSION, "");
    }

    /** Saves a version; a version other than the saved one has not been told to the user yet. */
    public void setVersion(String version) {
        // null is stored as "", so it counts as a change only when a non-empty version was saved
        // before.
        String value = version == null ? "" : version;
        if (!value.equals(getVersion())) {
            pref.edit().putString(KEY_VERSION, value).putBoolean(KEY_NOTIFIED, false).commit();
        }
    }

    public boolean isNotified() {
        return pref.getBoolean(KEY_NOTIFIED, false);
    }

    public void setNotify() {
        pref.edit().putBoolean(KEY_NOTIFIED, true).commit();
    }
}
