/*
 * Drives the month screen: a paged month calendar on top and a paged contents board below it. By
 * mode, the board shows the note, the schedules of the selected day or, when
 * content_board_show_setting is 1, a list of history schedules. Date taps on an
 * AdaptedCalendarView update focusDateMillis, the board header and the day page. Board rows can be
 * long-pressed and dragged as a DraggingBalloon onto a calendar cell; a history row is then saved
 * at once, and other rows get a DragDropMoveCopyBalloon offering move or copy. Shared fields
 * (contentsMode, the page indices, currentPagerPosition, schedulesByEventId, draggingEventId) tie
 * the inner classes together, and onCreate must build the board pager before the header and
 * calendar because their constructors call back into it. Lifecycle hooks refresh the board and
 * calendar and ask the widget services to redraw, and onActivityResult dispatches the results of
 * the dialogs this screen starts.
 */
package com.privinex.coletto.month;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cf.android.weather.WeatherData;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.CalendarCommonActivity;
import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.MigrationRecommendActivity;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.alarm.AlarmUtil;
import com.privinex.coletto.db.BackgroundColorDao;
import com.privinex.coletto.db.HistoryEventsDao;
import com.privinex.coletto.db.LocalReminderDao;
import com.privinex.coletto.db.NoteDao;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.lib.SmartSensorEventManager;
import com.privinex.coletto.ReviewImageDialogActivity;
import com.privinex.coletto.request.RequestPref;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.schedule.CalendarInfoHolder;
import com.privinex.coletto.schedule.HistorySchedule;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleEditor;
import com.privinex.coletto.schedule.activity.BackgroundColorActivity;
import com.privinex.coletto.schedule.factory.HistoryScheduleFactory;
import com.privinex.coletto.schedule.factory.MonthDateCellLayerCache;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.schedule.google.GoogleCalendarsDao;
import com.privinex.coletto.schedule.google.ReminderManager;
import com.privinex.coletto.settings.MigrationSettingActivity;
import com.privinex.coletto.settings.NotificationSettingActivity;
import com.privinex.coletto.utils.AdUtil;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.DisplayUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.MigrationUtil;
import com.privinex.coletto.utils.ScheduleDisplayUtil;
import com.privinex.coletto.view.InterceptTouchFrameLayout;
import com.privinex.coletto.view.ObservableScrollView;
import com.privinex.coletto.widget.CalendarWidget4x1Service;
import com.privinex.coletto.widget.CalendarWidget4x2Service;
import com.privinex.coletto.widget.CalendarWidget4x4Service;
import com.privinex.coletto.widget.CalendarWidget4x4ServiceLight;
import com.privinex.coletto.widget.WidgetPref;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

public class MonthActivity extends CalendarCommonActivity {
  /**
   * Board modes, held in contentsMode and passed to getContentsBoardItem. They are not pager
   * positions. In the three-page layout the pages run history 0, day 1, memo 2, the reverse of
   * these values, so convert through historyPageIndex, dayPageIndex and memoPageIndex before
   * calling setCurrentItem.
   */
  private static final int CONTENTS_MODE_NOTE = 0;
  private static final int CONTENTS_MODE_DAY = 1;
  private static final int CONTENTS_MODE_HISTORY = 2;

  /**
   * Static so that requestInvalidate can raise it while this screen is in the background; onResume
   * clears it and rebuilds the calendar pages once.
   */
  private static boolean pendingRefresh = false;

  /**
   * CalendarItem.updateCalendarView replaces this with a fresh instance, so keep no other
   * reference to the old one.
   */
  private CalendarPagerAdapter calendarPagerAdapter;

  /**
   * Root container. onCreate adds monthContentView first, then the more icon, then the
   * touch-intercept layer. The dragging balloon is later inserted at child index 1 and the
   * move/copy balloon is appended, so which view draws on top depends on this order.
   */
  private FrameLayout mainContent;
  private LinearLayout monthContentView; // 本体

  /**
   * ヘッダー部
   */
  private HeaderItem headerItem;

  /**
   * フッター部
   */
  private FooterItem footerItem;

  /**
   * カレンダーに表示するイベントを取得するためのクラス
   */
  private MonthSchedulesFactory schedulesFactory;

  /**
   * コンテンツボードのヘッダー
   */
  private ContentsBoardHeaderItem contentsBoardHeader;

  /**
   * カレンダー
   */
  private CalendarItem calendarItem;

  /**
   * コンテンツボードページャ
   */
  private ContentsBoardViewPager contentsBoardPager;
  /**
   * コンテンツボードページャーアダプタ
   */
  private ContentsBoardPagerAdapter contentsBoardAdapter;

  private LinkedList<Runnable> pendingTasks;
  private ImageView moreBalloonIcon;
  private InterceptTouchFrameLayout touchInterceptLayout;
  private PrefUtil prefUtil;

  /**
   * Move-or-copy popup shown after a board row is dropped on a calendar cell; any touch on the
   * intercept layer hides it.
   */
  private DragDropMoveCopyBalloon dragDropBalloon;

  /**
   * Floating copy of a schedule's subject that follows the finger during a drag;
   * getCalendarPositionByPoint turns its stored x and y into a cell index.
   */
  private DraggingBalloon draggingBalloon;
  // カレンダーのどのページを表示しているかのindex
  private int currentPagerPosition = -1;
  /**
   * Used by onCopyOrMoveFinish: a date whose background-color id is -1 is focused without an
   * image.
   */
  private BackgroundColorDao backgroundColorDao;

  private ScheduleEditor scheduleEditor;

  /**
   * Schedules currently drawn on the board, keyed by event id. Each row view carries the same id
   * as its tag, which is how the long-click and drop code find the dragged schedule. Only
   * showSchedule(long) clears the map, so history rows are added on top of whatever the day page
   * left in it.
   */
  private HashMap<Long, Schedule> schedulesByEventId = new HashMap<Long, Schedule>();

  /**
   * Week start captured in onCreate and again in each onRestart; a change seen in onRestart means
   * the calendar grid has to be rebuilt.
   */
  private int startDayOfWeek = -1;
  /**
   * Stays null if the layout has no such view; every use below checks for null.
   */
  private View requestButton = null;
  /**
   * Selected day in epoch millis. The day page, the header date and the create-schedule dialog all
   * read it.
   */
  private long focusDateMillis = 0L;
  private int contentsMode = CONTENTS_MODE_NOTE;

  /**
   * Pager positions of the board pages, reset by refreshPagerData. With three pages they are 0/1/2
   * for history/day/memo; with two pages they are -1/0/1, where -1 means the history page does not
   * exist.
   */
  public int historyPageIndex = 0;
  public int dayPageIndex = 1;
  public int memoPageIndex = 2;

  /**
   * Last applied content_board_show_setting. The initial -1 never equals a stored 0 or 1, so the
   * first refreshPagerData always builds the board adapter.
   */
  int contentsBoardSetting = -1;

  /**
   * Passed to every AdaptedCalendarView as its base focus calendar and reset to today by
   * CalendarItem.moveToToday. onResume also reads its year and month for the first-day schedule
   * count.
   */
  private Calendar baseCalendar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefUtil = new PrefUtil(getApplicationContext());
    schedulesFactory = new MonthSchedulesFactory(this);
    // Snapshot that onRestart compares against the current setting.
    startDayOfWeek = settings.getStartDayOfWeek();
    baseCalendar = Calendar.getInstance();

    /*
     * リクエストボタン
     */
    requestButton = findViewById(R.id.request_button);

    /*
     * 本体
     */
    mainContent = (FrameLayout) findViewById(R.id.month_main_content);
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    // Inflated with a null root and then added to mainContent; the board and calendar views are
    // later looked up inside this view.
    monthContentView = (LinearLayout) inflater.inflate(R.layout.month_main_content, null);
    // 今日の日付を選択日にする
    focusDateMillis = DateUtil.createTodayDateMillis();
    mainContent.addView(monthContentView);
    // Called right after monthContentView is added, so the more icon draws above the calendar and
    // board, anchored bottom-left.
    initMoreBallonIcon();

    /* ヘッダー部 */
    Calendar detailCal = Calendar.getInstance();
    detailCal.setTimeInMillis(focusDateMillis);
    // Calendar.MONTH is zero-based and HeaderItem takes a 1-based month, so MONTH 0 becomes 1.
    headerItem = new HeaderItem(detailCal.get(Calendar.YEAR), detailCal.get(Calendar.MONTH) + 1);
    /* フッター部 */
    footerItem = new FooterItem(true);

    backgroundColorDao = new BackgroundColorDao(this);

    // 設定に応じて初期表示の下画面を決定する
    if (settings.getMonthContentsBoardMode()) {
      contentsMode = CONTENTS_MODE_NOTE;
    } else {
      contentsMode = CONTENTS_MODE_DAY;
    }

    // Must run before ContentsBoardHeaderItem and CalendarItem are built. The header's constructor
    // calls applyTheme, which calls setPagerItem and so needs contentsBoardPager and
    // contentsBoardAdapter. contentsBoardHeader is still null at this point, which is why
    // refreshPagerData and setPagerItem check it for null.
    refreshPagerData();

    // The header's applyTheme shows displayDateMillis even in note mode; the initial-state block
    // further down hides the date again when the board opens on the note.
    contentsBoardHeader = new ContentsBoardHeaderItem(monthContentView, focusDateMillis);

    // Builds the month ViewPager and puts it on today's page before moveToToday is called below.
    calendarItem = new CalendarItem(monthContentView);
    // Keeps contentsMode, the header tabs, the request button and the more icon in step when the
    // user swipes the board instead of tapping a tab. arg0 is a pager position, so it is compared
    // with the page indices and not with the mode constants.
    contentsBoardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageSelected(int arg0) {
        contentsBoardAdapter.setShowPage(arg0);
        // With two pages historyPageIndex is -1, so this branch can match only in the three-page
        // layout.
        if (arg0 == historyPageIndex) {
          contentsMode = CONTENTS_MODE_HISTORY;

          if (contentsBoardHeader != null) {
            contentsBoardHeader.hiddenDate();
          }
          hideRequestButton();
          moreBalloonIcon.setVisibility(View.INVISIBLE);
        } else if (arg0 == dayPageIndex) {
          // The day page shows focusDateMillis in the header; the more icon keeps whatever state
          // setMoreBaloon last gave it.
          contentsMode = CONTENTS_MODE_DAY;
          if (contentsBoardHeader != null) {
            contentsBoardHeader.showDate(focusDateMillis);
          }
          Calendar cal = Calendar.getInstance();
          cal.setTimeInMillis(focusDateMillis);
        } else {
          // Any other position is the memo page. showRequestButton then decides from the locale
          // check, a server flag and widget state whether the button actually appears.
          contentsMode = CONTENTS_MODE_NOTE;
          if (contentsBoardHeader != null) {
            contentsBoardHeader.hiddenDate();
          }
          moreBalloonIcon.setVisibility(View.INVISIBLE);
          showRequestButton();
        }
        // setTabBtn also writes contentsMode, so the tab highlight and the mode are set together.
        contentsBoardHeader.setTabBtn(contentsMode);
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
      }
    });

    // The activity's applyTheme, called right after these, reaches into headerItem, footerItem,
    // contentsBoardHeader, calendarItem and the board adapter, so it can run only once all of them
    // exist.
    dragDropBalloon = new DragDropMoveCopyBalloon();
    draggingBalloon = new DraggingBalloon();

    /*
     * テーマ適用
     */
    applyTheme();
    /*
     * ボタン
     */
    if (requestButton != null) {
      // A tap raises the touch counter, so showRequestButton never shows the button again, and
      // then opens the widget how-to screen.
      requestButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          new PrefUtil(MonthActivity.this).save("is_first_screen_after_install", false);
          hideRequestButton();
          PrefUtil prefUtil = new PrefUtil(MonthActivity.this);
          // The counter starts at 0; any value above 0 suppresses the button in showRequestButton.
          int touchCount = prefUtil.load("widget_request_button_touch_count", 0);
          prefUtil.save("widget_request_button_touch_count", ++touchCount);
          FlurryWrap.onEvent("EVENT_MONTH_REQUEST_WIDGET_BUTTON_TOUCH");
          int[] configTypes = new int[] {0, 4, 5};
          Intent intent = IntentCreater.getWidgetHowToIntent(MonthActivity.this, configTypes, -1);
          startActivity(intent);
        }
      });
    }

    pendingTasks = new LinkedList<Runnable>();

    /*
     * タッチを検知するためのレイアウト
     */
    touchInterceptLayout = new InterceptTouchFrameLayout(this);
    // Added after the other children so it lies on top and sees every touch first.
    mainContent.addView(touchInterceptLayout);
    // Any touch anywhere cancels drag feedback: the cell highlight, the move/copy popup and the
    // dragging balloon are cleared, and the board pager is refreshed.
    touchInterceptLayout.setOnTouchListener(new InterceptTouchFrameLayout.OnTouchListener() {
      @Override
      public boolean onTouch() {
        /*
         * ドラッグ中の表示を解除する
         */
        calendarItem.removePointing();
        dragDropBalloon.hide();
        draggingBalloon.hide();
        contentsBoardPager.refresh();
        // Returning false leaves the touch to the views underneath, so taps still reach the
        // calendar and the board.
        return false;
      }
    });

    /*
     * ふきだし最初の状態
     */
    if (settings.getMonthContentsBoardMode()) {
      // Repeats the mode chosen before refreshPagerData, now that the header exists and can be
      // updated.
      contentsMode = CONTENTS_MODE_NOTE;
      contentsBoardHeader.setTabBtn(this.contentsMode);
      setPagerItem(contentsMode);
      ContentsBoardItem item = contentsBoardAdapter.getContentsBoardItem(contentsMode);
      // showMemo returns true when the note has text. With a note the request button is hidden;
      // with an empty note it may be offered.
      if (item.showMemo()) {
        hideRequestButton();
      } else {
        showRequestButton();
      }
      contentsBoardHeader.hiddenDate();
    } else {
      // Day mode: the header shows focusDateMillis, which is still today at this point.
      contentsBoardHeader.setTabBtn(CONTENTS_MODE_DAY);
      setPagerItem(CONTENTS_MODE_DAY);
      hideRequestButton();
      contentsBoardHeader.showDate(focusDateMillis);
    }

    /* 表示は常に今日 */
    calendarItem.moveToToday();

    scheduleEditor = new ScheduleEditor(this);

    // 初回起動日の計測
    long activateTimeMillis = settings.load("initial_activate_date_unix", 0L) * 1000L;
    // The install time is stored in seconds, hence the multiplication by 1000. A missing value (0)
    // gives the epoch, which never falls on today.
    Calendar activateCalendar = Calendar.getInstance();
    activateCalendar.setTimeInMillis(activateTimeMillis);
    // First-launch-day analytics; the after-tutorial flag limits first_action_month_show to a
    // single report.
    if (DateUtil.isSameDate(activateCalendar, Calendar.getInstance())) {
      FlurryWrap.onEvent("EVENT_FIRST_DAY_MONTH_CALENDAR");
      // ANALYTICS FirstAction計測
      if (prefUtil.load("is_first_view_after_tutorial", true)) {
        prefUtil.save("is_first_view_after_tutorial", false);
        logFirUtil.accessFir("first_action_month_show");
      }
    }
    logFirUtil.accessFir("month_show");

  }

  /**
   * カレンダーを再描画フラグを立てる
   */
  public static void requestInvalidate() {
    // Only sets the flag. The rebuild happens in the next onResume, so calling this while the
    // screen is hidden costs nothing.
    pendingRefresh = true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Counts distinct days of use; see udpateUseCount.
    udpateUseCount();
  }

  @Override
  protected void onWeatherLoaded() {
    // The weather of the date on the contents board, if it shows one, is drawn again.
    if (contentsBoardHeader != null
        && contentsBoardHeader.weatherLayout.getVisibility() == View.VISIBLE) {
      contentsBoardHeader.showWeather(contentsBoardHeader.displayDateMillis);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    initWeather();
    footerItem.setTabBtn(true);
    // Picks up a content_board_show_setting change made elsewhere while this screen was away; does
    // nothing if the setting is unchanged.
    refreshPagerData();
    contentsBoardHeader.setTabBtn(contentsMode);
    MonthSchedulesFactory.clearExpiredCache(10);

    // With the history page enabled, the history cache is dropped and the list reloaded so that
    // edits made elsewhere show up.
    if (1 == settings.load("content_board_show_setting", 0)) {
      HistoryScheduleFactory.clear();
      ContentsBoardItem item = contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_HISTORY);
      item.showHistorySchedule(30);
    }

    /*
     * 再描画が要求されていればカレンダーを更新する
     */
    if (pendingRefresh) {
      // Cleared before the rebuild, so a failure inside updateCalendarView, which is only logged,
      // is not retried on every resume.
      pendingRefresh = false;
      try {
        calendarItem.updateCalendarView();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Re-selects the board page; for memo and history this also reloads the page content.
      setPagerItem(contentsMode);
    }

    // 初回起動時に同期しているカレンダーの数を記録する
    if (settings.load("app_activate_count", 0L) == 1L
        && false == settings.load("flurry_log_first_day_sync", false)) {
      // Set before the query, so the counts are reported at most once, and only while the
      // activation count is 1.
      settings.save("flurry_log_first_day_sync", true); // 1回だけ計測
      GoogleCalendarsDao googleCalendarsDao = new GoogleCalendarsDao(getApplicationContext());
      // No event is logged when the calendar list is null.
      CalendarInfoHolder[] calendars = googleCalendarsDao.getGlobalCalendar();
      if (calendars != null) {
        HashMap<String, String> flurryParams = new HashMap<String, String>();
        // Buckets the synced calendar count one by one up to 10. For example, 3 calendars log
        // EVENT_FIRST_DAY_SYNC_CALENDAR_3, and 12 log the over_10 bucket.
        if (calendars.length == 0) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_0");
        } else if (calendars.length == 1) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_1");
        } else if (calendars.length == 2) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_2");
        } else if (calendars.length == 3) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_3");
        } else if (calendars.length == 4) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_4");
        } else if (calendars.length == 5) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_5");
        } else if (calendars.length == 6) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_6");
        } else if (calendars.length == 7) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_7");
        } else if (calendars.length == 8) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_8");
        } else if (calendars.length == 9) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_9");
        } else if (calendars.length == 10) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_10");
        } else {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_CALENDAR_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_CALENDAR_over_10");
        }

        // スケジュール数を取得
        int count =
            schedulesFactory.getGoogleSchedulesNum(baseCalendar.get(Calendar.YEAR),
                baseCalendar.get(Calendar.MONTH) + 1);
        // Buckets the schedule count of baseCalendar's month as 0, up to 5, 10, 20, 30, 40, 50,
        // then over_50. For example, 7 schedules fall in the 10 bucket and exactly 50 in the 50
        // bucket.
        if (count == 0) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_SCHEDULE_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_SCHEDULE_0");
        } else if (count <= 5) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_SCHEDULE_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_SCHEDULE_5");
        } else if (count <= 10) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_SCHEDULE_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_SCHEDULE_10");
        } else if (count <= 20) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_SCHEDULE_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_SCHEDULE_20");
        } else if (count <= 30) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_SCHEDULE_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_SCHEDULE_30");
        } else if (count <= 40) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_SCHEDULE_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_SCHEDULE_40");
        } else if (count <= 50) {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_SCHEDULE_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_SCHEDULE_50");
        } else {
          flurryParams.put("EVENT_FIRST_DAY_SYNC_SCHEDULE_COUNT_PARAM",
              "EVENT_FIRST_DAY_SYNC_SCHEDULE_over_50");
        }

        FlurryWrap.onEvent("EVENT_FIRST_DAY_SYNC_COUNT", flurryParams);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // On leaving the screen, each widget service is asked to redraw so that edits made here reach
    // the widgets; the 4x4 service also gets the action_reset action.
    startService(new Intent(this, CalendarWidget4x4ServiceLight.class)); // 新4x4ウィジット更新

    Intent intent = new Intent(this, CalendarWidget4x4Service.class);
    intent.setAction("action_reset"); // 4x4ウィジット更新
    startService(intent);

    startService(new Intent(this, CalendarWidget4x2Service.class)); // 4x2ウィジット更新
    startService(new Intent(this, CalendarWidget4x1Service.class)); // 4x1ウィジット更新
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // 起動時と週の始まりの設定が異なれば再描画する
    if (startDayOfWeek != settings.getStartDayOfWeek()) {
      // Rebuilds every calendar page, because the grid layout depends on the first day of the
      // week.
      calendarItem.updateCalendarView();
    }
    // Stored after the check, so the next onRestart compares against the current setting.
    startDayOfWeek = settings.getStartDayOfWeek();
  }

  @Override
  protected int contentViewId() {
    return R.layout.activity_calendar_common;
  }

  public void refreshPagerData() {
    // Rebuilds the board pager only when the setting has changed since the last call. Values other
    // than 0 and 1 leave the pager, adapter and indices as they were.
    int pagedatasetting = settings.load("content_board_show_setting", 0);
    if (pagedatasetting != contentsBoardSetting) {
      contentsBoardSetting = pagedatasetting;
      switch (contentsBoardSetting) {
        // History enabled: three pages, with history at position 0.
        case 1:
          historyPageIndex = 0;
          dayPageIndex = 1;
          memoPageIndex = 2;

          // The new adapter inflates new page views, so content drawn by the old adapter is
          // discarded.
          contentsBoardAdapter = new ContentsBoardPagerAdapter(this, 3);
          contentsBoardPager = (ContentsBoardViewPager) findViewById(R.id.month_contents_board_pager);
          contentsBoardPager.setAdapter(contentsBoardAdapter);
          contentsBoardAdapter.setShowPage(contentsMode);
          if (contentsBoardHeader != null) {
            contentsBoardHeader.setTabBtn(this.contentsMode);
          }
          // Moves the pager to the page for contentsMode and loads that page's content.
          this.setPagerItem(contentsMode);
          break;

        // History disabled: two pages, with historyPageIndex -1 marking the page as absent.
        case 0:
          historyPageIndex = -1;
          dayPageIndex = 0;
          memoPageIndex = 1;

          // A history mode left over from the three-page layout has no page now, so the mode falls
          // back to the board mode from settings.
          if (contentsMode == CONTENTS_MODE_HISTORY) {
            if (settings.getMonthContentsBoardMode()) {
              contentsMode = CONTENTS_MODE_NOTE;
            } else {
              contentsMode = CONTENTS_MODE_DAY;
            }
          }
          contentsBoardAdapter = new ContentsBoardPagerAdapter(this, 2);
          contentsBoardPager = (ContentsBoardViewPager) findViewById(R.id.month_contents_board_pager);
          contentsBoardPager.setAdapter(contentsBoardAdapter);
          contentsBoardAdapter.setShowPage(contentsMode);
          if (contentsBoardHeader != null) {
            contentsBoardHeader.setTabBtn(this.contentsMode);
          }
          this.setPagerItem(contentsMode);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Switches the board to the page for a mode. targetPage is a CONTENTS_MODE_* value that is
   * translated here into a pager position, and contentsMode is updated first. Memo and history
   * pages reload their content on every call; the day page keeps what showSchedule last drew. The
   * history branch needs the three-page layout, because historyPageIndex is -1 otherwise.
   */
  public void setPagerItem(int targetPage) {
    contentsMode = targetPage;
    if (contentsMode == CONTENTS_MODE_NOTE) {
      // A smooth scroll; if the position actually changes, the page-change listener set in
      // onCreate fires and applies the same mode again.
      contentsBoardPager.setCurrentItem(memoPageIndex, true);
      if (contentsBoardHeader != null) {
        contentsBoardHeader.hiddenDate();
      }
      ContentsBoardItem item =
          contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_NOTE);
      item.showMemo();
    } else if (contentsMode == CONTENTS_MODE_DAY) {
      contentsBoardPager.setCurrentItem(dayPageIndex, true);
      if (contentsBoardHeader != null) {
        contentsBoardHeader.showDate(focusDateMillis);
      }
    } else {
      contentsBoardPager.setCurrentItem(historyPageIndex, true);
      if (contentsBoardHeader != null) {
        contentsBoardHeader.hiddenDate();
      }
      ContentsBoardItem item =
          contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_HISTORY);
      // Reloads up to 30 history entries.
      item.showHistorySchedule(30);
    }
    // Lets the pager re-check its pages after the switch.
    contentsBoardAdapter.notifyDataSetChanged();
  }

  /**
   * 表示しきれていない予定があることを示す「もっと見る」アイコン
   */
  private void initMoreBallonIcon() {
    // Built with the application context and attached to mainContent; setMoreBaloon later sets its
    // image and visibility.
    moreBalloonIcon = new ImageView(getApplicationContext());
    /*
     * サイズ
     */
    int size = getResources().getDimensionPixelSize(R.dimen.calendar_month_schedule_more_icon_size);
    FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(size, size);
    // Bottom-left of mainContent, offset by the dimen margin.
    vlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
    vlp.leftMargin =
        getResources().getDimensionPixelSize(R.dimen.calendar_month_schedule_more_icon_left_margin);
    mainContent.addView(moreBalloonIcon, vlp);
  }

  /**
   * Month page bound to this activity: it extends the base view's date callbacks so that they
   * drive the contents board.
   */
  private class AdaptedCalendarView extends MyCalendarView {

    public AdaptedCalendarView(Context context, int year, int month, Calendar baseFocusCalendar,
        int widthDp, int heightDp) {
      super(context, year, month, baseFocusCalendar, widthDp, heightDp);
    }

    @Override
    protected void onDateClickOnce(long millis) {
      // Single tap: selects the date, switches the board to the day page and loads that day's
      // schedules.
      super.onDateClickOnce(millis);

      focusDateMillis = millis;
      contentsBoardHeader.setTabBtn(CONTENTS_MODE_DAY);
      contentsBoardHeader.showDate(focusDateMillis);
      setPagerItem(CONTENTS_MODE_DAY);
      ContentsBoardItem item = (ContentsBoardItem) contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_DAY);
      item.showSchedule(millis);
      hideRequestButton();
    }

    @Override
    protected void onDateClickTwice(long millis) {
      // A second tap on the selected date opens the create-schedule dialog for it.
      super.onDateClickTwice(millis);
      /*
       * 予定新規を作成ダイアログを開く
       */
      focusDateMillis = millis;
      FlurryWrap.onEvent("EVENT_MONTH_CELL_TOUCH_SELECTED_CELL");
      openCreateSchedulesDialog(millis);
    }

    @Override
    protected void onDateClickLong(long millis) {
      super.onDateClickLong(millis);
      // A long press opens the background-color picker for the date; the result comes back as
      // request 113.
      PrefUtil prefUtil = new PrefUtil(MonthActivity.this);
      prefUtil.save("is_first_screen_after_install", false);

      focusDateMillis = millis;
      FlurryWrap.onEvent("EVENT_MONTH_CELL_LONG_TOUCH");

      Intent intent = new Intent(MonthActivity.this, BackgroundColorActivity.class);
      intent.putExtra("intent_extra_date", millis);
      startActivityForResult(intent, 113);
    }

  }

  /**
   * Owns the month ViewPager. Pages are found by the tag calendar_<position>, and only the current
   * page and its two neighbours exist, so lookups for other positions return null. Methods that
   * use the current page without a null check assume it has been built.
   */
  private class CalendarItem {

    private LinearLayout calendarArea;
    private ViewPager viewPager;

    public long getFocusDateMillis() {
      // Delegates to the current page; callers treat -1 as "no date selected yet".
      return getCalendarView(currentPagerPosition).getFocusDateMillis();
    }

    public CalendarItem(LinearLayout parent) {
      /*
       * View作成
       */
      viewPager = new ViewPager(MonthActivity.this);
      viewPager.setOnPageChangeListener(pageChangeListener);
      // Also stores the adapter in the activity field, so updateCalendarView can replace it.
      calendarPagerAdapter = new CalendarPagerAdapter(MonthActivity.this);
      viewPager.setAdapter(calendarPagerAdapter);
      // currentPagerPosition is set before setCurrentItem; instantiateItem builds views only
      // within one page of the pager's current item.
      currentPagerPosition = MonthActivityUtil.getTodayViewPagerPosition();
      viewPager.setCurrentItem(currentPagerPosition, false);

      ViewGroup.LayoutParams vlp =
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
      calendarArea = (LinearLayout) monthContentView.findViewById(R.id.month_calendar_area);
      // Places the pager in the calendar area of the inflated month layout.
      calendarArea.addView(viewPager, vlp);

      applyTheme();
    }

    public Calendar getDateByPosition(int position) {
      // position is a cell index in the current month grid (row * 7 + column), as produced by
      // getCalendarPositionByPoint.
      return getCalendarView(currentPagerPosition).getDateByPosition(position);
    }

    public int[] getDate() {
      // Year and month of the current page as the view reports them; onListCalendarBtnClick
      // subtracts 1 from the month, so it is treated as 1-based.
      AdaptedCalendarView currentView = getCalendarView(currentPagerPosition);
      return new int[] {currentView.getYear(), currentView.getMonth()};
    }

    public int getHeight() {
      // Height in pixels of the whole calendar area, including the day-of-week strip; the drop hit
      // test scales rows against it.
      return calendarArea.getHeight();
    }

    /**
     * カレンダーBGの適用
     */
    public void applyTheme() {}

    /**
     * 今日へ移動
     */
    public void moveToToday() {
      /*
       * 今日が表示されているページ（移動が必要）
       */
      int todayPosition = MonthActivityUtil.getTodayViewPagerPosition();
      // Set before setCurrentItem, as in the constructor.
      currentPagerPosition = todayPosition;
      // Jumps without animation; instantiateItem then builds only today's page and its two
      // neighbours.
      viewPager.setCurrentItem(todayPosition, false);

      /*
       * 選択日
       */
      try {
        AdaptedCalendarView currentView = getCalendarView(todayPosition);
        // A missing page, or any failure while focusing today, is only logged.
        currentView.focusToday();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Pages created after this receive today as their base focus.
      baseCalendar = DateUtil.createTodayCalendar();
    }

    private AdaptedCalendarView getCalendarView(int pagerPosition) {
      // Same tag format as the one CalendarPagerAdapter.instantiateItem sets.
      String tag = "calendar_" + pagerPosition;
      AdaptedCalendarView v = (AdaptedCalendarView) viewPager.findViewWithTag(tag);
      return v;
    }

    /**
     * 日付位置を指定してそこの表示を変更
     * @param dIndex
     */
    public void pointDate(int dIndex) {
      AdaptedCalendarView currentView = getCalendarView(currentPagerPosition);
      // Highlights cell dIndex during a drag; assumes the current page has been built.
      currentView.pointDate(dIndex);
    }

    public void removePointing() {
      // If the current page is missing, the resulting exception is caught and logged, so callers
      // can invoke this at any time.
      try {
        AdaptedCalendarView currentView =
            calendarItem.getCalendarView(currentPagerPosition);
        currentView.removePointing();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void focusDate(int dIndex, boolean noImage) {
      AdaptedCalendarView currentView = getCalendarView(currentPagerPosition);
      currentView.focusDate(dIndex, noImage);
    }

    /**
     * Redraws the cell design layers of the current page and both neighbours, skipping pages that
     * are not built.
     */
    public void updateAllCellDesignLayer() {
      MyCalendarView currentView = getCalendarView(currentPagerPosition);
      if (currentView != null) {
        currentView.updateCellLayer();
      }
      currentView = getCalendarView(currentPagerPosition - 1);
      if (currentView != null) {
        currentView.updateCellLayer();
      }
      currentView = getCalendarView(currentPagerPosition + 1);
      if (currentView != null) {
        currentView.updateCellLayer();
      }
    }

    private void reloadAllSchedulesLayer() {
      boolean isPostGingerbread = false;
      AdaptedCalendarView currentView = getCalendarView(currentPagerPosition);
      if (currentView != null) {
        currentView.notifyDataSetChanged();
      }
      // Neighbour pages are reloaded only above API 10 (GINGERBREAD); on older releases only the
      // current page is reloaded.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
        isPostGingerbread = true;
      }
      if (isPostGingerbread) {
        currentView = getCalendarView(currentPagerPosition - 1);
        if (currentView != null) {
          currentView.notifyDataSetChanged();
        }
        currentView = getCalendarView(currentPagerPosition + 1);
        if (currentView != null) {
          currentView.notifyDataSetChanged();
        }
      }
    }

    /**
     * Reloads one page's schedules if that page is built; the history drop uses it for the visible
     * month.
     */
    private void reloadSchedulesLayer(int position) {
      AdaptedCalendarView currentView = getCalendarView(position);
      if (currentView != null) {
        currentView.notifyDataSetChanged();
      }
    }

    /**
     * カレンダーを更新 週開始日の変更時
     */
    private void updateCalendarView() {
      // Drops the cached month schedules and replaces the adapter, so every page is re-created
      // with the current settings, then returns to the same position.
      MonthSchedulesFactory.clearCache();
      calendarPagerAdapter = new CalendarPagerAdapter(MonthActivity.this);
      viewPager.setAdapter(calendarPagerAdapter);
      viewPager.setCurrentItem(currentPagerPosition, false);
    }


    /**
     * ページャが動いたら、前後のページのフォーカスを解除<br>
     * タイトル更新
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
      // Records the new position, updates the title and clears the focus on the neighbouring
      // pages, so only the visible month keeps a selected date.
      @Override
      public void onPageSelected(int position) {
        currentPagerPosition = position;
        int[] targetYearAndMonth = MonthActivityUtil.getDateByVPPosition(position);
        int y = targetYearAndMonth[0];
        int m = targetYearAndMonth[1];

        /* ヘッダー部 */
        headerItem.setHeaderLabel(y, m);
        // 前後のページのフォーカスはキャンセル
        MyCalendarView currentView = getCalendarView(position - 1);
        if (currentView != null) {
          currentView.removeFocus();
        }
        currentView = getCalendarView(position + 1);
        if (currentView != null) {
          currentView.removeFocus();
        }
        MonthSchedulesFactory.waitUnneedThread(y, m);
      }
    };

  }

  /**
   * Contents board pages. All page views are built once in the constructor and reused:
   * instantiateItem adds the stored view and destroyItem removes it, so content drawn into a page
   * survives being paged out.
   */
  class ContentsBoardPagerAdapter extends PagerAdapter {

    private ContentsBoardItem[] items;
    private final int pageCount;
    private int currentPage = 0;

    /**
     * cnt is 3 (history, day, memo) or 2 (day, memo). The back arrow is hidden on the first page
     * and the next arrow on the last page.
     */
    public ContentsBoardPagerAdapter(Context context, int cnt) {
      this.pageCount = cnt;
      items = new ContentsBoardItem[pageCount];

      if (pageCount == 3) {
        for (int i = 0; i < pageCount; i++) {
          RelativeLayout parentView =
              (RelativeLayout) getLayoutInflater().inflate(
                  R.layout.month_contents_board_pager_content, null);
          items[i] = new ContentsBoardItem(parentView);
          switch (i) {
            case 0:
              View historyBackArrow = items[i].getParentView().findViewById(R.id.view_pager_arrow_back);
              historyBackArrow.setVisibility(View.GONE);
              View historyNextArrow = items[i].getParentView().findViewById(R.id.view_pager_arrow_next);
              historyNextArrow.setVisibility(View.VISIBLE);
              items[i].showHistorySchedule(30);
              break;
            case 1:
              View dayBackArrow = items[i].getParentView().findViewById(R.id.view_pager_arrow_back);
              dayBackArrow.setVisibility(View.VISIBLE);
              View dayNextArrow = items[i].getParentView().findViewById(R.id.view_pager_arrow_next);
              dayNextArrow.setVisibility(View.VISIBLE);
              // Drawn with focusDateMillis as it is when the adapter is built.
              items[i].showSchedule(focusDateMillis);
              break;
            case 2:
              View noteBackArrow =
                  items[i].getParentView().findViewById(R.id.view_pager_arrow_back);
              noteBackArrow.setVisibility(View.VISIBLE);
              View noteNextArrow =
                  items[i].getParentView().findViewById(R.id.view_pager_arrow_next);
              noteNextArrow.setVisibility(View.GONE);
              items[i].showMemo();
              break;
            default:
              break;
          }
        }
      } else {
        // Two-page layout: the same as above without the history page.
        for (int i = 0; i < pageCount; i++) {
          RelativeLayout parentView =
              (RelativeLayout) getLayoutInflater().inflate(
                  R.layout.month_contents_board_pager_content, null);
          items[i] = new ContentsBoardItem(parentView);
          switch (i) {
            case 0:
              View dayBackArrow =
                  items[i].getParentView().findViewById(R.id.view_pager_arrow_back);
              dayBackArrow.setVisibility(View.GONE);
              View dayNextArrow =
                  items[i].getParentView().findViewById(R.id.view_pager_arrow_next);
              dayNextArrow.setVisibility(View.VISIBLE);
              items[i].showSchedule(focusDateMillis);
              break;

            case 1:
              View noteBackArrow =
                  items[i].getParentView().findViewById(R.id.view_pager_arrow_back);
              noteBackArrow.setVisibility(View.VISIBLE);
              View noteNextArrow =
                  items[i].getParentView().findViewById(R.id.view_pager_arrow_next);
              noteNextArrow.setVisibility(View.GONE);
              items[i].showMemo();
              break;

            default:
              break;
          }
        }
      }
    }


    /**
     * applyTheme uses this to restyle every page.
     */
    public ContentsBoardItem[] getAllPages() {
      return items;
    }

    public void setShowPage(int i) {
      currentPage = i;
    }

    /**
     * 表示内容の種類からitemを取得
     * @param position 0: メモ 1: 日 それ以外: 履歴
     * @return
     */
    public ContentsBoardItem getContentsBoardItem(int position) {
      // Maps a mode to its page through the current indices. Asking for history in the two-page
      // layout indexes -1 and throws ArrayIndexOutOfBoundsException, so use history only with the
      // three-page layout.
      ContentsBoardItem item;
      if (position == CONTENTS_MODE_NOTE) {
        item = items[memoPageIndex];
      } else if (position == CONTENTS_MODE_DAY) {
        item = items[dayPageIndex];
      } else {
        item = items[historyPageIndex];
      }
      return item;
    }

    @Override
    public int getCount() {
      return pageCount;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      // The page objects are the RelativeLayout roots themselves, so an identity comparison is
      // enough.
      return arg0 == (RelativeLayout) arg1;
    }

    @Override
    public Object instantiateItem(View containerView, int position) {
      // Re-attaches the prebuilt page instead of inflating a new one; destroyItem detaches it
      // again so it can be added back later.
      RelativeLayout view = items[position].getParentView();
      ((ViewPager) containerView).addView(view);
      return view;
    }

    @Override
    public void destroyItem(View containerView, int position, Object object) {
      ((ViewPager) containerView).removeView((RelativeLayout) object);
    }

  }

  /**
   * One board page: a scroll view whose single child is replaced by showMemo, showSchedule or
   * showHistorySchedule. Touches on it go to DragViewListener, so a drag started on a row keeps
   * being tracked when the finger moves over the scroll view.
   */
  public class ContentsBoardItem {
    private RelativeLayout parentView;
    private ObservableScrollView scrollView;

    public void scrollToTop() {
      // Posted so that the scroll runs after the new content has been laid out.
      scrollView.post(new Runnable() {
        @Override
        public void run() {
          scrollView.fullScroll(View.FOCUS_UP);
        }
      });
    }

    public RelativeLayout getParentView() {
      return parentView;
    }

    public ContentsBoardItem(RelativeLayout parent) {
      parentView = parent;
      scrollView = (ObservableScrollView) parent.findViewById(R.id.month_contents_board);
      scrollView.setOnScrollViewListener(scrollListener);
      scrollView.setOnTouchListener(new DragViewListener());
      applyTheme();
    }

    /**
     * Scrolling hides the more icon once the list has moved past half a row.
     */
    private ObservableScrollView.ScrollViewListener scrollListener =
        new ObservableScrollView.ScrollViewListener() {

          private int scrollThreshold;
          {
            int rowHeight =
                getResources().getDimensionPixelSize(R.dimen.calendar_month_contents_board_row_height);
            // For example, a 96 px row height gives a 48 px threshold.
            scrollThreshold = rowHeight / 2;
          }

          @Override
          public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
              int oldy) {
            // Past the threshold the icon is hidden; near the top it returns only on the day page.
            // A VISIBLE icon with nothing hidden still draws nothing, because setMoreBaloon gave
            // it a transparent image.
            if (y > scrollThreshold) {
              moreBalloonIcon.setVisibility(View.GONE);
            } else if (contentsMode == CONTENTS_MODE_DAY) {
              moreBalloonIcon.setVisibility(View.VISIBLE);
            } else {
              moreBalloonIcon.setVisibility(View.GONE);
            }
          }
        };

    /**
     * フォーカスカラーの適応
     */
    public void setfocusColor() {
      // Board pages use the theme's contents-board background.
      parentView.setBackgroundResource(theme.contentsBoardBackgroundRes);
    }

    public void applyTheme() {
      setfocusColor();
    }

    /**
     * memoエリアを表示
     * @return メモ本文があればtrue
     */
    public boolean showMemo() {

      // Rebuilds the memo page from the stored global memo and reports whether it has text; a null
      // or empty memo gives false.
      boolean result = false;

      // 下になってる可能性あるのでtopにしてから
      scrollToTop();
      setfocusColor();
      // 元のviewのリリース漏れないように
      scrollView.removeAllViews();
      // A ScrollView accepts only one child, so the old content has to be removed before adding
      // the new one; fill-viewport lets the memo area cover the whole page and catch taps anywhere
      // on it.
      scrollView.setFillViewport(true);

      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      LinearLayout scheduleArea =
          (LinearLayout) inflater.inflate(R.layout.month_memo_area, null);
      scrollView.addView(scheduleArea);

      // A tap anywhere in the memo area opens the note editor (request 4).
      scheduleArea.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          FlurryWrap.onEvent("EVENT_CONTENTS_BOARD_NOTE_TOUCH");
          openNoteDialog();
        }
      });

      TextView note = (TextView) scheduleArea.findViewById(R.id.calendar_month_memo_body);
      NoteDao noteDao = new NoteDao(getApplicationContext());
      String memoStr = noteDao.getGlobalMemoBody();
      note.setText(memoStr);

      // The more icon belongs only to the day page.
      moreBalloonIcon.setVisibility(View.GONE);

      if (memoStr != null && memoStr.length() > 0) {
        result = true;
      }

      return result;
    }

    public boolean showHistorySchedule(int max) {
      // Builds the history list: an optional guide row, then one row per history schedule (up to
      // max), skipping Android-calendar entries whose calendar is hidden. Returns true when at
      // least one row was added, the guide row included. Rows also go into schedulesByEventId so
      // they can be dragged onto the calendar.
      HistoryScheduleFactory factory = new HistoryScheduleFactory(MonthActivity.this);
      Calendar tapedCalendar = Calendar.getInstance();
      // Copies entries by key 0..size-1, so the factory's keys are read as running consecutively
      // from 0.
      SparseArray<HistorySchedule> sparseSchedule = factory.get(0, max);
      SparseArray<Schedule> schedule = new SparseArray<Schedule>();
      for (int i = 0; i < sparseSchedule.size(); i++) {
        schedule.put(i, sparseSchedule.get(i));
      }

      scrollToTop();
      setfocusColor();

      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      int scheduleRowCount = 0;
      LinearLayout scheduleArea =
          (LinearLayout) inflater.inflate(R.layout.month_contents_board_schedules_area, null);
      scrollView.removeAllViews();
      scrollView.addView(scheduleArea);

      // The guide row stays until the guide dialog (request 110) returns 1, which sets this status
      // to 1.
      if (settings.load("guide_history_show_status", 0) == 0) {
        scheduleRowCount += 1;
        RelativeLayout guideRow =
            (RelativeLayout) inflater
                .inflate(R.layout.month_contents_board_history_schedule_row_guide, null);

        View guideBtn = guideRow.findViewById(R.id.history_schedule_guide_button);

        guideBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // ここにガイドを出す
            Intent mIntent =
                IntentCreater.getInformImageDialogIntent(MonthActivity.this, getString(R.string.history_guide_title), getString(R.string.history_guide_content), null, null, getString(R.string.hide_guide), R.drawable.tutorial_history_2, false);
            mIntent.putExtra("intent_extra_key_inform_dialog_show_red_button", true);
            // The result arrives in onActivityResult as request 110.
            MonthActivity.this.startActivityForResult(mIntent, 110);
          }
        });

        int rowHeight =
            getResources().getDimensionPixelSize(R.dimen.calendar_month_contents_board_row_height);
        // -1 is MATCH_PARENT for the width; every row gets the fixed board row height.
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(-1, rowHeight);
        scheduleArea.addView(guideRow, vlp);
      }

      boolean isExistSchedule = false;
      if (schedule != null && schedule.size() > 0) {
        for (int i = 0; i < schedule.size(); i++) {
          HistorySchedule s = (HistorySchedule) schedule.get(i);
          if (s == null) {
            continue;
          }
          // Counted first, and taken back when a hidden calendar's entry is skipped.
          scheduleRowCount += 1;
          switch (s.getSrcType()) {
            case 1:
              /*
               * ローカルスケジュールの通知設定表示
               */
              if (s.isAlarmEnabled()) {
                // srcType 1 is a local schedule. All-day reminders are converted to the day-offset
                // type described above; timed reminders go from minutes to milliseconds, e.g. 30
                // min becomes 1,800,000 ms. The int cast holds values up to 35,791 minutes.
                LocalReminderDao localReminderDao = new LocalReminderDao(MonthActivity.this);
                if (s.isAllDay()) {
                  // 終日イベントの場合は0: 当日 1: 1日前 2: 2日前の形式なのでその値を取得する
                  s.setAlarmTime(AlarmUtil.alarmTimeMin2AlldayAlarmType(localReminderDao
                      .getReminderMinutesOfLocalEvent(s.getEventId())));
                } else {
                  // 分→ミリ秒へ変換
                  s.setAlarmTime((int) (localReminderDao.getReminderMinutesOfLocalEvent(s.getEventId()) * 60000L));
                }
              }

              break;
            case 2:
              /*
               * アカウントが非表示カレンダーの場合、スケジュールを表示しない
               */
              if (!settings.isDisplayCalendar(s.getCalendarId())) {
                scheduleRowCount -= 1;
                continue;
              }
              /* Androidカレンダーの通知設定表示 */
              if (s.isAlarmEnabled()) {
                // srcType 2: the Android calendar reminder in minutes, converted to milliseconds
                // the same way.
                ReminderManager reminderManager = new ReminderManager(MonthActivity.this);
                s.setAlarmTime((int) (reminderManager.getReminderTimeMins(s.getEventId()) * 60000L));
              }
              break;
            default:
              // Any other source type aborts building the rest of the list.
              throw new IllegalArgumentException("invalid src type. values:" + s.getSrcType());
          }

          /*
           * HashMapに保存
           */
          schedulesByEventId.put(s.getEventId(), s);
          RelativeLayout scheduleRow =
              (RelativeLayout) inflater
                  .inflate(R.layout.month_contents_board_history_schedule_row, null);
          // The event id tag is how longClickListener finds this schedule in schedulesByEventId.
          scheduleRow.setTag(Long.valueOf(s.getEventId()));

          int rowHeight =
              getResources().getDimensionPixelSize(R.dimen.calendar_month_contents_board_row_height);
          ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(-1, rowHeight);

          scheduleArea.addView(scheduleRow, vlp);
          setHistoryScheduleRowEventListener(scheduleRow, s);

          setHistoryScheduleRowItem(scheduleRow, s, tapedCalendar);
        }
        isExistSchedule = scheduleRowCount > 0;
      } else {
        // With no history, a total of 0 makes setMoreBaloon hide the more icon.
        setMoreBaloon(0, getVisibleScheduleCount());
      }

      return isExistSchedule;
    }

    /**
     * Loads one day's schedules and redraws the day page. Non-positive millis, such as the -1 from
     * onSchedulesUpdated(-1L), leave the page untouched. Otherwise the more icon is reset, the
     * schedule map is cleared and the page is emptied before the factory hands the day to
     * showSchedule(SparseArray, Calendar).
     */
    public void showSchedule(long tapedDateMillis) {
      if (tapedDateMillis > 0) {
        setMoreBaloon(0, getVisibleScheduleCount());
        schedulesByEventId.clear();

        /*
         * 元のviewのリリース漏れないように
         */
        scrollView.removeAllViews();
        // Unlike the memo page, the schedule list wraps its content.
        scrollView.setFillViewport(false);

        Calendar tapedCalendar = Calendar.getInstance();
        tapedCalendar.setTimeInMillis(tapedDateMillis);
        /*
         * スケジュール取得
         */
        int year = tapedCalendar.get(Calendar.YEAR);
        // Converts the zero-based Calendar.MONTH to the 1-based month the factory expects.
        int month = tapedCalendar.get(Calendar.MONTH) + 1;
        int day = tapedCalendar.get(Calendar.DAY_OF_MONTH);

        // The listener may be called later; the display step posts to mainHandler on its own.
        schedulesFactory.getDailySchedule(year, month, day, settings.getStartDayOfWeek(),
            new MonthSchedulesFactory.OnGetDailyScheduleListener() {
              @Override
              public void onLoadFinish(SparseArray<Schedule> schedule) {
                showSchedule(schedule, tapedCalendar);
              }
            });
      }
    }

    /**
     * Prepares one row for each schedule of the day, then posts a single Runnable to mainHandler
     * that swaps the prepared area into the scroll view. Reminder lookups and inflation happen
     * before posting. Adding the rows, setting their listeners and labels, and updating the more
     * icon happen inside the Runnable.
     */
    private void showSchedule(SparseArray<Schedule> schedule, Calendar tapedCalendar) {
      // A value of 1 turns the holiday row off; any other value shows it on holidays.
      final int holidayShowSetting = settings.load("schedule_holiday_show_type", 0);
      final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      final LinearLayout scheduleArea =
          (LinearLayout) inflater.inflate(R.layout.month_contents_board_schedules_area, null);

      // On a holiday, schedules whose subject equals the holiday name are skipped here and again
      // in the Runnable. The holiday therefore appears only as the dedicated holiday row, or not
      // at all when that row is turned off.
      final boolean isHoliday = settings.isHoliday(tapedCalendar.getTimeInMillis());
      String holidayName = "";
      if (isHoliday) {
        holidayName = settings.getHolidayName(tapedCalendar.getTimeInMillis());
      }

      final int scheduleRowLength;
      final RelativeLayout[] scheduleRows;
      final ViewGroup.LayoutParams[] scheduleLps;

      // The arrays are indexed by SparseArray key 0..size-1, matching schedule.get(i). Skipped
      // entries leave null slots, and the Runnable skips those too.
      if (schedule != null) {
        scheduleRowLength = schedule.size();
        scheduleRows = new RelativeLayout[scheduleRowLength];
        scheduleLps = new ViewGroup.LayoutParams[scheduleRowLength];
      } else {
        scheduleRowLength = 0;
        scheduleRows = null;
        scheduleLps = null;
      }

      if (schedule != null) {
        for (int i = 0; i < scheduleRowLength; i++) {
          Schedule s = schedule.get(i);
          if (s == null) {
            continue;
          }

          if (isHoliday && holidayName.equals(s.getSubject())) {
            continue;
          }

          // Same reminder conversion as in showHistorySchedule; an unknown source type throws
          // before anything is posted.
          switch (s.getSrcType()) {
            case 1:
              /*
               * ローカルスケジュールの通知設定表示
               */
              if (s.isAlarmEnabled()) {
                LocalReminderDao localReminderDao = new LocalReminderDao(MonthActivity.this);
                if (s.isAllDay()) {
                  // 終日イベントの場合は0: 当日 1: 1日前 2: 2日前の形式なのでその値を取得する
                  s.setAlarmTime(AlarmUtil.alarmTimeMin2AlldayAlarmType(localReminderDao
                      .getReminderMinutesOfLocalEvent(s.getEventId())));
                } else {
                  // 分→ミリ秒へ変換
                  s.setAlarmTime((int) (localReminderDao.getReminderMinutesOfLocalEvent(s.getEventId()) * 60000L));
                }
              }

              break;
            case 2:
              /* Androidカレンダーの通知設定表示 */
              if (s.isAlarmEnabled()) {
                ReminderManager reminderManager = new ReminderManager(MonthActivity.this);
                s.setAlarmTime((int) (reminderManager.getReminderTimeMins(s.getEventId()) * 60000L));
              }

              break;
            default:
              throw new IllegalArgumentException("invalid src type. values:" + s.getSrcType());
          }

          /*
           * HashMapに保存
           */
          schedulesByEventId.put(s.getEventId(), s);

          // The row's tag is the event id, used for the drag lookup.
          scheduleRows[i] = (RelativeLayout) inflater
              .inflate(R.layout.month_contents_board_schedule_row, null);
          scheduleRows[i].setTag(Long.valueOf(s.getEventId()));

          int rowHeight =
              getResources()
                  .getDimensionPixelSize(R.dimen.calendar_month_contents_board_row_height);
          scheduleLps[i] = new ViewGroup.LayoutParams(-1, rowHeight);
        }
      }
      // Snapshot for the Runnable; when schedule is null the length is 0 and this loop does
      // nothing.
      final Schedule[] sFinals = new Schedule[scheduleRowLength];
      for (int i = 0; i < sFinals.length; i++) {
        sFinals[i] = schedule.get(i);
      }
      final Calendar calendarFinal = tapedCalendar;
      // 描画はUIスレッドで行う
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          scrollToTop();
          setfocusColor();
          /* 元のviewのリリース漏れないように */
          scrollView.removeAllViews();
          // The area is swapped in only at this point, so the page never shows a half-built list.
          scrollView.addView(scheduleArea);

          int updateScheduleRowCount = 0;

          // When AppUtil.isLocalJPN() is true, a null result shows only the optional AdUtil dummy
          // schedule and the add row. Otherwise a null result takes the else branch, with a
          // possible holiday row and no schedule rows.
          if (schedule == null && AppUtil.isLocalJPN()) {
            AdUtil adUtil = new AdUtil(MonthActivity.this);
            String adPackageName = adUtil.getDummyScheduleAdAppName(MonthActivity.this);
            if (adUtil.doShowDummySchedule(calendarFinal, adPackageName)) {
              scheduleArea.addView(adUtil.getDummyScheduleView(adPackageName), adUtil.getDummyScheduleParams());
            }
            View addRowView = MonthActivityUtil.getScheduleAddRowView(MonthActivity.this);
            addRowView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                logFirUtil.accessFir("schedule_contents_board_row_add");
                openCreateSchedulesDialog(focusDateMillis);
              }
            });
            scheduleArea.addView(addRowView);

            setMoreBaloon(0, getVisibleScheduleCount());
          } else {
            String holidayName =
                settings.getHolidayName(calendarFinal.getTimeInMillis());
            RelativeLayout scheduleRow = null;

            /*
             * 祝日表示
             */
            if (holidayShowSetting != 1 && isHoliday) {
              // Counts toward the total passed to setMoreBaloon.
              updateScheduleRowCount += 1;
              scheduleRow =
                  (RelativeLayout) inflater.inflate(
                      R.layout.month_contents_board_schedule_row, null);
              int rowHeight =
                  getResources().getDimensionPixelSize(
                      R.dimen.calendar_month_contents_board_row_height);
              ViewGroup.LayoutParams vlp =
                  new ViewGroup.LayoutParams(-1, rowHeight);

              scheduleArea.addView(scheduleRow, vlp);
              setHolidayRowItem(scheduleRow, holidayName);
            }

            for (int i = 0; i < scheduleRowLength; i++) {
              Schedule s = (Schedule) sFinals[i];
              if (s == null) {
                continue;
              }
              if (isHoliday && holidayName.equals(s.getSubject())) {
                continue;
              }
              // The counted rows are the holiday row plus each schedule shown.
              updateScheduleRowCount += 1;
              scheduleArea.addView(scheduleRows[i], scheduleLps[i]);
              setScheduleRowEventListener(scheduleRows[i], s);
              setScheduleRowItem(scheduleRows[i], s, calendarFinal);
            }

            // The dummy schedule is considered only when the day has fewer than two schedule
            // slots: one schedule gives 1 + 1 < 3, true; two give 3 < 3, false. The slot count
            // includes null and holiday-named entries.
            if (scheduleRowLength + 1 < getVisibleScheduleCount()) {
              if (AppUtil.isLocalJPN()) {
                AdUtil adUtil = new AdUtil(MonthActivity.this);
                String adPackageName = adUtil.getDummyScheduleAdAppName(MonthActivity.this);
                if (adUtil.doShowDummySchedule(calendarFinal, adPackageName)) {
                  scheduleArea.addView(adUtil.getDummyScheduleView(adPackageName), adUtil.getDummyScheduleParams());
                }
              }
            }
            // Both branches end the list with the add row, which opens the create dialog for
            // focusDateMillis.
            View addRowView = MonthActivityUtil.getScheduleAddRowView(MonthActivity.this);

            addRowView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                logFirUtil.accessFir("schedule_contents_board_row_add");
                openCreateSchedulesDialog(focusDateMillis);
              }
            });
            scheduleArea.addView(addRowView);
            // For example, a holiday row plus four schedules gives 5 rows, 2 more than the 3
            // visible, so the icon shows 2.
            setMoreBaloon(updateScheduleRowCount, getVisibleScheduleCount());
          }
        }
      });
    }


    /**
     * Fills a schedule row as the holiday row: Defines.colorCoral icon and text, the bank_holiday
     * label instead of times, and the bell and memo icons made INVISIBLE so they keep their space.
     */
    private void setHolidayRowItem(RelativeLayout scheduleRow, String holidayStr) {
      // アイコン
      ImageView calendarColor = (ImageView) scheduleRow.findViewById(R.id.calendar_month_bottom_icon);
      calendarColor.setColorFilter(Defines.colorCoral);
      // 時間文字列
      LinearLayout timetest =
          (LinearLayout) scheduleRow.findViewById(R.id.calendar_month_bottom_start_end);
      timetest.setVisibility(View.GONE);
      // 終日
      TextView isAllDay = (TextView) scheduleRow.findViewById(R.id.calendar_month_bottom_allday);
      isAllDay.setTextColor(Defines.colorCoral);
      isAllDay.setText(getString(R.string.bank_holiday));

      // 件名
      TextView subject = (TextView) scheduleRow.findViewById(R.id.calendar_month_bottom_subject);
      subject.setText(holidayStr);
      subject.setTextColor(Defines.colorCoral);

      // ベル
      ImageView bell = (ImageView) scheduleRow.findViewById(R.id.calendar_month_bottom_alarm);
      bell.setVisibility(View.INVISIBLE);

      // メモ
      ImageView memoIcon = (ImageView) scheduleRow.findViewById(R.id.calendar_month_bottom_memo);
      memoIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills one day-page row: calendar color, time text, the subject as it reads on the shown day,
     * and the alarm and memo icons.
     */
    private void setScheduleRowItem(RelativeLayout scheduleRow, Schedule schedule,
        Calendar currentCalendar) {

      // アイコン
      ImageView calendarColor = (ImageView) scheduleRow.findViewById(R.id.calendar_month_bottom_icon);
      // The color comes from schedule.getColor, given the stored sync-event color for this
      // calendar and event.
      calendarColor.setColorFilter(schedule.getColor(syncEventsColorDao.getColor(
          schedule.getCalendarId(), schedule.getEventId())));

      // 時間文字列
      LinearLayout timeTwoLine =
          (LinearLayout) scheduleRow.findViewById(R.id.calendar_month_bottom_start_end);
      TextView calendarDate = (TextView) scheduleRow.findViewById(R.id.calendar_month_bottom_start);
      TextView calendarTime = (TextView) scheduleRow.findViewById(R.id.calendar_month_bottom_end);

      // 終日
      TextView isAllDay = (TextView) scheduleRow.findViewById(R.id.calendar_month_bottom_allday);
      // Returns the start, end and all-day strings. A non-empty third element means the row shows
      // one all-day label instead of two time lines.
      String[] startAndEndStr =
          ScheduleDisplayUtil.createDatetimeStr(getApplicationContext(), schedule,
              currentCalendar.getTimeInMillis(), is24HourFormat);

      // Empty start or end strings are replaced with "|", so neither line is left blank.
      if (startAndEndStr[2].equals("")) {
        String firstRow = startAndEndStr[0];
        String secondRow = startAndEndStr[1];
        if (firstRow.equals("")) {
          firstRow = "|";
        }
        if (secondRow.equals("")) {
          secondRow = "|";
        }
        calendarDate.setText(firstRow);
        // A schedule whose start equals its end shows the empty_value_time_only text on the second
        // line instead of an end time.
        if (schedule.getStartDatetime() != schedule.getEndDatetime()) {
          calendarTime.setText(secondRow);
        } else {
          calendarTime.setText(getString(R.string.empty_value_time_only));
        }

        timeTwoLine.setVisibility(View.VISIBLE);
        isAllDay.setVisibility(View.GONE);
      } else {
        timeTwoLine.setVisibility(View.GONE);
        isAllDay.setVisibility(View.VISIBLE);
        isAllDay.setText(startAndEndStr[2]);
      }

      // 件名
      TextView subject = (TextView) scheduleRow.findViewById(R.id.calendar_month_bottom_subject);
      // The subject is built relative to the shown day, unlike history rows, which use the raw
      // subject.
      String subjectStr =
          ScheduleDisplayUtil.createSubject(MonthActivity.this, schedule,
              currentCalendar.getTimeInMillis());
      subject.setText(subjectStr);

      // ベル
      ImageView alarmIcon = (ImageView) scheduleRow.findViewById(R.id.calendar_month_bottom_alarm);
      // Touch drawable and tint when a reminder is set, default drawable and tint otherwise; the
      // memo icon below follows the same rule with hasMemo.
      if (schedule.isAlarmEnabled()) {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), alarmIcon,
            R.drawable.month_icon_alarm_touch);
        alarmIcon.setColorFilter(Color.parseColor("#ff9fbc"));
      } else {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), alarmIcon,
            R.drawable.month_icon_alarm_default);
        alarmIcon.setColorFilter(Color.parseColor("#efe8d3"));
      }

      // メモ
      ImageView memoIcon = (ImageView) scheduleRow.findViewById(R.id.calendar_month_bottom_memo);
      if (schedule.hasMemo()) {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), memoIcon,
            R.drawable.month_icon_memo_touch);
        memoIcon.setColorFilter(Color.parseColor("#ff9fbc"));
      } else {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), memoIcon,
            R.drawable.month_icon_memo_default);
        memoIcon.setColorFilter(Color.parseColor("#efe8d3"));
      }

    }

    /**
     * History variant: adds a favorite star, uses the raw subject and always fills the second time
     * line, even for zero-length schedules.
     */
    private void setHistoryScheduleRowItem(RelativeLayout scheduleRow, final HistorySchedule schedule,
        Calendar currentCalendar) {

      // お気に入り
      ImageView favoriteIcon = (ImageView) scheduleRow.findViewById(R.id.calendar_month_bottom_favorite);
      if (schedule.isFavorite()) {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), favoriteIcon,
            R.drawable.history_button_star_touch_01);
      } else {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), favoriteIcon,
            R.drawable.history_button_star_default_01);
      }
      favoriteIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Toggles the favorite flag and saves it, then drops the history cache and redraws the
          // whole list so the stars reflect the change.
          if (!schedule.isFavorite()) {
            schedule.setIsFavorite(1);
          } else {
            schedule.setIsFavorite(0);
          }
          HistoryEventsDao hisoryDao = new HistoryEventsDao(MonthActivity.this);
          hisoryDao.updateFavorite(schedule);

          HistoryScheduleFactory.clear();
          ContentsBoardItem item = contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_HISTORY);
          item.showHistorySchedule(30);
        }
      });

      // アイコン
      ImageView calendarColor = (ImageView) scheduleRow.findViewById(R.id.calendar_month_bottom_icon);
      calendarColor.setColorFilter(schedule.getColor(syncEventsColorDao.getColor(
          schedule.getCalendarId(), schedule.getEventId())));

      // 時間文字列
      LinearLayout timeTwoLine =
          (LinearLayout) scheduleRow.findViewById(R.id.calendar_month_bottom_start_end);
      TextView calendarDate = (TextView) scheduleRow.findViewById(R.id.calendar_month_bottom_start);
      TextView calendarTime = (TextView) scheduleRow.findViewById(R.id.calendar_month_bottom_end);

      // 終日
      TextView isAllDay = (TextView) scheduleRow.findViewById(R.id.calendar_month_bottom_allday);
      String[] startAndEndStr =
          ScheduleDisplayUtil.createDatetimeStr(getApplicationContext(), schedule,
              currentCalendar.getTimeInMillis(), is24HourFormat);

      if (startAndEndStr[2].equals("")) {
        String firstRow = startAndEndStr[0];
        String secondRow = startAndEndStr[1];
        if (firstRow.equals("")) {
          firstRow = "|";
        }
        if (secondRow.equals("")) {
          secondRow = "|";
        }
        calendarDate.setText(firstRow);
        calendarTime.setText(secondRow);

        timeTwoLine.setVisibility(View.VISIBLE);
        isAllDay.setVisibility(View.GONE);
      } else {
        timeTwoLine.setVisibility(View.GONE);
        isAllDay.setVisibility(View.VISIBLE);
        isAllDay.setText(startAndEndStr[2]);
      }

      // 件名
      TextView subject = (TextView) scheduleRow.findViewById(R.id.calendar_month_bottom_subject);
      String subjectStr = schedule.getSubject();
      subject.setText(subjectStr);

      // ベル
      ImageView alarmIcon = (ImageView) scheduleRow.findViewById(R.id.calendar_month_bottom_alarm);
      if (schedule.isAlarmEnabled()) {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), alarmIcon,
            R.drawable.month_icon_alarm_touch);
        alarmIcon.setColorFilter(Color.parseColor("#ff9fbc"));
      } else {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), alarmIcon,
            R.drawable.month_icon_alarm_default);
        alarmIcon.setColorFilter(Color.parseColor("#efe8d3"));
      }

      // メモ
      ImageView memoIcon = (ImageView) scheduleRow.findViewById(R.id.calendar_month_bottom_memo);
      if (schedule.hasMemo()) {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), memoIcon,
            R.drawable.month_icon_memo_touch);
        memoIcon.setColorFilter(Color.parseColor("#ff9fbc"));
      } else {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), memoIcon,
            R.drawable.month_icon_memo_default);
        memoIcon.setColorFilter(Color.parseColor("#efe8d3"));
      }

    }

    /**
     * Number of rows the board shows without scrolling; setMoreBaloon and the dummy-schedule check
     * compare against it.
     */
    private int getVisibleScheduleCount() {
      return 3; // 表示できる予定数
    }

    /**
     * Shows how many rows do not fit. For example, 5 total minus 3 visible gives 2, so the theme
     * icon for 2 is set and shown on the day page. Zero or a negative result sets a transparent
     * image and hides the icon.
     */
    private void setMoreBaloon(int totalSchedules, int visibleSchedules) {
      int hiddenSchedules = totalSchedules - visibleSchedules;

      if (hiddenSchedules > 0) {
        // コンテンツボードに表示しきれていない予定があるとき
        ViewUtil.setOriginalImageBitmapWithArgb8888(MonthActivity.this.getResources(), moreBalloonIcon,
            theme.getContentsBoardMoreIconRes(getApplicationContext(), hiddenSchedules));
      } else {
        // コンテンツボードに表示しきれていない予定がないとき
        moreBalloonIcon.setImageResource(R.drawable.transparent_rectangle);
      }

      if (contentsMode == CONTENTS_MODE_DAY && hiddenSchedules > 0) {
        moreBalloonIcon.setVisibility(View.VISIBLE);
      } else {
        moreBalloonIcon.setVisibility(View.INVISIBLE);
      }

    }

    /**
     * Click handling for history rows. While a dragging balloon is on screen, a tap only clears
     * it, and keeps it if the move/copy popup is up. In history mode, an Android-calendar schedule
     * opens the editor only when its calendar is displayed; other modes open the normal editor.
     */
    private void setHistoryScheduleRowEventListener(RelativeLayout scheduleRow, final Schedule schedule) {
      scheduleRow.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          if (draggingBalloon.isAppear()) {
            /*
             * ドラッグ中の表示を解除する
             */
            if (!dragDropBalloon.isAppear()) {
              draggingBalloon.hide();
            }
            contentsBoardPager.refresh();

          } else if (contentsMode == CONTENTS_MODE_HISTORY) {
            if (schedule.getSrcType() == 2) {
              if (settings.isDisplayCalendar(schedule.getCalendarId())) {
                FlurryWrap.onEvent("EVENT_CONTENTS_BOARD_HISTORY_SCHEDULE_TOUCH");
                openEditSchedulesDialog(schedule.getEventId(), schedule.getStartDatetime(),
                    schedule.getSrcType(), true);
              }
            } else {
              FlurryWrap.onEvent("EVENT_CONTENTS_BOARD_HISTORY_SCHEDULE_TOUCH");
              openEditSchedulesDialog(schedule.getEventId(), schedule.getStartDatetime(),
                  schedule.getSrcType(), true);
            }
          } else {
            FlurryWrap.onEvent("EVENT_CONTENTS_BOARD_SCHEDULE_TOUCH");
            openEditSchedulesDialog(schedule.getEventId(), schedule.getStartDatetime(),
                schedule.getSrcType(), false);
          }
        }
      });
      // A long press starts a drag and DragViewListener follows it, as for day rows.
      scheduleRow.setOnLongClickListener(longClickListener);
      scheduleRow.setOnTouchListener(new DragViewListener());
    }

    /**
     * Same as the history row listener, without the hidden-calendar check.
     */
    private void setScheduleRowEventListener(RelativeLayout scheduleRow, final Schedule schedule) {
      scheduleRow.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          if (draggingBalloon.isAppear()) {
            /*
             * ドラッグ中の表示を解除する
             */
            if (!dragDropBalloon.isAppear()) {
              draggingBalloon.hide();
            }
            contentsBoardPager.refresh();

          } else if (contentsMode == CONTENTS_MODE_HISTORY) {
            FlurryWrap.onEvent("EVENT_CONTENTS_BOARD_HISTORY_SCHEDULE_TOUCH");
            openEditSchedulesDialog(schedule.getEventId(), schedule.getStartDatetime(),
                schedule.getSrcType(), true);
          } else {
            FlurryWrap.onEvent("EVENT_CONTENTS_BOARD_SCHEDULE_TOUCH");
            openEditSchedulesDialog(schedule.getEventId(), schedule.getStartDatetime(),
                schedule.getSrcType(), false);
          }
        }
      });
      scheduleRow.setOnLongClickListener(longClickListener);
      scheduleRow.setOnTouchListener(new DragViewListener());
    }

    /**
     * Starts a drag from a row: reads the event id from the row's tag, records it in
     * draggingEventId and shows the balloon for the schedule found in schedulesByEventId. Board
     * swiping is turned off so the pager does not take the drag. Returning false reports the long
     * press as not consumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {
        FlurryWrap.onEvent("EVENT_CONTENTS_BOARD_SCHEDULE_LONG_TOUCH");
        /*
         * Schedule取得
         */
        draggingEventId = (Long) v.getTag();
        Schedule draggingSchedule = schedulesByEventId.get(draggingEventId);

        /*
         * ドラッグ開始
         */
        draggingBalloon.show(draggingSchedule);
        contentsBoardPager.setSwipe(false);
        return false;
      }
    };

  }

  /**
   * Touch listener on the board scroll views and rows that tracks an active drag. MOVE moves the
   * balloon. UP decides the drop: outside the grid it cancels, in history mode it saves a copy at
   * once, and in other modes it shows the move/copy popup. The return value is isDragging(), so
   * during a drag the touch is consumed and the scroll view does not scroll.
   */
  public class DragViewListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      int x = (int) event.getRawX();
      int y = (int) event.getRawY();

      // Cell index from the balloon's stored position, computed before any move for this event; -1
      // means outside the grid.
      int index = draggingBalloon.getCalendarPositionByPoint(x, y);

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          break;

        case MotionEvent.ACTION_MOVE:
          // Without an active drag, MOVE is left to the view, which scrolls as usual.
          if (!draggingBalloon.isDragging()) {
            return false;
          }

          draggingBalloon.move(x, y);

          return true;
        case MotionEvent.ACTION_UP:
          if (draggingBalloon.isDragging()) {
            // Dropped outside the grid: clear the highlight and the balloon.
            if (index == -1) {
              calendarItem.removePointing();
              draggingBalloon.hide();
              contentsBoardPager.refresh();
              break;
            }
            // History drop: the schedule is read again from HistoryScheduleFactory and saved on
            // the dropped date, keeping its time of day and its span in days.
            if (contentsMode == CONTENTS_MODE_HISTORY) {
              /*
               * 履歴の予定をドロップした日付に登録する
               */
              HistoryScheduleFactory factory = new HistoryScheduleFactory(MonthActivity.this);
              Schedule draggingSchedule = factory.getById(draggingEventId);

              // For an unknown id this returns false without hiding the balloon.
              if (draggingSchedule == null) {
                return false;
              }
              logFirUtil.accessFir("contents_board_add_history_schedule");

              long eventId = draggingSchedule.getEventId();
              long calendarId = draggingSchedule.getCalendarId();
              int srcType = draggingSchedule.getSrcType();

              // drop hides the live balloon and re-adds it fixed at its last position; hide then
              // removes it.
              int endX = draggingBalloon.getX();
              int endY = draggingBalloon.getY();
              draggingBalloon.drop(endX, endY);
              draggingBalloon.hide();
              contentsBoardPager.refresh();

              // 貼り付け先の日付
              Calendar pasteDate = calendarItem.getDateByPosition(index);
              Calendar startCalendar = Calendar.getInstance();
              startCalendar.setTimeInMillis(draggingSchedule.getStartDatetime());
              Calendar endCalendar = Calendar.getInstance();
              endCalendar.setTimeInMillis(draggingSchedule.getEndDatetime());

              // 初日と最後日の差分日を計算
              int dif = DateUtil.getDateDiff(startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());

              // 開始日
              startCalendar.set(Calendar.YEAR, pasteDate.get(Calendar.YEAR));
              // Only the date fields change, so the time of day is kept. Example: a schedule from
              // the 3rd 10:00 to the 4th 11:00, with DateUtil.getDateDiff giving 1, dropped on the
              // 20th, becomes the 20th 10:00 to the 21st 11:00.
              startCalendar.set(Calendar.MONTH, pasteDate.get(Calendar.MONTH));
              startCalendar.set(Calendar.DAY_OF_MONTH, pasteDate.get(Calendar.DAY_OF_MONTH));
              // 終了日
              endCalendar.set(Calendar.YEAR, pasteDate.get(Calendar.YEAR));
              endCalendar.set(Calendar.MONTH, pasteDate.get(Calendar.MONTH));
              endCalendar.set(Calendar.DAY_OF_MONTH, pasteDate.get(Calendar.DAY_OF_MONTH));
              endCalendar.add(Calendar.DATE, dif);
              // All-day ends are moved back one more day after adding dif.
              if (draggingSchedule.isAllDay()) {
                endCalendar.add(Calendar.DAY_OF_MONTH, -1);
              }
              draggingSchedule.setStartDatetime(startCalendar.getTimeInMillis());
              draggingSchedule.setEndDatetime(endCalendar.getTimeInMillis());
              // Saved through ScheduleEditor.saveFromHistory with the history id.
              scheduleEditor.saveFromHistory(draggingSchedule, draggingEventId);

              // コンテンツボードを更新
              ContentsBoardItem item = contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_HISTORY);
              item.showHistorySchedule(30);
              // 元の予定の色を登録した予定にコピーする
              if (srcType != 1) {
                // For non-local schedules the stored color is copied. The source ids were captured
                // before saveFromHistory, and the target ids are read from the object after it.
                // The cursor is closed here.
                Cursor c = syncEventsColorDao.getById(calendarId, eventId);
                syncEventsColorDao.copyColor(c, draggingSchedule.getCalendarId(),
                        draggingSchedule.getEventId());
                if (c != null && !c.isClosed()) {
                  c.close();
                }
              }
              // The month caches are cleared so the visible page reloads with the new schedule.
              MonthSchedulesFactory.clearCache();
              calendarItem.reloadSchedulesLayer(currentPagerPosition);
              FlurryWrap.onEvent("EVENT_HISTORY_SCHEDULE_ADD");
              Calendar today = Calendar.getInstance();
              PrefUtil prefUtil = new PrefUtil(MonthActivity.this);
              // The new-user and repeat-user events depend on the last send time, stored in
              // seconds under flurry_log_history_schedule_add_user; the base class helpers decide
              // whether today qualifies, and a send stores today's time.
              if (doSendFlurryNewUserEvent(today, DateUtil.getCalendar(settings.load(
                  "initial_activate_date_unix", 0L) * 1000L),
                  prefUtil.getFlogSendDateUser("flurry_log_history_schedule_add_user") * 1000L, 0L)) {
                FlurryWrap.onEvent("EVENT_HISTORY_SCHEDULE_ADD_USER");
                FlurryWrap.onEvent("EVENT_HISTORY_SCHEDULE_ADD_NEW_USER");
                prefUtil.setFlogSendDateUser("flurry_log_history_schedule_add_user",
                    today.getTimeInMillis() / 1000L);
              } else if (doSendFlurryUserEvent(today,
                  DateUtil.getCalendar(prefUtil.getFlogSendDateUser("flurry_log_history_schedule_add_user") * 1000L), 0L)) {
                FlurryWrap.onEvent("EVENT_HISTORY_SCHEDULE_ADD_USER");
                prefUtil.setFlogSendDateUser("flurry_log_history_schedule_add_user",
                    today.getTimeInMillis() / 1000L);
              }
              break;
            }

            // Non-history drop: the schedule comes from the rows drawn on the board.
            Schedule draggingSchedule = schedulesByEventId.get(draggingEventId);
            GoogleCalendarsDao googleCalendarsDao = new GoogleCalendarsDao(getApplicationContext());
            int endX = draggingBalloon.getX();
            int endY = draggingBalloon.getY();
            draggingBalloon.drop(endX, endY);

            /*
             * 読み取り専用または繰り返しの予定はコピーのみさせる
             */
            boolean isMoveOk = true;
            // Copy only for Android-calendar schedules in a non-editable calendar and for
            // repeating schedules; all other schedules may also be moved.
            if (draggingSchedule.getSrcType() == 2
                && googleCalendarsDao.isEditable(draggingSchedule.getCalendarId()) == false) {
              isMoveOk = false;
            }
            if (draggingSchedule.isRepeat()) {
              isMoveOk = false;
            }
            // The popup's buttons act on draggingEventId later; the drop index decides which side
            // it opens to.
            dragDropBalloon.showByDraggingBalloonPos(endX, endY, index, !isMoveOk);
            contentsBoardPager.refresh();


          }

          break;
        default:
          break;
      }
      return draggingBalloon.isDragging();
    }
  }

  /**
   * Month pages. Only the current item and its two direct neighbours get a view; any other
   * position returns null and has no view.
   */
  public class CalendarPagerAdapter extends PagerAdapter {

    private Context context;

    public CalendarPagerAdapter(Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      // A fixed number of month positions; MonthActivityUtil maps each position to a year and
      // month.
      return 480;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      // A null page object never matches, so positions that returned null count as empty.
      return arg0.equals(arg1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      AdaptedCalendarView calendarView = null;
      /*
       * 前後表示分だけを作成
       */
      // The pager moves its current item before it asks for the new neighbours.
      int pagerPosition = ((ViewPager) container).getCurrentItem();
      // For example, with current item 100, positions 99 to 101 are built and 102 returns null.
      if (position > pagerPosition + 1 || position < pagerPosition - 1) {
        return calendarView;
      }

      int[] displayYearAndMonth = MonthActivityUtil.getDateByVPPosition(position);

      int calendarYear = displayYearAndMonth[0];
      int calendarMonth = displayYearAndMonth[1];

      int displayWidthDp = DisplayUtil.getDisplayWDp(getWindowManager());
      int calendarDisplayHeightPx = MonthActivityUtil.getCalendarHeight(getApplicationContext());
      float density = getResources().getDisplayMetrics().density;
      // The height is converted to dp: 1,800 px at density 3.0 gives 600 dp.
      int calendarDisplayHeightDp = (int) (calendarDisplayHeightPx / density);

      calendarView =
          new AdaptedCalendarView(context, calendarYear, calendarMonth, baseCalendar, displayWidthDp,
              calendarDisplayHeightDp);

      /*
       * getCalendarViewで検索するためのタグ
       */
      calendarView.setTag("calendar_" + position);
      container.addView(calendarView);
      return calendarView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);

    }

  }

  /**
   * Header above the board: three tabs (history only when enabled), the selected date drawn as
   * digit images with the day of week, and a weather icon. Its state is displayDateMillis and the
   * shared contentsMode.
   */
  private class ContentsBoardHeaderItem {

    private RelativeLayout headerLayout;
    private RelativeLayout historyTab, dayTab, noteTab;
    private ImageView topLine, dayIcon, noteIcon, historyIcon, historyNewBadge, bottomLine;

    private ImageView monthTensImage;
    private ImageView monthOnesImage;
    private ImageView dateSlashImage;
    private ImageView dayTensImage;
    private ImageView dayOnesImage;
    private ImageView dayOfWeekImage;

    private View weatherLayout;
    private ImageView weatherDummyImage;
    private ImageView weatherImage;

    /**
     * Last date passed to showDate; applyTheme redraws it and onWeatherLoaded reads it again.
     */
    private Long displayDateMillis;

    public ContentsBoardHeaderItem(LinearLayout parent, long showDate) {
      headerLayout = (RelativeLayout) parent.findViewById(R.id.month_contents_header);
      historyTab = (RelativeLayout) parent.findViewById(R.id.month_contents_history);
      dayTab = (RelativeLayout) parent.findViewById(R.id.month_contents_day);
      noteTab = (RelativeLayout) parent.findViewById(R.id.month_contents_note);

      topLine = (ImageView) parent.findViewById(R.id.month_line_tyokusen);
      dayIcon = (ImageView) parent.findViewById(R.id.month_contents_day_icon);
      noteIcon = (ImageView) parent.findViewById(R.id.month_contents_note_icon);
      historyIcon = (ImageView) parent.findViewById(R.id.month_contents_history_icon);
      historyNewBadge = (ImageView) parent.findViewById(R.id.month_contents_history_new);
      bottomLine = (ImageView) parent.findViewById(R.id.month_line_tensen);

      // These views are looked up through the activity, not through parent.
      monthTensImage = (ImageView) findViewById(R.id.month_contents_month_1);
      monthOnesImage = (ImageView) findViewById(R.id.month_contents_month_2);
      dateSlashImage = (ImageView) findViewById(R.id.month_contents_date_slash);
      dayTensImage = (ImageView) findViewById(R.id.month_contents_day_1);
      dayOnesImage = (ImageView) findViewById(R.id.month_contents_day_2);
      dayOfWeekImage = (ImageView) findViewById(R.id.month_contents_day_of_week);

      weatherLayout = findViewById(R.id.month_contents_weather);
      weatherDummyImage = (ImageView) findViewById(R.id.month_contents_weather_dummy);
      weatherImage = (ImageView) findViewById(R.id.month_contents_weather_icon);

      historyTab.setOnClickListener(tabClickListener);
      dayTab.setOnClickListener(tabClickListener);
      noteTab.setOnClickListener(tabClickListener);

      displayDateMillis = showDate;

      if (contentsMode == CONTENTS_MODE_NOTE) {
        hiddenDate();
      }

      applyTheme();
    }

    /**
     * Each tab acts only when it is not already selected: it logs, switches contentsMode, updates
     * the tabs and pager, and sets the request button. The day tab takes the current page's
     * focused date when there is one. The note tab reloads the memo before paging so that the
     * request button matches its content.
     */
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
      public void onClick(View v) {

        switch (v.getId()) {
          case R.id.month_contents_history:
            if (contentsMode != CONTENTS_MODE_HISTORY) {
              FlurryWrap.onEvent("EVENT_CONTENTS_BOARD_SELECT_HISTORY");
              contentsMode = CONTENTS_MODE_HISTORY;
              hiddenDate();
              setTabBtn(CONTENTS_MODE_HISTORY);
              setPagerItem(CONTENTS_MODE_HISTORY);
              hideRequestButton();
            }
            break;
          case R.id.month_contents_day:
            if (contentsMode != CONTENTS_MODE_DAY) {
              FlurryWrap.onEvent("EVENT_CONTENTS_BOARD_SELECT_DAY");
              if (!prefUtil.load("is_first_action_done", false)) {
                prefUtil.save("is_first_action_done", true);
                logFirUtil.accessFir("first_action_month_tap_day_tab");
              }
              logFirUtil.accessFir("month_tap_day_tab");
              contentsMode = CONTENTS_MODE_DAY;
              long tabFocusDateMillis = calendarItem.getFocusDateMillis();

              // -1のときは初期値なので選択日はそのまま
              if (tabFocusDateMillis != -1) {
                focusDateMillis = tabFocusDateMillis;
                showDate(focusDateMillis);
              }
              setTabBtn(CONTENTS_MODE_DAY);
              setPagerItem(CONTENTS_MODE_DAY);
              hideRequestButton();
            }
            break;
          case R.id.month_contents_note:
            if (contentsMode != CONTENTS_MODE_NOTE) {
              FlurryWrap.onEvent("EVENT_CONTENTS_BOARD_SELECT_NOTE");
              if (!prefUtil.load("is_first_action_done", false)) {
                prefUtil.save("is_first_action_done", true);
                logFirUtil.accessFir("first_action_month_tap_note_tab");
              }
              logFirUtil.accessFir("month_tap_note_tab");
              contentsMode = CONTENTS_MODE_NOTE;
              hiddenDate();
              setTabBtn(CONTENTS_MODE_NOTE);

              ContentsBoardItem item = (ContentsBoardItem) contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_NOTE);
              if (item.showMemo()) {
                hideRequestButton();
              } else {
                showRequestButton();
              }
              setPagerItem(CONTENTS_MODE_NOTE);
            }
            break;
          default:
            break;
        }
      }
    };

    public void setfocusColor() {
      headerLayout.setBackgroundResource(theme.contentsBoardBackgroundRes);
    }

    /**
     * Sets contentsMode and styles the tabs. With history disabled (setting 0), the history tab is
     * hidden and the day tab uses edge styles; otherwise day is the center tab. In the two-tab
     * layout a history mode matches no branch and leaves the tabs as they were.
     */
    public void setTabBtn(int mode) {
      contentsMode = mode;

      if (settings.load("content_board_show_setting", 0) == 0) {
        historyTab.setVisibility(View.GONE);
        historyNewBadge.setVisibility(View.GONE);
        if (contentsMode == CONTENTS_MODE_NOTE) {

          noteTab.setBackgroundResource(theme.noteTabSelectedBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), noteIcon,
              theme.noteSelectedIconRes);

          dayTab.setBackgroundResource(theme.edgeTabBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), dayIcon,
              theme.dayIconRes);

          setfocusColor();

        } else if (contentsMode == CONTENTS_MODE_DAY) {
          noteTab.setBackgroundResource(theme.noteTabBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), noteIcon,
              theme.noteIconRes);

          dayTab.setBackgroundResource(theme.edgeTabSelectedBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), dayIcon,
              theme.daySelectedIconRes);

          setfocusColor();

        }
      } else {
        historyTab.setVisibility(View.VISIBLE);
        historyNewBadge.setVisibility(View.VISIBLE);
        if (contentsMode == CONTENTS_MODE_NOTE) {

          noteTab.setBackgroundResource(theme.noteTabSelectedBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), noteIcon,
              theme.noteSelectedIconRes);

          dayTab.setBackgroundResource(theme.centerTabBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), dayIcon,
              theme.dayIconRes);

          historyTab.setBackgroundResource(theme.edgeTabBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), historyIcon,
              theme.historyIconRes);

          setfocusColor();

        } else if (contentsMode == CONTENTS_MODE_DAY) {
          noteTab.setBackgroundResource(theme.noteTabBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), noteIcon,
              theme.noteIconRes);

          dayTab.setBackgroundResource(theme.centerTabSelectedBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), dayIcon,
              theme.daySelectedIconRes);

          historyTab.setBackgroundResource(theme.edgeTabBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), historyIcon,
              theme.historyIconRes);

          setfocusColor();

        } else {
          noteTab.setBackgroundResource(theme.noteTabBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), noteIcon,
              theme.noteIconRes);

          dayTab.setBackgroundResource(theme.centerTabBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), dayIcon,
              theme.dayIconRes);

          historyTab.setBackgroundResource(theme.edgeTabSelectedBackgroundRes);
          ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), historyIcon,
              theme.historySelectedIconRes);

          setfocusColor();
        }
      }
    }

    /**
     * Re-applies the theme to the header and, through setPagerItem, reloads the current board
     * page. It ends by showing displayDateMillis whatever the mode.
     */
    public void applyTheme() {

      setTabBtn(contentsMode);

      setPagerItem(contentsMode);

      topLine.setImageResource(theme.straightLineRes);
      bottomLine.setImageResource(theme.dottedLineRes);

      dateSlashImage.setImageResource(theme.getSlashResourceId(getApplicationContext()));

      setfocusColor();

      showDate(displayDateMillis);
    }

    /**
     * INVISIBLE rather than GONE, so the date keeps its space.
     */
    public void hiddenDate() {
      monthTensImage.setVisibility(View.INVISIBLE);
      monthOnesImage.setVisibility(View.INVISIBLE);
      dateSlashImage.setVisibility(View.INVISIBLE);
      dayTensImage.setVisibility(View.INVISIBLE);
      dayOnesImage.setVisibility(View.INVISIBLE);
      dayOfWeekImage.setVisibility(View.INVISIBLE);
      weatherLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Draws the month and day as digit images. Example: month 11, day 5 gives month tens 1 and
     * ones 1; the day tens image is GONE and the day ones image shows 5.
     */
    public void showDate(long showDate) {
      displayDateMillis = showDate;
      Calendar dayCalendar = Calendar.getInstance();
      dayCalendar.setTimeInMillis(showDate);

      int month = dayCalendar.get(Calendar.MONTH) + 1;
      int day = dayCalendar.get(Calendar.DAY_OF_MONTH);

      if (month > 9) {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), monthTensImage,
            theme.getMonthContentsHeaderNum(getApplicationContext(), month / 10));
        monthTensImage.setVisibility(View.VISIBLE);
      } else {
        monthTensImage.setVisibility(View.GONE);
      }
      monthOnesImage.setVisibility(View.VISIBLE);
      ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), monthOnesImage,
          theme.getMonthContentsHeaderNum(getApplicationContext(), month % 10));
      dateSlashImage.setVisibility(View.VISIBLE);
      if (day > 9) {
        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), dayTensImage,
            theme.getMonthContentsHeaderNum(getApplicationContext(), day / 10));
        dayTensImage.setVisibility(View.VISIBLE);
      } else {
        dayTensImage.setVisibility(View.GONE);
      }
      dayOnesImage.setVisibility(View.VISIBLE);
      ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), dayOnesImage,
          theme.getMonthContentsHeaderNum(getApplicationContext(), day % 10));
      ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), dayOfWeekImage,
          theme.getDayOfWeekInContentsBoardResId(getApplicationContext(), dayCalendar.get(Calendar.DAY_OF_WEEK)));
      dayOfWeekImage.setVisibility(View.VISIBLE);

      // The weather is refreshed with every date shown.
      showWeather(showDate);
    }

    /**
     * Weather is drawn only when AppUtil.isLocalJPN() is true, for today through six days ahead,
     * and only when weather is enabled and weather_code is set. Otherwise the layout is hidden:
     * INVISIBLE when the locale check fails, GONE in the other cases.
     */
    private void showWeather(long showDate) {
      if (!AppUtil.isLocalJPN()) {
        weatherLayout.setVisibility(View.INVISIBLE);
      } else {
        Calendar firstDay = Calendar.getInstance();
        // diffdays counts days from the start of today to showDate; three days ahead gives 3,
        // which is used below as the weatherDataList index.
        DateUtil.setToFirstOfDay(firstDay);
        long todayMillis = firstDay.getTimeInMillis();
        int diffdays = DateUtil.getDateDiff(todayMillis, showDate);
        String weatherCode = settings.load("weather_code", "");

        if (todayMillis <= showDate && diffdays >= 0 && diffdays < 7) {
          if (settings.load("weather_is_use", false)
              && weatherCode != null && !weatherCode.equals("")) {

            weatherLayout.setVisibility(View.VISIBLE);
            weatherDummyImage.setVisibility(View.INVISIBLE);
            // The dummy image is not used on this path and loses its listener.
            weatherDummyImage.setOnClickListener(null);
            weatherImage.setVisibility(View.VISIBLE);
            try {
              // diffdays (0 to 6) indexes weatherDataList. A missing entry or any exception shows
              // the unknown-weather icon. Data still loading does not hold the tap: the icon is
              // drawn again from onWeatherLoaded.
              if (weatherDataList != null && weatherDataList[diffdays] != null) {
                ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), weatherImage,
                    weatherDataList[diffdays].getImageId());
                weatherImage.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                    String url =
                        weatherDataList[0].getUrl();
                    if (url != null && url.length() > 0) {
                      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                      if (intent != null) {
                        startActivity(intent);
                        // レビューフラグ設定
                        MonthActivity.this.setLockNeeds(true);
                        if ("1".equals(settings.load("function_review_dialog_show_type", "0"))) {
                          RequestUtil.setReviewAvailableAtAnyInstance(MonthActivity.this,
                              "review_weather_status");
                        }
                      }
                    }
                  }
                });
              } else {
                ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), weatherImage,
                    WeatherData.getWeatherUnknownId());
              }
            } catch (Exception e) {
              ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), weatherImage,
                  WeatherData.getWeatherUnknownId());
              e.printStackTrace();
            }
          } else {
            weatherLayout.setVisibility(View.GONE);
            weatherImage.setOnClickListener(null);
          }
        } else {
          weatherLayout.setVisibility(View.GONE);
        }
      }
    }

  }

  /**
   * Drag feedback. Builds a small subject bar in the schedule's color, inserts it into mainContent
   * at the touch point, moves it with the finger and turns its position into a calendar cell
   * index. dragging says a drag is in progress, and isAppear says the view is attached; after drop
   * the view stays attached with dragging false until hide is called.
   */
  private class DraggingBalloon {

    private LinearLayout dragView;
    /**
     * -1 until createDragView computes it; the popup placement and the hit test use it.
     */
    private int dragWidthPx = -1;
    private int dragHeightPx;

    private int x = -1;
    private int y = -1;

    private boolean dragging = false;

    public DraggingBalloon() {
      dragHeightPx =
          getResources()
              .getDimensionPixelSize(R.dimen.calendar_month_cell_subject_row_height);
    }

    public boolean isDragging() {
      return dragging;
    }

    private int getHeightPx() {
      return dragHeightPx;
    }

    private int getWidthPx() {
      return dragWidthPx;
    }

    public int getX() {
      return x;
    }

    public int getY() {
      return y;
    }

    /**
     * Returns null for a null schedule, in which case show adds nothing.
     */
    private LinearLayout createDragView(Schedule schedule) {
      LinearLayout root;
      if (schedule == null) {
        return null;
      }
      root = new LinearLayout(getApplicationContext());
      TextView subject = new TextView(getApplicationContext());
      subject.setTextColor(Color.WHITE);
      subject.setSingleLine();
      subject.setText(schedule.getSubject());

      /*
       * subjectフォントサイズ
       */
      float textSizeDp = MyCalendarViewUtil.getSubjectTextSizeDp(DisplayUtil.getDisplayWDp(getWindowManager()));
      subject.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
      ShapeDrawable back = MyCalendarViewUtil.getBothSideRoundRect(getApplicationContext());
      back.getPaint().setColor(
          schedule.getColor(syncEventsColorDao.getColor(
              schedule.getCalendarId(), schedule.getEventId())));
      subject.setBackgroundDrawable(back);

      float density = getResources().getDisplayMetrics().density;
      // One seventh of the screen width less 6 dp: a 1,080 px screen at density 3.0 gives 154 - 18
      // = 136 px.
      dragWidthPx = (DisplayUtil.getDisplayWPx(getWindowManager()) / 7) - (int) (density * 3 * 2.0f);
      root.addView(subject, new LinearLayout.LayoutParams(dragWidthPx, dragHeightPx));

      return root;
    }

    private boolean isAppear() {
      // Attached means shown; dragging can be false while the view is still attached after drop.
      return dragView != null && dragView.getParent() != null;
    }

    /**
     * Ignored unless the balloon is attached. The target cell comes from the position stored
     * before this move; the new position is then stored and the view is re-laid out directly.
     */
    private void move(int x, int y) {
      if (isAppear()) {
        dragView.setVisibility(View.VISIBLE);
      } else {
        return;
      }
      int targetIndex = getCalendarPositionByPoint(x, y);
      if (targetIndex != -1) {
        calendarItem.pointDate(targetIndex);
      } else {
        calendarItem.removePointing();
      }

      /*
       * 位置更新
       */
      Context ctx = getApplicationContext();
      int[] pos = touchPos2DragViewPos(ctx, x, y);
      this.x = pos[0];
      this.y = pos[1];

      dragView.layout(this.x, this.y, this.x + dragView.getWidth(), this.y + dragView.getHeight());
    }

    /**
     * Starts the drag at the last touch recorded by touchInterceptLayout, so that layer must have
     * seen the long press.
     */
    public void show(Schedule schedule) {
      dragging = true;
      dragView = createDragView(schedule);
      if (dragView != null) {
        FrameLayout.LayoutParams glp =
            createDragViewLP(getApplicationContext(), touchInterceptLayout.getTouchX(),
                touchInterceptLayout.getTouchY());

        // Inserted at index 1 of mainContent's children, so children added after it, such as the
        // touch-intercept layer, draw above it.
        mainContent.addView(dragView, 1, glp);
      }
    }

    /**
     * Freezes the balloon at (dropX, dropY): hide detaches it and clears dragging, then the same
     * view is added back there.
     */
    public void drop(int dropX, int dropY) {
      hide();
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dragWidthPx, dragHeightPx);
      lp.setMargins(dropX, dropY, 0, 0);
      lp.gravity = Gravity.LEFT | Gravity.TOP;
      if (dragView != null) {
        mainContent.addView(dragView, 1, lp);
      }
    }

    public void hide() {
      if (isAppear()) {
        mainContent.removeView(dragView);
      }
      dragging = false;
    }

    /**
     * Also stores the position in x and y, so the first hit test has a value.
     */
    private FrameLayout.LayoutParams createDragViewLP(Context ctx, int touchX, int touchY) {
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dragWidthPx, dragHeightPx);
      int[] pos = touchPos2DragViewPos(ctx, touchX, touchY);
      x = pos[0];
      y = pos[1];
      lp.setMargins(x, y, 0, 0);
      lp.gravity = Gravity.LEFT | Gravity.TOP;
      return lp;
    }

    /**
     * Centres the balloon horizontally on the touch and lifts it above the finger: touch (500,
     * 900) with width 136, height 40 and a 60 px margin gives (432, 820).
     */
    private int[] touchPos2DragViewPos(Context ctx, int touchX, int touchY) {
      int dragMarginY =
          ctx.getResources().getDimensionPixelSize(R.dimen.calendar_month_drag_margin_y);
      int[] retVal =
          new int[] {touchX - dragWidthPx / 2, touchY - dragMarginY - dragHeightPx / 2};
      return retVal;
    }

    /**
     * ドラッグ中の吹き出しの現在位置からカレンダー上の日付位置を求める
     * @return 日付位置、カレンダー外なら-1
     */
    private int getCalendarPositionByPoint(int x, int y) {
      // Hit test from the balloon's stored x and y. Rows are scaled over the calendar area below
      // the day-of-week strip, and columns are screen width / 7. Returns row * 7 + column, or -1
      // when the balloon is above the strip or outside the weeks of the shown month.
      int index = -1;
      int heightMax;

      int dayofWeekHeight =
          getResources().getDimensionPixelSize(R.dimen.calendar_month_day_of_week_height);
      int calendarAreaHeight = calendarItem.getHeight();
      int displayWidth = DisplayUtil.getDisplayWPx(getWindowManager());
      int[] currentDate = calendarItem.getDate();
      int year = currentDate[0];
      int month = currentDate[1];
      heightMax =
          DateUtil.getCalendarWeekCount(year, month, settings.getStartDayOfWeek());

      // Example: y 200, height 40, strip 30, area 630, 5 weeks gives (200 + 20 - 30) * 5 / 600 =
      // 1; x 300, width 136, 1,080 px screen gives (300 + 68) / 154 = 2; so the index is 9.
      int y2 = (this.y + dragHeightPx / 2 - dayofWeekHeight) * heightMax / (calendarAreaHeight - dayofWeekHeight);
      int x2 = (this.x + dragWidthPx / 2) / (displayWidth / 7);
      if (this.y < dayofWeekHeight || y2 < 0 || y2 >= heightMax) {
        return index;
      }
      index = y2 * 7 + x2;
      return index;
    }


  }

  /**
   * Popup offered after a normal drop. Its buttons move or copy the schedule stored under
   * draggingEventId to the dropped date, then refresh the calendar and the day page.
   */
  private class DragDropMoveCopyBalloon {

    public LinearLayout balloonView;

    private boolean isAppear() {
      return balloonView != null && balloonView.getParent() != null;
    }

    private void showByDraggingBalloonPos(int draggingBalloonX, int draggingBalloonY, int index,
        boolean isOnlyCopyByReadonly) {
      /*
       * 重複表示の防止のため先に非表示にする
       */
      hide();

      /*
       * Viewを作成する
       */
      createView(index, isOnlyCopyByReadonly);
      // Columns 0–4 anchor the popup on the left at the balloon's centre, and columns 5–6 anchor
      // it on the right so it stays on screen. It sits one balloon height below the balloon's top.
      int balloonX;
      int balloonY;
      int weekday;
      int gravity;
      weekday = index % 7;
      // 左から5列目までか
      boolean isCalendarUpSide;
      if (weekday < 5) {
        isCalendarUpSide = true;
      } else {
        isCalendarUpSide = false;
      }

      balloonY =
          draggingBalloon.getHeightPx() + draggingBalloonY;
      FrameLayout.LayoutParams lp =
          new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
              FrameLayout.LayoutParams.WRAP_CONTENT);

      /*
       * 左から5列目までの場合は左寄せ、それ以外は右寄せ
       */
      if (isCalendarUpSide) {
        balloonX =
            draggingBalloon.getWidthPx()
                / 2 + draggingBalloonX;
        gravity = Gravity.LEFT | Gravity.TOP;
        lp.setMargins(balloonX, balloonY, 0, 0);
      } else {
        // The right margin puts the popup's right edge at the balloon's centre: screen 1,080,
        // balloon x 900 and width 136 give 1,080 - 900 - 68 = 112.
        balloonX =
            DisplayUtil.getDisplayWPx(getWindowManager())
                - draggingBalloonX - draggingBalloon.getWidthPx() / 2;
        gravity = Gravity.RIGHT | Gravity.TOP;
        lp.setMargins(0, balloonY, balloonX, 0);
      }

      lp.gravity = gravity;


      // Appended last, so it draws above the earlier children, the touch-intercept layer included.
      mainContent.addView(balloonView, lp);

    }

    public void hide() {
      if (isAppear()) {
        mainContent.removeView(balloonView);
      }
    }

    private void createView(final int index, boolean isOnlyCopyByReadonly) {
      // The target date is resolved now, from the current month page.
      final Calendar date = calendarItem.getDateByPosition(index);
      LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      balloonView =
          (LinearLayout) inflate.inflate(R.layout.month_dragdrop_balloon, null);

      // 左から5列目までのときtrue
      Boolean isArrowBottom;
      // The arrow image variant follows the same column split as the placement.
      if (index % 7 < 5) {
        isArrowBottom = true;
      } else {
        isArrowBottom = false;
      }

      // ボタン
      ViewGroup leftBtn = (ViewGroup) balloonView.findViewById(R.id.month_dragdrop_balloon_left_btn);
      ImageView leftImage =
          (ImageView) balloonView.findViewById(R.id.month_dragdrop_balloon_left_bak);
      leftImage.setImageResource(theme.getDragDropBalloonMoveResId(
          getApplicationContext(), isArrowBottom));
      TextView leftText = (TextView) balloonView.findViewById(R.id.month_dragdrop_balloon_left_text);
      leftText.setTextColor(getResources().getColor(theme.dragDropBalloonTextColorRes));

      ViewGroup rightBtn = (ViewGroup) balloonView.findViewById(R.id.month_dragdrop_balloon_right_btn);
      ImageView rightImage =
          (ImageView) balloonView.findViewById(R.id.month_dragdrop_balloon_right_bak);
      // The copy image gets the opposite arrow flag from the move image.
      rightImage.setImageResource(theme.getDragDropBalloonCopyResId(
          getApplicationContext(), isArrowBottom ? false : true));

      TextView rightText = (TextView) balloonView.findViewById(R.id.month_dragdrop_balloon_right_text);
      rightText.setTextColor(getResources().getColor(theme.dragDropBalloonTextColorRes));
      // クリック時の処理
      View.OnClickListener copyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          logFirUtil.accessFir("contents_board_copy_schedule");
          copySchedule(date);
          onCopyOrMoveFinish(date, index);
          /*
           * FlurryWrap
           */
          FlurryWrap.onEvent("EVENT_POPUP_COPY_TOUCH");
        }
      };
      View.OnClickListener moveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          logFirUtil.accessFir("contents_board_move_schedule");
          moveSchedule(date);
          onCopyOrMoveFinish(date, index);
          /*
           * FlurryWrap
           */
          FlurryWrap.onEvent("EVENT_POPUP_MOVE_TOUCH");
        }
      };

      /*
       * コピーのみ or コピー&ムーブ
       */
      if (isOnlyCopyByReadonly) {
        // Copy only: a single button remains, the left one for columns 0–4 and the right one for
        // columns 5–6, labelled copy.
        if (isArrowBottom) {
          rightBtn.setVisibility(View.GONE);
          leftText.setText(R.string.month_drag_drop_copy);
          leftBtn.setOnClickListener(copyClickListener);
        } else {
          leftBtn.setVisibility(View.GONE);
          rightText.setText(R.string.month_drag_drop_copy);
          rightBtn.setOnClickListener(copyClickListener);
        }
      } else {
        // Both actions: the left button moves, the right button copies.
        leftText.setText(R.string.month_drag_drop_move);
        leftBtn.setOnClickListener(moveClickListener);
        rightBtn.setOnClickListener(copyClickListener);
        rightText.setText(R.string.month_drag_drop_copy);
      }
    }

    /**
     * After a move or copy: focus the target cell (without a background image when the date has no
     * background-color row), show that day on the board and in the header, then clear the drag UI.
     */
    private void onCopyOrMoveFinish(Calendar date, int index) {
      // calendarView反映、backgroundcolordbを使用して判定
      boolean withoutBackgroundFlag = false;

      withoutBackgroundFlag = -1L == backgroundColorDao.getIdByDate(date.getTimeInMillis());

      calendarItem.focusDate(index, withoutBackgroundFlag);

      // 日の予定を反映
      ContentsBoardItem dayItem = contentsBoardAdapter.getContentsBoardItem(1);
      // getContentsBoardItem(1) is the day page, since 1 is CONTENTS_MODE_DAY.
      dayItem.showSchedule(date.getTimeInMillis());
      contentsBoardHeader.showDate(date.getTimeInMillis());

      calendarItem.removePointing();
      hideRequestButton();
      this.hide();
      draggingBalloon.hide();
    }

    /**
     * Moves by updating the original schedule in place to the new date; repeating schedules only
     * get the copy button, and updateNoRepeatSchedule is used here.
     */
    private void moveSchedule(Calendar target) {
      Schedule schedule = getScheduleCreatedByDrop(target);
      long calendarId = schedule.getCalendarId();
      long eventId = schedule.getEventId();
      int srcType = schedule.getSrcType();
      scheduleEditor.updateNoRepeatSchedule(schedule,
          schedule.getSrcType());
      // Non-local events copy their stored color from the ids read before the update to the ids
      // read after it.
      if (srcType != 1) {
        Cursor c = syncEventsColorDao.getById(calendarId, eventId);
        syncEventsColorDao.copyColor(c, schedule.getCalendarId(),
                schedule.getEventId());
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
      MonthSchedulesFactory.clearCache();
      onSchedulesUpdated(target.getTimeInMillis());
    }

    /**
     * Saves the dropped schedule as a new one. Its recurrence fields are cleared first, so a copy
     * of a repeating schedule becomes a single event. The object changed is the one held in
     * schedulesByEventId.
     */
    private void copySchedule(Calendar target) {
      Schedule schedule = getScheduleCreatedByDrop(target);
      long calendarId = schedule.getCalendarId();
      long eventId = schedule.getEventId();
      int srcType = schedule.getSrcType();
      // コピー時には繰り返しのままコピーされないようにする
      schedule.setRRuleFreq(0);
      schedule.setRRule("");
      schedule.setRepeatType(-1);
      scheduleEditor.save(schedule, false);
      if (srcType != 1) {
        Cursor c = syncEventsColorDao.getById(calendarId, eventId);
        syncEventsColorDao.copyColor(c, schedule.getCalendarId(),
                schedule.getEventId());
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
      MonthSchedulesFactory.clearCache();
      onSchedulesUpdated(target.getTimeInMillis());
    }

    private Schedule getScheduleCreatedByDrop(Calendar target) {
      // The dragged schedule must still be in the map; otherwise this throws instead of acting on
      // an unknown event.
      Schedule orijinal = schedulesByEventId.get(draggingEventId);
      if (orijinal == null) {
        throw new IllegalStateException("no schedule. event id:" + draggingEventId);
      }

      int year = target.get(Calendar.YEAR);
      int month = target.get(Calendar.MONTH) + 1;
      int day = target.get(Calendar.DAY_OF_MONTH);
      // The duration is read before the start is replaced, so the length is kept.
      long initialDuration = orijinal.getDurationMillis();
      orijinal.setStartDatetime(year, month, day);
      if (orijinal.isAllDay()) {
        // All-day end = new start + duration - one day (86,400,000 ms).
        orijinal.setEndDatetime(orijinal.getStartDatetime() + initialDuration - 86400000L);
      } else {
        orijinal.setEndDatetime(orijinal.getStartDatetime() + initialDuration);
      }

      return orijinal;
    }
  }

  /**
   * Event id of the schedule being dragged, set on long press and read on drop; -1 before any
   * drag.
   */
  private long draggingEventId = -1L;

  /**
   * After an edit: reloads the visible month pages and the day page for date. With -1 only the
   * calendar reloads, because showSchedule ignores non-positive millis.
   */
  private void onSchedulesUpdated(long date) {
    calendarItem.reloadAllSchedulesLayer();

    ContentsBoardItem item = contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_DAY);
    item.showSchedule(date);
    hideRequestButton();
  }

  /**
   * Opens the note editor as request 4.
   */
  private void openNoteDialog() {
    PrefUtil prefUtil = new PrefUtil(MonthActivity.this);
    prefUtil.save("is_first_screen_after_install", false);

    Intent intent = new Intent(getApplicationContext(), InputNoteActivity.class);
    startActivityForResult(intent, 4);
  }

  /**
   * Today button: moves the calendar to today, selects today, and shows the day page with today's
   * schedules.
   */
  @Override
  protected void moveToToday() {
    if (!prefUtil.load("is_first_action_done", false)) {
      prefUtil.save("is_first_action_done", true);
      logFirUtil.accessFir("first_action_month_tap_return_today");
    }
    logFirUtil.accessFir("month_tap_return_today");
    calendarItem.moveToToday();
    long millis = DateUtil.createTodayDateMillis();
    focusDateMillis = millis;
    contentsBoardHeader.setTabBtn(CONTENTS_MODE_DAY);
    contentsBoardHeader.showDate(millis);
    this.setPagerItem(CONTENTS_MODE_DAY);
    ContentsBoardItem item = (ContentsBoardItem) contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_DAY);
    item.showSchedule(millis);
    hideRequestButton();
  }

  @Override
  protected void onListCalendarBtnClick() {
    if (DateUtil.isFirstDayAfterInstall(settings)) {
      FlurryWrap.onEvent("EVENT_CALENDAR_SELECT_LIST_NEW");
    }
    FlurryWrap.onEvent("EVENT_CALENDAR_SELECT_LIST");
    if (!prefUtil.load("is_first_action_done", false)) {
      prefUtil.save("is_first_action_done", true);
      logFirUtil.accessFir("first_action_month_tap_list_tab");
    }
    logFirUtil.accessFir("month_tap_list_tab");
    long timeMilis = calendarItem.getFocusDateMillis();
    // -1のときは初期値なので表示中の月の1日を使う
    if (timeMilis == -1) {
      // With no selected date, the list opens at the first day of the shown month; month - 1 gives
      // the zero-based month, so month 3 becomes 2.
      int[] date = calendarItem.getDate();
      Calendar calendar = DateUtil.createCalender(date[0], date[1] - 1, 1);
      timeMilis = calendar.getTimeInMillis();
    }
    goListCalendar(timeMilis);
  }

  private void goListCalendar(long focusTime) {
    PrefUtil prefUtil = new PrefUtil(MonthActivity.this);
    prefUtil.save("is_first_screen_after_install", false);

    Intent intent = IntentCreater.getListCalendarActivityIntent(this);
    intent.putExtra("extras_date_milis_key", focusTime);
    startActivity(intent);
  }

  /**
   * Create button: uses the focused date of the current page, or today when none is selected.
   */
  @Override
  protected void onCreateScheduleBtnClick() {
    FlurryWrap.onEvent("EVENT_SCHEDULE_PLUS_MONTH");
    if (!prefUtil.load("is_first_action_done", false)) {
      prefUtil.save("is_first_action_done", true);
      logFirUtil.accessFir("first_action_month_tap_add_schedule");
    }
    logFirUtil.accessFir("month_tap_add_schedule");

    long tapedDateMillis = calendarItem.getFocusDateMillis();
    if (tapedDateMillis == -1) {
      tapedDateMillis = DateUtil.createTodayDateMillis();
    }
    focusDateMillis = tapedDateMillis;
    openCreateSchedulesDialog(tapedDateMillis);
  }

  @Override
  protected void onSettingsActivityResult(int resultCode, Intent data) {
  }

  /**
   * RESULT_OK with data refreshes the calendar and the day page for the focused date, refreshes
   * history when it is enabled, and may show the migration dialog. 101 refreshes the calendar
   * only.
   */
  @Override
  protected void onCreateScheduleActivityResult(int resultCode, Intent data) {
    if (resultCode == RESULT_OK && data != null) {
      this.onSchedulesUpdated(focusDateMillis);
      if (1 == settings.load("content_board_show_setting", 0)) {
        HistoryScheduleFactory.clear();
        ContentsBoardItem item = contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_HISTORY);
        item.showHistorySchedule(30);
      }

      // ここに来た時点で既にスケジュールを作成している
      if (this.isShowMigrationDialogFromScheduleAdd()) {
        // アップデートダイアログ表示OKなら表示する
        RequestUtil.showMigrationDialogFromScheduleAdd(this, this);
      }
    } else if (resultCode == 101) {
      this.onSchedulesUpdated(-1L);
    }
  }

  /**
   * Like the create result, but history is refreshed only while the history page is shown.
   */
  @Override
  protected void onEditScheduleActivityResult(int resultCode, Intent data) {
    if (resultCode == RESULT_OK && data != null) {
      this.onSchedulesUpdated(focusDateMillis);
      if (1 == settings.load("content_board_show_setting", 0)
          && this.contentsMode == CONTENTS_MODE_HISTORY) {
        HistoryScheduleFactory.clear();
        ContentsBoardItem item = contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_HISTORY);
        item.showHistorySchedule(30);
      }

    } else if (resultCode == 101) {
      this.onSchedulesUpdated(-1L);
    }
  }

  /**
   * A saved note redraws the memo page and sets the request button by whether the note has text.
   */
  @Override
  protected void onMemoActivityResult(int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      final ContentsBoardItem item = contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_NOTE);

      if (item.showMemo()) {
        hideRequestButton();
      } else {
        showRequestButton();
      }
    }

  }

  @Override
  protected void onMonthCalendarBtnClick() {
    if (!prefUtil.load("is_first_action_done", false)) {
      prefUtil.save("is_first_action_done", true);
      logFirUtil.accessFir("first_action_month_tap_month_tab");
    }
    logFirUtil.accessFir("month_tap_month_tab");
  }

  /**
   * Dispatches results by request code; codes not listed do nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    PrefUtil pref = new PrefUtil(MonthActivity.this);
    switch (requestCode) {
      case 107:
        // Quit-time widget dialog: 3 logs the cancel, 0 does nothing, 1 and 4 open the widget
        // how-to, and 2 stores "never". Every non-zero result other than 3 ends by finishing the
        // activity.
        if (resultCode == 3) {
          // ANALYTICS
          logFirUtil.accessFir("cpi_dialog_widget_tap_cancel");
        } else if (resultCode != 0) {
          if (resultCode == 1) {
            // ANALYTICS
            logFirUtil.accessFir("cpi_dialog_widget_tap_yes");
            FlurryWrap.onEvent("EVENT_QUIT_DIALOG_WIDGET_OK");
            Intent openFreeAppIntent =
                IntentCreater.getWidgetHowToIntent(MonthActivity.this, new int[] {4, 5}, -1);
            if (openFreeAppIntent != null) {
              startActivity(openFreeAppIntent);
            }
          } else if (resultCode == 4) {
            FlurryWrap.onEvent("EVENT_QUIT_DIALOG_WIDGET_IMAGE_TOUCH");
            Intent openFreeAppIntent =
                IntentCreater.getWidgetHowToIntent(MonthActivity.this, new int[] {4, 5}, -1);
            if (openFreeAppIntent != null) {
              startActivity(openFreeAppIntent);
            }
          } else if (resultCode == 2) {
            // ANALYTICS
            logFirUtil.accessFir("cpi_dialog_widget_tap_no");
            FlurryWrap.onEvent("EVENT_QUIT_DIALOG_WIDGET_NEVER");
            new PrefUtil(this).save(PrefUtil.quitDialogWidgetKeys[0], false);
          }
          RequestUtil.reviewFlag = false;
          MonthActivity.this.finish();
        }
        break;
      // Review dialog started by onBackPressed: any result other than 1 finishes the activity and
      // so completes the back press, while 1 leaves the screen open.
      case 109:
        if (RequestUtil.onReviewResult(this, resultCode)) {
          setLockNeeds(true);
        }

        if (resultCode != 1) {
          RequestUtil.reviewFlag = false;
          MonthActivity.this.finish();
        }
        break;
      // Guide dialog: result 1 hides the guide row for good and redraws the history list.
      case 110:
        if (resultCode == 1) {
          settings.save("guide_history_show_status", 1);
          ContentsBoardItem item = contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_HISTORY);
          item.showHistorySchedule(30);
        }

        break;

      // Background-color picker started by onDateClickLong: 1 redraws only the current page's
      // cells, and RESULT_OK reloads schedules and shows the day page for the focused date.
      case 113:
        if (resultCode == 1) {
          calendarItem.getCalendarView(currentPagerPosition).updateCellLayer();
        } else if (resultCode == RESULT_OK) {
          calendarItem.reloadAllSchedulesLayer();
          ContentsBoardItem item = contentsBoardAdapter.getContentsBoardItem(CONTENTS_MODE_DAY);
          contentsBoardAdapter.setShowPage(dayPageIndex);
          contentsBoardPager.setCurrentItem(dayPageIndex, true);
          item.showSchedule(focusDateMillis);
        }

        break;

      // Variant of 107 without the logging or the "never" option. Here 0 also finishes the
      // activity, and only 3 keeps it open.
      case 114:
        if (resultCode != 3) {
          if (resultCode == 1) {
            FlurryWrap.onEvent("EVENT_QUIT_DIALOG_KISEKAE_WIDGET_OK");
            Intent openFreeAppIntent =
                IntentCreater.getWidgetHowToIntent(MonthActivity.this, new int[] {4, 5}, -1);
            if (openFreeAppIntent != null) {
              startActivity(openFreeAppIntent);
            }
          } else if (resultCode == 4) {
            FlurryWrap.onEvent("EVENT_QUIT_DIALOG_KISEKAE_WIDGET_IMAGE_TOUCH");
            Intent openFreeAppIntent =
                IntentCreater.getWidgetHowToIntent(MonthActivity.this, new int[] {4, 5}, -1);
            if (openFreeAppIntent != null) {
              startActivity(openFreeAppIntent);
            }
          }
          RequestUtil.reviewFlag = false;
          MonthActivity.this.finish();
        }
        break;

      // Notification prompt: 1 stores notification 2 and opens the notification settings.
      case 117:
        if (resultCode == 1) {
          pref.save("notification", 2);
          final Intent intent = new Intent(this, NotificationSettingActivity.class);
          startActivity(intent);
        }
        break;

      case 118:
        // 初回起動時の通知設定ダイアログの結果によって処理を行う
        pref.save("notification", 2);
        // Whatever the result, notification is set to 2; result 3 also opens the settings.
        if (resultCode == 3) {
          final Intent intent = new Intent(this, NotificationSettingActivity.class);
          startActivity(intent);
        }
        break;

      // Theme choice: 1 applies theme 2, clears the month cell cache, requests a calendar rebuild
      // for the next onResume, logs the choice, and updates the widgets as onPause does.
      case 300:
        if (resultCode == 1) {
          MonthDateCellLayerCache.clear(); // テーマが変更されたので月カレンダーのセルは更新のために破棄して構わない
          MonthActivity.requestInvalidate(); // カレンダーを再描画リクエスト送信
          settings.setTheme(2);

          Calendar currentDate = DateUtil.getCalendar(settings.load("initial_activate_date_unix", 0L) * 1000L);
          Calendar today = Calendar.getInstance();

          HashMap<String, String> flurryParams = new HashMap<String, String>();
          flurryParams.put("SELECT_THEME", "CLASSIC");
          logFirUtil.accessFir("theme_select", "classic");
          prefUtil.save("theme_show_new_mark_classic", false);

          if (DateUtil.isSameDate(today, currentDate)) {
            // 初回起動日
            FlurryWrap.onEvent("EVENT_THEME_SELECT_THEME_FIRST_DAY", flurryParams);
          }
          FlurryWrap.onEvent("EVENT_THEME_SELECT_THEME", flurryParams);
          FlurryWrap.onEvent("EVENT_THEME_SELECT_THEME_ON_UPDATE", flurryParams);
          // 以下ウィジェット更新
          startService(new Intent(this, CalendarWidget4x4ServiceLight.class)); // 新4x4ウィジット更新
          Intent intent = new Intent(this, CalendarWidget4x4Service.class);
          intent.setAction("action_reset"); // 4x4ウィジット更新
          startService(intent);
          startService(new Intent(this, CalendarWidget4x2Service.class)); // 4x2ウィジット更新
          startService(new Intent(this, CalendarWidget4x1Service.class)); // 4x1ウィジット更新
        }
        break;

      case 1000:
        if (resultCode == 1) {
          logFirUtil.accessFir("company_transfer_dialog_tap_yes", 1);
          prefUtil.save(PrefUtil.companyTransferAcceptedKey, true);
        }
        break;

      // Survey dialog: 1 stores show type 2 and opens the survey page in a browser; any other
      // result stores 1.
      case 1100: {
        /*
         * クラウドソーシング参加アンケート
         */
        Settings questionSettings = Settings.getInstance(this);
        if (resultCode == 1) {
          questionSettings.save("question_dialog_show_type", 2);
          Uri uri = Uri.parse("http://crowdsourcing.weltalin.co.jp/request/detail/3588539677");
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
          break;
        }
        questionSettings.save("question_dialog_show_type", 1);
        break;
      }
      // Migration dialogs: each acts only on result 1, logs through SmartSensorClient, and then
      // opens migration settings, the store page or the target app.
      case 1200:
        if (resultCode == 1) {
          SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.UPDATE_USER_INSTALL_DIALOG_GO);
          // 移行設定画面を表示する
          Intent migrationSettingIntent = new Intent(this, MigrationSettingActivity.class);
          startActivity(migrationSettingIntent);
        }
        break;
      case 1210:
        if (resultCode == 1) {
          SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.EXPORT_COMPLETE_INSTALL_DIALOG_GO);
          // Playストア経由でダウンロードページへ飛ばす
          MigrationUtil.launchGooglePlay(this);
        }
        break;
      case 1211:
        if (resultCode == 1) {
          SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.EXPORT_COMPLETE_UPDATE_DIALOG_GO);
          // Playストア経由でダウンロードページへ飛ばす
          MigrationUtil.launchGooglePlay(this);
        }
        break;
      case 1220:
        if (resultCode == 1) {
          SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.EXPORT_COMPLETE_START_DIALOG_GO);
          MigrationUtil.launchAppPkgCal(this);
        }
        break;
      case 1230:
        if (resultCode == 1) {
          SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.ALREADY_DIALOG_POSITIVE);
          MigrationUtil.migration(this);
        }
        break;
      case 1240:
        if (resultCode == 1) {
          SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.NOT_ALLOWED_DIALOG_ST);
          // アプリの権限設定へ飛ばす
          Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent.setData(Uri.fromParts("package", getPackageName(), null));
          startActivity(intent);
        }
        break;
      case 1260:
        if (resultCode == 1) {
          SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.NEW_USER_INSTALL_DIALOG_GO);
          // 未インストールならGooglePlayへ飛ばす
          int versioncode =
              AppUtil.getTargetAppVersionCode(this, "jp.co.weltalin.android.ycalendar");
          // A version code of 0 is taken as "not installed", so the store page opens with a
          // referrer; otherwise the app is launched.
          if (versioncode == 0) {
            // インストールする
            String reffer =
                "market://details?id=jp.co.weltalin.android.ycalendar&referrer=coletto_migration_newuser_startup_dialog";
            MigrationUtil.launchGooglePlay(this, reffer);
          } else {
            MigrationUtil.launchAppPkgCal(this, false);
          }
        }
        break;
      case 1280:
        if (resultCode == 1) {
          SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.ADD_SCHEDULE_DIALOG_GO);
          Intent migrationSettingIntent = new Intent(this, MigrationSettingActivity.class);
          startActivity(migrationSettingIntent);
        }
        break;
      default:
        break;
    }

  }

  /**
   * Back press: records the install time if missing, offers a pending review, then starts the
   * migration recommendation and the quit widget dialog, and finishes.
   */
  @Override
  public void onBackPressed() {
    long installationTime = settings.load("initial_activate_date_unix", 0) * 1000L;
    // A stored value of 0 or less means the time was never recorded; it is stored in seconds.
    if (installationTime <= 0) {
      settings.save("initial_activate_date_unix", Calendar.getInstance().getTimeInMillis() / 1000L);
      logFirUtil.setFirstDay();
    }

    // A review that adding schedules asked for (status 10) is offered once on leaving: request 109.
    RequestPref requestPref = new RequestPref(this);
    // At most one review is requested. Status 20 marks it as offered, and finishing then waits for
    // the result of request 109.
    for (String function : new String[] {"schedule_add", "history_schedule_add"}) {
      if (requestPref.getReviewStatus("review_" + function + "_status") == 10) {
        RequestUtil.reviewStatusKey = "review_" + function + "_status";
        RequestUtil.reviewUnixKey = "review_" + function + "_unix";
        RequestUtil.reviewVersionKey = "review_" + function + "_version";
        requestPref.setReviewStatus(RequestUtil.reviewStatusKey, 20);
        startActivityForResult(new Intent(this, ReviewImageDialogActivity.class), 109);
        return;
      }
    }

    // On API 16 and above, when AppUtil.isLocalJPN() is true, the migration recommendation is
    // shown before leaving.
    if (Build.VERSION.SDK_INT >= 16 && AppUtil.isLocalJPN()) {
      Intent intent = new Intent(this, MigrationRecommendActivity.class);
      startActivity(intent);
    }

    // The quit-time "set a widget" dialog, hosted by TransparentActivity, while the server asks for
    // it and the user has not chosen "never" in it.
    if ("1".equals(settings.load("quit_dialog_show_type", "0"))
        && prefUtil.load(PrefUtil.quitDialogWidgetKeys[0], true)) {
      startActivity(new Intent(this, com.privinex.coletto.TransparentActivity.class)
          .putExtra("intent_extra_activate_next", 0));
    }

    // 最後はここ
    finish();
  }

  /**
   * ウィジェット未設置のユーザーにだけリクエストボタンを表示する
   */
  public void showRequestButton() {
    if (!AppUtil.isLocalJPN()) {
      hideRequestButton();
    } else {
      // Requires the server flag to be 1 and none of the three widget sizes to be in use; after
      // one tap the button never returns.
      if ("1".equals(settings.load("xml_data_request_widget_type", "0"))) {
        WidgetPref pref = new WidgetPref(MonthActivity.this);
        if (!pref.getPreferenceBoolean("event_widget_4x2_user", false)
            && !pref.getPreferenceBoolean("event_widget_4x4_user", false)
            && !pref.getPreferenceBoolean("event_widget_4x1_user", false)) {
          int touchedCount =
              new PrefUtil(this).load("widget_request_button_touch_count", 0);
          // 一度押したことがあれば表示しない
          if (touchedCount > 0) {
            hideRequestButton();
          } else if (requestButton != null) {
            requestButton.setVisibility(View.VISIBLE);
            // Logged every time the button is shown.
            FlurryWrap.onEvent("EVENT_MONTH_REQUEST_WIDGET_BUTTON_SHOW");
          }
        } else {
          // ウィジェット設置済み
          hideRequestButton();
        }
      } else {
        hideRequestButton();
      }
    }

  }

  public void hideRequestButton() {
    if (requestButton != null) {
      requestButton.setVisibility(View.GONE);
    }
  }

  /**
   * Themes every part of the activity; the objects it touches must already exist, which is why
   * onCreate calls it only after building them.
   */
  @Override
  protected void applyTheme() {
    super.applyTheme();
    headerItem.applyTheme();
    footerItem.applyTheme();
    // モードに関わらず左右スペースの色を変えておく
    mainContent.setBackgroundResource(theme.mainContentBackgroundRes);
    contentsBoardHeader.applyTheme();
    calendarItem.applyTheme();
    ContentsBoardItem[] ite = (ContentsBoardItem[]) contentsBoardAdapter.getAllPages();
    if (ite != null) {
      for (int i = 0; i < ite.length; i++) {
        ite[i].applyTheme();
      }
    }
    // Redraws the cell design layers of the visible month and its neighbours.
    calendarItem.updateAllCellDesignLayer();
  }

  @Override
  protected void onSettingsBtnClick() {
    if (!prefUtil.load("is_first_action_done", false)) {
      prefUtil.save("is_first_action_done", true);
      logFirUtil.accessFir("first_action_month_tap_settings");
    }
    logFirUtil.accessFir("month_tap_settings");
  }

  @Override
  protected void onPresentBtnClick() {
    if (!prefUtil.load("is_first_action_done", false)) {
      prefUtil.save("is_first_action_done", true);
      logFirUtil.accessFir("first_action_month_tap_present_box");
    }
    logFirUtil.accessFir("month_tap_present_box");
  }

  @Override
  protected void onRibbonWidgetClick() {
    logFirUtil.accessFir("month_tap_ribbon_widget");
  }

  @Override
  protected void onRibbonYCalendarClick() {
    logFirUtil.accessFir("month_tap_ribbon_ycalendar");
  }

  @Override
  protected String getYSSensBeaconerSpaceID() {
    return "YOUR_YSSENS_SPACE_ID";
  }

  /**
   * Counts days of use: the counter grows once per calendar day, when the stored yyyyMMdd string
   * differs from today's.
   */
  private void udpateUseCount() {
    String todayString = String.valueOf(DateFormat.format("yyyyMMdd", Calendar.getInstance()));
    String startDate = prefUtil.load("LATEST_START_DATE", "");
    if (!todayString.equals(startDate)) {
      // 当日の使用日数のカウントアップが未実施
      prefUtil.save("LATEST_START_DATE", todayString);
      int applicationUseDays = prefUtil.load("APPLICATION_USE_DAYS", 0);
      applicationUseDays++;
      prefUtil.save("APPLICATION_USE_DAYS", applicationUseDays);
    }
  }


}
