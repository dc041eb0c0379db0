/*
 * Wraps the private "cpiad_pref" file with typed getters and setters for three keys. Each setter
 * commits synchronously, so the value is stored when the call returns; the getters give 0, "" or 0
 * when nothing was stored.
 */
package com.cf.common.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The CPI ad order in force, the time stamp of the XML it came from, and the next place in it.
 */
public class CpiAdPref {
    private static final String PREF_NAME = "cpiad_pref";
    private final SharedPreferences pref;

    public CpiAdPref(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public long getXmlUpTime() {
        return pref.getLong("xml_up_time", 0L);
    }

    public void setXmlUpTime(long time) {
        pref.edit().putLong("xml_up_time", time).commit();
    }

    public String getOrder() {
        return pref.getString("order", "");
    }

    public void setOrder(String order) {
        pref.edit().putString("order", order).commit();
    }

    public int getNextIndex() {
        return pref.getInt("next_index", 0);
    }

    /**
     * CpiAdManager saves the index already wrapped to the order length, so it lies inside the
     * order as it stood at save time.
     */
    public void setNextIndex(int index) {
        pref.edit().putInt("next_index", index).commit();
    }
}
