/*
 * Runs the app's launch screen: onCreate records first-run and install data, starts push
 * registration and ad and promotion fetches, and picks the target screen from intent extras, then
 * onStart walks a chain of optional dialogs before handing off to the chosen screen. The chain is
 * a backup file opened from outside, an automatic backup restore, a storage-location notice and a
 * notification-bar popup, and it stops at the first dialog it shows. Each dialog is started for a
 * result, and onActivityResult dispatches on the request code and usually re-walks the chain from
 * the top. Once-only flags, some in fields and some in preferences, keep any dialog from
 * repeating. The hand-off in startNextActivity sends one-time analytics events, starts the next
 * activity with any notification or widget source attached, and finishes this activity.
 */
package com.privinex.coletto;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.cf.common.android.CpiAdXmlData;
import com.cf.common.android.CpiAdXmlGetter;
import com.cf.common.android.push.LiApiHandler;
import com.privinex.coletto.alarm.AlarmReceiver;
import com.privinex.coletto.alarm.GoogleScheduleAlarmManager;
import com.privinex.coletto.batch.BatchTaskPref;
import com.privinex.coletto.batch.BatchTaskReceiver;
import com.privinex.coletto.db.DB;
import com.privinex.coletto.gcm.GCMUtil;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.lib.SmartSensorEventManager;
import com.privinex.coletto.notification.NotificationService;
import com.privinex.coletto.referrer.ReferrerPref;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.schedule.CalendarInfoHolder;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.schedule.google.GoogleCalendarsDao;
import com.privinex.coletto.schedule.google.GoogleFactory;
import com.privinex.coletto.settings.NotificationSettingActivity;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.BackupUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.FileUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ServerImageUtilService;
import com.privinex.coletto.utils.ToastUtil;
import com.privinex.coletto.widget.WidgetPref;
import com.google.android.gcm.GCMRegistrar;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.common.apn.YAINService;
import jp.co.weltalin.android.yphoto.blt.domain.preference.BltPreference;
import jp.co.weltalin.android.yphoto.blt.receiver.BltAlarmReceiver;
import jp.co.weltalin.android.yssens.YSSensBeaconer;

/**
 * Uses inherited members that are not declared here, including settings, logFirUtil,
 * activateSource, analyticsEnabled, backupOnPause and extraEnabled.
 */
public class BootActivity extends ThemeSettableActivity {

	/**
	 * When true, startNextActivity runs 1000 ms after the chain finishes, and the value is
	 * forwarded to the month calendar. It is cleared when the calendar is already running, when
	 * the skip extra is set, after restore confirmations and when the notification popup enables
	 * the bar.
	 */
	private boolean showLaunchDialog = true;
	// 1: 月カレンダー, 2: リスト, 3: 設定, 9: マイグレーション
	private int startScreen = 1;
	/**
	 * Set only in onCreate when no first activation time is stored. The restore paths clear it, so
	 * a restored user skips the tutorial and reaches the storage-notice step.
	 */
	private boolean isFirstLaunch = false;
	/**
	 * A value of -1 means the launch intent had no NOTIFICATION_SRC extra. Any other value is
	 * copied onto the next screen's intent.
	 */
	int notificationSrc = -1;
	/**
	 * Holds the first activation time in milliseconds, taken from settings in onCreate. onStart
	 * uses it to decide the day-1 and day-2 analytics events.
	 */
	Calendar initialActivateDate = Calendar.getInstance();
	/**
	 * Keeps the day-1 and day-2 events to one report per activity instance, even though onStart
	 * runs again after every dialog returns.
	 */
	private boolean dayEventsReported = false;
	/**
	 * Limits the notification-bar popup check to one attempt per instance, whether or not the
	 * popup was actually shown.
	 */
	private boolean notificationPopupShown = false;
	private boolean backupDialogShown = false;
	/**
	 * Cleared once a viewed file has been accepted as a backup, so later walks of the chain do not
	 * prompt for the same file again.
	 */
	private boolean shouldCheckViewIntent = true;
	/**
	 * The data URI of an ACTION_VIEW launch. Request 125 and doRestoreFromBackup read it after the
	 * dialogs return.
	 */
	private Uri backupUri = null;
	/**
	 * True while a dialog activity started for a result is open. On return the platform calls
	 * onStart before onActivityResult, so this flag stops onStart from walking the chain a second
	 * time. onActivityResult then clears it and drives the next step.
	 */
	private boolean isDialogShowing = false;

	@Override
	protected int contentViewId() {
		return R.layout.activity_boot;
	}

	@Override
	protected void applyTheme() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		YSSensBeaconer.doStartBeacon(this);

		// デバッグ実行中かどうか
		if (Defines.isDebuggable(this)) {
			ToastUtil.show(this, "★☆デバッグ実行中☆★", Toast.LENGTH_LONG, Gravity.CENTER);
		}
		getDataXml();

		// A value of 10 in the inherited activateSource logs the tap event. The same value is
		// passed to the image service's init.
		boolean isFromMail = activateSource == 10;
		if (isFromMail) {
			logFirUtil.accessFir("push_notification_tap");
		}
		ServerImageUtilService.init(this, isFromMail);

		Calendar calendar = Calendar.getInstance();
		// The value is stored in seconds and scaled to milliseconds here. For example, a stored
		// 1500000000 becomes 1500000000000 ms, while a missing value stays 0.
		long initialDateMillis = settings.load(
				"initial_activate_date_unix", 0L) * 1000L;
		initialActivateDate.setTimeInMillis(initialDateMillis);
		// A zero or negative time marks the first launch. The current time is then saved back in
		// seconds, so every later launch takes the other branch.
		if (initialActivateDate.getTimeInMillis() <= 0) {
			isFirstLaunch = true;
			initialActivateDate.setTimeInMillis(calendar.getTimeInMillis());
			settings.save("initial_activate_date_unix",
					initialActivateDate.getTimeInMillis()/1000L);
			logFirUtil.setFirstDay();
		}
		backupOnPause = false;
		setLockOnDemand(false);

		setLockNeeds(true);

		// The splash delay is skipped when the calendar activity is already running or the caller
		// set the boolean skip extra. If reading the intent throws, the splash is kept.
		try {
			if (CalendarCommonActivity.isRunning) {
				showLaunchDialog = false;
			} else if (getIntent().getBooleanExtra("extras_skip_splash",
					false)) {
				showLaunchDialog = false;
			} else {
				showLaunchDialog = true;
			}
		} catch (Exception e) {
            showLaunchDialog = true;
            e.printStackTrace();
        }

		// キャッシュクリアする
		MonthSchedulesFactory.clearCache();

        Intent intent = this.getIntent();
        try {
            // A diary request extra equal to 1 forces the list screen (2). Otherwise the screen
            // number comes from an int extra with a default of 1, and 1 means the month calendar.
            if (1 == intent.getIntExtra("intent_extra_request_diary", 0)) {
                startScreen = 2;
            } else {
                startScreen = intent.getIntExtra(
                        "extras_skip_splash",
                        1);
            }
        } catch (Exception e) {
        	startScreen = 1;
        }
        // This is read before the hand-off. startNextActivity removes the extra afterwards.
        notificationSrc = intent.getIntExtra("NOTIFICATION_SRC", -1);
        trackLaunchSrc();
        // GCMサービスの開始
		startGCM();
		// the promotion library's notification; its tap opens PeronDialogActivity
		startService(YAINService.getPeronIntent(this, R.drawable.ic_launcher)
				.putExtra("EXTRA_LAUNCH_ACTIVITY_NAME", new ComponentName(this, PeronDialogActivity.class)));
		
		getCpiAdXml();
		
		extraEnabled = false;
		
        recordFirstInstallInfo();
	
        // Both branches schedule the same reminder requests, and each request keys its own
        // last-shown preference. They differ only in the fourth argument given to the diary and
        // notification-bar requests. The weather request is scheduled only for a Japanese locale.
        switch(settings.getInitVersion()){
        	case 42:
        		// request reminder
    	        RequestUtil.setNotificationRequest(this.getApplicationContext(), 
    	        									-5, 
    	        									9, 
    	        									R.string.notification_request_widget_message, 
    	        									1, 
    	        									"request_key_widget_last_shown_unix");
        		// For init version 42 with a Japanese locale, the fourth arguments are widget 1,
        		// weather 3, diary 5 and notification bar 7.
        		if(LocaleUtil.isJapanese()){
	        		RequestUtil.setNotificationRequest(this.getApplicationContext(), 
    	        	        			 				-6, 
    	        									10, 
    	        									R.string.notification_request_weather_message, 
    	        									3, 
    	        									"request_key_weather_last_shown_unix");
	        		RequestUtil.setNotificationRequest(this.getApplicationContext(), 
			        									-3,
			        									6, 
			        									R.string.notification_request_diary_message, 
			        									5,
														"request_key_diary_last_shown_unix");
	        		RequestUtil.setNotificationRequest(this.getApplicationContext(), 
			        									-8, 
														12, 
														R.string.notification_request_notification_bar_message, 
														7,
														"request_key_notification_last_shown_unix");
        		}
        		else {
	        		RequestUtil.setNotificationRequest(this.getApplicationContext(), 
			        									-3,
			        									6, 
			        									R.string.notification_request_diary_message, 
			        									3,
														"request_key_diary_last_shown_unix");
	        		RequestUtil.setNotificationRequest(this.getApplicationContext(), 
			        									-8, 
														12, 
														R.string.notification_request_notification_bar_message, 
														5,
														"request_key_notification_last_shown_unix");
        		}

        	break;

        	// For every other init version, a Japanese locale gets bar 5 and diary 7, and any
        	// other locale gets bar 3 and diary 5.
        	default:
        		
        		// request reminder
				RequestUtil.setNotificationRequest(this.getApplicationContext(), 
    								-5, 
									9, 
									R.string.notification_request_widget_message, 
									1, 
									"request_key_widget_last_shown_unix");
				if(LocaleUtil.isJapanese()){
	        		RequestUtil.setNotificationRequest(this.getApplicationContext(), 
								-6, 
								10, 
								R.string.notification_request_weather_message, 
								3, 
								"request_key_weather_last_shown_unix");
					RequestUtil.setNotificationRequest(this.getApplicationContext(), 
								-8, 
								12, 
								R.string.notification_request_notification_bar_message, 
								5,
								"request_key_notification_last_shown_unix");				
	        		RequestUtil.setNotificationRequest(this.getApplicationContext(), 
							-3,
							6, 
							R.string.notification_request_diary_message, 
							7,
							"request_key_diary_last_shown_unix");
				}
				else {
					RequestUtil.setNotificationRequest(this.getApplicationContext(), 
 								-8, 
								12, 
								R.string.notification_request_notification_bar_message, 
								3,
								"request_key_notification_last_shown_unix");				
	        		RequestUtil.setNotificationRequest(this.getApplicationContext(), 
							-3,
							6, 
							R.string.notification_request_diary_message, 
							5,
							"request_key_diary_last_shown_unix");
				}
        	
        	break;
        }

	}

	/**
	 * Goes through the application context, so any caller reads the same "first_install_info"
	 * file.
	 */
	public static SharedPreferences getIntallInfoPreference(Context context){
		return context.getApplicationContext().getSharedPreferences("first_install_info", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns -1 when no install time has been recorded.
	 */
	public static long getInstallDateMillis(SharedPreferences pref){
		return pref.getLong("install_date_time_millis", -1);
	}

	/**
	 * Writes the install time and version details once. Both preference handles open the same file
	 * name.
	 */
	private void  recordFirstInstallInfo(){
	    PackageManager pm = this.getPackageManager();
	    SharedPreferences defPref = this.getSharedPreferences("first_install_info", Context.MODE_PRIVATE);
        SharedPreferences pref = getIntallInfoPreference(this);
	    long instillDateTime = defPref.getLong("install_date_time_millis", -1);
	    
	    if(instillDateTime != -1){
  		  	// check installdate time in new preference
	    	if(pref.getLong("install_date_time_millis", -1) != instillDateTime){
	    		pref.edit().putLong("install_date_time_millis", new Date().getTime()).commit();
	    		SharedPreferences.Editor editor = pref.edit();
	    		editor.putInt("install_version_code", defPref.getInt("install_version_code", -1));
	    		editor.putString("install_version_name", defPref.getString("install_version_name", ""));
	    		editor.commit();
	    	}
	    }
	    else {
	    	// The time is committed before the package lookup. If getPackageInfo throws
	    	// NameNotFoundException, the time is stored without a version code or name.
	    	defPref.edit().putLong("install_date_time_millis", new Date().getTime()).commit();
		    try {
		        PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
		        int versionCode = info.versionCode;
		        String versionName = info.versionName;
		        SharedPreferences.Editor editor = defPref.edit();
		        editor.putInt("install_version_code", versionCode);
		        editor.putString("install_version_name", versionName);
		        editor.commit();
		    } catch (PackageManager.NameNotFoundException e) {
		        e.printStackTrace();
		    }
	   	}				

	}
	
	@Override
	protected void onStart() {
		
		notOnStart();

		super.onStart();

		// Skipped while a dialog is up. Once the dialog returns, onActivityResult takes over the
		// flow.
		if (isDialogShowing == false) {
			reStartBootAction();

			// The next calendar day after first activation, computed by adding one to DAY_OF_MONTH
			// so month ends roll over.
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.setTimeInMillis(initialActivateDate.getTimeInMillis());
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);

			if (dayEventsReported == false) {
				Calendar now = Calendar.getInstance();
				if (initialActivateDate.getTimeInMillis() <= 0) {
					FlurryWrap.onEvent("EVENT_INITIAL_USER");
				}
				// Sends the day-1 event when today matches the first activation date and the day-2
				// event when it matches the following day. Later days send neither.
				if (DateUtil.isSameDate(now, initialActivateDate)) {
					FlurryWrap.onEvent("EVENT_DAY_1_USER");
				} else if (DateUtil.isSameDate(now, tomorrow)) {
					FlurryWrap.onEvent("EVENT_DAY_2_USER");
				}
				dayEventsReported = true;
			}
		}

	}

	private void reStartBootAction() {
		if (isDialogShowing == false) {

			// Alarm and batch scheduling runs on a separate thread with the application context,
			// so it never blocks the dialog chain on the main thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					initBatchTask(getApplicationContext());
				}

			}).start();

			// Each step is tried only when the one before it showed nothing, and a step that shows
			// a dialog returns true so the walk stops there.
			backupDialogShown = showUserActivatedBackupDialog();
			if (backupDialogShown == false) {
				backupDialogShown = showBackupDialog();
				if (backupDialogShown == false) {
					// Short-circuiting means the storage notice is never shown on the first
					// launch.
					if (isFirstLaunch || showRequestDialog() == false) {
                        // ユーザ申請ダイアログのあと通知をチェックする。
                        if (showNotificationPopup() == false) {
                            // With the splash on, the hand-off is posted 1000 ms later on the
                            // main-thread Handler.
                            if (!showLaunchDialog) {
                                startNextActivity(startScreen);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        startNextActivity(startScreen);
                                    }
                                }, 1000);
                            }
                        }
                    }
				}
			}
		}
	}

	private void startNextActivity(int startScreen) {

        // settings.initialize runs on every hand-off, before the analytics events read from
        // settings.
        settings.initialize();
        setFlurryEvents();

		// Widgetから起動かチェックする。
		boolean isActivateFromWidget = this.isActivateFromWidget();
		
		// Each hand-off adds one to the stored launch count, so a stored 0 becomes 1.
		long appActivateCount = settings
				.load("app_activate_count", 0);
		settings.save("app_activate_count",
				appActivateCount + 1L);

		// A first launch in the Japanese locale opens the tutorial and marks it as the first
		// screen after install. The requested screen is ignored in that case.
		if (isFirstLaunch && AppUtil.isLocalJPN()) {
			new PrefUtil(this).save("is_first_screen_after_install", true);
			Intent intent = IntentCreater.getTutorialIntent(this);
			intent.putExtra("intent_extra_backup_on_activity_pause",
					false);
			startActivity(intent);
		} else {
			// Screens 1, 2 and 3 add the notification and widget source extras when present.
			// Screen 9 adds none, and any unknown number falls through to the list.
			switch (startScreen) {
			case 1: // 月カレンダー
				Intent intent = IntentCreater.getMonthCalendarActivityIntent(
						this, isFirstLaunch);
				if (notificationSrc != -1) {
					intent.putExtra("NOTIFICATION_SRC", notificationSrc);
				}
				if (isActivateFromWidget) {
					intent.putExtra("WIDGET_SRC", activateSource);
				}
				
				intent.putExtra("intent_extra_show_launch_dialog",
						showLaunchDialog);

				startActivity(intent);
				break;
			case 2: // リスト
                // The diary request extra is read again here, so a screen number of 2 given
                // without it still opens the plain list.
                if (1 == this.getIntent().getIntExtra("intent_extra_request_diary", 0)) {
                    Intent listCalendarActivityIntent = IntentCreater
							.getRequestDiaryIntentList(this);
                    if (notificationSrc != -1) {
                        listCalendarActivityIntent.putExtra("NOTIFICATION_SRC", notificationSrc);
                    }
                    if (isActivateFromWidget) {
                        listCalendarActivityIntent.putExtra("WIDGET_SRC", activateSource);
                    }
                    startActivity(listCalendarActivityIntent);
				} else {
					Intent listCalendarActivityIntent = IntentCreater
							.getListCalendarActivityIntent(this);
					if (notificationSrc != -1) {
						listCalendarActivityIntent.putExtra("NOTIFICATION_SRC",
								notificationSrc);
					}
					if (isActivateFromWidget) {
						listCalendarActivityIntent.putExtra(
								"WIDGET_SRC",
								activateSource);
					}
					startActivity(listCalendarActivityIntent);
				}
				break;
			// Before opening migration, removes the update notification that was posted under that
			// string resource ID.
			case 9: // マイグレーション
				SmartSensorClient
						.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.UPDATE_NOTIFICATION_GO);
				((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.notification_show_update_message);
				startActivity(IntentCreater.getMigrationIntent(this));
				break;
			case 3: // 設定
				Intent settingActivityIntent = IntentCreater
						.getSettingActivityIntent(this);
				if (notificationSrc != -1) {
					settingActivityIntent.putExtra("NOTIFICATION_SRC",
							notificationSrc);
				}
				if (isActivateFromWidget) {
					settingActivityIntent.putExtra(
							"WIDGET_SRC",
							activateSource);
				}
				startActivity(settingActivityIntent);
				break;
			default:
				Intent listCalendarActivityIntent = IntentCreater
						.getListCalendarActivityIntent(this);
				if (notificationSrc != -1) {
					listCalendarActivityIntent.putExtra("NOTIFICATION_SRC",
							notificationSrc);
				}
				if (isActivateFromWidget) {
					listCalendarActivityIntent.putExtra(
							"WIDGET_SRC",
							activateSource);
				}
				startActivity(listCalendarActivityIntent);
				break;
			}
		}

		// The extra is removed before finishing, and finish takes this activity off the back
		// stack, so going back from the next screen does not return here.
		getIntent().removeExtra("NOTIFICATION_SRC");
		finish();
	}

	private void setFlurryEvents() {
		Calendar calendar = Calendar.getInstance();
		Settings settingsInstance = Settings.getInstance(this);
        PrefUtil prefUtil = new PrefUtil(this);
        new WidgetPref(this.getApplicationContext());

		String installReferrer = null;
		// The referrer event is sent only while no referrer time is stored. The time is then saved
		// in seconds even when the referrer was empty, so the check runs once.
		if (ReferrerPref.getTime(this) == 0) {
			installReferrer = ReferrerPref.load(this);
			if (installReferrer != null && installReferrer.length() > 0) {
				try {
					logFirUtil.accessFir("install_ref", installReferrer, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Map<String, String> logParam = new HashMap<String, String>();
				logParam.put("EVENT_INSTALL_REFERRER_PARAMS_KEY",
						installReferrer);
				FlurryWrap.onEvent("EVENT_INSTALL_REFERRER",
						logParam);
			}
			ReferrerPref.putTime(this, calendar.getTimeInMillis() / 1000);
		}

		// First-day sync statistics are gathered while this preference holds no send time. The
		// send time is written afterwards whether or not the schedule read failed.
		if (prefUtil.getFlogSendDateUser("flurry_log_first_day_sync_alarm_count") <= 0) {
			// Each per-type counter starts at -1, and its event is skipped if the counter is still
			// -1 at the end. A matching calendar sets the counter to 0, so a calendar with no
			// events still reports NONE.
			int gmailCount = -1;
			int docomoCount = -1;
			int otherCount = -1;
			String syncCalendarTypeEvent;
			String gmailCountEvent;
			String docomoCountEvent;
			String otherCountEvent;
			if (LocaleUtil.isJapanese()) {
				syncCalendarTypeEvent = "EVENT_FIRST_DAY_SYNC_CALENDAR_TYPE_JA";
				gmailCountEvent = "EVENT_FIRST_DAY_SYNC_EVENT_COUNT_GMAIL_JA";
				docomoCountEvent = "EVENT_FIRST_DAY_SYNC_EVENT_COUNT_DOCOMO_JA";
				otherCountEvent = "EVENT_FIRST_DAY_SYNC_EVENT_COUNT_OTHER_JA";
			} else {
				syncCalendarTypeEvent = "EVENT_FIRST_DAY_SYNC_CALENDAR_TYPE_NOT_JA";
				gmailCountEvent = "EVENT_FIRST_DAY_SYNC_EVENT_COUNT_GMAIL_NOT_JA";
				docomoCountEvent = "EVENT_FIRST_DAY_SYNC_EVENT_COUNT_DOCOMO_NOT_JA";
				otherCountEvent = "EVENT_FIRST_DAY_SYNC_EVENT_COUNT_OTHER_NOT_JA";
			}
			GoogleCalendarsDao googleCalendarsDao = new GoogleCalendarsDao(this);
			CalendarInfoHolder[] calendarInfoHolders = googleCalendarsDao
					.getAllCalendar();
			// Sorts each calendar by substring matches on its display name, tested in order, and
			// logs one type event per calendar.
			if (calendarInfoHolders != null) {
				for (int i = 0; i < calendarInfoHolders.length; i++) {
					Map<String, String> logParam = new HashMap<String, String>();
					try {
						String calendarName = calendarInfoHolders[i].displayName;
						if (calendarName.contains("@gmail")) {
							logFirUtil.accessFir("import_calendar_gmail");
							logParam.put(
									"SYNC_CALENDAR_TYPE_PARAM",
									"GMAIL");
							gmailCount = 0;
						} else if (calendarName
								.contains("com.android.nttdocomo")) {
							logFirUtil.accessFir("import_calendar_docomo");
							logParam.put(
									"SYNC_CALENDAR_TYPE_PARAM",
									"DOCOMO");
							docomoCount = 0;
						} else {
							logFirUtil.accessFir("import_calendar_other");
							logParam.put(
									"SYNC_CALENDAR_TYPE_PARAM",
									"OTHER");
							otherCount = 0;
						}
						FlurryWrap.onEvent(syncCalendarTypeEvent, logParam);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}

			// 30日分
			long startTime = Calendar.getInstance().getTimeInMillis();
			// 2592000000 ms is 30 × 86,400,000, so the window covers the next 30 days.
			long endTime = 2592000000L + startTime;

			Schedule[] schedules;
			/* エラーフラグ */
			boolean errorFlag = false;
			// If reading the schedules throws, both 30-day events are sent with the value ERROR
			// and no counting happens.
			try {
				GoogleFactory googleFactory = new GoogleFactory(this);
				schedules = googleFactory.get(startTime,
						endTime);
			} catch (Exception e) {
				e.printStackTrace();
				errorFlag = true;
				schedules = null;
			}
			if (errorFlag) {/* エラーのことは送信する */
			Map<String, String> logParam = new HashMap<String, String>();
				logParam.put(
						"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
						"ERROR");
				FlurryWrap.onEvent("EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_30_DAY", logParam);
				FlurryWrap.onEvent("EVENT_FIRST_DAY_SYNC_EVENT_COUNT_30_DAY", logParam);
			} else {
				int alarmEventNULLCount = 0;
				int eventNULLCount = 0;
				Map<String, String> logParam = null;
				// A null array logs NONE for both counts. Null entries are skipped, every other
				// entry adds to the total count, and an entry with an alarm also adds to the alarm
				// count.
				if (schedules != null) {/* 同期ができなかったときも送信する */
				for (int i = 0; i < schedules.length; i++) {
						if (schedules[i] != null) {
							eventNULLCount++;
							if (schedules[i].isAlarmEnabled()) {/*
																 * aramが設定済かどうか
																 * .
																 */
								alarmEventNULLCount++; /* 記録 */
							}
							// Each schedule's calendar is looked up by ID and counted under that
							// calendar's type. A schedule whose calendar has an empty or null name
							// counts toward the totals but toward no type.
							String calendarType = googleCalendarsDao
									.getCalendarById(
											schedules[i].getCalendarId()).displayName;
							if (calendarType != null
									&& calendarType.length() > 0) {
								if (calendarType.contains("@gmail")) {
									gmailCount++;
								} else if (calendarType
										.contains("com.android.nttdocomo")) {
									docomoCount++;
								} else {
									otherCount++;
								}
							}
						}
					}
				}

				// Counts are sorted into buckets, and each label is the bucket's inclusive upper
				// bound. For example, 0 gives NONE, 2 gives 3, 7 gives 10 and 101 gives 100_OVER.
				logParam = new HashMap<String, String>();
				if (alarmEventNULLCount <= 0) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
							"NONE");
				} else if (alarmEventNULLCount <= 1) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
							"1");
				} else if (alarmEventNULLCount <= 3) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
							"3");
				} else if (alarmEventNULLCount <= 5) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
							"5");
				} else if (alarmEventNULLCount <= 10) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
							"10");
				} else if (alarmEventNULLCount <= 20) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
							"20");
				} else if (alarmEventNULLCount <= 30) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
							"30");
				} else if (alarmEventNULLCount <= 50) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
							"50");
				} else if (alarmEventNULLCount <= 100) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
							"100");
				} else {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_PARAM",
							"100_OVER");
				}
				FlurryWrap.onEvent("EVENT_FIRST_DAY_SYNC_ALARM_EVENT_COUNT_30_DAY", logParam);
				logParam = new HashMap<String, String>();

				if (eventNULLCount <= 0) {
						logParam.put(
								"EVENT_FIRST_DAY_SYNC_EVENT_COUNT_PARAM",
								"NONE");
				} else if (eventNULLCount <= 1) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_EVENT_COUNT_PARAM",
							"1");
				} else if (eventNULLCount <= 3) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_EVENT_COUNT_PARAM",
							"3");
				} else if (eventNULLCount <= 5) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_EVENT_COUNT_PARAM",
							"5");
				} else if (eventNULLCount <= 10) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_EVENT_COUNT_PARAM",
							"10");
				} else if (eventNULLCount <= 20) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_EVENT_COUNT_PARAM",
							"20");
				} else if (eventNULLCount <= 30) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_EVENT_COUNT_PARAM",
							"30");
				} else if (eventNULLCount <= 50) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_EVENT_COUNT_PARAM",
							"50");
				} else if (eventNULLCount <= 100) {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_EVENT_COUNT_PARAM",
							"100");
				} else {
					logParam.put(
							"EVENT_FIRST_DAY_SYNC_EVENT_COUNT_PARAM",
							"100_OVER");
				}
				FlurryWrap.onEvent("EVENT_FIRST_DAY_SYNC_EVENT_COUNT_30_DAY", logParam);
			}
			prefUtil.setFlogSendDateUser(
					"flurry_log_first_day_sync_alarm_count", calendar
							.getTimeInMillis() / 1000);

			// The same bucket rules apply per calendar type, and the event name carries the locale
			// suffix chosen above.
			if (gmailCount >= 0) {
				Map<String, String> logParam = new HashMap<String, String>();
				if (gmailCount <= 0) {
					logParam.put(
							"SYNC_EVENT_COUNT",
							"NONE");
				} else if (gmailCount <= 1) {
					logParam.put("SYNC_EVENT_COUNT",
							"1");
				} else if (gmailCount <= 3) {
					logParam.put("SYNC_EVENT_COUNT",
							"3");
				} else if (gmailCount <= 5) {
					logParam.put("SYNC_EVENT_COUNT",
							"5");
				} else if (gmailCount <= 10) {
					logParam.put("SYNC_EVENT_COUNT",
							"10");
				} else if (gmailCount <= 20) {
					logParam.put("SYNC_EVENT_COUNT",
							"20");
				} else if (gmailCount <= 30) {
					logParam.put("SYNC_EVENT_COUNT",
							"30");
				} else if (gmailCount <= 50) {
					logParam.put("SYNC_EVENT_COUNT",
							"50");
				} else if (gmailCount <= 100) {
					logParam.put("SYNC_EVENT_COUNT",
							"100");
				} else {
					logParam.put("SYNC_EVENT_COUNT",
							"100_OVER");
				}
				FlurryWrap.onEvent(gmailCountEvent, logParam);
			}
			if (docomoCount >= 0) {
				Map<String, String> logParam = new HashMap<String, String>();
				if (docomoCount <= 0) {
					logParam.put(
							"SYNC_EVENT_COUNT",
							"NONE");
				} else if (docomoCount <= 1) {
					logParam.put("SYNC_EVENT_COUNT",
							"1");
				} else if (docomoCount <= 3) {
					logParam.put("SYNC_EVENT_COUNT",
							"3");
				} else if (docomoCount <= 5) {
					logParam.put("SYNC_EVENT_COUNT",
							"5");
				} else if (docomoCount <= 10) {
					logParam.put("SYNC_EVENT_COUNT",
							"10");
				} else if (docomoCount <= 20) {
					logParam.put("SYNC_EVENT_COUNT",
							"20");
				} else if (docomoCount <= 30) {
					logParam.put("SYNC_EVENT_COUNT",
							"30");
				} else if (docomoCount <= 50) {
					logParam.put("SYNC_EVENT_COUNT",
							"50");
				} else if (docomoCount <= 100) {
					logParam.put("SYNC_EVENT_COUNT",
							"100");
				} else {
					logParam.put("SYNC_EVENT_COUNT",
							"100_OVER");
				}
				FlurryWrap.onEvent(docomoCountEvent, logParam);
			}
			if (otherCount >= 0) {
				Map<String, String> logParam = new HashMap<String, String>();
				if (otherCount <= 0) {
					logParam.put(
							"SYNC_EVENT_COUNT",
							"NONE");
				} else if (otherCount <= 1) {
					logParam.put("SYNC_EVENT_COUNT",
							"1");
				} else if (otherCount <= 3) {
					logParam.put("SYNC_EVENT_COUNT",
							"3");
				} else if (otherCount <= 5) {
					logParam.put("SYNC_EVENT_COUNT",
							"5");
				} else if (otherCount <= 10) {
					logParam.put("SYNC_EVENT_COUNT",
							"10");
				} else if (otherCount <= 20) {
					logParam.put("SYNC_EVENT_COUNT",
							"20");
				} else if (otherCount <= 30) {
					logParam.put("SYNC_EVENT_COUNT",
							"30");
				} else if (otherCount <= 50) {
					logParam.put("SYNC_EVENT_COUNT",
							"50");
				} else if (otherCount <= 100) {
					logParam.put("SYNC_EVENT_COUNT",
							"100");
				} else {
					logParam.put("SYNC_EVENT_COUNT",
							"100_OVER");
				}
				FlurryWrap.onEvent(otherCountEvent, logParam);
			}
		}

		// The schedule-save count is reported once, using the same send-time guard as the sync
		// statistics.
		if (prefUtil.getFlogSendDateUser("flurry_log_first_day_schedule_save_count") <= 0) {
			// For init versions below 13, the send time is written without sending, which turns
			// the event off for good.
			if (settingsInstance.getInitVersion() >= 13) {
				long appFirstActivateTime = settings
						.load("initial_activate_date_unix", 0) * 1000L;
				Calendar appFirstActivateDate = Calendar.getInstance();
				appFirstActivateDate.setTimeInMillis(appFirstActivateTime);
				Calendar nowDate = Calendar.getInstance();
				// Nothing is sent on the first activation day itself. The report waits for a
				// launch on a later day, and the send time is written only after it is sent.
				if (DateUtil.isSameDate(appFirstActivateDate, nowDate) == false) {
					long scheduleAddCount = settings.load(
							"schedule_add_count",
							0L);
					Map<String, String> params = new HashMap<String, String>();
					if (scheduleAddCount <= 0) {
						params.put(
								"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT_PARAM",
								"NONE");
					} else if (scheduleAddCount <= 1) {
						params.put(
								"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT_PARAM",
								"1");
					} else if (scheduleAddCount <= 3) {
						params.put(
								"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT_PARAM",
								"3");
					} else if (scheduleAddCount <= 5) {
						params.put(
								"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT_PARAM",
								"5");
					} else if (scheduleAddCount <= 10) {
						params.put(
								"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT_PARAM",
								"10");
					} else if (scheduleAddCount <= 20) {
						params.put(
								"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT_PARAM",
								"20");
					} else if (scheduleAddCount <= 30) {
						params.put(
								"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT_PARAM",
								"30");
					} else if (scheduleAddCount <= 50) {
						params.put(
								"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT_PARAM",
								"50");
					} else if (scheduleAddCount <= 100) {
						params.put(
								"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT_PARAM",
								"100");
					} else {
						params.put(
								"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT_PARAM",
								"100_OVER");
					}

					FlurryWrap.onEvent(
							"EVENT_FIRST_DAY_SCHEDULE_SAVE_COUNT",
							params);
					prefUtil.setFlogSendDateUser(
							"flurry_log_first_day_schedule_save_count",
							calendar.getTimeInMillis() / 1000);
				}
			} else {
				prefUtil.setFlogSendDateUser(
						"flurry_log_first_day_schedule_save_count",
						calendar.getTimeInMillis() / 1000);
			}
		}

		// Each flag is reset before its events are logged, so each set flag is reported once.
		if (settings.load("EVENT_ALARM_DIALOG_DAILY", false)) {
			settings.save("EVENT_ALARM_DIALOG_DAILY", false);
			FlurryWrap.onEvent("EVENT_ALARM_DIALOG_DAILY");
			FlurryWrap.onEvent("EVENT_APP_START_ALARM_DAILY");
		}
		if (settings.load("event_alarm_dialog_weather", false)) {
			settings.save("event_alarm_dialog_weather", false);
			FlurryWrap.onEvent("EVENT_ALARM_DIALOG_WEATHER");
			FlurryWrap.onEvent("EVENT_APP_START_ALARM_DAILY");
		}
		
		if (settings.load("event_alarm_dialog_daily_weather", false)) {
			settings.save("event_alarm_dialog_daily_weather", false);
			FlurryWrap.onEvent("EVENT_ALARM_DIALOG_DAILY_WEATHER");
			FlurryWrap.onEvent("EVENT_APP_START_ALARM_DAILY");
		}
		if (settings.load("EVENT_ALARM_DIALOG_SCHEDULE", false)) {
			settings.save("EVENT_ALARM_DIALOG_SCHEDULE", false);
			FlurryWrap.onEvent("EVENT_ALARM_DIALOG_SCHEDULE");
			FlurryWrap.onEvent("EVENT_APP_START_ALARM_SCHEDULE");
		}
		
	}

	/**
	 * Registers with GCM when no registration ID is stored, and otherwise sends the existing ID to
	 * the push server. Any exception, including the device or manifest checks failing, ends the
	 * attempt without retrying.
	 */
	private void startGCM() {
		try{
			// GCM端末チェックを行う
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
	
			// 端末登録を行う。
			// registration_idがなければGCMに端末登録し、
			// あればregistration_idをPushServerに送信する。
			final String registrationId = GCMRegistrar
					.getRegistrationId(this);
			
			// An empty registration ID means the device has not registered yet.
			if ("".equals(registrationId)) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				GCMUtil.sendRegisterId(this, registrationId, new LiApiHandlerListenerImpl());
			}
		}catch(Exception e){
			
		}
	}

    /**
     * The completion callback for sending the registration ID. It ignores every result, so a
     * failed send is not retried here.
     */
    public class LiApiHandlerListenerImpl implements LiApiHandler.LiApiHandlerListener {

        @Override
        public void onComplete(boolean success, String status, Object data) {
        }
    }
	
	private void trackLaunchSrc() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String src = extras.getString("src");
			if (src != null && "ALARM".equals(src)) {
			}
		}
	}

	/**
	 * A static method, so it can run from the background thread with only a context. It registers
	 * the daily reminder and batch receiver once per batch date, and on every call it sets the
	 * schedule alarm from now and configures the photo feature.
	 */
	public static void initBatchTask(Context context) {
		BatchTaskPref pref = new BatchTaskPref(context);
		Calendar today = BatchTaskReceiver.getBatchStartTime();
		Calendar lastBatchDate = DateUtil.getUTCCalendar();
		// The stored start time is in seconds and is scaled to milliseconds on a UTC calendar
		// before the dates are compared.
		lastBatchDate
				.setTimeInMillis(pref.getRemindMonotorStartTime() * 1000L);
		// Registration is skipped when the batch date matches the last monitor start date, so
		// repeated launches on the same day do not register again.
		if (DateUtil.isSameDate(today, lastBatchDate) == false) {
			AlarmReceiver.setDailyReminder(context);
			BatchTaskReceiver.register(context);
		}

		GoogleScheduleAlarmManager googleScheduleAlarmManager = new GoogleScheduleAlarmManager(
				context);
		googleScheduleAlarmManager.set((new Date()).getTime());

		// Photo memories: the scheme BltLogReceiver's manifest filter names, the settings JSON, the daily scan.
		BltPreference bltPreference = BltPreference.getInstance(context);
		bltPreference.setLogScheme("coletto");
		bltPreference.setBltSettingsJsonUrl("https://app-server.example/index.php/blt/settings.json");
		BltAlarmReceiver.setBltAlarmManager(context);
	}

	/**
	 * Sets the service name and host on the shared getter before the fetch. Every callback is
	 * empty, so nothing here acts on the result.
	 */
	private void getCpiAdXml() {
		CpiAdXmlGetter cpiAdXmlGetter = CpiAdXmlGetter.getInstance();
		cpiAdXmlGetter
				.setService("coletto");
		cpiAdXmlGetter.setHostName(Defines.getServerHostName(this));
		cpiAdXmlGetter.getCpiAdXml(this.getApplicationContext(),
				new CpiAdXmlGetter.CpiAdXmlReceiver() {
					@Override
					public void onSaveDataError() {
					}

					@Override
					public void onParseData(CpiAdXmlData data) {
					}

					@Override
					public void onGetDataError(int status) {
					}

					@Override
					public void onParseDataError() {
					}
				}, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cleared before dispatching, so a branch that opens another dialog sets it again and
		// every other branch may walk the chain.
		isDialogShowing = false;

		switch (requestCode) {
		// Result 1 restores from the external backup. Results 0 and 2 open a confirmation with
		// request 102, and anything else leaves the flow where it is.
		case 101: // バックアップ復元ダイアログ
			switch (resultCode) {
			case 0:
			case 2:
				Intent intent = IntentCreater.getInformDialogIntent(this,
						getString(R.string.backup_dialog_title),
						getString(R.string.backup_confirm_dialog_message),
						getString(R.string.button_ok),
						getString(R.string.button_cancel), false);
				intent.putExtra(
						"intent_extra_backup_on_activity_pause",
						false);
				startActivityForResult(intent,
						102);
				isDialogShowing = true;
				break;
			case 1:
				// Analytics and logging are turned off before the restore, and isFirstLaunch is
				// cleared so the restored user is not treated as new.
				isFirstLaunch = false;
				analyticsEnabled = false;
				logFirUtil.setActiveFlag(false);
				BackupUtil
						.restoreFromExternalBackup(getApplicationContext());
				// The database and settings are closed and reopened in this order, so later reads
				// use handles opened after the restored file replaced the old one.
				DB.getInstance(getApplicationContext()).close();
				settings.close();
				settings = null;
				DB.getInstance(getApplicationContext());
				settings = Settings.getInstance(getApplicationContext());
				settings.ensureOpenDB();
                settings.initialize();
				reStartBootAction();
				break;
			default:
				break;
			}
			break;

		case 102: // バックアップ復元の確認ダイアログ
			switch (resultCode) {
			// Results 0 and 2 on the confirmation return to the restore offer with request 101, so
			// the user can go back and forth between the two dialogs.
			case 0:
			case 2:
				startBackupDialogActivity();
				break;
			case 1:
				// Confirming that the restore is skipped turns off the splash delay, initializes
				// settings and walks the chain again.
				showLaunchDialog = false;
                settings.initialize();
				reStartBootAction();
				break;
			default:
				break;
			}
			break;
		case 115: // SDカードチェックダイアログ
			// Result 1 on the storage notice on SDK 14 and above just continues the chain, because
			// that dialog shows only a close button. On older SDKs it hands off and then opens the
			// app's system details screen.
			if (resultCode == 1) {
				if (Build.VERSION.SDK_INT >= 14) {
					reStartBootAction();
				}else{
					FlurryWrap
					.onEvent("EVENT_BOOT_POPUP_SD_CHECK_MOVE_SETTING");
					startNextActivity(startScreen);
					Intent intent = new Intent(
							"android.settings.APPLICATION_DETAILS_SETTINGS");
					intent.setData(Uri.parse("package:" + this.getPackageName()));
					startActivity(intent);
				}
			} else {
				reStartBootAction();
			}
			break;
		case 117: // 通知バーのポップアップ
			// Result 3 hands off to the next screen and then opens notification settings on top of
			// it. Any other result continues the chain.
			if (resultCode == 3) {
				startNextActivity(startScreen);
			    startActivity(new Intent(this, NotificationSettingActivity.class));
			} else {
				reStartBootAction();
			}
			break;
		// Request 123 continues the chain whatever the result is.
		case 123:
			reStartBootAction();
			break;
		case 124: // 手動バックアップ復元ダイアログ
			// Result 1 restores from the viewed file. Results 0 and 2 show a single-button
			// confirmation with request 125.
			switch (resultCode) {
			case 0:
			case 2:
				Intent intent = IntentCreater.getInformDialogIntent(this,
						getString(R.string.backup_manual_dialog_title),
						getString(R.string.backup_manual_confirm_dialog_message),
						getString(R.string.ok),
						false);
				intent.putExtra(
						"intent_extra_backup_on_activity_pause",
						false);
				startActivityForResult(intent,
						125);
				isDialogShowing = true;
				break;
			case 1:
				doRestoreFromBackup();
				settings.initialize();
				reStartBootAction();
				break;
			default:
				break;
			}
			break;
		case 125: // 手動バックアップ復元の確認ダイアログ
			/*
			 * Backupフォルダを作成し、受け取ったファイルを復元用のパスにコピーする。
			 */
			BackupUtil
					.ensureCreatedBackupDirectoryOnExternal(this);
			// Copies the viewed URI to the restore path and continues the chain with the splash
			// turned off.
			FileUtil.saveFileFromUri(this, backupUri, BackupUtil
					.getBackupRecoverFilePath(this));
			showLaunchDialog = false;
			settings.initialize();
			reStartBootAction();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when it turns on the notification bar and opens the popup, which stops the
	 * chain. The check runs only when the stored start-notification value equals 12.
	 */
	private boolean showNotificationPopup() {
        boolean ret = false;
		int startNoti = settings.load("app_start_notification", -1);
		if(notificationPopupShown == false 
				&& startNoti == 12) {
			notificationPopupShown = true;
			// The popup appears only if the bar was not already in use. The setting is saved as on
			// and the service is started before the dialog opens.
			if(settings.load("notification_bar_is_use", false) == false){
				settings.save("notification_bar_is_use", true);
				NotificationService.startNotificationService(this, "action_start_service");
				showLaunchDialog = false;
	
				// 通知バーへの常駐表示
				Intent intent = IntentCreater.getInformImageDialogIntent(
						this, 
						getString(R.string.please_use),
						getString(R.string.ticker_dummy_notification_function),
						getString(R.string.close), 
						getString(R.string.show_settings),
						null, 
						R.drawable.tutorial_status_bar, false);
				try{
					startActivityForResult(intent, 117);
					isDialogShowing = true;
				}catch(Exception e){
					e.printStackTrace();
				}
				
                ret = true;
			}
		}
		return ret;
	}
	


	/**
	 * Returns true only when it opens the storage notice, which stops the chain. That needs a
	 * later launch, an app not saved in the device and no earlier notice time stored.
	 */
	private boolean showRequestDialog() {
		boolean ret = true;
		
		if (isFirstLaunch) {
			ret = false;
		} else {
			if (!AppUtil.isSavedInDevice(this)) {
				PrefUtil prefUtil = new PrefUtil(this);
				
				long invalidDate = prefUtil.loadLong(
						"sd_check_dialog_show_unix", 0L);
				// The time is saved before the dialog opens, so the notice appears at most once,
				// whatever the user chooses.
				if (invalidDate == 0) {
					prefUtil.save("sd_check_dialog_show_unix", Calendar
							.getInstance().getTimeInMillis() / 1000);
					String title = null;
					String message = null;
					Intent intent;
					// Widget設定したことがあるユーザかどうか
					if(new WidgetPref(this).getPreferenceBoolean("event_widget_user", false)){
						title = getString(R.string.boot_dialog_widget_sd_title);
						message = getString(R.string.boot_dialog_widget_sd_message);
					}else{
						title = getString(R.string.boot_dialog_widget_sd_title_new);
						message = getString(R.string.boot_dialog_widget_sd_message_new);
					}
						
					// Turns the resource's ¥tag¥ markers into HTML font and small tags and turns
					// newlines into <br>. The extra added below asks the dialog to render the
					// message as HTML.
					message = message.replace("¥pink¥", "<font color=#FFC0CB>");
					message = message.replace("¥/pink¥", "</font>");
					message = message.replace("¥gray¥", "<font color=#C0C0C0>");
					message = message.replace("¥/gray¥", "</font>");
					message = message.replace("¥small¥", "<small>");
					message = message.replace("¥/small¥", "</small>");
					message = message.replace("\n", "<br>");
					
					FlurryWrap.onEvent("EVENT_BOOT_POPUP_SD_CHECK_SHOW");
					// SDK 14 and above get a single close button. Older SDKs also get a positive
					// button that leads to the app settings in request 115.
					if (Build.VERSION.SDK_INT >= 14) {
						intent = IntentCreater.getInformDialogIntent(
								this, 
								title,
								message,
								getString(R.string.close), 
								true);
					}else{
						intent = IntentCreater.getInformDialogIntent(
								this, 
								title,
								message,
								getString(R.string.boot_dialog_widget_sd_btn_positive), 
								getString(R.string.close), 
								true);
					}
					
					intent.putExtra(
							"intent_extra_key_inform_dialog_show_red_button",
							true);
					intent.putExtra(
							"intent_extra_key_inform_dialog_message_convert_html",
							true);
					intent.putExtra(
							"intent_extra_backup_on_activity_pause",
							false);
					startActivityForResult(intent,
							115);
					isDialogShowing = true;
					return ret;
				}
			}
			// Reached when no notice is due, so the chain goes on to the notification popup.
			ret = false;
		}
		return ret;
	}

	/**
	 * Opens the restore offer with request 101. Both the automatic path and a cancelled
	 * confirmation come back here.
	 */
	private void startBackupDialogActivity() {
		Intent intent = IntentCreater.getInformDialogIntent(this,
				getString(R.string.backup_dialog_title),
				getString(R.string.backup_dialog_message),
				getString(R.string.backup_dialog_btn_positive),
				getString(R.string.backup_dialog_btn_negative), false);
		intent.putExtra("intent_extra_backup_on_activity_pause",
				false);
		startActivityForResult(intent, 101);
		isDialogShowing = true;
	}

	/**
	 * Offers a restore only when settings are not initialized and an external backup can be
	 * restored.
	 */
	private boolean showBackupDialog() {
		boolean show = false;
		if (!settings.isInitialized()
				&& BackupUtil.canRestoreFromExternalBackup(getApplicationContext())) {
			show = true;
			startBackupDialogActivity();
		}
		return show;
	}

	/**
	 * Only calls super and never calls setIntent, so getIntent keeps returning the launch intent
	 * and a new intent's extras go unread here.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	/**
	 * For ACTION_VIEW launches, copies the URI to a temp file and offers a restore only if the
	 * copy opens as the app's SQLite database. A file that fails the check is checked again on the
	 * next walk.
	 */
	private boolean showUserActivatedBackupDialog() {
		boolean show = false;
		if (shouldCheckViewIntent == true) {
			Intent intent = getIntent();
			if (intent != null) {
				String action = intent.getAction();
				if (Intent.ACTION_VIEW.equals(action) == true) {
					backupUri = intent.getData();
					// 一時ファイルにコピーしておく。
					FileUtil.saveTmpFileFromUri2Local(this, backupUri);
					// コピー完了後、コピーした一時ファイルがbackupファイルかを確認
					String tmpFilePath = FileUtil.getTmpFilePath(this);
					// A missing temp file counts as invalid, and the database check is not run.
					if (FileUtil.getFile(tmpFilePath) != null ? BackupUtil.isColettoSqliteDB(
							this, tmpFilePath) : false) {
						shouldCheckViewIntent = false;
						startUserActivatedBackupDialogActivity();
						show = true;
					}
				}
			}
		}
		return show;
	}

	/**
	 * The manual-restore offer uses request 124. Its result is handled in onActivityResult.
	 */
	private void startUserActivatedBackupDialogActivity() {
		Intent intent = IntentCreater.getInformDialogIntent(this,
				getString(R.string.backup_manual_dialog_title),
				getString(R.string.backup_manual_dialog_message),
				getString(R.string.backup_dialog_btn_positive),
				getString(R.string.backup_dialog_btn_negative), false);
		intent.putExtra("intent_extra_backup_on_activity_pause",
				false);
		startActivityForResult(intent, 124);
		isDialogShowing = true;
	}

	/**
	 * Checks the temp copy again, restores from the restore path and deletes that file only if the
	 * restore reports success. The log event and the database and settings reopen happen even when
	 * the file fails the check.
	 */
	private void doRestoreFromBackup() {
		isFirstLaunch = false;
		analyticsEnabled = false;
		logFirUtil.setActiveFlag(false);
		// 一時ファイルにコピーしておく。
		FileUtil.saveTmpFileFromUri2Local(this, backupUri);
		// コピー完了後、コピーした一時ファイルがbackupファイルかを確認
		String tmpFilePath = FileUtil.getTmpFilePath(this);
		if (FileUtil.getFile(tmpFilePath) != null ? BackupUtil.isColettoSqliteDB(
				this, tmpFilePath) : false) {
			/*
			 * Backupフォルダを作成し、受け取ったファイルを復元用のパスにコピーしてリストア実行。
			 */
			BackupUtil
					.ensureCreatedBackupDirectoryOnExternal(this);
			FileUtil.saveFileFromUri(this, backupUri, BackupUtil
					.getBackupRecoverFilePath(this));

			if (BackupUtil.restoreFromExternalBackup(
					getApplicationContext(), BackupUtil
							.getBackupRecoverFilePath(this))) {
				FileUtil.deleteFile(BackupUtil.getBackupRecoverFilePath(this));
			}
		}
		
		logFirUtil.accessFir("backup_import_by_mail");
		// Closes and reopens the database and settings in the same order as after the automatic
		// restore, so settings reads come from the restored data.
		DB.getInstance(getApplicationContext()).close();
		settings.close();
		settings = null;
		DB.getInstance(getApplicationContext());
		settings = Settings.getInstance(getApplicationContext());
		settings.ensureOpenDB();
	}

}
