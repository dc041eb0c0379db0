/*
 * Holds log parameters as string pairs; _put overwrites any value already stored under a key.
 */
package jp.co.weltalin.android.yssens;

import java.util.HashMap;

/**
 * ログに付与するパラメータ
 */
public class YSSensPageParams {

    final HashMap<String, String> params = new HashMap<String, String>();

    public void _put(String key, String value) {
        params.put(key, value);
    }
}
