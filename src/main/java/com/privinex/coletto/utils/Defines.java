/*
 * App-wide constants and small helpers: a debug-flag check, server and support contact values, a
 * store link builder, fixed colors, two color palettes and two integer option tables. Every color
 * is parsed once, when the class loads.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;

public final class Defines {

	// --[アプリケーションに関する定数設定]-------------------------------------------
    // アプリがデバッグモードかどうかを判定する
    public static boolean isDebuggable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit in the installed app's flags.
        boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        return debuggable;
    }
    
    /**
     * Returns the same host whatever context is passed.
     */
    public static String getServerHostName(Context context) {
        return "https://server.example";
    }
    
    /** Market URIを生成 */
    public static String getMarketUriStr(String packageName, String referer) {
        // The values are concatenated without URL encoding, so the package name and referrer must
        // already be safe to place in a query.
        return "market://details?id=" + packageName + "&referrer="+referer;
    }
	
	/**
	 * Public and not final, so any code can reassign it.
	 */
	public static String supportEmail = "help@mail.example";
	
    // colors
    public final static int colorHotPink = Color.parseColor("#ff69b4");
    /**
     * Eight-digit strings put the alpha first, since parseColor reads #AARRGGBB.
     */
    public final static int colorDeepPink = Color.parseColor("#ff1493");
    public final static int colorCoral = Color.parseColor("#ff7295");
    public final static int colorSkyBlue = Color.parseColor("#57c2ee");
    public final static int colorBlack = Color.parseColor("#ff000000");
    public final static int colorTranslucentBlack = Color.parseColor("#44000000");

    //カラーパレット
	public static final int[] colorPalette = {
			Color.parseColor("#ff6793"),
			Color.parseColor("#fc759c"),
			Color.parseColor("#ff6969"),
			Color.parseColor("#ff816c"),
			Color.parseColor("#ff9b5e"),
			Color.parseColor("#fbc535"),
			Color.parseColor("#afde20"),
			Color.parseColor("#93df56"),
			Color.parseColor("#54c84e"),
			Color.parseColor("#4ad5bc"),
			Color.parseColor("#4bd0ff"),
			Color.parseColor("#47aae5"),
			Color.parseColor("#958de3"),
			Color.parseColor("#f08bd5"),
			Color.parseColor("#ff70c7")

	};

	//アクセントカラーパレット
	public static final int[] colorAccentPalette = {
			Color.parseColor("#c7c7c7"),
			Color.parseColor("#c18e5f"),
			Color.parseColor("#c12028"),
			Color.parseColor("#019877"),
			Color.parseColor("#003494"),
			Color.parseColor("#f42376")
	};
    
	//透過カラー
	public static final int colorTransparentWhite = Color.parseColor("#00ffffff");
    public static final int colorWheatTranslucent = Color.parseColor("#40f5deb3");

    /** 予定入力の日時エリアの背景色（通常・編集中） */
    public static final int COLOR_TIME_AREA_DEFAULT = Color.TRANSPARENT;
    public static final int COLOR_TIME_AREA_EDITING = Color.parseColor("#fff5deb3");

    /** 時間の定義値 */
    public static final int[] hourValues = {-1, 20, 21, 22, 23, 24, 25};
    /**
     * The two tables hold 7 and 5 entries, and each includes a -1 beside its positive values; the
     * code that indexes them gives each position its meaning.
     */
    public static final int[] intervalValues = {1, 3, 6, 12, -1};
}
