/*
 * Abstract base activity that gives its subclasses the saved theme, the password lock on return to
 * the app, analytics sessions and usage events, and settings taken from server XML. onCreate reads
 * the theme and launch extras and registers a background receiver. onResume sends launch-source
 * events, shows the lock or a review dialog, and re-applies a changed theme. onPause sends the
 * daily usage events and then backs up data. All screens share the lock decision through the
 * static lockNeeded flag, which the receiver raises and showLock clears. getDataXml fills the
 * static serverXmlData, and the check methods copy its values into settings.
 */
package com.privinex.coletto.settings;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.cf.common.android.XmlData;
import com.cf.common.android.XmlGetterFromWeb;
import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.LocaleUtil;
import com.privinex.coletto.PowerConnectInitTask;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.DiaryDao;
import com.privinex.coletto.db.NoteDao;
import com.privinex.coletto.images.MediaManager;
import com.privinex.coletto.lib.DebugLog;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.notice.NoticeDialogActivity;
import com.privinex.coletto.notification.DummyNotificationService;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.schedule.CalendarInfoHolder;
import com.privinex.coletto.schedule.google.GoogleCalendarsDao;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.BackupUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ListenerUtil;
import com.privinex.coletto.utils.LogFirUtil;
import com.privinex.coletto.utils.StrUtils;
import com.privinex.coletto.widget.CalendarWidget4x1Provider;
import com.privinex.coletto.widget.CalendarWidget4x2Provider;
import com.privinex.coletto.widget.CalendarWidget4x4Provider;
import com.privinex.coletto.widget.CalendarWidget4x4ProviderLight;
import com.privinex.coletto.widget.WidgetColorSettingActivity;
import com.privinex.coletto.widget.WidgetPref;
import com.privinex.coletto.widget.WidgetSettingActivityDialog;
import com.privinex.coletto.xml.ColettoXmlData;
import com.privinex.coletto.xml.ColettoXmlGetter;
import com.privinex.coletto.xml.FunctionReviewDialogManager;
import com.privinex.coletto.xml.ParamsManager;
import com.privinex.coletto.xml.PowerConnectInfoManager;
import com.privinex.coletto.xml.QuitDialogManager;
import com.privinex.coletto.xml.RequestInfoManager;
import com.privinex.coletto.xml.ReviewDialogManager;
import com.privinex.coletto.xml.VersionInfoManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensPvRequest;

/**
 * テーマ・パスワードロック・解析送信を扱う基底Activity
 *
 */
public abstract class ThemeSettableActivity extends Activity {
	/** 画面レイアウトIDを取得する (-1のときは設定しない) */
	protected abstract int contentViewId();

	/** テーマを適用する */
	protected abstract void applyTheme();

	/**
	 * Theme object built from themeIndex in onCreate; onResume rebuilds both from settings when
	 * the saved index has changed, then calls applyTheme so the subclass can read the new value.
	 */
	protected Theme theme; //テーマ
	protected int themeIndex; //テーマ番号
	/**
	 * Settings instance taken from the application context in onCreate; the lock, theme, analytics
	 * and server-parameter code all read and write through it.
	 */
	protected Settings settings;
	/**
	 * Fir event logger created in onCreate; each onStart that is not skipped sets its active flag
	 * from analyticsEnabled, and the usage methods call accessFir on it.
	 */
	protected LogFirUtil logFirUtil;
	/**
	 * Launch source read from the extra "intent_extra_activate_source"; it is 0 when the extra is
	 * absent or cannot be read, and the values 1, 2, 3 and 20 count as a widget launch in
	 * isActivateFromWidget.
	 */
	protected int activateSource;
	/**
	 * Used only by the diary check in sendFlurryEventsOnDismiss, which asks it for the previous
	 * diary id and its date.
	 */
	private DiaryDao diaryDao;

	/**
	 * Written on every showLock call: true only when that call started the lock activity, false
	 * otherwise.
	 */
	protected boolean passwordLockShown = false; //パスワードロック画面表示中か

	/**
	 * Guards every analytics call in this class: session start and end in onStart/onStop, the
	 * launch-source and widget-launch events, the day count in setAppStartData and the whole
	 * pause-time event pass.
	 */
	protected boolean analyticsEnabled = true; //Flurry/Fir解析計測するか

	/**
	 * Widget launch code from the extra "WIDGET_SRC": 1, 2, 3 and 20 map to 4x4, 4x2, 4x1 and 4x4
	 * custom in sendWidgetFlurry; -1, the default, and any value of 0 or below send nothing.
	 */
	private int widgetSource = -1; //ウィジェットから起動された場合の起動種類

	/**
	 * Per-screen switch: when false, this screen registers no background receiver, showLock never
	 * starts the lock, and a receiver already registered leaves lockNeeded unchanged.
	 */
	protected boolean lockOnDemand = true; //ロック画面を出す条件

	/**
	 * Null means this instance has no registration; setOnMoveToBackgroundAction checks it so it
	 * registers only once, and onDestroy sets it back to null after unregistering.
	 */
	OnMoveToBackgroundReceiver moveToBackgroundReceiver = null;

	protected boolean defaultEnabled =true;
	protected boolean extraFlag=false;
	protected boolean extraEnabled =true;

	/**
	 * Default true; the extra "intent_extra_backup_on_activity_pause" can turn it off for a
	 * screen, and onPause then skips BackupUtil.backupToExternal.
	 */
	protected boolean backupOnPause = true; //pause時に自動バックアップするか

	private YSSensBeaconer ysSensBeaconer = null;
	
	/**
	 * Static, so a value set by one screen's receiver or by onActivityResult is seen by the next
	 * screen to resume; showLock clears it just before it starts the lock screen.
	 */
	private static boolean lockNeeded = false; //ロック表示が必要か (他のアクティビティからロック画面表示するときはtrue)

	/** サーバーから取得してきたxmlデータ */
	public static ColettoXmlData serverXmlData;

	private YSSensPvRequest ysSensPvRequest = null;

	private static String TAG = "ThemeSettableActivity";

	/**
	 * One-shot flag set by notOnStart and cleared by the next onStart, which then returns early.
	 */
	private boolean skipNextStart = false;

	/**
	 * Order matters here: the no-title feature has to be requested before setContentView, as
	 * Android requires. The widget check turns lockOnDemand off first, so an explicit lock extra
	 * of 1 or 0 can still override it. The receiver is registered last, so it is skipped when the
	 * extras have left lockOnDemand false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final int contentViewId = contentViewId();
		// A subclass that returns -1 gets no layout from this method and has to set its own view.
		if(contentViewId != -1){
			setContentView(contentViewId);
		}
		try {
			// Loads the AsyncTask class from the thread running onCreate, so its static
			// initialization happens here; if the class is missing, the failure is only printed.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		settings = Settings.getInstance(getApplicationContext());
		logFirUtil = new LogFirUtil(getApplicationContext());
		diaryDao = new DiaryDao(getApplicationContext());
		// themeIndex and theme are set once here; onResume compares themeIndex with the saved
		// setting to spot a change made on another screen.
		themeIndex = settings.getTheme();
		theme = Theme.getTheme(themeIndex);
		// Each extra is read in its own try, so a failure on one extra only puts that value back
		// to its default (0, -1 or true) and does not affect the others.
		try {
			activateSource = getIntent().getIntExtra("intent_extra_activate_source", 0);
		} catch (Exception e) {
			activateSource = 0;
		}

		try{
			widgetSource = getIntent().getIntExtra("WIDGET_SRC", -1);
		}catch(Exception e){
			widgetSource = -1;
		}

		try {
			backupOnPause = getIntent().getBooleanExtra("intent_extra_backup_on_activity_pause", true);
		} catch (Exception e) {
			backupOnPause = true;
		}

		// 通知バー内のダミーサービスをストップさせる
		try {
			// Stops DummyNotificationService every time any subclass screen is created; if the
			// stop fails, the error is printed and creation goes on.
			Intent localIntent = new Intent(this, DummyNotificationService.class);
			stopService(localIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//ウィジェットから起動した場合はロック画面を出さない
		if(isActivateFromWidget()){
			setLockOnDemand(false);
		}

		try {

			// Three-state extra: 1 turns the lock option on, 0 turns it off, and -1 (the extra is
			// absent) or any other number keeps the value set above.
			int lockOnD = getIntent().getIntExtra("intent_extra_show_lock_on_demand", -1);
			if(lockOnD != -1){
				if(lockOnD == 1){
					setLockOnDemand(true);
				}else if(lockOnD == 0){
					setLockOnDemand(false);
				}
			}

			// Same three-state form, but it writes the static lockNeeded, so it also affects the
			// next screen that resumes.
			int lNeeded = getIntent().getIntExtra("intent_extra_set_lock_needs", -1);
			if(lNeeded != -1){
				if(lNeeded == 1){
					setLockNeeds(true);
				}else if(lNeeded == 0){
					setLockNeeds(false);
				}
			}

			// A value of 1 tries the lock right away. showLock still checks the password settings,
			// lockOnDemand and lockNeeded, and clears lockNeeded when it shows the lock, so the
			// showLock call in onResume does not open a second lock screen.
			int lShow = getIntent().getIntExtra("intent_extra_show_lock_immediately", -1);
			if(lShow != -1){
				if(lShow == 1){
					showLock();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Called after the extras are read, so a screen launched with lock-on-demand 0 registers
		// no receiver.
		setOnMoveToBackgroundAction();

	}

	/**
	 * バックグラウンド移行を検知するレシーバーを登録する
	 */
	private void setOnMoveToBackgroundAction(){
		// The null check prevents a second registration when onResume calls this again; the
		// lockOnDemand check skips screens that never show the lock.
		if(moveToBackgroundReceiver == null && lockOnDemand){
			IntentFilter filter = new IntentFilter();
			// Android broadcasts this action when the user leaves for the home screen or recent
			// apps; the receiver takes it as the sign that the app went to the background.
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			moveToBackgroundReceiver = new OnMoveToBackgroundReceiver();
			registerReceiver(moveToBackgroundReceiver, filter);
		}
	}

	/**
	 * ロック画面を表示するためのオプションを設定する
	 *
	 * @param show
	 */
	protected void setLockOnDemand(boolean show){
		lockOnDemand = show;
	}

	/**
	 * ロック表示が必要かを設定する
	 *
	 * @param show
	 */
	protected void setLockNeeds(boolean show){
		// Writes the static flag shared by all subclass screens, not a field of this instance.
		lockNeeded = show;
	}

	/**
	 * ロック画面を出す条件ならロック画面を表示する
	 *
	 */
	protected boolean showLock(){
		// Returns true only when the lock screen was started. That needs four things: the password
		// feature on, a non-empty stored password text, lockOnDemand on this screen, and the
		// shared lockNeeded set. For example, after the user leaves through the home screen the
		// receiver sets lockNeeded, and the next onResume here starts the lock activity.
		boolean showed = false;
		if(settings.load("password_is_use", false) &&
				settings.load("password_text", "").length() > 0 &&
				lockOnDemand && lockNeeded){
			// Cleared before startActivity, so when this screen or another one resumes behind the
			// lock, its own showLock call finds lockNeeded false and does not start another lock.
			setLockNeeds(false);
			startActivity(IntentCreater.getPasswordLockActivity(this));
			passwordLockShown = true;
			showed = true;
		}else{
			passwordLockShown = false;
		}

		return showed;
	}

	/**
	 * The unregister call sits in a try so that a failure, for example when no receiver was
	 * registered, is only printed and super.onDestroy() still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(moveToBackgroundReceiver);
			moveToBackgroundReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * 次のonStart()は無視する
	 */
	protected void notOnStart(){
		// Makes the next onStart return after super.onStart(), skipping the session start,
		// page-view count and Flurry session for that one start.
		skipNextStart = true;
	}

	/**
	 * Begins the analytics session for this screen. When notOnStart armed the skip, everything
	 * after super.onStart() is skipped once, and the flag is cleared so the following start counts
	 * again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if(skipNextStart){
			skipNextStart = false;
			return;
		}

		// The Fir logger's active flag follows analyticsEnabled each time, so a subclass that
		// changes analyticsEnabled changes Fir logging from its next start.
		logFirUtil.setActiveFlag(analyticsEnabled);

		DebugLog.d(TAG, "onStart");
		// Paired with sessionInactive in onStop; initYSSensBeaconer then counts a page view when a
		// subclass gives a space id.
		SmartSensorClient.sessionActive(getApplicationContext());

		initYSSensBeaconer();

		if(analyticsEnabled){
			FlurryWrap.onStartSession(getApplicationContext());
		}
	}

	/**
	 * The usage events go first and any exception from them is caught, so the backup and
	 * super.onPause() run even when event sending fails.
	 */
	@Override
	protected void onPause() {
		// flurry解析データ送信
		try {
			sendFlurryEventsOnDismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(backupOnPause){
			// Runs on every pause of every screen unless the launch extra turned backupOnPause
			// off.
			BackupUtil.backupToExternal(getApplicationContext());
		}

		super.onPause();
	}

	/**
	 * Ends the sessions started in onStart; it has no skip flag, so it runs on every stop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		SmartSensorClient.sessionInactive(getApplicationContext());

		if(analyticsEnabled){
			FlurryWrap.onEndSession(getApplicationContext());
		}
	}

	/**
	 * Sends the launch events first, then runs the lock check, then re-registers the receiver, and
	 * last re-applies the theme if the saved setting changed while this screen was away.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		//起動元に応じたイベントを送信する
		sendActivationSrcEvent();
		// sendWidgetFlurry sends at most once per instance through widgetEventSent, even though
		// onResume runs on every return to this screen.
		sendWidgetFlurry();
		setAppStartData(); //起動日数のデータ設定

		// showLock always runs first; because of the && short-circuit, the region check and review
		// dialog are reached only when no lock screen was started.
		if(!showLock() && AppUtil.isLocalJPN()){
			// a function that asked for a review (RequestUtil.setReviewAvailableAtAnyInstance) gets it here, in Japan only
			// (the dialog has no buttons elsewhere): request 108
			RequestUtil.showReviewDialog(this);
		}

		// Registers the receiver if this instance still has none, for example when lockOnDemand
		// was false at onCreate and has been set true since; the null check keeps it to one
		// registration.
		setOnMoveToBackgroundAction();

		//設定のテーマと違う場合テーマを適用しなおす
		if(themeIndex != settings.getTheme()){
			themeIndex = settings.getTheme();
			theme = Theme.getTheme(themeIndex);
			applyTheme();
		}

	}

	/**
	 * Per-instance guard, so a widget launch is counted once per screen instance, not on every
	 * resume.
	 */
	private boolean widgetEventSent = false;
	/** Widgetカウント送信処理 */
	private void sendWidgetFlurry(){
		// The guard is set before the code check, so a screen opened with no widget code also
		// stops checking after its first resume.
		if(!widgetEventSent && analyticsEnabled){
			widgetEventSent = true;
			// Every positive code sends widget_app_start. Codes 1, 2, 3 and 20 also send a
			// size-specific Fir event, a size-specific Flurry event and EVENT_APP_START_WIDGET
			// carrying the widget type. Any other positive code sends only the generic Fir event.
			if(widgetSource > 0){
				logFirUtil.accessFir("widget_app_start");
				Map<String, String> m = new HashMap<String, String>();
				switch(widgetSource){
				case 1:
					logFirUtil.accessFir("widget_4x4_app_start");
					FlurryWrap.onEvent("EVENT_WIDGET_ACTION_4x4_START_APP");
					m.put("EVENT_APP_START_WIDGET_PARAM_WIDGET_TYPE", "4x4");
					FlurryWrap.onEvent("EVENT_APP_START_WIDGET", m);
					break;
				case 2:
					logFirUtil.accessFir("widget_4x2_app_start");
					FlurryWrap.onEvent("EVENT_WIDGET_ACTION_4x2_START_APP");
					m.put("EVENT_APP_START_WIDGET_PARAM_WIDGET_TYPE", "4x2");
					FlurryWrap.onEvent("EVENT_APP_START_WIDGET", m);
					break;
				case 3:
					logFirUtil.accessFir("widget_4x1_app_start");
					FlurryWrap.onEvent("EVENT_WIDGET_ACTION_4x1_START_APP");
					m.put("EVENT_APP_START_WIDGET_PARAM_WIDGET_TYPE", "4x1");
					FlurryWrap.onEvent("EVENT_APP_START_WIDGET" , m);
					break;
				case 20:
					logFirUtil.accessFir("widget_4x4_custom_app_start");
					FlurryWrap.onEvent("EVENT_WIDGET_ACTION_4x4_CUSTOM_START_APP");
					m.put("EVENT_APP_START_WIDGET_PARAM_WIDGET_TYPE", "4x4_custom");
					FlurryWrap.onEvent("EVENT_APP_START_WIDGET" , m);
					break;
				}
			}
		}
	}

	/** カラー設定のチュートリアルを表示する */
	public void showColorTutorial(){
		// Opens the how-to screen with tutorial type 4 on Japanese-locale devices and type 2
		// elsewhere, passing -1 as the next class in both cases.
		if(AppUtil.isLocalJPN()){
			openTutorialBase(4, -1);
		}else{
			openTutorialBase(2, -1);
		}
	}

	private void openTutorialBase(int type, int nextClass){
		startActivity(IntentCreater.getHowToIntent(getApplicationContext(), type, 1, nextClass));
	}

	/** Flurry解析送信処理 */
	@SuppressWarnings("deprecation")
	protected void sendFlurryEventsOnDismiss() {
		// Every feature block below uses one PrefUtil key that holds the time of the last send in
		// seconds. doSendFlurryNewUserEvent picks the once-only new-user event,
		// doSendFlurryUserEvent picks the at-most-once-per-day event, and after sending the key is
		// set to the current time. Stored seconds are multiplied by 1000 because both helpers work
		// in milliseconds.
		if(analyticsEnabled){
			Calendar now = Calendar.getInstance();
			long nowUnix = now.getTimeInMillis();
			Settings settings = Settings.getInstance(this);
			PrefUtil prefUtil = new PrefUtil(this);
			WidgetPref pref = new WidgetPref(getApplicationContext());
			// Install time is stored in seconds; when it is missing the default 0 is used, and
			// only a device whose date matches that calendar qualifies for new-user events.
			Calendar setupDate = DateUtil.getCalendar((long)settings.load("initial_activate_date_unix", 0L) * 1000L);
			// Passed as defValue to both helpers: a stored send time of 0 or below, times 1000,
			// means the event was never sent.
			long selectedUnix = 0;


			//前回起動からの経過日数
			if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_last_activate_unix")*1000, selectedUnix)){
				prefUtil.setFlogSendDateUser("flurry_log_last_activate_unix", nowUnix / 1000);
			}else{
				if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_last_activate_unix")*1000), selectedUnix)){


					//app_activate_span
					//前回アクティベート日時
					long lastActivateUnix = prefUtil.getFlogSendDateUser("flurry_log_last_activate_unix");

					if(lastActivateUnix > 0){

						// Example: the last activation was stored three days ago, so date is 3 and
						// EVENT_APP_ACTIVATE_SPAN_DEFAULT goes out with "3", plus the widget or
						// non-widget variant. Values outside 0 to 15999 send nothing, but the
						// timestamp below is still updated.
						int date = DateUtil.getDateDiff(lastActivateUnix * 1000, nowUnix);
						if(16000 > date && date >= 0){
							Map<String, String> m = new HashMap<String, String>();
							m.put("EVENT_APP_ACTIVATE_SPAN_PARAM", String.valueOf(date));
							FlurryWrap.onEvent("EVENT_APP_ACTIVATE_SPAN_DEFAULT", m);


							if(isWidget4x4Set() || isWidget4x2Set() || isWidget4x1Set() || isWidget4x4LightSet()){
								//ウィジェットユーザー
								FlurryWrap.onEvent("EVENT_APP_ACTIVATE_SPAN_WIDGET_USER", m);
							}else{
								//ウィジェット未使用ユーザー
								FlurryWrap.onEvent("EVENT_APP_ACTIVATE_SPAN_NON_WIDGET_USER", m);
							}
						}

					}
					prefUtil.setFlogSendDateUser("flurry_log_last_activate_unix", nowUnix / 1000);
				}
			}

			//google calendar同期セットしているか
			if(isGoogleCalendarSync()){
				if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_sync_calendar_user")*1000, selectedUnix)){
					//日付ユーザー区分発行
					FlurryWrap.onEvent("EVENT_SYNC_CALENDAR_NEW_USER");
					//通常発行
					FlurryWrap.onEvent("EVENT_SYNC_CALENDAR_USER");
					prefUtil.setFlogSendDateUser("flurry_log_sync_calendar_user", nowUnix / 1000);
				}else{
					if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_sync_calendar_user")*1000), selectedUnix)){
						//通常発行
						FlurryWrap.onEvent("EVENT_SYNC_CALENDAR_USER");
						prefUtil.setFlogSendDateUser("flurry_log_sync_calendar_user", nowUnix / 1000);
					}
				}
			}


			//予定に画像表示有効ユーザー
			if(settings.getListPhotoEnabled()){
				// The Fir photo_user event is sent on every pause while images are enabled; only
				// the Flurry events below are limited to once per day.
				logFirUtil.accessFir("photo_user", 1);

				if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_image_user")*1000, selectedUnix)){
					//日付ユーザー区分発行
					FlurryWrap.onEvent("EVENT_SYNC_PHOTO_NEW_USER");
					//通常発行
					FlurryWrap.onEvent("EVENT_SYNC_PHOTO_USER");
					prefUtil.setFlogSendDateUser("flurry_log_image_user", nowUnix / 1000);
				}else{
					if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_image_user")*1000), selectedUnix)){
						//通常発行
						FlurryWrap.onEvent("EVENT_SYNC_PHOTO_USER");
						prefUtil.setFlogSendDateUser("flurry_log_image_user", nowUnix / 1000);
					}
				}

				//当日から直近一週間で画像設定している項目個数
				Calendar tmp = Calendar.getInstance();
				DateUtil.setToFirstOfDay(tmp);
				int count = 0;
				if(!StrUtils.isEmpty(MediaManager.getListCalImagePath(this, tmp))){
					count++;
					logFirUtil.accessFir("photo_exists_today", 1);
				}
				for (int i = 0; i < 6; i++) {
					tmp.add(Calendar.DATE, -1);
					if(!StrUtils.isEmpty(MediaManager.getListCalImagePath(this, tmp))){
						count++;
					}
				}

				if(count > 0){
					logFirUtil.accessFir("photo_exists_past_week", String.valueOf(count), 1);
				}
			}


			//一括通知ユーザー
			if(settings.getReminderType() != 0){

				String reminderLabel = "";
				int type = settings.getReminderType();
				switch(type){
				case 1:
					reminderLabel = "same_day_h10";
					break;
				case 2:
					reminderLabel = "same_day_h9";
					break;
				case 3:
					reminderLabel = "same_day_h8";
					break;
				case 4:
					reminderLabel = "same_day_h7";
					break;
				case 5:
					reminderLabel = "same_day_h6";
					break;
				case 6:
					reminderLabel = "same_day_h5";
					break;
				case 7:
					reminderLabel = "prev_day_h23";
					break;
				case 8:
					reminderLabel = "prev_day_h22";
					break;
				case 9:
					reminderLabel = "prev_day_h21";
					break;
				case 10:
					reminderLabel = "prev_day_h20";
					break;
				case 11:
					reminderLabel = "prev_day_h19";
					break;
				default:
					reminderLabel = "NONE";
					break;
				}

				if(StrUtils.isEmpty(reminderLabel)){
					logFirUtil.accessFir("batch_alarm_user", 1);
				}else{
					logFirUtil.accessFir("batch_alarm_user", reminderLabel, 1);
				}

				// The OR lets the block run on either condition. The same test is repeated below,
				// with the stored time still unchanged, to choose between the new-user and daily
				// events, and the time is stamped only after both are sent.
				if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_batch_alert_user")*1000, selectedUnix)
				||	doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_batch_alert_user")*1000), selectedUnix)){
					Map<String, String> m = new HashMap<String, String>();
					switch(type){
					case 1:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "SAME_DAY_H10");
						break;
					case 2:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "SAME_DAY_H9");
						break;
					case 3:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "SAME_DAY_H8");
						break;
					case 4:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "SAME_DAY_H7");
						break;
					case 5:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "SAME_DAY_H6");
						break;
					case 6:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "SAME_DAY_H5");
						break;
					case 7:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "PREV_DAY_H23");
						break;
					case 8:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "PREV_DAY_H22");
						break;
					case 9:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "PREV_DAY_H21");
						break;
					case 10:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "PREV_DAY_H20");
						break;
					case 11:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "PREV_DAY_H19");
						break;
					default:
						m.put("EVENT_BATCH_ALERT_USER_PARAM", "NONE");
						break;
					}
					if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_batch_alert_user")*1000, selectedUnix)){
						//日付ユーザー区分発行
						FlurryWrap.onEvent("EVENT_BATCH_ALERT_NEW_USER", m);
						//通常発行
						FlurryWrap.onEvent("EVENT_BATCH_ALERT_USER", m);
					}else{
						if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_batch_alert_user")*1000), selectedUnix)){
							//通常発行
							FlurryWrap.onEvent("EVENT_BATCH_ALERT_USER", m);
						}
					}
					prefUtil.setFlogSendDateUser("flurry_log_batch_alert_user", nowUnix / 1000);
				}
			}


			//アラームユーザー
			if(settings.getAlarmTime() != -1){
				if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_alarm_user")*1000, selectedUnix)
				||	doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_alarm_user")*1000), selectedUnix)){
					Map<String, String> m = new HashMap<String, String>();
					switch(settings.getAlarmTime()){
					case 0:
						m.put("EVENT_ALARM_USER_PARAM", "JUST");
						break;
					case 5*1000*60:
						m.put("EVENT_ALARM_USER_PARAM", "M5_BEFORE");
						break;
					case 10*1000*60:
						m.put("EVENT_ALARM_USER_PARAM", "M10_BEFORE");
						break;
					case 20*1000*60:
						m.put("EVENT_ALARM_USER_PARAM", "M20_BEFORE");
						break;
					case 30*1000*60:
						m.put("EVENT_ALARM_USER_PARAM", "M30_BEFORE");
						break;
					case 1*1000*60*60:
						m.put("EVENT_ALARM_USER_PARAM", "H1_BEFORE");
						break;
					case 2*1000*60*60:
						m.put("EVENT_ALARM_USER_PARAM", "H2_BEFORE");
						break;
					case 3*1000*60*60:
						m.put("EVENT_ALARM_USER_PARAM", "H3_BEFORE");
						break;
					case 6*1000*60*60:
						m.put("EVENT_ALARM_USER_PARAM", "H6_BEFORE");
						break;
					case 24*1000*60*60:
						m.put("EVENT_ALARM_USER_PARAM", "PREV_DAY");
						break;
					default:
						m.put("EVENT_ALARM_USER_PARAM", "NONE");
						break;
					}


					if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_alarm_user")*1000, selectedUnix)){
						//日付ユーザー区分発行
						FlurryWrap.onEvent("EVENT_ALARM_NEW_USER", m);
						//通常発行
						FlurryWrap.onEvent("EVENT_ALARM_USER", m);
					}else{
						if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_alarm_user")*1000), selectedUnix)){
							//通常発行
							FlurryWrap.onEvent("EVENT_ALARM_USER", m);
						}
					}
					prefUtil.setFlogSendDateUser("flurry_log_alarm_user", nowUnix / 1000);
				}
			}


			//パスワードユーザー
			if(settings.load("password_is_use", false)){

				// Sent on every pause while the password is enabled; unlike showLock, this check
				// does not need a stored password text.
				logFirUtil.accessFir("password_user", 1);

				if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_password_user")*1000, selectedUnix)){
					//日付ユーザー区分発行
					FlurryWrap.onEvent("EVENT_PASSWORD_NEW_USER");
					//通常発行
					FlurryWrap.onEvent("EVENT_PASSWORD_USER");
					prefUtil.setFlogSendDateUser("flurry_log_password_user", nowUnix / 1000);
				}else{
					if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_password_user")*1000), selectedUnix)){
						//通常発行
						FlurryWrap.onEvent("EVENT_PASSWORD_USER");
						prefUtil.setFlogSendDateUser("flurry_log_password_user", nowUnix / 1000);
					}
				}
			}

			//日記をつけたことがあるユーザー
			{
				// Asks DiaryDao twice for the previous diary id from today's year, month (+1
				// because Calendar months start at 0) and day. has becomes true only when the
				// second pass also gets an id and a date. u keeps the last date found, and
				// diary_user is logged when DateUtil.getDateDiff(now, u) is at most 30.
				int prevLoopCount = 2;
				long prevDiaryId = 0L;
				long u = 0L;
				boolean has = false;
				for (int i = 0; i < prevLoopCount; i++) {
					prevDiaryId = diaryDao.getPrevDiaryId(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
					if(prevDiaryId == -1L){
						break;
					}
					u = diaryDao.getDiaryDateMillis(prevDiaryId);
					if(u == -1L){
						break;
					}else if(i >= 1){
						has =  true;
					}
				}
				if(has && DateUtil.getDateDiff(now.getTimeInMillis(), u) <= 30){
					logFirUtil.accessFir("diary_user", 1);
				}
			}

			//天気を使用しているユーザー
			if(AppUtil.isLocalJPN()){
				String weatherPref = settings.load("weather_code", "");
				if(weatherPref != null && !"".equals(weatherPref) && settings.load("weather_is_use", false)){
					logFirUtil.accessFir("weather_user", 1);

					if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_weather_user")*1000, selectedUnix)){
						//日付ユーザー区分発行
						FlurryWrap.onEvent("EVENT_WEATHER_NEW_USER");
						//通常発行
						FlurryWrap.onEvent("EVENT_WEATHER_USER");
						prefUtil.setFlogSendDateUser("flurry_log_weather_user", nowUnix / 1000);
					}else{
						if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_weather_user")*1000), selectedUnix)){
							//通常発行
							FlurryWrap.onEvent("EVENT_WEATHER_USER");
							prefUtil.setFlogSendDateUser("flurry_log_weather_user", nowUnix / 1000);
						}
					}
				}
			}


			//グーグルカレンダー同期時のアラームの設定状態を計測する
			if(settings.load("alarm_root_google_calendar_alarm_is_use", true)){

				if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_sync_alarm_user")*1000, selectedUnix)){
					//日付ユーザー区分発行
					FlurryWrap.onEvent("EVENT_SYNC_ALARM_NEW_USER");
					//通常発行
					FlurryWrap.onEvent("EVENT_SYNC_ALARM_USER");
					prefUtil.setFlogSendDateUser("flurry_log_sync_alarm_user", nowUnix / 1000);
				}else{
					if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_sync_alarm_user")*1000), selectedUnix)){
						//通常発行
						FlurryWrap.onEvent("EVENT_SYNC_ALARM_USER");
						prefUtil.setFlogSendDateUser("flurry_log_sync_alarm_user", nowUnix / 1000);
					}
				}
			}


			//テーマユーザー
			switch(this.settings.getTheme()){
			case 0:
				logFirUtil.accessFir("theme_user", "pastel_pink", 1);
				break;
			case 1:
				logFirUtil.accessFir("theme_user", "bitter_pinky", 1);
				break;
			case 2:
				logFirUtil.accessFir("theme_user", "classic", 1);
				break;
			}

			// Theme indexes other than 0, 1 and 2 leave the map empty, so no Flurry event goes
			// out, but the stored send time is still written.
			if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_theme_user")*1000, selectedUnix)){
				Map<String, String> m = new HashMap<String, String>();
				switch(this.settings.getTheme()){
				case 0:
					m.put("EVENT_THEME_PARAM", "PASTEL_PINK");
					break;
				case 1:
					m.put("EVENT_THEME_PARAM", "BITTER_PINKY");
					break;
				case 2:
					m.put("EVENT_THEME_PARAM", "CLASSIC");
					break;
				}
				if(m != null && !m.isEmpty()){
					FlurryWrap.onEvent("EVENT_THEME_USER", m);
					//日付ユーザー区分発行
					FlurryWrap.onEvent("EVENT_THEME_NEW_USER", m);
				}
				prefUtil.setFlogSendDateUser("flurry_log_theme_user", nowUnix / 1000);
			}else{
				if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_theme_user")*1000), selectedUnix)){
					Map<String, String> m = new HashMap<String, String>();
					switch(this.settings.getTheme()){
					case 0:
						m.put("EVENT_THEME_PARAM", "PASTEL_PINK");
						break;
					case 1:
						m.put("EVENT_THEME_PARAM", "BITTER_PINKY");
						break;
					case 2:
						m.put("EVENT_THEME_PARAM", "CLASSIC");
						break;
					}
					if(m != null && !m.isEmpty()){
						FlurryWrap.onEvent("EVENT_THEME_USER", m);
					}
					prefUtil.setFlogSendDateUser("flurry_log_theme_user", nowUnix / 1000);
				}
			}


			//コンテンツボード表示設定ユーザー
			if(1 == settings.load("content_board_show_setting", 0)){
				if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_history_schedule_user")*1000, selectedUnix)){
					//日付ユーザー区分発行
					FlurryWrap.onEvent("EVENT_HISTORY_SCHEDULE_NEW_USER");
					//通常発行
					FlurryWrap.onEvent("EVENT_HISTORY_SCHEDULE_USER");
					prefUtil.setFlogSendDateUser("flurry_log_history_schedule_user", nowUnix / 1000);
				}else{
					if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_history_schedule_user")*1000), selectedUnix)){
						//通常発行
						FlurryWrap.onEvent("EVENT_HISTORY_SCHEDULE_USER");
						prefUtil.setFlogSendDateUser("flurry_log_history_schedule_user", nowUnix / 1000);
					}
				}
			}

			/** 通知バー機能有効ユーザー */
			if(settings.load("notification_bar_is_use", false)){
				// The Fir event goes out on every pause while the notification bar is on; the
				// Flurry events below are limited to once per day.
				logFirUtil.accessFir("notification_bar_user", 1);
				if(doSendFlurryNewUserEvent(now, setupDate, prefUtil.getFlogSendDateUser("flurry_log_notification_user")*1000, selectedUnix)){
					//日付ユーザー区分発行
					FlurryWrap.onEvent("EVENT_NOTIFICATION_NEW_USER");
					//通常発行
					FlurryWrap.onEvent("EVENT_NOTIFICATOIN_USER");
					prefUtil.setFlogSendDateUser("flurry_log_notification_user", nowUnix / 1000);
				}else{
					if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_notification_user")*1000), selectedUnix)){
						//通常発行
						FlurryWrap.onEvent("EVENT_NOTIFICATOIN_USER");
						prefUtil.setFlogSendDateUser("flurry_log_notification_user", nowUnix / 1000);
					}
				}
			}

			/** メモに内容が一文字でもあるか */
			String note = new NoteDao(this).getGlobalMemoBody();
			// Counts as a note user when the global memo has at least one character; a null body
			// counts as none.
			if(note != null && note.length() > 0){
				logFirUtil.accessFir("note_user", 1);
			}


			//ウィジェット設定の解析送信
			new WidgetPref(this).WidgetFlurrySend();

			
			//ウィジェットユーザー
			boolean is4x4Set = isWidget4x4Set();
			boolean is4x2Set = isWidget4x2Set();
			boolean is4x1Set = isWidget4x1Set();
			boolean is4x4CustomSet = isWidget4x4LightSet();
			// The four isWidget*Set checks are run once here, and their results are reused for the
			// per-size blocks and for the widget_set_user parameter further down.
			if(is4x4Set || is4x2Set || is4x1Set || is4x4CustomSet){
				logFirUtil.accessFir("widget_user", 1);
				long widget4x4Unix = prefUtil.getFlogSendDateUser("flurry_log_widget_4x4_user");
				long widget4x2Unix = prefUtil.getFlogSendDateUser("flurry_log_widget_4x2_user");
				long widget4x1Unix = prefUtil.getFlogSendDateUser("flurry_log_widget_4x1_user");
				long widget4x4CustomUnix = prefUtil.getFlogSendDateUser("flurry_log_widget_4x4_custom_user");
				// The generic widget event uses the latest of the four per-size send times. For
				// stored seconds 0, 1000, 0 and 500, latestWidgetUnix is 1000. This block writes
				// no key of its own; the per-size blocks below update the times it reads.
				long latestWidgetUnix = widget4x4Unix > widget4x2Unix ? widget4x4Unix : widget4x2Unix;
				latestWidgetUnix = widget4x1Unix > latestWidgetUnix ? widget4x1Unix : latestWidgetUnix;
				latestWidgetUnix = widget4x4CustomUnix > latestWidgetUnix ? widget4x4CustomUnix : latestWidgetUnix;
				if(doSendFlurryNewUserEvent(now, setupDate, latestWidgetUnix*1000, selectedUnix)){
					//日付ユーザー区分発行
					FlurryWrap.onEvent("EVENT_WIDGET_NEW_USER");
					//通常発行
					int spanDate=pref.getWidgetSetSpanDate();
					if(spanDate>=0){
						Map<String, String> m = new HashMap<String, String>();
						m.put("EVENT_WIDGET_USER_SPAN_PARAM", String.valueOf(spanDate));
						FlurryWrap.onEvent("EVENT_WIDGET_USER",m);
					}else{
						FlurryWrap.onEvent("EVENT_WIDGET_USER");
					}
					
				}else{
					if(doSendFlurryUserEvent(now, DateUtil.getCalendar(latestWidgetUnix*1000), selectedUnix)){
						//通常発行
						int spanDate=pref.getWidgetSetSpanDate();
						if(spanDate>=0){
							Map<String, String> m = new HashMap<String, String>();
							m.put("EVENT_WIDGET_USER_SPAN_PARAM", String.valueOf(spanDate));
							FlurryWrap.onEvent("EVENT_WIDGET_USER",m);
						}else{
							FlurryWrap.onEvent("EVENT_WIDGET_USER");
						}
						
					}
				}
				
				//４×１：ウィジェットユーザー
				if(is4x1Set){
					logFirUtil.accessFir("widget_4x1_user", 1);
					if(doSendFlurryNewUserEvent(now, setupDate, widget4x1Unix*1000, selectedUnix)){
						//日付ユーザー区分発行
						FlurryWrap.onEvent("EVENT_WIDGET_4x1_NEW_USER");
						//通常発行
						int spanDate=pref.getWidgetSetSpanDate("event_widget_4x1_set_unix",
								"event_widget_4x1_disuse_unix", "event_widget_4x1_disuse_span_unix");
						if(spanDate>=0){
							Map<String, String> m = new HashMap<String, String>();
							m.put("EVENT_WIDGET_USER_SPAN_PARAM", String.valueOf(spanDate));
							FlurryWrap.onEvent("EVENT_WIDGET_4x1_USER",m);
						}else{
							FlurryWrap.onEvent("EVENT_WIDGET_4x1_USER");
						}
						
						prefUtil.setFlogSendDateUser("flurry_log_widget_4x1_user", nowUnix / 1000);
					}else{
						if(doSendFlurryUserEvent(now, DateUtil.getCalendar(widget4x1Unix*1000), selectedUnix)){
							//通常発行
							int spanDate=pref.getWidgetSetSpanDate("event_widget_4x1_set_unix",
									"event_widget_4x1_disuse_unix", "event_widget_4x1_disuse_span_unix");
							if(spanDate>=0){
								Map<String, String> m = new HashMap<String, String>();
								m.put("EVENT_WIDGET_USER_SPAN_PARAM", String.valueOf(spanDate));
								FlurryWrap.onEvent("EVENT_WIDGET_4x1_USER",m);
							}else{
								FlurryWrap.onEvent("EVENT_WIDGET_4x1_USER");
							}
							
							prefUtil.setFlogSendDateUser("flurry_log_widget_4x1_user", nowUnix / 1000);
						}
					}
				}
				
				//４×４：ウィジェットユーザー
				if(is4x4Set){
					logFirUtil.accessFir("widget_4x4_user", 1);
					if(doSendFlurryNewUserEvent(now, setupDate, widget4x4Unix*1000, selectedUnix)){
						//日付ユーザー区分発行
						FlurryWrap.onEvent("EVENT_WIDGET_4x4_NEW_USER");
						//通常発行
						int spanDate=pref.getWidgetSetSpanDate("event_widget_4x4_set_unix",
								"event_widget_4x4_disuse_unix", "event_widget_4x4_disuse_span_unix");
						if(spanDate>=0){
							Map<String, String> m = new HashMap<String, String>();
							m.put("EVENT_WIDGET_USER_SPAN_PARAM", String.valueOf(spanDate));
							FlurryWrap.onEvent("EVENT_WIDGET_4x4_USER",m);
						}else{
							FlurryWrap.onEvent("EVENT_WIDGET_4x4_USER");
						}
						
						prefUtil.setFlogSendDateUser("flurry_log_widget_4x4_user", nowUnix / 1000);
					}else{
						if(doSendFlurryUserEvent(now, DateUtil.getCalendar(widget4x4Unix*1000), selectedUnix)){
							//通常発行
							int spanDate=pref.getWidgetSetSpanDate("event_widget_4x4_set_unix",
									"event_widget_4x4_disuse_unix", "event_widget_4x4_disuse_span_unix");
							if(spanDate>=0){
								Map<String, String> m = new HashMap<String, String>();
								m.put("EVENT_WIDGET_USER_SPAN_PARAM", String.valueOf(spanDate));
								FlurryWrap.onEvent("EVENT_WIDGET_4x4_USER",m);
							}else{
								FlurryWrap.onEvent("EVENT_WIDGET_4x4_USER");
							}
							prefUtil.setFlogSendDateUser("flurry_log_widget_4x4_user", nowUnix / 1000);
						}
					}
				}
				
				//４×４カスタム：ウィジェットユーザー
				if(is4x4CustomSet){
					logFirUtil.accessFir("widget_4x4_custom_user", 1);
					if(doSendFlurryNewUserEvent(now, setupDate, widget4x4CustomUnix*1000, selectedUnix)){
						//日付ユーザー区分発行
						Map<String, String> event = new HashMap<String, String>();

						//PARAM_BG_COLOR背景色
						int bgColor = this.settings.load("widget_4x4_light_background_color", -1);
						int bgIndex = WidgetColorSettingActivity.getBGColorIndex(bgColor);
						if(bgIndex >= 0){
							event.put("PARAM_BG_COLOR", bgIndex + ":" + Integer.toHexString(bgColor));
						}

						//背景色の透明度
						int alpha = this.settings.load("widget_4x4_light_background_color_alpha", 102);
						if(alpha <= 20){
							event.put("PARAM_BG_TRANSPARENCY", "0 ~ 20");
						}else if(alpha <= 40){
							event.put("PARAM_BG_TRANSPARENCY", "21 ~ 40");
						}else if(alpha <= 60){
							event.put("PARAM_BG_TRANSPARENCY", "41 ~ 60");
						}else if(alpha <= 80){
							event.put("PARAM_BG_TRANSPARENCY", "61 ~ 80");
						}else if(alpha <= 100){
							event.put("PARAM_BG_TRANSPARENCY", "81 ~ 100");
						}else if(alpha <= 120){
							event.put("PARAM_BG_TRANSPARENCY", "101 ~ 120");
						}else if(alpha <= 140){
							event.put("PARAM_BG_TRANSPARENCY", "121 ~ 140");
						}else if(alpha <= 160){
							event.put("PARAM_BG_TRANSPARENCY", "141 ~ 160");
						}else if(alpha <= 180){
							event.put("PARAM_BG_TRANSPARENCY", "161 ~ 180");
						}else if(alpha <= 200){
							event.put("PARAM_BG_TRANSPARENCY", "181 ~ 200");
						}else if(alpha <= 220){
							event.put("PARAM_BG_TRANSPARENCY", "201 ~ 220");
						}else if(alpha <= 240){
							event.put("PARAM_BG_TRANSPARENCY", "221 ~ 240");
						}else{
							event.put("PARAM_BG_TRANSPARENCY", "241 ~ 255");
						}


						//平日
						int weekDayColor = this.settings.load("widget_4x4_light_text_basic_color", -16777216);
						// Each text colour is sent as its getTextColorIndex result, a colon, and
						// Integer.toHexString of the colour int.
						event.put("PARAM_TEXT_WEEKDAY_COLOR", WidgetColorSettingActivity.getTextColorIndex(weekDayColor) + ":" + Integer.toHexString(weekDayColor));

						//土曜
						int saturdayColor = this.settings.load("widget_4x4_light_text_saturday_color", WidgetSettingActivityDialog.DEFAULT_SATURDAY_COLOR);
						event.put("PARAM_TEXT_SATURDAY_COLOR", WidgetColorSettingActivity.getTextColorIndex(saturdayColor) + ":" + Integer.toHexString(saturdayColor));

						//日曜
						int sundayColor = this.settings.load("widget_4x4_light_text_sunday_color", WidgetSettingActivityDialog.DEFAULT_SUNDAY_COLOR);
						event.put("PARAM_TEXT_HOLIDAY_COLOR", WidgetColorSettingActivity.getTextColorIndex(sundayColor) + ":" + Integer.toHexString(sundayColor));


						int spanDate=pref.getWidgetSetSpanDate("event_widget_4x4_light_set_unix",
								"event_widget_4x4_light_disuse_unix", "event_widget_4x4_light_disuse_span_unix");
						if(spanDate>=0){
							event.put("EVENT_WIDGET_USER_SPAN_PARAM", String.valueOf(spanDate));
						}

						// On the new-user day the colour and span parameters go on the new-user
						// event and the plain user event carries none; on later days the daily
						// branch attaches them to EVENT_WIDGET_4x4_CUSTOM_USER.
						FlurryWrap.onEvent("EVENT_WIDGET_4x4_CUSTOM_NEW_USER", event);

						//通常発行
						FlurryWrap.onEvent("EVENT_WIDGET_4x4_CUSTOM_USER");
						prefUtil.setFlogSendDateUser("flurry_log_widget_4x4_custom_user", nowUnix / 1000);
					}else{
						if(doSendFlurryUserEvent(now, DateUtil.getCalendar(widget4x4CustomUnix*1000), selectedUnix)){

							Map<String, String> event = new HashMap<String, String>();

							//PARAM_BG_COLOR背景色
							int bgColor = this.settings.load("widget_4x4_light_background_color", -1);
							int bgIndex = WidgetColorSettingActivity.getBGColorIndex(bgColor);
							if(bgIndex >= 0){
								event.put("PARAM_BG_COLOR", bgIndex + ":" + Integer.toHexString(bgColor));
							}

							//背景色の透明度
							int alpha = this.settings.load("widget_4x4_light_background_color_alpha", 102);
							if(alpha <= 20){
								event.put("PARAM_BG_TRANSPARENCY", "0 ~ 20");
							}else if(alpha <= 40){
								event.put("PARAM_BG_TRANSPARENCY", "21 ~ 40");
							}else if(alpha <= 60){
								event.put("PARAM_BG_TRANSPARENCY", "41 ~ 60");
							}else if(alpha <= 80){
								event.put("PARAM_BG_TRANSPARENCY", "61 ~ 80");
							}else if(alpha <= 100){
								event.put("PARAM_BG_TRANSPARENCY", "81 ~ 100");
							}else if(alpha <= 120){
								event.put("PARAM_BG_TRANSPARENCY", "101 ~ 120");
							}else if(alpha <= 140){
								event.put("PARAM_BG_TRANSPARENCY", "121 ~ 140");
							}else if(alpha <= 160){
								event.put("PARAM_BG_TRANSPARENCY", "141 ~ 160");
							}else if(alpha <= 180){
								event.put("PARAM_BG_TRANSPARENCY", "161 ~ 180");
							}else if(alpha <= 200){
								event.put("PARAM_BG_TRANSPARENCY", "181 ~ 200");
							}else if(alpha <= 220){
								event.put("PARAM_BG_TRANSPARENCY", "201 ~ 220");
							}else if(alpha <= 240){
								event.put("PARAM_BG_TRANSPARENCY", "221 ~ 240");
							}else{
								event.put("PARAM_BG_TRANSPARENCY", "241 ~ 255");
							}


							//平日
							int weekDayColor = this.settings.load("widget_4x4_light_text_basic_color", -16777216);
							event.put("PARAM_TEXT_WEEKDAY_COLOR", WidgetColorSettingActivity.getTextColorIndex(weekDayColor) + ":" + Integer.toHexString(weekDayColor));

							//土曜
							int saturdayColor = this.settings.load("widget_4x4_light_text_saturday_color", WidgetSettingActivityDialog.DEFAULT_SATURDAY_COLOR);
							event.put("PARAM_TEXT_SATURDAY_COLOR", WidgetColorSettingActivity.getTextColorIndex(saturdayColor) + ":" + Integer.toHexString(saturdayColor));

							//日曜
							int sundayColor = this.settings.load("widget_4x4_light_text_sunday_color", WidgetSettingActivityDialog.DEFAULT_SUNDAY_COLOR);
							event.put("PARAM_TEXT_HOLIDAY_COLOR", WidgetColorSettingActivity.getTextColorIndex(sundayColor) + ":" + Integer.toHexString(sundayColor));


							int spanDate = pref.getWidgetSetSpanDate("event_widget_4x4_light_set_unix",
									"event_widget_4x4_light_disuse_unix", "event_widget_4x4_light_disuse_span_unix");
							if(spanDate >= 0){
								event.put("EVENT_WIDGET_USER_SPAN_PARAM", String.valueOf(spanDate));
							}

							//通常発行
							FlurryWrap.onEvent("EVENT_WIDGET_4x4_CUSTOM_USER", event);
							prefUtil.setFlogSendDateUser("flurry_log_widget_4x4_custom_user", nowUnix / 1000);
						}
					}
				}
				
				//４×２：ウィジェットユーザー
				if(is4x2Set){
					logFirUtil.accessFir("widget_4x2_user", 1);
					if(doSendFlurryNewUserEvent(now, setupDate, widget4x2Unix*1000, selectedUnix)){
						//日付ユーザー区分発行
						FlurryWrap.onEvent("EVENT_WIDGET_4x2_NEW_USER");
						//通常発行
						int spanDate=pref.getWidgetSetSpanDate("event_widget_4x2_set_unix",
								"event_widget_4x2_disuse_unix", "event_widget_4x2_disuse_span_unix");
						if(spanDate>=0){
							Map<String, String> m = new HashMap<String, String>();
							m.put("EVENT_WIDGET_USER_SPAN_PARAM", String.valueOf(spanDate));
							FlurryWrap.onEvent("EVENT_WIDGET_4x2_USER",m);
						}else{
							FlurryWrap.onEvent("EVENT_WIDGET_4x2_USER");
						}
						
						FlurryWrap.onEvent("EVENT_WIDGET_4x2_USER");
						
						// The three 4x2 options (weather, weather banner, memo) come from
						// WidgetPref flags; each enabled option adds its own new-user and user
						// events.
						if(pref.getPreferenceBoolean("event_widget_4x2_weather_user", false)){
							FlurryWrap.onEvent("EVENT_WIDGET_4x2_WEATHER_NEW_USER");
							FlurryWrap.onEvent("EVENT_WIDGET_4x2_WEATHER_USER");
						}
						if(pref.getPreferenceBoolean("event_widget_4x2_weather_banner_user", false)){
							FlurryWrap.onEvent("EVENT_WIDGET_4x2_WEATHER_BANNER_NEW_USER");
							FlurryWrap.onEvent("EVENT_WIDGET_4x2_WEATHER_BANNER_USER");
						}
						if(pref.getPreferenceBoolean("event_widget_4x2_memo_user", false)){
							FlurryWrap.onEvent("EVENT_WIDGET_4x2_MEMO_NEW_USER");
							FlurryWrap.onEvent("EVENT_WIDGET_4x2_MEMO_USER");
						}
						prefUtil.setFlogSendDateUser("flurry_log_widget_4x2_user", nowUnix / 1000);
					}else{
						if(doSendFlurryUserEvent(now, DateUtil.getCalendar(widget4x2Unix*1000), selectedUnix)){
							//通常発行
							int spanDate=pref.getWidgetSetSpanDate("event_widget_4x2_set_unix",
									"event_widget_4x2_disuse_unix", "event_widget_4x2_disuse_span_unix");
							if(spanDate>=0){
								Map<String, String> m = new HashMap<String, String>();
								m.put("EVENT_WIDGET_USER_SPAN_PARAM", String.valueOf(spanDate));
								FlurryWrap.onEvent("EVENT_WIDGET_4x2_USER",m);
							}else{
								FlurryWrap.onEvent("EVENT_WIDGET_4x2_USER");
							}
							
							if(pref.getPreferenceBoolean("event_widget_4x2_weather_user", false)){
								FlurryWrap.onEvent("EVENT_WIDGET_4x2_WEATHER_USER");
							}
							if(pref.getPreferenceBoolean("event_widget_4x2_weather_banner_user", false)){
								FlurryWrap.onEvent("EVENT_WIDGET_4x2_WEATHER_BANNER_USER");
							}
							if(pref.getPreferenceBoolean("event_widget_4x2_memo_user", false)){
								FlurryWrap.onEvent("EVENT_WIDGET_4x2_MEMO_USER");
							}
							prefUtil.setFlogSendDateUser("flurry_log_widget_4x2_user", nowUnix / 1000);
						}
					}
				}
			}
			
			
			
			//・widget利用新規ユーザー
			if(pref.getPreferenceBoolean("EVENT_WIDGET_USER_NEW", false)){
				pref.setPreferenceBoolean("EVENT_WIDGET_USER_NEW", false);
				FlurryWrap.onEvent("EVENT_WIDGET_USER_NEW");
			}
			//・4x4のみ最初の1日利用ユーザー
			if(pref.getPreferenceBoolean("EVENT_WIDGET_4x4_FIRST_DAY_USER_NEW", false)){
				pref.setPreferenceBoolean("EVENT_WIDGET_4x4_FIRST_DAY_USER_NEW", false);
				FlurryWrap.onEvent("EVENT_WIDGET_4x4_FIRST_DAY_USER_NEW");
			}
			//・4x2のみ最初の1日利用ユーザー
			if(pref.getPreferenceBoolean("EVENT_WIDGET_4x2_FIRST_DAY_USER_NEW", false)){
				pref.setPreferenceBoolean("EVENT_WIDGET_4x2_FIRST_DAY_USER_NEW", false);
				FlurryWrap.onEvent("EVENT_WIDGET_4x2_FIRST_DAY_USER_NEW");
			}
			//・4x4利用新規ユーザー
			if(pref.getPreferenceBoolean("EVENT_WIDGET_4x4_USER_NEW", false)){
				pref.setPreferenceBoolean("EVENT_WIDGET_4x4_USER_NEW", false);
				FlurryWrap.onEvent("EVENT_WIDGET_4x4_USER_NEW");
			}
			//・4x2利用新規ユーザー
			if(pref.getPreferenceBoolean("EVENT_WIDGET_4x2_USER_NEW", false)){
				pref.setPreferenceBoolean("EVENT_WIDGET_4x2_USER_NEW", false);
				FlurryWrap.onEvent("EVENT_WIDGET_4x2_USER_NEW");
			}
			//・バナーかつ４×４：ＷＩＤＧＥＴユーザー
			if(pref.getPreferenceBoolean("EVENT_BANNER_WIDGET_4x4_USER", false)){
				pref.setPreferenceBoolean("EVENT_BANNER_WIDGET_4x4_USER", false);
				FlurryWrap.onEvent("EVENT_BANNER_WIDGET_4x4_USER");
			}
			//・バナーかつ４×４
			if(pref.getPreferenceBoolean("EVENT_BANNER_WIDGET_4x4_4x4USER", false)){
				pref.setPreferenceBoolean("EVENT_BANNER_WIDGET_4x4_4x4USER", false);
				FlurryWrap.onEvent("EVENT_BANNER_WIDGET_4x4_4x4USER");
			}
			//・バナーかつ４×２
			if(pref.getPreferenceBoolean("EVENT_BANNER_WIDGET_4x4_4x2USER", false)){
				pref.setPreferenceBoolean("EVENT_BANNER_WIDGET_4x4_4x2USER", false);
				FlurryWrap.onEvent("EVENT_BANNER_WIDGET_4x4_4x2USER");
			}
			
			//過去にウィジェットセット経験あるか
			if(pref.getPreferenceLong("event_widget_set_count", 0L)>0){

				//「widget_set_user」 日付ごとに1回のみ送信
				if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_widget_set_user")*1000), selectedUnix)){
					Map<String, String> event = new HashMap<String, String>();
					// CurrentUser is chosen when a 4x1, 4x2 or 4x4 widget is placed;
					// is4x4CustomSet is not part of this test.
					if(is4x1Set || is4x2Set || is4x4Set){
						//CurrentUser・・・現ユーザー
						event.put("EVENT_WIDGET_SET_USER_PARAM", "CurrentUser");
					}else{
						//PrevUser・・・前回利用ユーザー
						event.put("EVENT_WIDGET_SET_USER_PARAM", "PrevUser");
					}

					FlurryWrap.onEvent("EVENT_WIDGET_SET_USER", event);
					prefUtil.setFlogSendDateUser("flurry_log_widget_set_user", nowUnix / 1000);
				}


				//「widget_disuse_span」 ウィジェットを外した場合のみ発行
				int spanDate=pref.getWidgetRemoveSpanDate();
				if(spanDate>=0){
					//日付チェック
					if(doSendFlurryUserEvent(now, DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_widget_remove_span")*1000), selectedUnix)){
						Map<String, String> event = new HashMap<String, String>();
						event.put("EVENT_WIDGET_DISUSE_SPAN_PARAM", String.valueOf(spanDate));
						FlurryWrap.onEvent("EVENT_WIDGET_DISUSE_SPAN", event);
						prefUtil.setFlogSendDateUser("flurry_log_widget_remove_span", nowUnix / 1000);
						// The span goes into a Fir bucket: for example 0 gives "0", 4 gives "5",
						// 10 gives "28" and 30 gives "over_29".
						if(spanDate<=0){
							//０日
							logFirUtil.accessFir("widget_disuse", "0", 1);
						}else if(spanDate<=1){
							//１日
							logFirUtil.accessFir("widget_disuse", "1", 1);
						}else if(spanDate<=3){
							//２日～３日
							logFirUtil.accessFir("widget_disuse", "3", 1);
						}else if(spanDate<=5){
							//４日～５日
							logFirUtil.accessFir("widget_disuse", "5", 1);
						}else if(spanDate<=7){
							//６日～７日
							logFirUtil.accessFir("widget_disuse", "7", 1);
						}else if(spanDate<=28){
							//８日～４週
							logFirUtil.accessFir("widget_disuse", "28", 1);
						}else{
							//４週以上
							logFirUtil.accessFir("widget_disuse", "over_29", 1);
						}
						// Resetting the span after sending means the same removal is not reported
						// again on later pauses.
						pref.resetWidgetRemoveSpan();
					}
				}
			}
			
			

		}
	}

	/**
	 * Googleカレンダーのうち表示設定されているものがあるか
	 * @return
	 */
	private boolean isGoogleCalendarSync() {
		// True when any Google calendar that GoogleCalendarsDao returns is set to be displayed; a
		// null list or any exception gives false.
		boolean ret = false;
		try {
			GoogleCalendarsDao dao = new GoogleCalendarsDao(this);
			CalendarInfoHolder[] list = dao.getGlobalCalendar();
			if(list != null){
				Settings settings = Settings.getInstance(this);
				if(list != null){
					for (int i = 0; i < list.length; i++) {
						if(settings.isDisplayCalendar(list[i].calendarId)){
							ret =  true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * ウィジェットがセットされいるかを返す
	 * @return true:1つでもセットされている false:ウィジェットセットされていない
	 */
	protected boolean isWidget4x4Set(){
		// Asks AppWidgetManager for the ids placed for this provider; true when at least one 4x4
		// widget is on the home screen.
		boolean ret = false;
		ComponentName name = new ComponentName(
				getApplicationContext(), CalendarWidget4x4Provider.class
				);
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
    	int[] ids = manager.getAppWidgetIds(name);
    	if(ids != null && ids.length > 0){
    		ret = true;
    	}
		return ret;
	}

	/**
	 * ウィジェットがセットされいるかを返す
	 * @return true:1つでもセットされている false:ウィジェットセットされていない
	 */
	protected boolean isWidget4x4LightSet(){
		// Same check for the light 4x4 provider, which the analytics above report as the 4x4
		// custom widget.
		boolean ret = false;
		ComponentName name = new ComponentName(
				getApplicationContext(), CalendarWidget4x4ProviderLight.class
		);
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = manager.getAppWidgetIds(name);
		if(ids != null && ids.length > 0){
			ret = true;
		}
		return ret;
	}

	/**
	 * ウィジェットがセットされいるかを返す
	 * @return true:1つでもセットされている false:ウィジェットセットされていない
	 */
	protected boolean isWidget4x2Set(){
		// Same check for the 4x2 provider.
		boolean ret = false;
		ComponentName name = new ComponentName(
				getApplicationContext(), CalendarWidget4x2Provider.class
				);
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
    	int[] ids = manager.getAppWidgetIds(name);
    	if(ids != null && ids.length > 0){
    		ret = true;
    	}
    	return ret;
	}

	/**
	 * ウィジェットがセットされいるかを返す
	 * @return true:1つでもセットされている false:ウィジェットセットされていない
	 */
	protected boolean isWidget4x1Set(){
		// Same check for the 4x1 provider.
		boolean ret = false;
		ComponentName name = new ComponentName(
				getApplicationContext(), CalendarWidget4x1Provider.class
				);
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
    	int[] ids = manager.getAppWidgetIds(name);
    	if(ids != null && ids.length > 0){
    		ret = true;
    	}
    	return ret;
	}

	/**
	 * 新規ユーザーとして送信するかの判定
	 * 未送信で、かつ本日が登録日と同じ日付なら送信する
	 *
	 * @param today 本日
	 * @param installDate 登録日(設定から取得)
	 * @param selectedValue 前回送信日時
	 * @param defValue 未送信を表す値
	 * @return
	 */
	protected boolean doSendFlurryNewUserEvent(Calendar today, Calendar installDate, long selectedValue, long defValue){
		// True only when the event was never sent (selectedValue at or below defValue) and today
		// is the install date. Example: with nothing stored, selectedValue is 0, 0 is at most 0,
		// and the event is sent only if today matches setupDate.
		boolean ret = false;
		if(selectedValue <= defValue){
			if(DateUtil.isSameDate(today, installDate)){
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * カウントするかどうかを判定する(同じ日付内ならカウントしない)
	 * @param today 本日
	 * @param selectedDate 前回送信日
	 * @param defValue 未送信を表す値
	 * @return true:送信する false:送信しない
	 */
	protected boolean doSendFlurryUserEvent(Calendar today, Calendar selectedDate, long defValue){

		// True when the calendar made from the stored send time is at or before defValue (never
		// sent), or when it falls on a different date from today; a send earlier today gives
		// false, so each event goes out at most once per calendar day.
		boolean ret = false;

		if(selectedDate.getTimeInMillis() <= defValue){
			return true;
		}else if(!DateUtil.isSameDate(today, selectedDate)){
			ret = true;
		}

		return ret;
	}

	/**
	 * ウィジェットから起動された場合trueがかえる
	 * @return
	 */
	protected boolean isActivateFromWidget() {
		// Uses the same codes as the widget launch events but reads activateSource, which comes
		// from a different extra than widgetSource.
		return activateSource == 1 ||
				activateSource == 2 ||
				activateSource == 3 ||
				activateSource == 20;
	}

	/**
	 * サーバーからxmlファイルを取得する<br>
	 * dialog_display_interval:ダイアログ表示間隔（日）<br>
	 * new_user_dialog_flg:新規ユーザーへの登録誘導ダイアログ表示フラグ<br>
	 */
	protected void getDataXml(){

		// Second stage: every outcome of the first fetch below ends by calling this listener, so
		// this second XML is requested only after the first has finished, whether it succeeded or
		// failed.
		ListenerUtil.OnResultListener listener = new ListenerUtil.OnResultListener(){
			@Override
			public void onResult() {

				// The second file's name comes from the string resource xml_file_name; it is
				// fetched from the same host and path as the first.
				ColettoXmlGetter getter2 = ColettoXmlGetter.getInstance(ThemeSettableActivity.this);
				getter2.setHttpUrl(
						Defines.getServerHostName(ThemeSettableActivity.this),
						"/information/1.0.0/xml/android/",
						getString(R.string.xml_file_name)
				);
				getter2.getXmlData(new XmlGetterFromWeb.XmlDataReceiver() {
					
					@Override
					public void onSaveDataError() {
					}
					
					@Override
					public void onParseDataError() {
					}
					
					@Override
					public void onParseData(XmlData xmlData) {
						// Reads the local push request. A missing time, a time that does not
						// parse, or a missing id ends processing with nothing saved.
						if(xmlData != null){
							PrefUtil pref = new PrefUtil(getApplicationContext());
							ColettoXmlData xmlData2 = (ColettoXmlData)xmlData;

							//ローカル通知要求
							ParamsManager mgr = new ParamsManager(xmlData2);

							String pushTime = mgr.getValue("local_push_time");
							if(StrUtils.isEmpty(pushTime)){
								return;
							}

							// The time string has to be in the yyyy/MM/dd/HH/mm/ss form; any other
							// text gives null and stops processing.
							Calendar notificationTime = DateUtil.convertDateStr2Calendar(pushTime, "yyyy/MM/dd/HH/mm/ss");
							if(notificationTime == null){
								return;
							}

							String notificationId = mgr.getValue("local_push_id");
							if(StrUtils.isEmpty(notificationId)){
								return;
							}
							String prefId = pref.load("server_local_push_id", "");
							Calendar now = Calendar.getInstance();

							// timeIsOver is true while the push time is still in the future, and
							// newId is true when the id differs from the stored one; when both are
							// false (same id, time passed) processing stops.
							boolean newId = !notificationId.equals(prefId);
							boolean timeIsOver = now.getTimeInMillis() < notificationTime.getTimeInMillis();
							if(!(timeIsOver || newId)){
								return;
							}

							// reqNew is true for a new id whose time has already passed: the
							// stored push fields are cleared. Otherwise (time still ahead), the
							// non-empty fields are saved.
							boolean reqNew = !timeIsOver && newId;
							if(reqNew){
								//プッシュ終了
								pref.save("server_local_push_id", "");
								pref.save("server_local_push_title", "");
								pref.save("server_local_push_message", "");
								pref.save("server_local_push_activate_type", "");
								pref.save("server_local_push_activate_url", "");
								pref.save("server_local_push_ver_max", "");
								pref.save("server_local_push_ver_min", "");

							}else{

								// Only non-empty values are saved, so a field missing from the XML
								// keeps whatever value was stored before.
								String title = mgr.getValue("local_push_title");
								if(!StrUtils.isEmpty(title)){
									pref.save("server_local_push_title", title);
								}

								String message = mgr.getValue("local_push_message");
								if(!StrUtils.isEmpty(message)){
									pref.save("server_local_push_message", message);
								}


								String activateType = mgr.getValue("local_push_activate_type");
								if(!StrUtils.isEmpty(activateType)){
									pref.save("server_local_push_activate_type", activateType);
								}


								String activateUrl = mgr.getValue("local_push_activatze_url");
								if(!StrUtils.isEmpty(activateUrl)){
									pref.save("server_local_push_activate_url", activateUrl);
								}

								String verMax = mgr.getValue("local_push_ver_max");
								if(!StrUtils.isEmpty(verMax)){
									pref.save("server_local_push_ver_max", verMax);
								}


								String verMin = mgr.getValue("local_push_ver_min");
								if(!StrUtils.isEmpty(verMin)){
									pref.save("server_local_push_ver_min", verMin);
								}

							}

							//プッシュ要求
							RequestUtil.setNotificationRequest(ThemeSettableActivity.this
									, -9
									, 13
									, notificationTime);

							//要求ID保存
							pref.save("server_local_push_id", notificationId);
						}
					}
					
					@Override
					public void onGetDataError(int code) {
					}
				});
			}
		};

		// First stage: fetches coletto.xml, keeps the parsed data in serverXmlData, and runs the
		// check methods that copy server values into settings.
		ColettoXmlGetter getter = ColettoXmlGetter.getInstance(this);
		getter.setHttpUrl(
				Defines.getServerHostName(this),
				"/information/1.0.0/xml/android/",
				"coletto.xml"
		);
		getter.getXmlData(new XmlGetterFromWeb.XmlDataReceiver(){

			@Override
			public void onSaveDataError() {
				// Each failure callback also calls the listener, so a failed first fetch never
				// blocks the second.
				if(listener != null){
					listener.onResult();
				}
			}

			@Override
			public void onParseDataError() {
				if(listener != null){
					listener.onResult();
				}
			}

			@Override
			public void onParseData(XmlData xmlData) {
				if(xmlData != null){
					// Stored in the static field first, because each check method below reads
					// serverXmlData instead of taking the data as a parameter.
					serverXmlData = (ColettoXmlData)xmlData;
					//終了ダイアログ・レビュー確認ダイアログ表示制御
					checkQuitDialogType();
					// checkVersion is called below with showDialog false, so it starts no dialog
					// and does not mark the version as notified; a subclass has to call
					// checkVersion(true, ...) to show the prompt.
					checkReviewDialogType();
					//バージョンアップ確認
					checkVersion(false, false);
					checkFunctionReviewType();
					checkRequestInfo();
					checkParams();
					// PowerConnect is checked only for the Japanese locale, and only after the
					// other checks have stored their values.
					if(LocaleUtil.isJapanese()){
						//パワーコネクト
						checkPowerConnectEnable();
					}
				}

				if(listener != null){
					listener.onResult();
				}
			}

			@Override
			public void onGetDataError(int code) {
				if(listener != null){
					listener.onResult();
				}
			}
		});
	}

	/**
	 * Copies server parameters into Settings and PrefUtil; it does nothing until a fetch has
	 * filled serverXmlData.
	 */
	protected void checkParams(){
		if(serverXmlData!=null){
			ParamsManager mgr = new ParamsManager(serverXmlData);
			String reviewStatus = mgr.getConfirmReviewStatus();
			if(reviewStatus != null && !reviewStatus.equals("")){
				settings.save("xml_data_confirm_review", reviewStatus);
			}
			String updatePresentBoxMark = mgr.updatePresentBoxNewMark();
			settings.save("xml_data_update_present_box", updatePresentBoxMark);


			/** サーバーから取得したパラメータによる広告有効フラグ更新 */
			PrefUtil prefs = new PrefUtil(getApplicationContext());

			//リスト画面バナー広告
			final String SHOW_LIST_BANNER = mgr.getValue("ad_show_list_banner");
			// Only the exact strings "0" and "1" change the ad flag; null or any other value
			// leaves the stored flag as it was.
			if(SHOW_LIST_BANNER != null){
				if("0".equals(SHOW_LIST_BANNER)){
					prefs.save("ad_list_banner_show_flag", false);
				}
				if("1".equals(SHOW_LIST_BANNER)){
					prefs.save("ad_list_banner_show_flag", true);
				}
			}

			//ダミースケジュール
			final String SHOW_DUMMY_SCHEDULE = mgr.getValue("ad_show_dummy_schedule");
			if(SHOW_DUMMY_SCHEDULE != null){
				if("0".equals(SHOW_DUMMY_SCHEDULE)){
					prefs.save("ad_dummy_schedule_show_flag", false);
				}
				if("1".equals(SHOW_DUMMY_SCHEDULE)){
					prefs.save("ad_dummy_schedule_show_flag", true);
				}
			}

			//グリッドバナー広告
			final String SHOW_GRID_BANNER = mgr.getValue("ad_show_grid_banner");
			// The grid banner key is tested with StrUtils.isEmpty instead of a null check; after
			// that, the same "0"/"1" rule applies.
			if(!StrUtils.isEmpty(SHOW_GRID_BANNER)){
				if("0".equals(SHOW_GRID_BANNER)){
					prefs.save("ad_grid_banner_show_flag", false);
				}

				if("1".equals(SHOW_GRID_BANNER)){
					prefs.save("ad_grid_banner_show_flag", true);
				}
			}
		}
	}

	/**
	 * This method and the three below share one rule: only a non-null, non-empty server value is
	 * saved, so a missing key keeps the previously stored setting.
	 */
	protected void checkRequestInfo(){
		if(serverXmlData != null){
			String requestWidgetType = new RequestInfoManager(serverXmlData).getRequestInfo("request_widget_type");
			if(requestWidgetType != null && !requestWidgetType.equals("")){
				settings.save("xml_data_request_widget_type", requestWidgetType);
			}
		}
	}

	protected void checkFunctionReviewType(){
		if(serverXmlData != null){
			String functionReviewType = new FunctionReviewDialogManager(serverXmlData).getReviewDialogType();
			if(functionReviewType != null && !functionReviewType.equals("")){
				settings.save("function_review_dialog_show_type", functionReviewType);
			}
		}
	}

	protected void checkQuitDialogType(){
		if(serverXmlData != null){
			String quitDialogType = new QuitDialogManager(serverXmlData).getQuitDialogType();
			if(quitDialogType != null && !quitDialogType.equals("")){
				settings.save("quit_dialog_show_type", quitDialogType);
			}
		}
	}

	protected void checkReviewDialogType(){
		if(serverXmlData != null){
			String reviewDialogType = new ReviewDialogManager(serverXmlData).getReviewDialogType();
			if(reviewDialogType != null && !reviewDialogType.equals("")){
				settings.save("review_dialog_show_type", reviewDialogType);
			}
		}
	}

	/**
	 * 現状より上のバージョンがサーバーに存在するかをチェックし、
	 * 存在した場合ダイアログを表示する
	 */
	protected void checkVersion(boolean showDialog, boolean ignoreNotified) {
		// Acts only when a newer version exists and has not been notified yet, or when
		// ignoreNotified is set. With showDialog false nothing else happens.
		if(serverXmlData != null){
			VersionInfoManager manager = new VersionInfoManager(this,serverXmlData);
			if (manager.hasNewVersion() && (!manager.isNotified() || ignoreNotified)) {
				Intent intent = new Intent(getApplicationContext(),NoticeDialogActivity.class);
				if(showDialog){
					// A forced update opens the notice with action code 100 and is never marked as
					// notified, so it is shown on every check; an optional update uses code 101
					// and is marked as notified first.
					if(manager.needForceVerUp()){
						intent.putExtra("extras_action_code_key", 100);
						startActivityForResult(intent, 10);
					}else{
						manager.setNotify();	// 一度ダイアログが表示されたことを記憶する
					    intent.putExtra("extras_action_code_key", 101);
					    startActivityForResult(intent, 10);
					}
				}
			}
		}
	}

	/**
	 * Starts PowerConnectInitTask only when the server value is exactly "1".
	 */
	protected void checkPowerConnectEnable() {
		if(serverXmlData != null){
			String powerConnectType = new PowerConnectInfoManager(serverXmlData).getRequestInfo("powerconnectflg");
			Log.d(TAG, "checkPowerConnectEnable powerConnectType=" + powerConnectType);
			if(powerConnectType != null && !powerConnectType.equals("")){
				if("1".equals(powerConnectType)){
					PowerConnectInitTask pcit = new PowerConnectInitTask(getApplicationContext());
					// Each call to this method starts a new task instance.
					pcit.execute(null, null, null);
				}
			}
		}
	}

	/**
	 * 各メッセージの表示間隔設定を取得する<br>
	 * @return
	 */
	public int getDialogDisplayInterval() {
		// Defaults to 7. A value such as "14" returns 14; a value that does not parse throws
		// before retVal is assigned, so 7 is returned.
		int retVal = 7;
		if(serverXmlData != null){
			try {
				Map intervalMap = serverXmlData.getInfo("dialog_display_interval");
				String str = null;
				if(intervalMap != null){
					str = (String) intervalMap.get("dialog_display_interval");
				}
				if(str != null && !str.equals("")){
					retVal = Integer.parseInt(str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}
	
	/**
	 * 新規ユーザーへのダイアログ表示フラグ<br>
	 * @return
	 */
	public boolean getNewUserDialogFlg() {
		// True only when serverXmlData is loaded and the server value is exactly "1"; missing data
		// or an exception leaves "0" and returns false.
		boolean retVal = false;
		if(serverXmlData != null){
			String str = "0";
			try {
				Map infoMap = serverXmlData.getInfo("new_user_dialog_flg");
				if(infoMap != null){
					str = (String) infoMap.get("new_user_dialog_flg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			retVal = "1".equals(str);
		}
		return retVal;
	}

	/**
	 * 移行後ダイアログを表示するか
	 * @return true:表示する false:表示しない
	 */
	public boolean isShowMigrationDialogFromScheduleAdd() {
		// Returns true, and records the current time as the last shown time, when a non-negative
		// interval has come from the server and either the dialog was never shown or
		// DateUtil.getDateDiff(now, prevUnix) has reached the interval. A missing or unparsable
		// interval keeps -1 and returns false.
		boolean ret = false;
		if(serverXmlData != null){

			int interval = -1;
			try {
				Map info = serverXmlData.getInfo("after_migration_dialog_interval");
				if(info != null){
					String str = (String) info.get("after_migration_dialog_interval");
					interval = Integer.parseInt(str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(interval > -1){
				long now = Calendar.getInstance().getTimeInMillis();
				long prevUnix = settings.load("request_key_after_migration_dialog_last_shown_unix", -1L);
				// Because a true result saves the current time, a second call soon after returns
				// false until the interval has passed again.
				if(prevUnix == -1 || DateUtil.getDateDiff(now, prevUnix) >= interval){
					ret = true;
					//表示する時に最終表示日時を更新する
					settings.save("request_key_after_migration_dialog_last_shown_unix", now);
				}
			}

		}

		return ret;
	}

    /**
     * Request 108 is the review dialog; when RequestUtil.onReviewResult returns true, lockNeeded
     * is raised so the next showLock puts up the password lock again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 108:
			boolean ret = RequestUtil.onReviewResult(this, resultCode);
			if(ret){
				//ダイアログ終了時に再度パスワードチェック
				setLockNeeds(true);
			}
		}
    }

	/**
	 * 起動方法に関してFlurryカウントを行う
	 */
	private void sendActivationSrcEvent() {
		// The launch source is stored under app_start_notification by other code and reset to -1
		// here, so each launch is counted once, on the first analytics-enabled resume that reads
		// it.
		if(analyticsEnabled){
			int src = settings.load("app_start_notification", -1);
			if(src != -1){

				//リセット
				settings.save("app_start_notification", -1);

				PrefUtil prefUtil = new PrefUtil(getApplicationContext());

				switch(src){
				case 501:
					FlurryWrap.onEvent("EVENT_APP_START_NOTIFICATION_DUMMY");
					break;
				case 500:
					//通知バー機能から起動
					logFirUtil.accessFir("notification_bar_app_start");
					FlurryWrap.onEvent("EVENT_APP_START_NOTIFICATION_FUNCTION");
					break;
				case 6:
					logFirUtil.accessFir("local_notification_diary_tap");
					long prevTappedUnix = prefUtil.loadLong("local_notification_diary_show", 0L);
					long now = Calendar.getInstance().getTimeInMillis();
					if(now > prevTappedUnix){
						// A tap counts as immediate when it comes within 10000 ms of the stored
						// show time. Shown at T and opened at T+8000 sends the immediate event; at
						// T+12000 it does not. A show time later than now sends neither.
						if(prevTappedUnix + 10000L >= now){ //通知表示から10秒以内のタップ
							logFirUtil.accessFir("local_notification_diary_tap_immediately");
						}
					}
					FlurryWrap.onEvent("EVENT_APP_START_NOTIFICATION_REQUEST_DIARY");
					break;
				case 9:
					logFirUtil.accessFir("local_notification_widget_tap");
					long prevTappedUnix_2 = prefUtil.loadLong("local_notification_widget_show", 0L);
					long now_2 = Calendar.getInstance().getTimeInMillis();
					if(now_2 > prevTappedUnix_2){
						if(prevTappedUnix_2 + 10000 >= now_2){//通知表示から10秒以内のタップ
							logFirUtil.accessFir("local_notification_widget_tap_immediately");
						}
					}
					FlurryWrap.onEvent("EVENT_APP_START_NOTIFICATION_REQUEST_WIDGET");
					break;
				case 10:
					//ローカル通知の天気通知から起動
					logFirUtil.accessFir("local_notification_weather_tap");
					long prevTappedUnix_3 = prefUtil.loadLong("local_notification_weather_show", 0L);
					long now_3 = Calendar.getInstance().getTimeInMillis();
					if(now_3 > prevTappedUnix_3){
						if(prevTappedUnix_3 + 10000L >= now_3){ //通知表示から10秒以内のタップ
							logFirUtil.accessFir("local_notification_weather_tap_immediately");
						}
					}
					FlurryWrap.onEvent("EVENT_APP_START_NOTIFICATION_REQUEST_WEATHER");
					break;
				// Codes 4, 7 and 1 send only Flurry events; codes 7 and 1 both send the shared
				// schedule event, and each adds its own sync or local event.
				case 4:
					FlurryWrap.onEvent("EVENT_ALARM_NOTIFICATION_DAILY");
					FlurryWrap.onEvent("EVENT_APP_START_ALARM_DAILY");
					break;
				case 7:
					FlurryWrap.onEvent("EVENT_ALARM_NOTIFICATION_SCHEDULE_SYNC");
					FlurryWrap.onEvent("EVENT_ALARM_NOTIFICATION_SCHEDULE");
					FlurryWrap.onEvent("EVENT_APP_START_ALARM_SCHEDULE");
					break;
				case 1:
					FlurryWrap.onEvent("EVENT_ALARM_NOTIFICATION_SCHEDULE_LOCAL");
					FlurryWrap.onEvent("EVENT_ALARM_NOTIFICATION_SCHEDULE");
					FlurryWrap.onEvent("EVENT_APP_START_ALARM_SCHEDULE");
					break;
				case 12:
					//通知バーのローカル通知から起動
					logFirUtil.accessFir("local_notification_notification_bar_tap");
					long prevTappedUnix_4 = prefUtil.loadLong("local_notification_notification_bar_show", 0L);
					long now_4 = Calendar.getInstance().getTimeInMillis();
					if(now_4 > prevTappedUnix_4){
						if(prevTappedUnix_4 + 10000L >= now_4){ //通知表示から10秒以内のタップ
							logFirUtil.accessFir("local_notification_notification_bar_tap_immediately");
						}
					}
					FlurryWrap.onEvent("EVENT_APP_START_NOTIFICATION_REQUEST_NOTIFICATION_BAR");
					break;
				}
			}
		}
    }

	/**
	 * アプリケーションを起動した日数を計測する
	 */
	private void setAppStartData(){
		// Counts the distinct days the app was resumed. If the last stored day was yesterday, or
		// nothing is stored, the count goes up by one and today is stored; further resumes on the
		// same day change nothing.
		if(analyticsEnabled){
			PrefUtil pref = new PrefUtil(getApplicationContext());
			/** (起動日付ユーザー数) */
			long lastActivateUnix = pref.loadLong("app_activate_last_date_unix", 0L) * 1000;
			if(lastActivateUnix == 0 || !DateUtil.isSameDate(Calendar.getInstance(), DateUtil.getCalendar(lastActivateUnix))){
				pref.save("app_activate_date_count", pref.loadLong("app_activate_date_count", 0L) + 1L);
				pref.save("app_activate_last_date_unix", Calendar.getInstance().getTimeInMillis() / 1000);
			}
		}
	}

	/**
	 * Registered only for ACTION_CLOSE_SYSTEM_DIALOGS; it marks the shared lockNeeded flag so that
	 * the next screen to resume shows the lock.
	 */
	private class OnMoveToBackgroundReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(lockOnDemand){
				setLockNeeds(true);
			}
		}
	}

	/**
	 * Called from each counted onStart; it sends a page-view count to SmartSensorClient only when
	 * the subclass gives a non-empty space id.
	 */
	protected void initYSSensBeaconer(){
		DebugLog.d(TAG, "initYSSensBeaconer1");
		
		String spaceId = getYSSensBeaconerSpaceID();
		if(!StrUtils.isEmpty(spaceId)){
			SmartSensorClient.pvcount(getApplicationContext(), spaceId);
		}
	}

	/**ySensカウントを取得するspaceIdを取得する */
	protected String getYSSensBeaconerSpaceID(){
		// Subclasses override this to give the space id that initYSSensBeaconer passes to
		// SmartSensorClient.pvcount.
		return "";
	}
}
