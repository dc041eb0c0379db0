/*
 * Answers whether the device has a connected active network, asking the system
 * ConnectivityManager.
 */
package jp.co.weltalin.android.lib.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public final class YConnectivityManagerUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline; a network that is
        // still connecting also counts as offline.
        return info != null && info.isConnected();
    }
}
