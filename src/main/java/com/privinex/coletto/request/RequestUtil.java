/*
 * Shared helpers that decide and schedule prompts: timed notification alarms, the review request
 * dialog and its result, and launch-time dialogs for company transfer, migration, multi-locale
 * close and version updates. State lives in Settings and PrefUtil. The "request_key_update_dialog"
 * entry holds the last version code the update flow handled, and the migration, company transfer,
 * update-showable and update-notification checks all read or write it. Review state moves through
 * RequestPref status values such as 10, 11, 20 and 30. The static key fields link showReviewDialog
 * to a later onReviewResult, so those two must run in that order.
 */
package com.privinex.coletto.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.privinex.coletto.BootActivity;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.ReviewDialogActivity;
import com.privinex.coletto.Settings;
import com.privinex.coletto.alarm.ScheduleAlarmManager;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.lib.SmartSensorEventManager;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.LogFirUtil;
import com.privinex.coletto.xml.ColettoXmlData;

import java.util.Calendar;

/**
 * 通知系の共通処理ユーティリティ。
 */
public class RequestUtil {
	/**
	 * Keys of the function whose review dialog showReviewDialog last opened; onReviewResult passes
	 * them to RequestPref.onReview. Being static, they are shared by every caller and hold only
	 * the most recent dialog's keys.
	 */
	public static String reviewStatusKey = "";
	public static String reviewUnixKey = "";
	public static String reviewVersionKey = "";
	public static boolean reviewFlag = false;

	/**
	 * アラームのセット
	 * @param context
	 * @param notificationId
	 * @param alarmType
	 * @param messageId
	 * @param showDayAfterInstall
	 * @param requestKey
	 */
	public static void setNotificationRequest(Context context,int notificationId, int alarmType, int messageId, int showDayAfterInstall, String requestKey) {
		// A stored time of 0 (none yet) falls to the else branch, because isNotificationRequestSet
		// returns true for 0. A nonzero stored time is only re-armed.
		if(!isNotificationRequestSet(context,requestKey)){
			
			Calendar now = Calendar.getInstance();
			long lastRequest = Settings.getInstance(context).load(requestKey, 0L);

			// A stored time still in the future is re-armed at that same moment. A stored time
			// already past schedules nothing and leaves the key unchanged, so the request is not
			// repeated.
			if((now.getTimeInMillis() / 1000) <= lastRequest) {
				
				now.setTimeInMillis(lastRequest * 1000);
				
				Settings.getInstance(context).save(requestKey, lastRequest);
				
				ScheduleAlarmManager scheduleAlarmManager = new ScheduleAlarmManager(context);
				scheduleAlarmManager.set(notificationId, now.getTime(), context.getString(messageId), alarmType);
			}
		}else{
			
			// 20時を指定時間とする
			Calendar calendar = getRequestTime(showDayAfterInstall, 20);
			
			// Saving the time in seconds makes the key nonzero, so later calls take the re-arm
			// branch instead of computing a new day.
			Settings.getInstance(context).save(requestKey, calendar.getTimeInMillis() / 1000);
			ScheduleAlarmManager scheduleAlarmManager = new ScheduleAlarmManager(context);
			scheduleAlarmManager.set(notificationId, calendar.getTime(), context.getString(messageId), alarmType);
		}
	}
	
	/**
	 * Schedules directly at the given time with an empty message and stores nothing.
	 */
	public static void setNotificationRequest(Context context,int notificationId, int alarmType, Calendar calendar) {
		ScheduleAlarmManager scheduleAlarmManager = new ScheduleAlarmManager(context);
		scheduleAlarmManager.set(notificationId, calendar.getTime(), "", alarmType);
	}
	
	/**
	 * 通知の表示予定日時を返す
	 * @param showDayAfterInstall
	 * @param showHour
	 */
	public static Calendar getRequestTime(int showDayAfterInstall, int showHour) {
		// Starts from today at showHour:00:00.000, then adds showDayAfterInstall days; for
		// example, (1, 20) gives tomorrow at 20:00.
		Calendar setCal = Calendar.getInstance();
		setCal.set(Calendar.HOUR_OF_DAY, showHour);
		setCal.set(Calendar.MINUTE, 0);
		setCal.set(Calendar.SECOND, 0);
		setCal.set(Calendar.MILLISECOND, 0);
		
		// 指定日数後の指定時刻に通知を出す
		setCal.add(Calendar.DAY_OF_MONTH, showDayAfterInstall);
		
		Calendar nowCal = Calendar.getInstance();
		
		int retry = 0;
		boolean retryOver = false;
		// A candidate already in the past moves forward one day at a time. With a nonnegative day
		// count, at most one step is needed.
		while(nowCal.getTimeInMillis() > setCal.getTimeInMillis() || retryOver) {
			setCal.add(Calendar.DAY_OF_MONTH, 1);
			retry++;
			if(retry > 100) {
				retryOver = true;
			}
		}
		
		if(retryOver) {
			// 上限を超えた場合は 0 を入れておく
			setCal.setTimeInMillis(0);
		}
		
		return setCal;
	}

	/**
	 * Returns true exactly when the stored time for requestKey is 0, which is also the default
	 * when the key is absent.
	 */
	private static boolean isNotificationRequestSet(Context context,String requestKey) {
		final long firstRetry = 0;
		final long nonSet = Settings.getInstance(context).load(requestKey, 0L);
		if(firstRetry == nonSet){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * status フラグによりメソッドを振り分けます。 完了：true 不可：false を返します。
	 * 
	 * @param result
	 *            ボタンタップによる結果
	 * @param context
	 *            コンテキスト
	 * 
	 * @return 振り分け結果
	 */
	public static boolean onReviewResult(Context context, final int result) {
		boolean flag = false;
		RequestPref pref = new RequestPref(context);
		switch (result) {
			case 1: // Play ストアに遷移
				final String action = "android.intent.action.VIEW";
				String uri = "market://details?id=" + context.getPackageName();
				final Intent intent = new Intent(action, Uri.parse(uri));
				if(intent != null){
				context.startActivity(intent);
				flag = true;
				}
				// Uses the keys from the last showReviewDialog call; without one, they still hold
				// their initial values.
				pref.onReview(reviewStatusKey,reviewUnixKey,reviewVersionKey);
				break;
			case 3: // もう行わない
				flag = false;
				pref.setNeverShow(true);
				break;
		}
		return flag;
	}
	
	/**
	 * 表示フラグを待ちに設定します。
	 * @param context
	 * @param key
	 */
	public static void setReviewAvailable(Context context, final String key) {
		RequestPref pref = new RequestPref(context);
		// Sets 10 unless the key already holds 30, which RequestPref refuses to replace.
		pref.setReviewStatus(key, 10);
	}
	
	/**
	 * 表示フラグを任意の値に設定します。
	 * @param context
	 * @param key
	 * @param status
	 */
	public static void setReviewState(Context context, final String key, int status) {
		RequestPref pref = new RequestPref(context);
		pref.setReviewStatus(key, status);
	}


	public static void setReviewAvailableAtAnyInstance(Context context, String requestDialogKey) {
		RequestPref pref = new RequestPref(context);
		// Status 11 is the value showReviewDialog looks for on its next call.
		pref.setReviewStatus(requestDialogKey, 11);
        
	}

	/**
	 * A function that asked for a review at any screen (status 11) gets the review dialog
	 * (request 108) once; its keys are kept here for onReviewResult.
	 */
	public static boolean showReviewDialog(Activity activity) {
		RequestPref pref = new RequestPref(activity);
		// Functions are checked in this fixed order, and only the first one at 11 is handled per
		// call. The others stay at 11 for later calls.
		for (String function : new String[] {"weather", "background_color", "password"}) {
			String key = "review_" + function + "_status";
			if (pref.getReviewStatus(key) == 11) {
				reviewStatusKey = key;
				reviewUnixKey = "review_" + function + "_unix";
				reviewVersionKey = "review_" + function + "_version";
				// Moving the status to 20 before starting the dialog stops repeat calls from
				// reopening it for the same function.
				pref.setReviewStatus(key, 20);
				Intent intent = new Intent(activity, ReviewDialogActivity.class);
				intent.putExtra("intent_extra_key_inform_dialog_title", activity.getString(R.string.review_recommend_title));
				intent.putExtra("intent_extra_key_inform_dialog_message", activity.getString(R.string.review_recommend_content));
				intent.putExtra("intent_extra_key_inform_dialog_btn_positive", activity.getString(R.string.review_recommend_yes));
				intent.putExtra("intent_extra_key_inform_dialog_btn_neutral", activity.getString(R.string.never_show_again));
				intent.putExtra("intent_extra_key_inform_dialog_btn_negative", activity.getString(R.string.review_recommend_later));
				activity.startActivityForResult(intent, 108);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 起動時の各種ダイアログを表示するかを判断します。
	 * true を返した場合は呼び出し元はダイアログを表示しないようにしてください。
	 * @param context
	 * @return
	 */
	public static boolean showUpdateDialog(ThemeSettableActivity activity ,Context context, ColettoXmlData data){
        boolean result = false;
        // The checks short-circuit in this order, so a later one runs only if the earlier ones
        // showed nothing. Skipping showMigrationDialog also skips its version save for that
        // launch.
        if( showMultiLocaleCloseDialog(activity, context) ) {
            // マルチローカルクローズダイアログが表示されたら、
            // 他のダイアログを表示しない
            result = true;
        } else if( RequestUtil.showCompanyTransferDialog(activity, context) == 1 ){
            // 企業移行ダイアログを表示する場合、
            // upgradeダイアログと、initダイアログを表示しない
            result = true;
        } else if( RequestUtil.showMigrationDialog(activity, context) == 1) {
            // ユーザー向け移行ダイアログを表示する場合、
            // upgradeダイアログを表示しない
            result = true;
        }

		return result;
	}
	
	/**
	 * ダイアログを表示するかを判断します。
	 * true を返した場合は呼び出し元はダイアログを表示しないようにしてください。
	 * @param context
	 * @return
	 */
	public static boolean isUpdateDialogShowable(Context context){
		boolean result = false;
		// Delegates to isUpdateShowable, which is true only after a version rise on an install
		// that began on an older version.
		result = isUpdateShowable(context);
		return result;
	}
	
	private static int showMigrationDialog(ThemeSettableActivity activity, Context context) {
		// Returns 1 when a dialog was started, 0 when the version rose on an older-origin install
		// without a dialog, and 2 otherwise.
		int result = 2;
        Log.d("RequestUtil", "showMigrationDialog");
		int nowVersionCode = AppUtil.getAppVersionCode(context);
		Settings cm = Settings.getInstance(context);
		
		if(!AppUtil.isLocalJPN()) {
			// 日本以外ではバージョンの保存のみ行う
			cm.save("request_key_update_dialog" , nowVersionCode);
		} else {
			int oldVersionCode = cm.load("request_key_update_dialog",0);
			// The new version is saved before any dialog decision, so the version-change branch
			// below fires only on the first launch after an update.
			cm.save("request_key_update_dialog" , nowVersionCode);
			
			// 表示ダイアログが無いかをチェック用
			Intent intent = activity.getIntent();
			if( intent != null ) {
				// Only intents carrying this launch flag reach the time-based dialogs below.
				boolean showDialog = intent.getBooleanExtra("intent_extra_show_launch_dialog", false);
				if( showDialog ) {
					// ダイアログを表示する場合
					
					// 一度表示したらフラグは消しておく
					intent.removeExtra("intent_extra_show_launch_dialog");
					
					Calendar now = Calendar.getInstance();
					if(Build.VERSION.SDK_INT >= 16) {
						boolean isShow = activity.getNewUserDialogFlg();
						int initVersion = cm.getInitVersion();
						// Applies only when the install began on this same version code and the
						// activity's new-user flag is set. The stored activation seconds are
						// converted to milliseconds for the calendar.
						if(initVersion == nowVersionCode && isShow) {
							long ad = cm.load("initial_activate_date_unix" , 0L);
							ad *= 1000;
							Calendar activateDate = Calendar.getInstance();
							activateDate.setTimeInMillis(ad);
							
							DateUtil.setToFirstOfDay(activateDate);
							boolean isDiff =  DateUtil.isDiffOver24Hours(now.getTimeInMillis(), activateDate.getTimeInMillis());
							if (isDiff == false) {
								// 初回起動日からの24時間以内はダイアログを出す
								showMigrationNewUserDialog(context, activity);
								return 1;
							}
							
						}
					}

					long lastShowDate = cm.load("display_dialog_date", 0L);
					int intervalDay = activity.getDialogDisplayInterval();
					long currentDate = now.getTimeInMillis();
					// The interval is in days but the check takes hours, so an interval of 7
					// becomes 168. A missing display date reads as 0.
					if(DateUtil.isDiffOverInterval(currentDate, lastShowDate, intervalDay * 24)) {
						// 指定日数以上表示していない場合は表示する
						DateUtil.setToFirstOfDay(now);
						cm.save("display_dialog_date", now.getTimeInMillis());
						
						showMigrationUpdateUserDialog(context, activity, oldVersionCode);
						return 1;
					}
				}
			}
			
			// Reached when no launch-flag dialog was shown, and only with a positive current
			// version code. An install whose initial version is at least the current one gets the
			// new-user dialog and a display-date stamp; an upgraded install yields 0.
			if(oldVersionCode < nowVersionCode && nowVersionCode > 0) {
				// バージョンが変わった
				
				int initVersionCode = cm.getInitVersion();
				if(initVersionCode >= nowVersionCode) {
					showMigrationNewUserDialog(context, activity);
					Calendar nowTime = Calendar.getInstance();
					DateUtil.setToFirstOfDay(nowTime);
					cm.save("display_dialog_date", nowTime.getTimeInMillis());
					result = 1;
				} else {
					result = 0;
				}
			}
		}
		
		return result;
	}
	
    
    /**
     * Runs only when AppUtil.isLocalJPN() holds on API 16+. It logs the event and starts the image
     * dialog with request code 1280 for the caller's onActivityResult, and returns whether it was
     * started.
     */
    public static boolean showMigrationDialogFromScheduleAdd(ThemeSettableActivity activity, Context context) {  
        boolean result = false;
        Log.d("RequestUtil", "showMigrationDialogFromScheduleAdd");

        if(AppUtil.isLocalJPN() && Build.VERSION.SDK_INT >= 16) {
            // スケジュール登録からの呼び出し
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.ADD_SCHEDULE_DIALOG_SHOW);
            activity.startActivityForResult(IntentCreater.getMigrationImageDialogIntent(context), 1280); 
            result = true;
        }
        return result;
    }
    
    /**
     * 新規ユーザー向け表示ダイアログを表示します
     * API16以上とAPI16未満の場合でダイアログがかわります
     * @param context
     * @param activity
     */
    private static void showMigrationNewUserDialog(Context context, Activity activity){
        // APIの値をみて表示分け
        if(Build.VERSION.SDK_INT < 16) {
            // Below API 16, a plain text dialog with a close button starts without a result. From
            // 16 up, the new-user dialog returns to request code 1260.
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.NEW_USER_INSTALL_DIALOG_U41_SHOW);
            activity.startActivity(IntentCreater.getMigrationTextDialogIntent(context, context.getResources().getString(R.string.close)));
        } else {
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.NEW_USER_INSTALL_DIALOG_SHOW);
            activity.startActivityForResult(IntentCreater.getMigrationNewUserDialogIntent(context), 1260); 
        }
    }
    
    /**
     * アップデートユーザー向け表示ダイアログを表示します
     * API16以上とAPI16未満の場合でダイアログがかわります
     * @param context
     * @param activity
     * @param oldVersionCode
     */
    private static void showMigrationUpdateUserDialog(Context context, Activity activity, int oldVersionCode){
        // APIの値をみて表示分け
        if(Build.VERSION.SDK_INT < 16) {
            // Below API 16, only installs whose previous version code is under 96 get the text
            // dialog; others see nothing.
            if(oldVersionCode < 96){
                SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.START_U41_DIALOG_SHOW);
                activity.startActivity(IntentCreater.getMigrationTextDialogIntent(context, context.getResources().getString(R.string.close))); 
            }
        } else {
            // From API 16, the image dialog returns to request code 1200. The first-day dialog key
            // is also marked shown, so updating users skip that dialog.
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.UPDATE_USER_INSTALL_DIALOG_SHOW);
            activity.startActivityForResult(IntentCreater.getMigrationImageDialogIntent(context), 1200); 
            // アップデートの場合は、first_day_kisekae_dialog_showを表示済みにしておく
            Settings.getInstance(context).save("request_key_first_day_kisekae_dialog_showed" , true);
        }
    }
    
    /**
     * 企業移行ダイアログを表示します。
     * 表示しない場合は、0を返します。
     * 表示する場合は1を返します。
     * 表示済みの場合は2を返します。
     * @param activity
     * @param context
     * @return
     */
    private static int showCompanyTransferDialog(Activity activity, Context context) {        
        int result = 0;
        int nowVersionCode = AppUtil.getAppVersionCode(context);
        Settings cm = Settings.getInstance(context);

        // Considered only when AppUtil.isLocalJPN() holds and the install started on an older
        // version code.
        if(AppUtil.isLocalJPN() && cm.getInitVersion() < nowVersionCode){

            // 表示タイプが未設定または0の場合は何もしない
            String showType = cm.load("review_dialog_show_type", "1");
            // A missing setting defaults to "1", so only an explicit "0" (or null) suppresses the
            // dialog.
            if( showType == null || showType.equals("0")) {
                return result;
            }
            
            // 2015年1月22日以前にインストールした場合のみ表示する
            long instally = BootActivity.getInstallDateMillis(BootActivity.getIntallInfoPreference(context));
            // The install time comes from BootActivity's stored install info and is compared with
            // the start of a fixed cutoff day. Later installs get 0.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, 2015);
            calendar.set(Calendar.MONTH, 0);// 0は1月
            calendar.set(Calendar.DAY_OF_MONTH, 22);
            DateUtil.setToFirstOfDay(calendar);
            
            if(instally <= calendar.getTimeInMillis()){
                // 表示済みフラグと承諾済みフラグがない時だけ表示する
                PrefUtil pref = new PrefUtil(context.getApplicationContext());
                
                boolean isShownCompanyTransferDialog = pref.load(PrefUtil.companyTransferShown2Key, false);

                // Either the shown flag or the accepted flag yields 2, so the dialog is offered at
                // most once.
                if(isShownCompanyTransferDialog) {
                    // 表示済みフラグが立っている場合は何もしない
                    result = 2;
                } else if( pref.load(PrefUtil.companyTransferAcceptedKey, false) ) {
                    result = 2;
                }else {
                	//表示回数計測
                	LogFirUtil fir = new LogFirUtil(context);
                    fir.accessFir("company_transfer_dialog_show", 1);
                    
                    // 表示済みフラグ
                    pref.save(PrefUtil.companyTransferShown2Key, true);
                    
                    // The shown flag is already saved before launch, so it counts as shown even if
                    // the dialog is left without a choice.
                    Intent intent = IntentCreater.getInformDialogIntent(context,
                            context.getString(R.string.official_notify_title),
                            context.getString(R.string.official_notify_content),
                            context.getString(R.string.official_notify_button),
                            false);
                    intent.putExtra("intent_extra_key_inform_dialog_show_red_button", true);
                    intent.putExtra("intent_extra_key_inform_dialog_message_convert_html", true);
                    intent.putExtra("intent_extra_key_inform_dialog_disable_back_key", true);
                    activity.startActivityForResult(intent, 1000);
                    // Saving the current version here makes isUpdateShowable,
                    // doShowVersionUpdateNotification and setVersionUpdateNotification treat this
                    // version as already handled.
                    cm.save("request_key_update_dialog" , nowVersionCode);
                    result = 1;
                }
            }
        }
        return result;
    }
    
	private static boolean isUpdateShowable(Context context) {
		boolean result = false;
		int nowVersionCode = AppUtil.getAppVersionCode(context);
		Settings cm = Settings.getInstance(context);
		
		int oldVersionCode = cm.load("request_key_update_dialog",0);
		// Example: stored 95, current 96 and initial 90 give true; an initial version of 96 gives
		// false because the install started on this version.
		if(oldVersionCode < nowVersionCode && nowVersionCode > 0) {
			// バージョンが上がった
			int initVersionCode = cm.getInitVersion();
			if(initVersionCode < nowVersionCode) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
	
    public static void setVersionUpdateNotification(Context context) {
        int nowVersionCode = AppUtil.getAppVersionCode(context);
        PrefUtil pref = new PrefUtil(context);
        Settings cm = Settings.getInstance(context);
        
        // 初回起動バージョンがnowVersionCodeの場合は表示しないようにする
        int initVersionCode = cm.getInitVersion();
        
        // Skips installs that started on the current version.
        if(initVersionCode < nowVersionCode){
            int oldVersionCode = pref.load("update_notification_show_version",0);
            int registedUpdateDialog = cm.load("request_key_update_dialog",0);
        
            // 前回表示バージョンと現在のバージョンが同じなら表示済み
            // これにより、アップデート（移行）の場合のみ通知を出すようにする
            if(nowVersionCode > oldVersionCode && nowVersionCode > registedUpdateDialog) {
                setNotificationRequest(context, -10, 14 ,getRequestTime(1, 20));
            }
            // Saved whenever the outer check passes, so each version is considered only once.
            pref.save("update_notification_show_version", nowVersionCode);
        }
    }
	
	public static boolean doShowVersionUpdateNotification(Context context) {
		int nowVersionCode = AppUtil.getAppVersionCode(context);
		Settings cm = Settings.getInstance(context);
		
		int oldVersionCode = cm.load("request_key_update_dialog",0);
		// True while the update dialog flow has not yet recorded the current version.
		if(nowVersionCode > oldVersionCode) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean doShowVersionUpdateNotificationOnSpecificVersion(Context context) {
		// Returns true regardless of version.
		return true;
	}
    
    public static boolean showMultiLocaleCloseDialog(ThemeSettableActivity activity, Context context){
        Log.d("RequestUtil", "showMultiLocaleCloseDialog");
        boolean result = false;
        Settings cm = Settings.getInstance(context);
        // Runs only when AppUtil.isLocalJPN() is false and the finish flag is unset. Unlike
        // showMigrationDialog, only the launch extra's presence is checked, not its value.
        if(!AppUtil.isLocalJPN() && !cm.load("multi_locale_close_dialog_finish", false)){
            // Japanだけは表示しない
            Intent intent = activity.getIntent();
            if( intent.hasExtra("intent_extra_show_launch_dialog")){
                // 一度表示したらフラグは消しておく
                intent.removeExtra("intent_extra_show_launch_dialog");
                
                Intent dialogIntent = IntentCreater.getMultiLocaleCloseDialogIntent(context);
                // Started with startActivity, so no result comes back to the caller.
                activity.startActivity(dialogIntent);
                result = true;
            }
        }
        return result;
    }
}
