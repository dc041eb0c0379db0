/*
 * Builds and shows a promotion dialog from an AppInfo. doShow reads the app info, icon and
 * optional logger from intent extras and shows the dialog with either a resource icon or a cached
 * image. The positive button opens the app's URI with a referrer in a new task, requests the click
 * URL asynchronously and calls onPositive. The negative button and the back key call their own
 * callbacks. Through the logger, building the dialog logs code 3, positive logs 4, negative logs 5
 * and back logs 6. Each instance creates its dialog at most once.
 */
package jp.co.weltalin.android.common.apn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

/**
 * ペロン発動ダイアログ
 *
 */
public class YAINInductionDialog {

    /**
     * Callbacks for leaving the dialog by the positive button, the negative button or the back
     * key. Any exception they throw is caught and dropped.
     */
    public interface OnClickListener {
        void onPositive();
        void onNegative();
        void onCancel();
    }

    /** ダイアログ */
    private AlertDialog alertDialog;
    
    /** アプリ情報 */
    YAINModel.AppInfo appInfo;

    /** 各ボタン押下時のリスナー */
    OnClickListener listener;
    
    /** ロガー */
    private YAINLoggerIF logger;
    
    /**
     * コンストラクタ
     * @param appInfo
     * @param listener
     * @param logger
     */
    public YAINInductionDialog(YAINModel.AppInfo appInfo, OnClickListener listener, YAINLoggerIF logger) {
        this.appInfo = appInfo;
        this.listener = listener;
        this.logger = logger;
    }

    /**
     * Returns null once this instance has created a dialog, so a repeated show does nothing.
     * Otherwise it logs code 3 with the click URL and returns an unshown builder.
     */
    private AlertDialog.Builder getDialogBuilder(final Activity activity) {
        
        AlertDialog.Builder ret = null;

        if (alertDialog != null) {
            
            return ret;
            
        }
        
        final Context appContext = activity.getApplicationContext();
        final String clickRd = appInfo.getClickRd(appContext);
        
        // ログ
        log(appContext, 3, clickRd);

        // The dialog is not cancelable, so a touch outside it does nothing, and the back key only
        // takes effect through the key listener below.
        ret = new AlertDialog.Builder(activity)
        .setTitle(appInfo.getTitle())
        .setMessage(appInfo.getContent())
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
            // 戻るボタン押下時
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    // コールバック
                    if (listener != null) { try { listener.onCancel(); } catch(Exception e) {} }
                    // ログ
                    log(appContext, 6);
                    // ダイアログを閉じる
                    dialog.dismiss();
                }
                
                // Returning false leaves the key to default handling. Because the dialog is not
                // cancelable, the explicit dismiss above is what closes it on back.
                return false;
            }
        })
        .setPositiveButton(appInfo.getYesMessage(),
            new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    
                    // The intent is started from the application context, which is why
                    // FLAG_ACTIVITY_NEW_TASK is required below.
                    final String referrer = YAINUtils.getReferrer(activity.getApplicationContext(), appInfo);
                    
                    // ＷＥＢへ
                    final Intent intent = new Intent(Intent.ACTION_VIEW, appInfo.getUriAsUriWithReferrer(referrer));
                    // 上に積まれたActivityを消す。
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // 新しいタスクで起動する。
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    YAINUtils.startActivity(appContext, intent);
                    
                    // 非同期でURLを叩く。
                    YAINIo.touchUrlAsync(clickRd);

                    // ダイアログを閉じる
                    dialog.dismiss();
                    // コールバック
                    if (listener != null) { try { listener.onPositive(); } catch(Exception e) {} }
                    // ログ
                    log(appContext, 4);
                }
            })
        .setNegativeButton(appInfo.getNoMessage(),
            new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    // ダイアログを閉じる
                    dialog.dismiss();
                    // コールバック
                    if (listener != null) { try { listener.onNegative(); } catch(Exception e) {} }
                    // ログ
                    log(appContext, 5);
                }
            });


        return ret;
    }
    
    /**
     * Shows the dialog with an icon from a drawable resource id. Nothing happens if this instance
     * already created a dialog.
     */
    public void show(final Activity activity, int iconResId) {
        
        final AlertDialog.Builder builder = getDialogBuilder(activity);
        if (null != builder) {
            builder.setIcon(iconResId);
            show(builder);
        }
    }

    public void show(final Activity activity, String iconFullPath) {
        
        final AlertDialog.Builder builder = getDialogBuilder(activity);
        if (null != builder) {
        	try {
        		// Decoding the icon file can run out of memory, and in that case the dialog is
        		// shown without an icon.
        		builder.setIcon(Drawable.createFromPath(iconFullPath));
        	} catch(OutOfMemoryError e) {
            	// アイコンなしで表示する。
        	}
            show(builder);
        }
    }
    
    /**
     * ダイアログ表示
     * 
     * @param builder
     */
	private void show(AlertDialog.Builder builder) {
		
        // ダイアログ表示

        try {
            // alertDialog is assigned before show is called, so if show throws, this instance
            // still never builds again. If create throws, the field stays null.
            alertDialog = builder.create();
            alertDialog.show();
        } catch(Exception e) {
        	// 表示できない場合は何もしない。
        }
		
	}
   
    /**
     * ロギングをします。
     * @param context
     * @param code
     */
    final void log(Context context, int code) {
    	// The logger is optional, and without one all logging is skipped.
    	if (null != logger) {
    		logger.log(context, code);
    	}
    }
    
    /**
     * ロギングをします。
     * @param context
     * @param code
     * @param clickRd
     */
    private void log(Context context, int code, String clickRd) {
    	if (null != logger) {
    		logger.log(context, code, clickRd);
    	}
    }
    

    /**
     * True only when the intent carries an APP_INFO parcel and a NOTIFICATION_ICON other than -1,
     * the same test doShow applies. A null intent or any error while reading the extras gives
     * false.
     */
    public static boolean isShowNecessary(Intent intent) {

    	boolean ret = false;
    	
		if (null != intent) {
	        try {
	        	YAINModel.AppInfo appInfo = intent.getParcelableExtra("APP_INFO");
	    		int iconResId = intent.getIntExtra("NOTIFICATION_ICON", -1);
	    		if (null != appInfo && -1 != iconResId) {
	    			ret = true;
	    		}
	    	} catch (Exception e) {
	    		// 何もしない。
	    	}        
		}
		
		return ret;
    	
    }
    
    /**
     * インテントの内容でダイアログを表示できれば表示する。
     * @param intent
     * @param activity
     * @param listener
     * @return 表示した場合true
     */
    public static boolean doShow(Intent intent, Activity activity, OnClickListener listener) {
    	
    	boolean ret = false;
    	
        // A null intent throws inside this try and results in false.
        try {
        	YAINModel.AppInfo appInfo = intent.getParcelableExtra("APP_INFO");
    		int iconResId = intent.getIntExtra("NOTIFICATION_ICON", -1);
            // The logger extra may be absent, and the dialog then runs without logging.
            YAINLoggerIF logger = intent.getParcelableExtra("EXTRA_KEY_LOGGER");

            if (null != appInfo && -1 != iconResId) {

                YAINInductionDialog peron = new YAINInductionDialog(appInfo, listener, logger);
                
                // アイコン
                boolean useIconFromJson = intent.getBooleanExtra("EXTRA_KEY_USE_ICON_FROM_JSON", false);
                // When the flag is set, the icon is read from the cached image file path.
                // Otherwise the resource id from NOTIFICATION_ICON is used.
                if (useIconFromJson) {
                    peron.show(activity, appInfo.findCacheImagePath(activity));
                } else {
                    peron.show(activity, iconResId);
                }
                
                // true means a show was attempted. show catches its own errors, so the dialog may
                // still not have appeared.
                ret = true;
            
            }

        } catch (Exception ex) {
            // 何もしない。
        }

        return ret;

    }
    
    
    
}
