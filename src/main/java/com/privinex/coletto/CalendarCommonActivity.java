/*
 * Serves as the shared base for the calendar screens. onCreate sets up a main-thread handler, runs
 * the startup checks, sends a notification launch on to a follow-up screen according to its
 * numeric source, and sets the footer ad's visibility. The inner HeaderItem and FooterItem classes
 * bind the header and footer views, tint them from the inherited theme, and forward taps to the
 * abstract hooks each subclass implements. Child screens are started with request codes 1, 2, 3
 * and 116, and onActivityResult dispatches on those codes. Every onResume rebuilds the ribbon from
 * stored preferences, while initWeather fetches forecasts and reports back through onWeatherLoaded
 * on the UI thread.
 */
package com.privinex.coletto;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.db.SyncEventsColorDao;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.lib.SmartSensorEventManager;
import com.privinex.coletto.list.ListCalendarActivity;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.schedule.activity.EditSchedulesActivity;
import com.privinex.coletto.schedule.activity.InputSchedulesActivity;
import com.privinex.coletto.settings.NotificationSettingActivity;
import com.privinex.coletto.settings.SettingsGridActivity;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.tutorial.WidgetRecommendFullPageActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.InductionUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.NetworkImageUtil;
import com.privinex.coletto.utils.NotificationUtil;
import com.privinex.coletto.utils.ToastUtil;
import com.privinex.coletto.webview.HomeeBrowserViewActivity;

import java.util.Calendar;

/**
 * 各カレンダー画面の共通処理を行うアクティビティです。
 */
public abstract class CalendarCommonActivity extends ThemeSettableActivity
{

	/**
	 * Static, so one flag is shared by every instance of every subclass. It is true from onCreate
	 * until any instance's onDestroy.
	 */
	public static boolean isRunning = false;

	/**
	 * Created in onCreate, and both setHeaderLabel and postWeatherLoaded post to it, so neither
	 * may run before onCreate.
	 */
	protected Handler mainHandler;

	// 天気情報が取得できたか
	protected boolean weatherLoaded = false;

	// 天気情報
	protected WeatherData[] weatherDataList = new WeatherData[7];

	// 天気機能を使うか
	protected boolean weatherEnabled = false;

	// リボン表示中かどうか
	private boolean isRibbonShown = false;

	// SyncEventsColorDao
	protected SyncEventsColorDao syncEventsColorDao;

	// 24時間表記か
	protected boolean is24HourFormat = true;

	// アクティビティのポーズ状態
	protected boolean isPaused = false;

	/**
	 * Looked up again on every showRibbon, whose null checks let a layout leave this view out.
	 */
	private ImageView ribbonRecommenderView;

	/**
	 * Its visibility is decided in onCreate and again after request codes 2 and 3 return, each
	 * time by the same three-part condition.
	 */
	private View footerAdColorView;

	/**
	 * Holds the downward animation here and is later reused for the upward animation by the ribbon
	 * click listener.
	 */
	private Animation ribbonDownAnimation = null;
	private Animation ribbonTwinkleAnimation = null;
	private ImageView ribbonTwinkleView;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPaused = false;

		isRunning = true;

		// Bound to the main looper, so runnables posted from a callback on another thread still
		// run on the UI thread.
		mainHandler = new Handler(Looper.getMainLooper());

		// バージョンアップによる不具合の対策
		checkVersion(true, false);

		// 終了ダイアログ種別確認
		checkQuitDialogType();

		// レビュー誘導ダイアログ種別確認
		checkReviewDialogType();

		// アップデート誘導ダイアログ表示確認
		extraFlag = RequestUtil.isUpdateDialogShowable(this);

		// SyncEventsColorDaoを取得
		syncEventsColorDao = new SyncEventsColorDao(this);

		is24HourFormat = DateUtil.is24HourFormat(this);

		// 通知からの起動時の処理
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 is the default meaning the launch did not come from a notification. Sources other
			// than the listed cases fall through the switch with no effect.
			int notificationSrc = intent.getIntExtra("NOTIFICATION_SRC", -1);
			// Removing the extra means a later onCreate that reads this same Intent will not
			// repeat the notification action.
			this.getIntent().removeExtra("NOTIFICATION_SRC");
			if (notificationSrc != -1) {
				switch (notificationSrc) {
				case 6:
					// The check compares exact classes, so a subclass of ListCalendarActivity
					// would still start this intent.
					if (getClass() != ListCalendarActivity.class) {
						startActivity(IntentCreater.getRequestDiaryIntentList(this));
					}
					break;
				case 9:
					startActivity(new Intent(this, WidgetRecommendFullPageActivity.class));
					break;
				/** 天気情報更新通知 */
				case 10: {
					boolean weatherIsUse = settings.load("weather_is_use", false);
					String weatherCode = settings.load("weather_code", "");

					// Weather settings open only when weather is not fully set up, that is, when
					// the flag is false or the code is null or empty. With the flag true and a
					// non-empty code, nothing is started.
					if (weatherIsUse == false || weatherCode == null || weatherCode.length() <= 0) {
						startActivity(IntentCreater.getWeatherSettingsActivity(this, 0));
					}
				}
					break;
				/** 通知設定をするように促す通知 */
				case 12: {
					// Notification settings open only when the stored flag is off; the default
					// false treats a missing key as off.
					boolean isNotifyOn = settings.load("notification_bar_is_use", false);
					if (isNotifyOn == false) {
						startActivity(new Intent(this, NotificationSettingActivity.class));
					}
				}
					break;
				case 13: {
					logFirUtil.accessFir("local_notification_server_tap");

					// The activate type defaults to "0" when unset. NotificationUtil turns it into
					// the next screen's intent, or null if there is no screen to start.
					PrefUtil prefUtil = new PrefUtil(getApplicationContext());
					String activateType = prefUtil.load("server_local_push_activate_type", "0");
					Intent nextIntent = NotificationUtil.startServerLocalPushAction(this, activateType);

					if (nextIntent != null) {
						startActivity(nextIntent);
					}

					// Reset to "0" after use, so a later tap does not act on a stale type.
					prefUtil.save("server_local_push_activate_type", "0");
				}
					break;
				case 14: {
					// This source only logs the tap and opens no screen.
					logFirUtil.accessFir("local_notification_update_tap");

				}
					break;
				}
			}
		}

		footerAdColorView = findViewById(R.id.footer_ad_color);

		// 表示
		PrefUtil prefUtil = new PrefUtil(this);
		// All three must hold for the ad to show: Japanese locale, a stored
		// color_last_shown_version below 1, and an initial version of 70 or lower. A missing key
		// loads as -1, so on such an install -1 < 1 passes.
		if (LocaleUtil.isJapanese() //
				&& prefUtil.load("color_last_shown_version", -1) < 1 //
				&& this.settings.getInitVersion() <= 70) {

			footerAdColorView.setVisibility(View.VISIBLE);
		} else {
			footerAdColorView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The update dialog is held back while the password lock is on screen.
		if (defaultEnabled && passwordLockShown == false) {
			RequestUtil.showUpdateDialog(this, this, this.serverXmlData);
		}

		// 新着マーク非表示化
		View picture = findViewById(R.id.calendar_header_settings_new_icon);
		// The settings "new" mark is hidden on every resume, whatever its state in the layout.
		picture.setVisibility(View.GONE);

		// Runs on each resume, so the ribbon follows the current day and the latest stored click
		// time.
		showRibbon();
	}

	@Override
	protected void onPause() {
		super.onPause();

		isPaused = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		isRunning = false;
	}

	/**
	 * 予定入力ダイアログを表示します。
	 *
	 * @param event_time
	 *            予定の日時
	 */
	protected void openCreateSchedulesDialog(long event_time) {
		PrefUtil prefUtil = new PrefUtil(this);
		// Clearing this flag lets getRibbonType consider showing the ribbon on later resumes.
		prefUtil.save("is_first_screen_after_install", false);

		// start schedule edit activity
		Intent intent = new Intent(getApplicationContext(), InputSchedulesActivity.class);
		intent.putExtra("extras_date_milis_key", event_time);
		// Request code 2 is routed back to onCreateScheduleActivityResult.
		startActivityForResult(intent, 2);
	}

	/**
	 * 予定編集ダイアログを表示します。
	 * 
	 * @param event_id
	 * @param src_type
	 * @param isHistory
	 */
	protected void openEditSchedulesDialog(long event_id, long start_date_milis, int src_type, boolean isHistory) {

		PrefUtil prefUtil = new PrefUtil(this);
		prefUtil.save("is_first_screen_after_install", false);

		// start schedule edit activity
		Intent intent = new Intent(getApplicationContext(), EditSchedulesActivity.class);
		// The four extras are read by the edit screen under these keys; request code 3 routes its
		// result to onEditScheduleActivityResult.
		intent.putExtra("extras_event_id_key", event_id);
		intent.putExtra("extras_start_date_milis_key", start_date_milis);
		intent.putExtra("extras_src_type_key", src_type);
		intent.putExtra("extras_is_history", isHistory);
		startActivityForResult(intent, 3);

	}

	/**
	 * 月表示の「今日」ボタンを押下します。
	 */
	protected abstract void moveToToday();

	/**
	 * 各カレンダー画面での設定ボタン押下操作を定義します。
	 */
	protected abstract void onSettingsBtnClick();

	/**
	 * 各カレンダー画面でのプレゼントボックスボタン押下操作を定義します。
	 */
	protected abstract void onPresentBtnClick();

	/**
	 * 各カレンダー画面での月カレンダー表示ボタン押下操作を定義します。
	 */
	protected abstract void onMonthCalendarBtnClick();

	/**
	 * 各カレンダー画面でのリスト表示ボタン押下操作を定義します。
	 */
	protected abstract void onListCalendarBtnClick();

	/**
	 * 各カレンダー画面での予定入力ボタン押下操作を定義します。
	 */
	protected abstract void onCreateScheduleBtnClick();

	/**
	 * 各カレンダー画面でのリボンボタン押下操作を定義します。
	 */
	protected abstract void onRibbonWidgetClick();

	/**
	 * YCal移行のリボンボタン押下操作を定義します。
	 */
	protected abstract void onRibbonYCalendarClick();

	/**
	 * ヘッダー部を管理するクラスです。
	 */
	public class HeaderItem {

		// 表示年
		private int displayYear = -1;

		// 表示月
		private int displayMonth = -1;

		// カレンダーヘッダレイアウト
		private RelativeLayout headerLayout;

		// 設定ボタン
		private ImageView settingsButton;

		// プレゼントボックスボタン
		private ImageView presentButton;

		// NEWアイコン
		private ImageView presentNewIcon;

		/**
		 * コンストラクタ
		 *
		 * @param year
		 * @param month
		 */
		public HeaderItem(int year, int month) {
			// All views are looked up before applyTheme, which dereferences settingsButton and
			// headerLayout.
			headerLayout = (RelativeLayout) findViewById(R.id.calendar_header);

			settingsButton = (ImageView) findViewById(R.id.calendar_header_settings_button);
			// The header buttons share one listener that branches on view id.
			settingsButton.setOnClickListener(headerClickListener);

			presentButton = (ImageView) findViewById(R.id.calendar_header_present_button);
			presentButton.setOnClickListener(headerClickListener);

			presentNewIcon = (ImageView) findViewById(R.id.calendar_header_present_new_icon);

			// スキンの設定呼び出し
			applyTheme();
		}

		/**
		 * ヘッダーバーの各ボタンが押された際の処理を行います。
		 */
		private final View.OnClickListener headerClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.calendar_header_settings_button:

					PrefUtil prefUtil = new PrefUtil(CalendarCommonActivity.this);
					// Any header tap clears the first-screen flag, just as opening a schedule
					// screen does.
					prefUtil.save("is_first_screen_after_install", false);
					// 各カレンダー画面での設定ボタン押下操作を定義
					onSettingsBtnClick();

					// 初回起動日に設定を開いた場合のFlurry送信
					final long initialActivateDateUnix = CalendarCommonActivity.this.settings.load(
							"initial_activate_date_unix", 0L);
					// The stored value is in seconds, hence the multiplication to milliseconds.
					// The default 0 maps to the epoch, which never matches today, so no first-day
					// event is sent when the key is missing.
					final long initialActivateDateMilis = initialActivateDateUnix * 1000;
					Calendar initialActivateDate = Calendar.getInstance();
					initialActivateDate.setTimeInMillis(initialActivateDateMilis);
					if (DateUtil.isSameDate(initialActivateDate, Calendar.getInstance()) == true) {
						FlurryWrap.onEvent("EVENT_FIRST_DAY_SETTING");
					}

					// 設定画面を表示
					FlurryWrap.onEvent("EVENT_SETTING");
					Intent intent = new Intent(getApplicationContext(), SettingsGridActivity.class);
					// Request code 1 is dispatched to onSettingsActivityResult.
					startActivityForResult(intent, 1);
					break;
				case R.id.calendar_header_present_button:
					PrefUtil prefUtilCommon = new PrefUtil(CalendarCommonActivity.this);
					prefUtilCommon.save("is_first_screen_after_install", false);

					// プレゼントボックスボタンを最後にクリックした時間を保持します。
					PrefUtil prefUtilPresentBox = new PrefUtil(CalendarCommonActivity.this);
					// Stored in whole seconds, i.e. milliseconds divided by 1000, the same unit as
					// the other *_unix keys here.
					prefUtilPresentBox.save("present_box_last_click_unix", Calendar.getInstance()
							.getTimeInMillis() / 1000);

					// 各カレンダー画面でのプレゼントボタン押下操作を定義します。
					onPresentBtnClick();
					Intent presentBox = new Intent(CalendarCommonActivity.this, HomeeBrowserViewActivity.class);
					presentBox.putExtra(HomeeBrowserViewActivity.srcExtraKey, 0);
					// Started without a result, so onActivityResult plays no part for the present
					// box.
					startActivity(presentBox);
					break;
				default:
					break;
				}
			}
		};

		/**
		 * スキンの設定呼び出した際に実行するメソッドです。
		 */
		public void applyTheme() {
			// 表示日が無効な場合
			if (displayMonth < 0 && displayYear < 0) {
				// 今日に合わせる
				displayYear = Calendar.getInstance().get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, so 1 is added to give a 1–12 month; for March
				// MONTH is 2 and 3 is stored. This fallback runs only while both fields still hold
				// their initial -1.
				displayMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
			}

			// ヘッダ部表記の設定
			setHeaderLabel(displayYear, displayMonth);

			Calendar calendar = Calendar.getInstance();

			Calendar startCalendar = Calendar.getInstance();
			DateUtil.setToFirstOfDay(startCalendar);
			startCalendar.set(Calendar.YEAR, 2015);
			startCalendar.set(Calendar.MONTH, Calendar.FEBRUARY);
			startCalendar.set(Calendar.DAY_OF_MONTH, 27);

			Calendar endCalendar = Calendar.getInstance();
			DateUtil.setToFirstOfDay(endCalendar);
			endCalendar.set(Calendar.YEAR, 2015);
			endCalendar.set(Calendar.MONTH, Calendar.APRIL);
			endCalendar.set(Calendar.DAY_OF_MONTH, 10);
			// Both header images come from the inherited theme, so calling this again after a
			// theme change repaints the header.
			settingsButton.setImageResource(CalendarCommonActivity.this.theme.settingsButtonResId);
			headerLayout.setBackgroundResource(CalendarCommonActivity.this.theme.headerBackgroundResId);
		}

		/**
		 * ヘッダ部の表記を設定します。
		 *
		 * @param year
		 *            年表示
		 * @param month
		 *            月表示
		 */
		public void setHeaderLabel(final int year, final int month) {
			// Stored right away, so a later applyTheme sees these values even though the images
			// are drawn afterward.
			displayYear = year;
			displayMonth = month;
			// Drawing is posted to the main handler, so the images change after the current UI
			// work finishes, and repeated calls draw in the order they were posted.
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(),
							(ImageView) findViewById(R.id.header_month_eng),
							CalendarCommonActivity.this.theme.getCalHeadMonthEngStrResId(getApplicationContext(), month));
					ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(),
							(ImageView) findViewById(R.id.header_month_num),
							CalendarCommonActivity.this.theme.getCalHeadMonthNumResId(getApplicationContext(), month));

					// 年を1桁ずつ画像で表示する
					String yearStr = String.valueOf(year);
					// Each of the four characters of the year string picks one digit image. A year
					// with fewer than four digits makes substring throw inside the posted
					// runnable.
					ViewUtil.setOriginalImageBitmapWithArgb8888(
							getResources(),
							(ImageView) findViewById(R.id.header_month_label_year_1),
							CalendarCommonActivity.this.theme.getCalHeadYearNumResId(getApplicationContext(),
									Integer.valueOf(yearStr.substring(0, 1))));
					ViewUtil.setOriginalImageBitmapWithArgb8888(
							getResources(),
							(ImageView) findViewById(R.id.header_month_label_year_2),
							CalendarCommonActivity.this.theme.getCalHeadYearNumResId(getApplicationContext(),
									Integer.valueOf(yearStr.substring(1, 2))));
					ViewUtil.setOriginalImageBitmapWithArgb8888(
							getResources(),
							(ImageView) findViewById(R.id.header_month_label_year_3),
							CalendarCommonActivity.this.theme.getCalHeadYearNumResId(getApplicationContext(),
									Integer.valueOf(yearStr.substring(2, 3))));
					ViewUtil.setOriginalImageBitmapWithArgb8888(
							getResources(),
							(ImageView) findViewById(R.id.header_month_label_year_4),
							CalendarCommonActivity.this.theme.getCalHeadYearNumResId(getApplicationContext(),
									Integer.valueOf(yearStr.substring(3, 4))));
					ImageView imageView = (ImageView) findViewById(R.id.header_month_label_year_3);
				}
			});
		}
	}

	/**
	 * 各カレンダーでのフッターを管理するクラスです。
	 */
	public class FooterItem {

		// フッター上部境界線
		private ImageView footerTopView;

		// フッター表示域
		private ImageView footerBodyView;

		// 月カレンダー遷移ボタン表示域
		private View goMonthArea;

		// リスト表示遷移ボタン表示域
		private View goListArea;

		// 予定入力ボタン表示域
		private View createScheduleArea;

		// 本日ボタン表示域
		private View todayArea;

		private View historyArea;

		// 月カレンダー遷移ボタンアイコン
		private ImageView goMonthIcon;

		// リスト表示遷移ボタンアイコン
		private ImageView goListIcon;

		// 本日ボタンアイコン
		private ImageView todayIcon;

		// 履歴ボタンアイコン
		private ImageView historyIcon;

		// 月カレンダー遷移ボタン表記
		private TextView monthText;

		// リスト表示遷移ボタン表記
		private TextView listText;

		// 本日ボタン表記
		private TextView todayText;

		// 月/リストタブ選択矢印
		private View listSelectArrow;
		private View monthSelectArrow;

		// 月/リストタブ選択矢印(Solid)
		private ImageView listSelectArrowSolid;
		private ImageView monthSelectArrowSolid;

		// 月/リストタブ選択矢印(shadow)
		private ImageView listSelectArrowShadow;
		private ImageView monthSelectArrowShadow;

		// 月カレンダー表示か判定
		private boolean isMonthView;

		// 予定入力ボタン背景
		private ViewGroup createScheduleBg;

		/**
		 * The clickable areas get the shared listener first. The flag is then stored, findViews
		 * runs, and applyTheme runs last.
		 */
		public FooterItem(boolean isMonthView) {
			// 月カレンダー遷移ボタン表示域
			goMonthArea = findViewById(R.id.calendar_footer_go_month_area);
			goMonthArea.setOnClickListener(tabClickListener);

			// リスト表示遷移ボタン表示域
			goListArea = findViewById(R.id.calendar_footer_go_list_area);
			goListArea.setOnClickListener(tabClickListener);

			// 予定入力ボタン表示域
			createScheduleArea = findViewById(R.id.calendar_footer_create_schedule_area);
			createScheduleArea.setOnClickListener(tabClickListener);

			// 本日ボタン表示域
			todayArea = findViewById(R.id.calendar_footer_today_area);
			todayArea.setOnClickListener(tabClickListener);

			// 履歴ボタン表示域
			historyArea = findViewById(R.id.calendar_footer_history_area);
			historyArea.setOnClickListener(tabClickListener);

			this.isMonthView = isMonthView;

			// Must come before applyTheme, because setTabBtn uses every field that findViews
			// assigns.
			findViews();

			// スキンの設定呼び出し
			applyTheme();
		}

		private void findViews() {
			// フッター上部境界線
			footerTopView = (ImageView) findViewById(R.id.calendar_footer_top);

			// フッター表示域
			footerBodyView = (ImageView) findViewById(R.id.calendar_footer_body);

			// 月カレンダー遷移ボタンアイコン
			goMonthIcon = (ImageView) findViewById(R.id.calendar_footer_go_month);

			// リスト表示遷移ボタンアイコン
			goListIcon = (ImageView) findViewById(R.id.calendar_footer_go_list);

			// 本日ボタンアイコン
			todayIcon = (ImageView) findViewById(R.id.calendar_footer_today);

			// 履歴ボタンアイコン
			historyIcon = (ImageView) findViewById(R.id.calendar_footer_history);

			// 月カレンダー遷移ボタン表記
			monthText = (TextView) findViewById(R.id.footer_month_text);

			// リスト表示遷移ボタン表記
			listText = (TextView) findViewById(R.id.footer_list_text);

			// 本日ボタン表記
			todayText = (TextView) findViewById(R.id.footer_today_text);

			// 月／リストタブ選択矢印
			listSelectArrow = findViewById(R.id.footer_tab_select_arrow_list);
			monthSelectArrow = findViewById(R.id.footer_tab_select_arrow_month);

			// 月／リストタブ選択矢印(Solid)
			listSelectArrowSolid = (ImageView) findViewById(R.id.footer_tab_select_arrow_list_solid);
			monthSelectArrowSolid = (ImageView) findViewById(R.id.footer_tab_select_arrow_month_solid);

			// 月／リストタブ選択矢印（Shadow）
			listSelectArrowShadow = (ImageView) findViewById(R.id.footer_tab_select_arrow_list_shadow);
			monthSelectArrowShadow = (ImageView) findViewById(R.id.footer_tab_select_arrow_month_shadow);

			// Cast to ViewGroup, so the layout must declare this id as a container.
			createScheduleBg = (ViewGroup) findViewById(R.id.calendar_footer_create_schedule_bg);
		}

		/**
		 * スキンの設定を反映します。
		 */
		public void applyTheme() {
			footerTopView.setBackgroundResource(CalendarCommonActivity.this.theme.footerTopBgResId);
			// getColor turns the theme's color resource id into an ARGB value before it is
			// applied.
			footerBodyView.setBackgroundColor(getResources().getColor(CalendarCommonActivity.this.theme.footerBodyColorResId));
			// Reapplies the last tab state, so a theme change keeps the same tab selected.
			setTabBtn(this.isMonthView);
		}

		/**
		 * フッタ部のボタン表記を変更します。
		 *
		 * @param isMonthView
		 *            月カレンダー表示か判定
		 */
		public void setTabBtn(boolean isMonthView) {

			// Kept so that a later applyTheme restores this tab choice.
			this.isMonthView = isMonthView;
			// 月カレンダー表示
			if (isMonthView) {
				// SRC_IN keeps the icon's shape and replaces its colors with the on or off tint.
				goMonthIcon.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.footerTabOnColorResId),
						PorterDuff.Mode.SRC_IN);
				goListIcon.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.footerTabOffColorResId),
						PorterDuff.Mode.SRC_IN);
				monthText.setTextColor(getResources().getColor(CalendarCommonActivity.this.theme.footerTabOnColorResId));
				listText.setTextColor(getResources().getColor(CalendarCommonActivity.this.theme.footerTabOffColorResId));

				// 矢印表示
				monthSelectArrow.setVisibility(View.VISIBLE);
				listSelectArrow.setVisibility(View.INVISIBLE);

				// 矢印背景の色を変更する
				listSelectArrowSolid.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.tabArrowMonthColorResId));
				// Both solid arrows take the month color here, and the list color in the other
				// branch; only visibility shows which tab is selected.
				monthSelectArrowSolid.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.tabArrowMonthColorResId));

				// 矢印影の色を変更する
				listSelectArrowShadow.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.tabArrowShadowColorResId));
				monthSelectArrowShadow.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.tabArrowShadowColorResId));
			} else {
				goMonthIcon.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.footerTabOffColorResId),
						PorterDuff.Mode.SRC_IN);
				goListIcon.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.footerTabOnColorResId),
						PorterDuff.Mode.SRC_IN);
				monthText.setTextColor(getResources().getColor(CalendarCommonActivity.this.theme.footerTabOffColorResId));
				listText.setTextColor(getResources().getColor(CalendarCommonActivity.this.theme.footerTabOnColorResId));

				// 矢印表示
				monthSelectArrow.setVisibility(View.INVISIBLE);
				listSelectArrow.setVisibility(View.VISIBLE);

				// 矢印背景の色を変更する
				listSelectArrowSolid.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.tabArrowListColorResId));
				monthSelectArrowSolid.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.tabArrowListColorResId));

				// 矢印影の色を変更する
				listSelectArrowShadow.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.tabArrowShadowColorResId));
				monthSelectArrowShadow.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.tabArrowShadowColorResId));
			}

			// 予定入力ボタン
			createScheduleBg.setBackgroundResource(CalendarCommonActivity.this.theme.createScheduleBgResId);

			// 本日アイコンの表示変更
			todayIcon.setColorFilter(getResources().getColor(CalendarCommonActivity.this.theme.footerTabOffColorResId),
					PorterDuff.Mode.SRC_IN);
			// At rest the today button always uses the off color, since it is never a selected
			// tab.
			todayText.setTextColor(getResources().getColor(CalendarCommonActivity.this.theme.footerTabOffColorResId));

			// A new touch listener replaces the previous one on each setTabBtn call, so only one
			// is ever attached.
			todayArea.setOnTouchListener(new View.OnTouchListener()

			{

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// 押下中は本日ボタンを選択色にする
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						todayIcon.setColorFilter(getResources().getColor(
								CalendarCommonActivity.this.theme.footerTabOnColorResId));
						todayText.setTextColor(getResources()
								.getColor(CalendarCommonActivity.this.theme.footerTabOnColorResId));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_HOVER_EXIT:
						todayIcon.setColorFilter(getResources().getColor(
								CalendarCommonActivity.this.theme.footerTabOffColorResId));
						todayText.setTextColor(getResources()
								.getColor(CalendarCommonActivity.this.theme.footerTabOffColorResId));
						break;
					default:
						break;
					}
					// Returning false leaves the event unconsumed, so tabClickListener still gets
					// the click after the pressed-color change.
					return false;
				}
			});

		}

		/**
		 * フッタの各操作パーツをタップした時の動作を行います。
		 */
		private final View.OnClickListener tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				// 月カレンダー遷移ボタン
				case R.id.calendar_footer_go_month_area:
					// 各カレンダー画面での月カレンダー遷移ボタン押下操作を定義
					onMonthCalendarBtnClick();
					// The subclass hook runs before the tabs are restyled, and the tab state
					// changes whatever the hook does.
					setTabBtn(true);
					break;
				// リスト表示遷移ボタン
				case R.id.calendar_footer_go_list_area:
					// 各カレンダー画面でのリスト表示遷移ボタン押下操作を定義
					onListCalendarBtnClick();
					setTabBtn(false);
					break;
				// 本日ボタン
				case R.id.calendar_footer_today_area:
					FlurryWrap.onEvent("EVENT_MOVE_TODAY");
					// The Flurry event is sent before the subclass moves its view to today.
					moveToToday();
					break;
				// 履歴ボタン
				case R.id.calendar_footer_history_area:
					// The history area only shows a toast.
					ToastUtil.show(CalendarCommonActivity.this, "履歴機能");
					break;
				// 予定入力ボタン
				case R.id.calendar_footer_create_schedule_area:
					// 各カレンダー画面での予定入力ボタン押下操作を定義
					onCreateScheduleBtnClick();

					break;
				}
			}

		};

	}

	/**
	 * 設定画面から戻った際の処理を定義します。
	 *
	 * @param resultCode
	 *            Resultコード
	 * @param intent
	 *            結果のIntent
	 */
	protected abstract void onSettingsActivityResult(int resultCode, Intent intent);

	/**
	 * 予定入力画面から戻った際の処理を定義します。
	 *
	 * @param resultCode
	 *            Resultコード
	 * @param intent
	 *            結果のIntent
	 */
	protected abstract void onCreateScheduleActivityResult(int resultCode, Intent intent);

	/**
	 * 予定編集画面から戻った際の処理を定義します。
	 *
	 * @param resultCode
	 *            Resultコード
	 * @param intent
	 *            結果のIntent
	 */
	protected abstract void onEditScheduleActivityResult(int resultCode, Intent intent);

	/**
	 * メモ画面から戻った際の処理を定義します。
	 *
	 * @param resultCode
	 *            Resultコード
	 * @param intent
	 *            結果のIntent
	 */
	protected abstract void onMemoActivityResult(int resultCode, Intent intent);

	@Override
	public void onBackPressed() {
		// Finishes the screen directly when back is pressed.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Codes 1, 2, 3 and 116 are started in this class; codes 4, 5 and 10 are handled here, but
		// nothing in this class starts them.
		if (requestCode == 1) {
			onSettingsActivityResult(resultCode, intent);
		} else if (requestCode == 2) {
			onCreateScheduleActivityResult(resultCode, intent);

			// リザルトを受け取って、広告表示
			PrefUtil prefUtil = new PrefUtil(this);
			// The ad condition is checked again after a schedule screen returns, using the same
			// test as onCreate.
			if (LocaleUtil.isJapanese() //
					&& prefUtil.load("color_last_shown_version", -1) < 1 //
					&& this.settings.getInitVersion() <= 70) {

				footerAdColorView.setVisibility(View.VISIBLE);
			} else {
				footerAdColorView.setVisibility(View.GONE);
			}

		} else if (requestCode == 3) {
			onEditScheduleActivityResult(resultCode, intent);

			// リザルトを受け取って、広告表示
			PrefUtil prefUtil = new PrefUtil(this);
			if (LocaleUtil.isJapanese() //
					&& prefUtil.load("color_last_shown_version", -1) < 1 //
					&& this.settings.getInitVersion() <= 70) {

				footerAdColorView.setVisibility(View.VISIBLE);
			} else {
				footerAdColorView.setVisibility(View.GONE);
			}
		} else if (requestCode == 4) {
			onMemoActivityResult(resultCode, intent);
		} else if (requestCode == 10) {
			if (intent != null) {
				// The screen finishes only when the returned intent carries extras_app_finish as
				// true; a null intent is ignored.
				if (intent.getBooleanExtra("extras_app_finish", false)) {
					finish();
				}
			}
		} else if (requestCode == 5) {
			// Result codes 2 and 3 keep the screen open. Any other code, including a cancel,
			// clears reviewFlag and finishes.
			switch (resultCode) {
			case 2:
			case 3:
				break;
			default:
				RequestUtil.reviewFlag = false;
				finish();
				break;
			}
		} else if (requestCode == 116) {
			// These codes come from the ribbon widget dialog: 2 stores the never-show flag, 1
			// opens the widget how-to, and 3 only logs the cancel.
			if (resultCode == 2) {
				// 今後表示しない
				logFirUtil.accessFir("tutorial_ribbon_widget_tap_no");
				FlurryWrap.onEvent("EVENT_RIBBON_WIDGET_POPUP_SHOW_NEVER");
				PrefUtil prefUtil = new PrefUtil(this);
				prefUtil.save("ribbon_widget_never_show_flag", true);
			} else if (resultCode == 1) {
				// ウィジェットの使い方へ
				logFirUtil.accessFir("tutorial_ribbon_widget_tap_yes");
				FlurryWrap.onEvent("EVENT_RIBBON_WIDGET_POPUP_SHOW_GUIDE");
				startActivity(IntentCreater.getWidgetHowToIntent(this, new int[] { 3, 0, 4, 5 }, -1));
			} else if (resultCode == 3) {
				logFirUtil.accessFir("tutorial_ribbon_widget_tap_cancel");
			}
		}
	}

	/**
	 * 天気データの更新を行います。
	 */
	protected void initWeather() {
		// The flag is stored even when it is false, while the fetch itself also needs
		// AppUtil.isLocalJPN and a non-empty code.
		weatherEnabled = settings.load("weather_is_use", false);
		if (weatherEnabled && AppUtil.isLocalJPN()) {
			String weatherCode = settings.load("weather_code", "");
			if (weatherCode != null && weatherCode.equals("") == false) {
				// 有効な天気設定データ
				weatherLoaded = false;
				// 取得結果の受け取り
				Weather.IWeatherDataReceiver weatherDataReceiver = new Weather.IWeatherDataReceiver() {

					@Override
					public void onGetWeatherDataList(WeatherData[] weatherDataList) {
						// The parameter shadows the field, so the outer field is named explicitly.
						CalendarCommonActivity.this.weatherDataList = weatherDataList;
						weatherLoaded = true;
						postWeatherLoaded();
					}

					@Override
					public void onGetWeatherData(WeatherData weatherData) {

						// A single-item result marks the data as loaded but leaves weatherDataList
						// as it is.
						weatherLoaded = true;
						postWeatherLoaded();
					}

					@Override
					public void onError(WeatherException e) {
						// 取得失敗時は空の天気データを入れる
						weatherDataList = new WeatherData[7];
						for (int i = 0; i < weatherDataList.length; i++) {
							weatherDataList[i] = new WeatherData("", "", "", "---", "---", "---", "", settings.load(
									"weather_code", ""));
						}
						// Each of the three callbacks sets weatherLoaded before posting, so
						// onWeatherLoaded always sees it true.
						weatherLoaded = true;
						postWeatherLoaded();
					}
				};

				Weather weather = new Weather(this);
				weather.setServerPath("calendar-apps.example", "weather/coletto/");
				// The request is for the stored code; the forecast count comes from
				// WeatherSettingsActivity, and the trailing arguments are passed as they stand.
				weather.getWeatherData(weatherCode, weatherDataReceiver, WeatherSettingsActivity.forecastCount,
						false, 7);
			}
		}
	}

	/**
	 * The fetch may answer on its own thread, so the screen is told on the UI thread, after the
	 * caller of initWeather has returned.
	 */
	private void postWeatherLoaded() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onWeatherLoaded();
			}
		});
	}

	/**
	 * Called on the UI thread once the data that initWeather asked for, or its placeholder after
	 * an error, is in weatherDataList. The screens show the weather from here instead of waiting.
	 */
	protected void onWeatherLoaded() {
	}

	/**
	 * 表示すべきリボンの種類を返す
	 * 
	 * @return 0: 表示しない(初回表示時または当日押下済み), 101: 誘導リボン, -1: 誘導不要
	 */
	private int getRibbonType() {
		// 0 stays the result on the first screen after install and when the ribbon was already
		// clicked today.
		int ribbonType = 0;
		PrefUtil prefUtil = new PrefUtil(this);
		final Calendar currCal = Calendar.getInstance();
		// 最初の起動のときにはリボンを出さない
		if (prefUtil.load("is_first_screen_after_install", true) == false) {
			// リボンボタンが押された日付 (未押下なら0がかえってくる)
			final long ribbonButtonLastClickUnix = prefUtil.loadLong("ribbon_click_unix", 0);
			Calendar ribbonButtonLastClickCal = Calendar.getInstance();
			ribbonButtonLastClickCal.setTimeInMillis(ribbonButtonLastClickUnix * 1000);
			// A click on an earlier day, or none at all, lets the type be decided; a click earlier
			// today leaves 0. Only 0, 101 or -1 can be returned.
			if (ribbonButtonLastClickUnix == 0 || DateUtil.isSameDate(currCal, ribbonButtonLastClickCal) == false) {
				// 101 when InductionUtil says induction is needed, otherwise -1.
				ribbonType = InductionUtil.inductionNecessary(this) ? 101 : -1;
			}
		}
		return ribbonType;
	}

	/**
	 * リボンをその状態により出しわける
	 */
	private void showRibbon() {
		ribbonRecommenderView = (ImageView) findViewById(R.id.ribbon_recommender);

		ribbonTwinkleView = (ImageView) findViewById(R.id.ribbon_twinkle);

		final int ribbonType = getRibbonType();

		// 0 and -1 both hide the ribbon and its twinkle.
		if (ribbonType == -1 || ribbonType == 0) {
			if (ribbonRecommenderView != null) {
				// 出さない
				ribbonRecommenderView.setVisibility(View.GONE);
			}
			if (ribbonTwinkleView != null) {
				ribbonTwinkleView.setVisibility(View.GONE);
			}
		} else {
			if (ribbonRecommenderView != null) {
				// The listener captures the type as it is now, so a later change needs another
				// showRibbon.
				ribbonRecommenderView.setOnClickListener(getOnRibbonClickListener(ribbonType));

				// まだ表示していなければアニメーション付きで表示する
				if (RequestUtil.reviewFlag == false) {

					// While reviewFlag is false, the twinkle and the ribbon drop are each posted
					// 800 ms later on the handler of the calling thread.
					ribbonTwinkleAnimation = AnimationUtils.loadAnimation(this, R.anim.ribbon_down_twinkle);

					// きらきらアニメーション
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Calling run() executes the body on the current thread; no second
							// thread is started, so the view calls run inside the posted callback.
							new Thread(new Runnable() {
								@Override
								public void run() {

									ribbonTwinkleView.startAnimation(ribbonTwinkleAnimation);
									ribbonTwinkleView.setVisibility(View.VISIBLE);

								}
							}).run();
						}
					}, 800);

					ribbonDownAnimation = AnimationUtils.loadAnimation(this, R.anim.ribbon_down);
					// リボンが降りてくるアニメーション
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							new Thread(new Runnable() {
								@Override
								public void run() {

									ribbonRecommenderView.startAnimation(ribbonDownAnimation);
									ribbonRecommenderView.setVisibility(View.VISIBLE);

									// After this the next resume takes the non-animated branch,
									// until a ribbon click clears the flag again.
									RequestUtil.reviewFlag = true;

									switch (ribbonType) {
									case 1:
										// ウィジットレコメンド
										FlurryWrap.onEvent("EVENT_RIBBON_WIDGET_SHOW");
										ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(),
												ribbonRecommenderView, R.drawable.ribbon_widget);
										break;
									case 101:
										SmartSensorClient
												.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.RIBBON_SHOW);
										FlurryWrap.onEvent("EVENT_INDUCTION_SHOW");
										logFirUtil.accessFir("ribbon_banner_show");

										// ネットワークから画像を取得
										new NetworkImageUtil(ribbonRecommenderView)
												.execute("https://static.example/images/apppkgcal_lp/common/img/coletto/coletto_ycal_72_108.png");
										break;
									}
								}
							}).run();
						}
					}, 800);
				} else {

					// Without a delay, the twinkle animation starts and both views are shown at
					// once.
					ribbonTwinkleAnimation = AnimationUtils.loadAnimation(this, R.anim.ribbon_twinkle);
					ribbonTwinkleView.startAnimation(ribbonTwinkleAnimation);

					ribbonRecommenderView.setVisibility(View.VISIBLE);
					ribbonTwinkleView.setVisibility(View.VISIBLE);
					switch (ribbonType) {
					case 1:
						// ウィジットレコメンド
						ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), ribbonRecommenderView,
								R.drawable.ribbon_widget);
						break;
					case 101:
						// This branch draws type 101 from a bundled drawable instead of the
						// network image.
						ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), ribbonRecommenderView,
								R.drawable.ribbon_button_ycalendar);
						break;
					}
				}
			}
		}
	}

	/**
	 * リボンボタンのリスナーを返す
	 * 
	 * @return
	 */
	private View.OnClickListener getOnRibbonClickListener(final int ribbonType) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Cleared so that the next time the ribbon appears it animates in again.
				RequestUtil.reviewFlag = false;

				final PrefUtil prefUtil = new PrefUtil(CalendarCommonActivity.this);
				// Saved in seconds, which makes getRibbonType return 0 for the rest of the day.
				prefUtil.save("ribbon_click_unix", Calendar.getInstance().getTimeInMillis() / 1000);

				ribbonDownAnimation = AnimationUtils.loadAnimation(CalendarCommonActivity.this, R.anim.ribbon_up);
				// リボンが上がるアニメーション
				ribbonRecommenderView.startAnimation(ribbonDownAnimation);

				int ribbonWidgetClickCount;
				switch (ribbonType) {
				case 1:
					// ダイアログを表示
					FlurryWrap.onEvent("EVENT_RIBBON_WIDGET_TOUCH");
					prefUtil.save("ribbon_widget_click_unix", Calendar.getInstance().getTimeInMillis() / 1000);
					onRibbonWidgetClick();
					// The count is read before the delayed dialog, so the runnable sees the value
					// from the time of the click.
					ribbonWidgetClickCount = prefUtil.load("ribbon_widget_click_count", 0);
					// 少し遅らせてダイアログを表示
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent;
							try {
								int imageResId = R.drawable.tutorial_widget_custom_dialogue;
								// Parity chooses the image: count 0 uses the tutorial image, 1 the
								// quit-dialog image, and 2 the tutorial image again.
								if (ribbonWidgetClickCount % 2 != 0) {
									imageResId = R.drawable.quit_dialog_widget;
								}

								intent = IntentCreater.getInformImageDialogIntent(CalendarCommonActivity.this,
										getString(R.string.ribbon_widget_dialog_title), //
										getString(R.string.ribbon_widget_dialog_message), //
										getString(R.string.ribbon_widget_dialog_btn_negative), //
										getString(R.string.review_recommend_later), //
										getString(R.string.ribbon_widget_dialog_btn_positive), //
										imageResId, //
										false);
								// Request code 116 is handled in onActivityResult by its result
								// code.
								startActivityForResult(intent, 116);

								logFirUtil.accessFir("tutorial_ribbon_widget_show");

								// Incremented only after startActivityForResult returns without an
								// ActivityNotFoundException, so a failed start keeps the count.
								prefUtil.save("ribbon_widget_click_count", ribbonWidgetClickCount + 1);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					}, 300);
					break;
				case 101:
					SmartSensorClient
							.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.RIBBON_GO);

					FlurryWrap.onEvent("EVENT_INDUCTION_TOUCH");
					logFirUtil.accessFir("ribbon_banner_touch");

					// Clears this settings key before the subclass hook runs.
					CalendarCommonActivity.this.settings.save("EVENT_INDUCTION_SHOW", false);
					onRibbonYCalendarClick();
					// 少し遅らせて移行画面を表示
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent;
							try {
								// The induction click is recorded before the migration screen
								// starts, and is recorded even if that start then fails.
								InductionUtil.clickInduction(getApplicationContext());

								intent = IntentCreater.getMigrationIntent(CalendarCommonActivity.this);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					}, 300);
					break;
				}
			}
		};
	}

	@Override
	protected void applyTheme() {

	}

}
