/*
 * Keeps the history of widget placement and removal in the private SharedPreferences file
 * "coletto_widget" and turns it into Flurry events and day counts. The placement and removal
 * handlers record times in epoch seconds, along with flags and spans. A new placement counts only
 * when no time is stored or the last removal came after it, so repeated calls for a widget that is
 * already placed do not restamp it. WidgetFlurrySend later sends and clears the pending flags for
 * each widget size, and the span getters convert stored seconds into whole days, returning -1 for
 * missing, future or out-of-range values.
 */
package com.privinex.coletto.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * ウィジェットの設定をpreferenceに保存しFlurryに送信する
 */
public class WidgetPref {
	// =========================================================================
    // Private.
    // =========================================================================
    private Context context = null;
    
    // =========================================================================
    // Constructor.
    // =========================================================================
    /**
     * コンストラクタ
     * @param context　コンテキスト
     */
    public WidgetPref(Context context){
        // Every preference access and AppWidgetManager query goes through this context.
        this.context = context;
    }
    
    // =========================================================================
    // Action method.
    // =========================================================================
    /**
     * ウィジェット設置時のイベント処理（複数設置を反映させる）
     * @param context　コンテキスト
     * @param app ウィジェット名
     */
    public void onWidgetSet2(Context context, String app){
        // Both times are epoch seconds, 0 when absent. A set time of 0 also triggers the one-time
        // first-set stamp below; WidgetFlurrySend clears that stamp after sending, and since the
        // set time stays non-zero, the stamp is not written again.
        long setUnix = getPreferenceLong( "EVENT_WIDGET_" + app + "_SET_UNIX", 0 );
        long akinUnix = getPreferenceLong( "EVENT_WIDGET_" + app + "_DISUSE_UNIX", 0 );
        
        //最初の設置イベントを設定(1回しか使用しない)
        if( setUnix == 0) 
            setPreferenceLong( "EVENT_WIDGET_" + app + "_FIRST_SET_UNIX", Calendar.getInstance().getTimeInMillis() / 1000 );
        
        //ウィジェット設置イベントを設定
        if( setUnix <= 0 || setUnix < akinUnix ){
            // A placement counts when none is stored yet or when the stored one is older than the
            // last removal. For example, set=1000 and disuse=1500 gives a new flag and time, while
            // set=2000 and disuse=1500 leaves both alone.
            setPreferenceBoolean( "FLAG_WIDGET_" + app + "_SET", true );
            setPreferenceLong( "EVENT_WIDGET_" + app + "_SET_UNIX", Calendar.getInstance().getTimeInMillis() / 1000 );
        }
    }

    /**
     * ウィジェット撤去時のイベント処理（複数設置を反映させる）
     * @param context　コンテキスト
     * @param app ウィジェット名
     */
    public void onWidgetRemove2(Context context, String app){
        //撤去イベント
        setPreferenceBoolean( "FLAG_WIDGET_" + app + "_DISUSE", true );
        //設置期間イベントを計算
        Long akinUnix = getPreferenceLong( "EVENT_WIDGET_" + app + "_SET_UNIX", 0 );
        // Without a stored placement, only the removal flag is set; no removal time or span is
        // written, so any span stored by an earlier removal is what WidgetFlurrySend reports.
        if( akinUnix != 0 ){
            Long curUnix = Calendar.getInstance().getTimeInMillis() / 1000;
            setPreferenceLong( "EVENT_WIDGET_" + app + "_DISUSE_UNIX",  curUnix);
            //撤去期間(撤去時間-設置時間)
            int removeSpan = DateUtil.getDateDiff(akinUnix * 1000, curUnix * 1000);
            setPreferenceLong( "EVENT_WIDGET_" + app + "_DISUSE_SPAN", removeSpan );
        }
    }
    
    /**
     * ウィジェットイベントをFlurryに送信する
     */
    public void WidgetFlurrySend(){
        // Only these four names are checked, so events recorded under any other app name stay
        // pending.
        String[] list = {"4x1", "4x2", "4x4", "CUSTOM"};
        for( String sign : list ){
            //初回、設置、撤去のイベントの送信
            if( 0 != getPreferenceLong( "EVENT_WIDGET_"+sign+"_FIRST_SET_UNIX",0 ) ){
                // Each pending value is cleared before its event is sent, so a single recording is
                // reported once.
                setPreferenceLong( "EVENT_WIDGET_"+sign+"_FIRST_SET_UNIX", 0 );
                FlurryWrap.onEvent( "EVENT_WIDGET_"+sign+"_FIRST_SET_UNIX" );
            }
            if( getPreferenceBoolean( "FLAG_WIDGET_"+sign+"_SET", false ) ){
                setPreferenceBoolean( "FLAG_WIDGET_"+sign+"_SET", false );
                FlurryWrap.onEvent( "EVENT_WIDGET_"+sign+"_SET" );
            }
            if( getPreferenceBoolean( "FLAG_WIDGET_"+sign+"_DISUSE", false ) ){
                // The removal flag is cleared even when no span is stored; in that case no removal
                // event is sent.
                setPreferenceBoolean( "FLAG_WIDGET_"+sign+"_DISUSE", false );
                //撤去期間
                long span = getPreferenceLong( "EVENT_WIDGET_"+sign+"_DISUSE_SPAN", -1 );
                if( span != -1 ){
                    Map<String, String> param = new HashMap<String, String>();
                    param.put( "EVENT_WIDGET_"+sign+"_DISUSE_SPAN_PARAM", span + "" );
                    FlurryWrap.onEvent( "EVENT_WIDGET_"+sign+"_DISUSE", param );
                }
            }
        }
    }

    //ウィジェットの設置イベントを記録
    public void onWidgetSet(){
        long setUnix = getPreferenceLong( "event_widget_set_unix", 0 );
        long akinUnix = getPreferenceLong( "event_widget_disuse_unix", 0 );
        // Same gate as in onWidgetSet2: the counter grows once for each placement that follows a
        // removal, not once per call.
        if( setUnix <= 0 || setUnix < akinUnix ){
            long count = getPreferenceLong( "event_widget_set_count", 0 );
            ++count;
            setPreferenceLong( "event_widget_set_count", count );
            setPreferenceLong( "event_widget_set_unix", Calendar.getInstance().getTimeInMillis() / 1000 );
        }
    }

    //ウィジェットの設置撤去イベントを記録
    public void onWidgetRemove(){
        // A removal is recorded only when no 4x1, 4x2 or 4x4 widget remains. The span is stored in
        // seconds: placed at 1000 and removed at 87400 stores 86400.
        if ( !isWidget4x1Set() && !isWidget4x2Set() && !isWidget4x4Set()){
            long setUnix = getPreferenceLong( "event_widget_set_unix", 0 );
            if( setUnix > 0 ) {
                Long curUnix = Calendar.getInstance().getTimeInMillis() / 1000;
                setPreferenceLong( "event_widget_disuse_unix",  curUnix);
                setPreferenceLong( "event_widget_disuse_span_unix", curUnix - setUnix );
            }
        }
    }
    
    public int getWidgetSetSpanDate() {
        long setUnix = getPreferenceLong( "event_widget_set_unix", 0 );
        long curUnix = Calendar.getInstance().getTimeInMillis();
        // A missing or future placement time is reset to now and -1 is returned, so the next call
        // measures from this moment.
        if( setUnix <= 0 ) {
            setPreferenceLong( "event_widget_set_unix", curUnix / 1000 );
            return -1;
        }
        // Stored seconds are scaled to milliseconds before being subtracted from the current time
        // in milliseconds.
        final long span = curUnix - setUnix * 1000;
        if( span <= 0 ){
            setPreferenceLong( "event_widget_set_unix", curUnix / 1000 );
            return -1;
        }
        // 日付へ
        final int dateSpan = DateUtil.millisecondsToHours(span) / 24;

        // Days are the hour count from DateUtil.millisecondsToHours divided by 24 and truncated,
        // so 50 hours gives 2. A result of 16000 days or more also resets the time to now.
        if( dateSpan < 0 ){
            return -1;
        }else if( dateSpan >= 16000 ){
            setPreferenceLong( "event_widget_set_unix", curUnix / 1000 );
            return -1;
        }
        
        return dateSpan;
    }
    
    public int getWidgetRemoveSpanDate() {
        // Seconds stored by onWidgetRemove; the value is 0 before any removal or after
        // resetWidgetRemoveSpan, and either case gives -1.
        long span = getPreferenceLong( "event_widget_disuse_span_unix", 0 );
        span *= 1000;
        if( span <= 0 ){
            return -1;
        }
        // 日付へ
        final int dateSpan = DateUtil.millisecondsToHours(span) / 24;

        // Exactly 16000 days is still returned here; only larger values give -1, and nothing is
        // reset.
        if( dateSpan > 16000 ){
            return -1;
        }
        
        return dateSpan;
    }
    
    public void resetWidgetRemoveSpan() {
        // Zero makes getWidgetRemoveSpanDate return -1 until the next recorded removal.
        setPreferenceLong( "event_widget_disuse_span_unix", 0 );
    }
    
    //ウィジェットの設置イベントを記録
    public void onWidgetSet( String setUnix, String akinUnix, String akinSpan ){
        // The arguments are preference keys, not values. The gate matches onWidgetSet(), but the
        // per-size counters below grow only when setUnix is one of the three known 4x1, 4x2 or 4x4
        // keys.
        long setCount = getPreferenceLong( setUnix, 0 );
        long akinCount = getPreferenceLong( akinUnix, 0 );
        if( setCount <= 0 || setCount < akinCount ){
            setPreferenceLong( setUnix, Calendar.getInstance().getTimeInMillis() / 1000 );
            if( "event_widget_4x1_set_unix".equals( setUnix ) ){
                long count = getPreferenceLong( "event_widget_4x1_set_count", 0 );
                ++count;
                setPreferenceLong( "event_widget_4x1_set_count", count );
            }
            if( "event_widget_4x2_set_unix".equals( setUnix ) ){
                long count = getPreferenceLong( "event_widget_4x2_set_count", 0 );
                ++count;
                setPreferenceLong( "event_widget_4x2_set_count", count );
            }            
            if( "event_widget_4x4_set_unix".equals( setUnix ) ){
                long count = getPreferenceLong( "event_widget_4x4_set_count", 0 );
                ++count;
                setPreferenceLong( "event_widget_4x4_set_count", count );
            }
        }
    }

    //ウィジェットの設置撤去イベントを記録
    public void onWidgetRemove( String setUnix, String akinUnix, String akinSpan ){
        // Skips recording only when setUnix names a size whose provider still has widgets; any
        // other key always records.
        if ( !("event_widget_4x1_set_unix".equals( setUnix ) && isWidget4x1Set())
          && !("event_widget_4x2_set_unix".equals( setUnix ) && isWidget4x2Set())
          && !("event_widget_4x4_set_unix".equals( setUnix ) && isWidget4x4Set())){
            long ullix = getPreferenceLong( setUnix, 0 );
            // With no placement stored, the removal time is set to 0 and the span is left as it
            // was.
            if( ullix <= 0 ) {
                setPreferenceLong( akinUnix, 0 );
            }else{
                Long curUnix = Calendar.getInstance().getTimeInMillis() / 1000;
                setPreferenceLong( akinUnix,  curUnix);
                setPreferenceLong( akinSpan, curUnix - ullix );
            }
        }
    }
    
    public int getWidgetSetSpanDate( String setUnixKey, String akinUnixKey, String akinSpanKey ) {
        // Only setUnixKey is read or written. Missing or future times are reset to now, as in the
        // no-argument version, but there is no upper bound on the day count.
        long ullix = getPreferenceLong( setUnixKey, 0 );
        ullix *= 1000;
        long curUnix = Calendar.getInstance().getTimeInMillis();
        if( ullix <= 0 ) {
            setPreferenceLong( setUnixKey, curUnix / 1000 );
            return -1;
        }
        final long span = curUnix - ullix;
        if( span <= 0 ){
            setPreferenceLong( setUnixKey, curUnix / 1000 );
            return -1;
        }
        // 日付へ
        final int dateSpan = DateUtil.millisecondsToHours(span) / 24;

        if( dateSpan < 0 ){
            setPreferenceLong( setUnixKey, curUnix / 1000 );
            return -1;
        }
        return dateSpan;
    }
    
    public void setPreferenceBoolean( String key, boolean value ){
        // Each setter opens the file and commits one key synchronously, so a handler that writes
        // several keys makes several separate writes.
        SharedPreferences.Editor editor = context.getSharedPreferences("coletto_widget" , Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    public void setPreferenceLong( String key, long value ){
        SharedPreferences.Editor editor = context.getSharedPreferences("coletto_widget" , Context.MODE_PRIVATE).edit();
        editor.putLong(key, value );
        editor.commit();
    }

    public boolean getPreferenceBoolean( String key, boolean defValue ){
        SharedPreferences pref = context.getSharedPreferences("coletto_widget" , Context.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
    }
    
    /**
     * Values are epoch seconds, spans or counters; defValue is returned when the key is absent.
     */
    public long getPreferenceLong( String key, long defValue ){
        SharedPreferences pref = context.getSharedPreferences("coletto_widget" , Context.MODE_PRIVATE);
        return pref.getLong(key, defValue);
    }
    
    private boolean isWidget4x4Set() {
        // A size counts as placed when its provider has at least one widget id; a null array
        // counts as none.
        ComponentName calendarWidgetprovider = new ComponentName(context,
                CalendarWidget4x4Provider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(calendarWidgetprovider);
        if (ids == null || ids.length <= 0) {
            return false;
        }
        return true;
    }
    
    private boolean isWidget4x2Set() {
        ComponentName calendarWidgetprovider = new ComponentName(context,
                CalendarWidget4x2Provider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(calendarWidgetprovider);
        if (ids == null || ids.length <= 0) {
            return false;
        }
        return true;
    }
    
    private boolean isWidget4x1Set() {
        ComponentName calendarWidgetprovider = new ComponentName(context,
                CalendarWidget4x1Provider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(calendarWidgetprovider);
        if (ids == null || ids.length <= 0) {
            return false;
        }
        return true;
    }
}
