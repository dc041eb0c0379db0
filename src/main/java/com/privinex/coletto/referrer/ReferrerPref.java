/*
 * Keeps a referrer message and a referrer send time in one private SharedPreferences file through
 * static load/save pairs. Each call reopens the file by name, so no instance or setup call is
 * needed. Writes use commit(), which writes synchronously, and its success result is discarded.
 */
package com.privinex.coletto.referrer;

import android.content.Context;
import android.content.SharedPreferences;

public class ReferrerPref {

    /**
     * 保存ファイル名
     */
    private final static String PREF_REFERRER = "calendar_referrer_pref";
    
    /**
     * リファラーメッセージを読み込みます
     * @param context
     * @return 保存されたメッセージ（未保存の場合は空文字）
     */
    public static String load(Context context) {
            SharedPreferences pref = context.getSharedPreferences(
                    PREF_REFERRER, Context.MODE_PRIVATE);
            // Loader and saver must use the same key; renaming only one side loses the stored
            // value.
            String uri = pref.getString("referrer_message", "");
            return uri;
    }
    
    /**
     * リファラーメッセージを保存します。
     * @param context
     * @param uri
     */
    public static void save(Context context, String uri) {
    	 SharedPreferences prefData = context.getSharedPreferences(
                 PREF_REFERRER, Context.MODE_PRIVATE);       
         prefData.edit().putString("referrer_message", uri).commit();
    }
    
    /**
     * リファラー送信ユニークタイムを読み込みます
     * @param context
     * @return unixtime
     */
    public static long getTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                PREF_REFERRER, Context.MODE_PRIVATE);
        // Returns 0 when no time has ever been saved.
        long unix = pref.getLong("referrer_time", 0L);
        return unix;
    }
    
    /**
     * リファラー送信ユニークタイムを保存します
     * @param context
     * @param unix unixtime
     */
    public static void putTime(Context context, long unix) {
        SharedPreferences prefData = context.getSharedPreferences(
                PREF_REFERRER, Context.MODE_PRIVATE);       
         prefData.edit().putLong("referrer_time", unix).commit();
    }
    
}
