/*
 * Keeps a random UUID and a last-update time in the private "uuid_manager" file, both under keys
 * built from the given key and version. Each getUuidWithSha1 call hashes their concatenation. The
 * UUID is made on the first call and then never changes, so only updateLastUpdateUnix alters the
 * hash.
 */
package com.cf.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * An id for this install, made once and kept in the app's preferences under the key (and version)
 * given. Its SHA-1 form is the inquiry id; updateLastUpdateUnix gives it a new SHA-1 form, so a
 * one-time pass derived from it is used up.
 */
public class UuidManager {

    private final SharedPreferences prefs;
    private final String uuidKey;

    public UuidManager(Context context, int version, String key) {
        prefs = context.getSharedPreferences("uuid_manager", Context.MODE_PRIVATE);
        // Key "k" with version 2 stores the UUID under "k_2" and the time under
        // "k_2_last_update_unix", so a new version gets a new UUID.
        uuidKey = key + "_" + version;
    }

    /**
     * 40 lower-case hex digits: SHA-1 of the install's UUID and the time of its last update.
     */
    public String getUuidWithSha1() throws Exception {
        String uuid = prefs.getString(uuidKey, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(uuidKey, uuid).commit();
        }
        byte[] digest = MessageDigest.getInstance("SHA-1")
                .digest((uuid + prefs.getLong(uuidKey + "_last_update_unix", 0)).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public void updateLastUpdateUnix() {
        prefs.edit().putLong(uuidKey + "_last_update_unix", System.currentTimeMillis() / 1000).commit();
    }
}
