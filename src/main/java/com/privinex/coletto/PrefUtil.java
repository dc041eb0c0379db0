/*
 * Wraps one private SharedPreferences file with typed save and load methods and a few shared key
 * names. Every save commits synchronously and returns whether the write succeeded, and every load
 * returns the caller's default when the key is absent. The preferences field is static, so each
 * constructor call reassigns it for all instances, and a PrefUtil must be constructed before any
 * method is used.
 */
package com.privinex.coletto;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {
    private static SharedPreferences preferences;


	public static String companyTransferShownKey = "company_transfer_is_shown";
    public static String companyTransferShown2Key = "company_transfer_is_shown_2";
    public static String companyTransferAcceptedKey = "company_transfer_is_accepted";

    /**
     * 終了ダイアログ関連のキー
     */
    public static final String[] quitDialogWidgetKeys = {
        "quit_dialog_widget"
    };

    public PrefUtil(Context context) {
        // ログ関連などの設定値
        preferences = context.getSharedPreferences("com.privinex.coletto.prefutil", Context.MODE_PRIVATE);
    }

	/**
	 * This performs the same write as save(String, long); its getter returns 0 when nothing was
	 * stored under the key.
	 */
	public boolean setFlogSendDateUser(String k,long v) {
		return preferences.edit().putLong(k, v).commit();
	}

    public long getFlogSendDateUser(String k) {
    	return preferences.getLong(k, 0);
    }

    public boolean save(String k,int v){
    	return preferences.edit().putInt(k, v).commit();
    }

    public boolean save(String k,long v){
    	return preferences.edit().putLong(k, v).commit();
    }

    public boolean save(String k,boolean v){
    	return preferences.edit().putBoolean(k, v).commit();
    }

    public boolean save(String k,String v){
    	return preferences.edit().putString(k, v).commit();
    }

    /**
     * SharedPreferences throws ClassCastException when a key stored with one type is read with
     * another, so each key should keep a single type across these methods.
     */
    public int load(String k,int v){
    	return preferences.getInt(k, v);
    }

    public long loadLong(String k,long v){
    	return preferences.getLong(k, v);
    }

    public boolean load(String k,boolean v){
    	return preferences.getBoolean(k, v);
    }

    public String load(String k,String v){
    	return preferences.getString(k, v);
    }
}
