/*
 * Loads and saves a YAINHistory in the private preferences file PERON_HISTORY, one key per field.
 * Dates are written with the *AsString getters and read back through YAINUtils.parseDate. clear
 * resets chosen groups of keys by writing the values of a freshly constructed YAINHistory. Each
 * write collects its puts on one editor and passes it to SharedPreferencesCompat.apply once at the
 * end.
 */
package jp.co.weltalin.android.common.apn;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.weltalin.android.common.apn.compat.SharedPreferencesCompat;

public class YAINHistoryMapper {
    
	/**
	 * Name of the preferences file used by load, save and clear. The mode 0 passed with it is
	 * Context.MODE_PRIVATE.
	 */
	private static final String PREF_NAME = "PERON_HISTORY";
	
    /**
     * ペロン履歴の読み込み
     * 
     * @param context
     *            コンテキスト
     */
	public static YAINHistory load(Context context) {

		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        YAINHistory history = new YAINHistory();

		history.setPublishDate(sp.getString("PublishDate", null));
        history.setAlwaysPublishDate(sp.getString("AlwaysPublishDate", null));
        // Missing keys give these defaults: enabled true, intervals 0, and null strings and dates.
        // The 0 intervals become 60 the first time their getters are read.
        history.setEnabled(sp.getBoolean("Enabled", true));
        history.setIntervalRefreshMin(sp.getInt("IntervalRefreshMin", 0));
        history.setIntervalPeronMin(sp.getInt("IntervalPeronMin", 0));
        history.setLastRefreshDate(YAINUtils.parseDate(sp.getString("LastRefreshDate", null)));
        history.setNormalLastPeronDate(YAINUtils.parseDate(sp.getString("NormalLastPeronDate", null)));
        history.setNormalLastPeronPackage(sp.getString("NormalLastPeronPackage", null));
        history.setAlwaysLastPeronDate(YAINUtils.parseDate(sp.getString("AlwaysLastPeronDate", null)));
        history.setAlwaysLastPeronPackage(sp.getString("AlwaysLastPeronPackage", null));
        history.setInitialLaunchDate(YAINUtils.parseDate(sp.getString("InitialLaunchDate", null)));
        
        return history;
	}

    /**
     * ペロン履歴の保存
     * 
     * @param context
     *            コンテキスト
     */
	public static void save(Context context, YAINHistory history) {

		// A null history is ignored and nothing is written.
		if (null != history) {
			
			SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
	        SharedPreferences.Editor editor = sp.edit();
		        
			editor.putString("PublishDate", history.getPublishDate());
	        editor.putString("AlwaysPublishDate", history.getAlwaysPublishDate());
	        editor.putBoolean("Enabled", history.isEnabled());
	        // The getters clamp and write back, so a loaded 0 is saved as 60 and a refresh
	        // interval above 1440 is saved as 1440.
	        editor.putInt("IntervalRefreshMin", history.getIntervalRefreshMin());
	        editor.putInt("IntervalPeronMin", history.getIntervalPeronMin());
	        editor.putString("LastRefreshDate", history.getLastRefreshDateAsString());
	        editor.putString("NormalLastPeronDate", history.getNormalLastPeronDateAsString());
	        editor.putString("NormalLastPeronPackage", history.getNormalLastPeronPackage());
	        editor.putString("AlwaysLastPeronDate", history.getAlwaysLastPeronDateAsString());
	        editor.putString("AlwaysLastPeronPackage", history.getAlwaysLastPeronPackage());
	        editor.putString("InitialLaunchDate", history.getInitialLaunchDateAsString());

	        SharedPreferencesCompat.apply(editor);

		}
		
	}

	
	
	/**
	 * 個々の値をクリアする。
	 * @param context
	 * @param property "NORMAL"、"ALWAYS"、"ALL"のいずれか
	 */
	public static void clear(Context context, String property) {
		final String NORMAL = "NORMAL";
		final String ALWAYS = "ALWAYS";
		final String ALL = "ALL";
		
		// A property other than NORMAL, ALWAYS or ALL matches no branch, so an edit with no
		// changes is applied.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, 0).edit();
		
        // The blank history supplies the reset values: null strings and dates, enabled false and
        // intervals of 60. A cleared Enabled key therefore loads as false, not the true that load
        // gives for a missing key.
        YAINHistory history = new YAINHistory();
        if (NORMAL.equals(property) || ALL.equals(property)) {
        	editor.putString("PublishDate", history.getPublishDate());
        	editor.putString("NormalLastPeronDate", history.getNormalLastPeronDateAsString());
        	editor.putString("NormalLastPeronPackage", history.getNormalLastPeronPackage());
        }
        if (ALWAYS.equals(property) || ALL.equals(property)) {
        	editor.putString("AlwaysLastPeronDate", history.getAlwaysLastPeronDateAsString());
        	editor.putString("AlwaysLastPeronPackage", history.getAlwaysLastPeronPackage());
        	editor.putString("AlwaysPublishDate", history.getAlwaysPublishDate());
        }
        
        // These keys are reset only for ALL, so clearing NORMAL or ALWAYS keeps the refresh timing
        // and the enabled flag.
        if (ALL.equals(property)) {
        	// これは全項目のみ
	        editor.putBoolean("Enabled", history.isEnabled());
	        editor.putInt("IntervalRefreshMin", history.getIntervalRefreshMin());
	        editor.putInt("IntervalPeronMin", history.getIntervalPeronMin());
	        editor.putString("LastRefreshDate", history.getLastRefreshDateAsString());
	        editor.putString("InitialLaunchDate", history.getInitialLaunchDateAsString());
        }
        
        SharedPreferencesCompat.apply(editor);
	}
}
