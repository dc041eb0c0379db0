/*
 * Reads string values from the private preferences file whose name is given, and returns "" for a
 * missing key, so callers get no null for absent entries.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The persisted values of the push platform, kept in the preferences file named after the container.
 */
public class Container {

	private final SharedPreferences preferences;

	public Container(String name, Context context) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The stored value, or "" when there is none. */
	public String getString(String key) {
		return preferences.getString(key, "");
	}
}
