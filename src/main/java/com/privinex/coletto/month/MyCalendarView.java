/*
 * Shows one month as a grid of date cells with schedule labels drawn over them, built as layers
 * stacked inside a FrameLayout: a day-of-week header followed by week rows of date cells,
 * horizontal and vertical grid lines, a schedule layer padded down by the header height, and a
 * focus border image added on top. Each cell is addressed by a position, week times seven plus
 * column, which is both the cell's view id and its day offset from the grid's first date. Row
 * views are built on worker threads or taken from per-month caches, then attached on the main
 * thread through a handler. Clicks move the focus and call three protected hooks that subclasses
 * override.
 */
package com.privinex.coletto.month;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.BackgroundColorDao;
import com.privinex.coletto.db.SyncEventsColorDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.factory.MonthDateCellLayerCache;
import com.privinex.coletto.schedule.factory.MonthScheduleLayerCache;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.util.Calendar;

/**
 * 月合わせカレンダー表示を行う画面
 */
@SuppressLint("ViewConstructor")
public class MyCalendarView extends FrameLayout {

    /** 週の表示数 */
    private int weekCount = -1;

    /** 表示年 */
    private int year = -1;

    /** 表示月 */
    private int month = -1;

    /** カレンダーの最初の日付 */
    private Calendar calendarStartDate;

    /** フォーカスの位置 */
    private int focusPosition = -1;

    /** 最大表示可能スケジュール数(一日のセルの件数) */
    private int maxScheduleCount = -1;

    /** ビューの高さ（dp）格納用 */
    private int heightDp = -1;

    /** 点線の位置 */
    private int pointPosition = -1;

    /** コンテキスト */
    private Context context;

    /** 設定 */
    private Settings settings;

    /** 色テーマ */
    private Theme theme;

    /** UIハンドラ */
    protected Handler handler;

    /** 背景色DAO */
    private BackgroundColorDao backgroundColorDao;

    /** 同期データ色DAO */
    private SyncEventsColorDao syncEventsColorDao;

    /**
     * Holds the theme and the view size given to the constructor, and builds cells and labels and
     * applies their designs.
     */
    private MyCalendarViewUtil viewUtil;

    /** ファクトリ */
    private MonthSchedulesFactory schedulesFactory;

    /**
     * Holds the day-of-week header row first, then one row of date cells per week.
     */
    private LinearLayout dayOfWeekLayer;

    /**
     * Holds one schedule row per week, shifted down by the day-of-week height so its rows line up
     * with the date cell rows.
     */
    private LinearLayout scheduleLayer;

    /** スケジュールのキャッシュデータ */
    private SparseArray<SparseArray<Schedule>> scheduleMap;

    /**
     * Grid position the focus border was last placed at; Integer.MIN_VALUE means the border is
     * hidden.
     */
    int borderPosition = Integer.MIN_VALUE;

    /**
     * Created on the first focus request and reused after that; it is re-added on each move so it
     * stays the topmost child.
     */
    private ImageView focusBorderView;

    /** 初期のフォーカス処理を実行したかどうか */
    private boolean initialFocusDone = false;

    // 使いまわすレイアウトパラメーター
    private LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    /**
     * Created by MyCalendarViewUtil in the constructor, because they depend on that helper rather
     * than on fixed sizes.
     */
    private LinearLayout.LayoutParams weekRowParams;
    private LinearLayout.LayoutParams dateCellParams;
    /**
     * Zero width with weight 1, so under a weight sum of 7 each view with these params takes one
     * day column.
     */
    private LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);

    /**
     * month is compared with Calendar.MONTH plus one in setupDateDesign, so it is expected to be
     * 1-based; widthDp and heightDp are density-independent sizes.
     */
    public MyCalendarView(Context context, int year, int month, Calendar focusDate, int widthDp, int heightDp) {
        super(context);
        this.context = context;

        this.year = year;
        this.month = month;
        this.heightDp = heightDp;

        // Settings and theme must be loaded before viewUtil is built, because the helper takes the
        // theme.
        settings = Settings.getInstance(context);
        theme = Theme.getTheme(settings.getTheme());

        viewUtil = new MyCalendarViewUtil(context, theme, widthDp, heightDp);

        schedulesFactory = new MonthSchedulesFactory(context);

        // UI changes made from the worker threads below are posted through this main-looper
        // handler.
        Looper mainLooper = Looper.getMainLooper();
        handler = new Handler(mainLooper);

        backgroundColorDao = new BackgroundColorDao(context);

        weekRowParams = MyCalendarViewUtil.createWeekRowLp();
        dateCellParams = MyCalendarViewUtil.createDateCellLp();

        // Read once here and used to pad the grid line layer and the schedule layer, so both start
        // below the day-of-week header.
        int dayOfWeekHeight = getResources().getDimensionPixelSize(R.dimen.calendar_month_day_of_week_height);

        syncEventsColorDao = new SyncEventsColorDao(context);

        // 開始日付を取得
        calendarStartDate = DateUtil.createFirstDateOfCalendar(year, month, settings.getStartDayOfWeek());

        // weekCountの更新
        weekCount = DateUtil.getCalendarWeekCount(year, month, settings.getStartDayOfWeek());

        // 1つの日付セル内に表示できるスケジュールの最大数
        maxScheduleCount = viewUtil.getMaxScheduleCountInCell(this.context, weekCount, (int) (heightDp * getResources().getDisplayMetrics().density));

        // 日付レイヤーを表示
        dayOfWeekLayer = new LinearLayout(context);
        // Added first, so it is drawn under the grid lines and the schedule labels.
        dayOfWeekLayer.setOrientation(LinearLayout.VERTICAL);
        addView(dayOfWeekLayer);

        // The line layers are fixed once weekCount is known; only the date cell and schedule
        // layers are rebuilt later.
        LinearLayout horizontalLineLayer = MyCalendarViewUtil.createHorizontalLineLayer(this.context, weekCount, theme);
        horizontalLineLayer.setPadding(0, dayOfWeekHeight, 0, 0);
        addView(horizontalLineLayer);

        View verticalLineLayer = MyCalendarViewUtil.createVerticalLineLayer(this.context);
        addView(verticalLineLayer, matchParams);

        // スケジュールレイヤーを表示
        scheduleLayer = new LinearLayout(context);
        scheduleLayer.setOrientation(LinearLayout.VERTICAL);
        scheduleLayer.setPadding(0, dayOfWeekHeight, 0, 0);
        addView(scheduleLayer);

        // 初期のフォーカス日付を設定
        if (focusDate == null || !DateUtil.isSameMonth(year, month, focusDate)) {
            // -1 means no focused cell; the getters and removeFocus test for it.
            focusPosition = -1;
        } else {
            // Converts the date into its grid offset, e.g. a date nine days after the grid's first
            // date gives position 9 (week 1, column 2).
            focusPosition = viewUtil.getPositionByDate(focusDate, this.year, this.month, settings.getStartDayOfWeek());
        }

        // 各レイヤーで表示内容を更新(スケジュールレイヤーは一部データが入ってから更新する)
        new Thread(new Runnable() {
            // updateCellLayer starts its own thread, so the schedule request below does not wait
            // for the date cells. The listener stores the loaded map first, because
            // updateScheduleLayer reads scheduleMap while it builds labels.
            public void run() {
                updateCellLayer();
                schedulesFactory.get(MyCalendarView.this.year, MyCalendarView.this.month, new MonthSchedulesFactory.OnGetMonthScheduleListener() {

                    @Override
                    public void onLoadFinish(SparseArray<SparseArray<Schedule>> newScheduleMap) {
                        scheduleMap = newScheduleMap;
                        updateScheduleLayer();
                    }

                });
            }
        }).start();
    }

    /**
     * スケジュールレイヤー更新
     */
    public void updateScheduleLayer() {
        // A cache hit only re-attaches the stored rows; a miss builds every week row on this
        // worker thread and caches it before posting. Views are attached to scheduleLayer only
        // inside handler.post.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // レイヤーをキャッシュから取得
                final LinearLayout[] layers = MonthScheduleLayerCache.get(year, month);
                // Rows come from a cache keyed only by year and month, so they may still be
                // attached to another MyCalendarView's schedule layer.
                if (layers != null) {

                    // 構築されたレイヤーをキャッシュから取得した場合

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // 親ViewからViewを取り外す
                            for (int i = 0; i < weekCount; i++) {
                                // A view cannot be added while it still has a parent. If a row has
                                // no parent, the cast gives null and removeView throws; that
                                // exception is caught and printed, and the loop moves on.
                                try {
                                    ViewGroup layout = (ViewGroup) layers[i].getParent();
                                    layout.removeView(layers[i]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            scheduleLayer.removeAllViews();

                            // 各レイヤーを追加
                            for (int i = 0; i < layers.length; i++) {
                                // Each row gets weekRowParams, the same layout used for the date
                                // cell rows, so schedule rows line up with the date rows.
                                scheduleLayer.addView(layers[i], weekRowParams);
                            }

                            // キャッシュに保存
                            MonthScheduleLayerCache.set(year, month, layers);
                        }
                    });

                } else {

                    // キャッシュがない場合

                    // スケジュールレイヤーを構築
                    final LinearLayout[] newLayers = new LinearLayout[weekCount];
                    // createScheduleLayerRow reads scheduleMap and may load it synchronously if it
                    // is still null, so this slow step runs off the main thread.
                    for (int i = 0; i < weekCount; i++) {
                        newLayers[i] = createScheduleLayerRow(i);
                    }

                    // キャッシュに保存
                    MonthScheduleLayerCache.set(year, month, newLayers);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing first keeps repeated refreshes from stacking a second set
                            // of week rows.
                            scheduleLayer.removeAllViews();
                            for (int i = 0; i < weekCount; i++) {
                                scheduleLayer.addView(newLayers[i], weekRowParams);
                            }
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * 日付レイヤー更新
     */
    public void updateCellLayer() {
        // The day-of-week header row is rebuilt on every call, while the week rows come from
        // MonthDateCellLayerCache when present. Both paths attach on the main thread and run
        // focusToday on the first successful attach only.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final LinearLayout dayOfWeekRow = viewUtil.createDayOfWeekRow(context, settings);
                int dayOfWeekHeight = getResources().getDimensionPixelSize(R.dimen.calendar_month_day_of_week_height);
                final LinearLayout.LayoutParams dayOfWeekLp = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, dayOfWeekHeight);

                // キャッシュから各レイヤー取得
                final LinearLayout[] cellLayers = MonthDateCellLayerCache.get(year, month);

                // Cached rows were built by whichever instance first made them for this month, so
                // their ids and listeners are reset below to point at this instance.
                if (cellLayers != null) {

                    // キャッシュから取得できた場合

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // 親ViewからViewを取り外す
                            for (int i = 0; i < weekCount; i++) {
                                // Detaches each cached row from its old parent; a row without a
                                // parent makes removeView throw, and that is caught and printed.
                                try {
                                    ViewGroup layout = (ViewGroup) cellLayers[i].getParent();
                                    layout.removeView(cellLayers[i]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            dayOfWeekLayer.removeAllViews();
                            dayOfWeekLayer.addView(dayOfWeekRow, dayOfWeekLp);

                            // 各セルを追加(リスナーセット)
                            for (int week = 0; week < cellLayers.length; week++) {
                                // Ids follow the position rule, e.g. week 2, day 3 gives id 17,
                                // which getDateCellByPosition and the click listeners rely on.
                                for (int day = 0; day < 7; day++) {
                                    View cell = cellLayers[week].getChildAt(day);
                                    if (cell != null) {
                                        cell.setId(week * 7 + day);
                                        cell.setOnClickListener(dateClickListener);
                                        cell.setOnLongClickListener(dateLongClickListener);
                                    }
                                }

                                dayOfWeekLayer.addView(cellLayers[week], weekRowParams);
                            }

                            // キャッシュに保存
                            MonthDateCellLayerCache.set(year, month, cellLayers);

                            // 初回のみフォーカス設定を行う
                            if (!initialFocusDone) {
                                // Set before focusToday runs, so a later refresh of this layer
                                // does not move the focus back to today.
                                initialFocusDone = true;
                                focusToday();
                            }
                        }
                    });

                } else {

                    // 構築されたレイヤーをキャッシュから取得できなかった場合

                    // 各セルを構築
                    final LinearLayout[] newRows = new LinearLayout[weekCount];
                    // Each row gets ids and listeners inside createCellWeekRow, so nothing is
                    // rebound on this path.
                    for (int week = 0; week < weekCount; week++) {
                        newRows[week] = createCellWeekRow(week);
                    }

                    // キャッシュに保存
                    MonthDateCellLayerCache.set(year, month, newRows);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dayOfWeekLayer.removeAllViews();
                            dayOfWeekLayer.addView(dayOfWeekRow, dayOfWeekLp);
                            // 各セルを追加
                            for (int week = 0; week < weekCount; week++) {
                                dayOfWeekLayer.addView(newRows[week], weekRowParams);
                            }

                            // 初回のみフォーカス設定を行う
                            if (!initialFocusDone) {
                                initialFocusDone = true;
                                focusToday();
                            }
                        }
                    });
                }

            }

        }).start();
    }

    /**
     * Computed once in the constructor from the week count and the view's pixel height.
     */
    public int getMaxScheduleCountInCell() {
        return maxScheduleCount;
    }

    /**
     * スケジュールデータの変更通知を行う
     */
    public void notifyDataSetChanged() {
        // Unlike the constructor, this requests schedules on the caller's thread; only the layer
        // rebuild is moved to a worker thread by updateScheduleLayer.
        schedulesFactory.get(year, month, new MonthSchedulesFactory.OnGetMonthScheduleListener() {

            @Override
            public void onLoadFinish(SparseArray<SparseArray<Schedule>> newScheduleMap) {
                // MonthScheduleLayerCache is not cleared here, so updateScheduleLayer re-attaches
                // any rows already cached for this month instead of building them from the new
                // map.
                scheduleMap = newScheduleMap;
                updateScheduleLayer();
            }

        });
    }

    /**
     * 今日の日付にフォーカスを移動する
     */
    public void focusToday() {
        // Does nothing unless the shown month is the current month, so focus is left as it is on
        // other months.
        if (DateUtil.isCurrentMonth(year, month)) {
            long id = backgroundColorDao.getIdByDate(DateUtil.createTodayCalendar().getTimeInMillis());
            // A DAO id of -1 means today has no custom background colour record, and only then is
            // the focus design drawn over the cell.
            boolean backgroundColorDefaultFlg = -1L == id;

            int pos = viewUtil.getPositionByDate(DateUtil.createTodayCalendar(), year, month, settings.getStartDayOfWeek());

            // 今日にフォーカスを当てる
            focusDate(pos, backgroundColorDefaultFlg);

            // 選択状態の位置を更新
            focusPosition = pos;
        }
    }

    public int getFocusDatePosition() {
        return focusPosition;
    }

    /**
     * Returns -1 when no cell is focused; otherwise the time of the focused position's date from
     * getDateByPosition.
     */
    public long getFocusDateMillis() {
        long focusDateMillis = -1L;
        if (focusPosition != -1) {
            Calendar cal = getDateByPosition(focusPosition);
            focusDateMillis = cal.getTimeInMillis();
        }
        return focusDateMillis;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    /**
     * 日付にフォーカスを移動する
     * @param position フォーカスを当てる日付のポジション
     * @param isBackgroundColorDefault フォーカスデザインを設定するならtrue
     */
    public void focusDate(int position, boolean isBackgroundColorDefault) {

        // The new cell is styled and the border moved before the old cell is reset. When position
        // equals the current focus, the cell is not reset, so the focus design stays.
        LinearLayout focusCell = getDateCellByPosition(position);

        if (isBackgroundColorDefault) {
            viewUtil.setFocusDesign(focusCell);
        }

        // The border is shown even when the focus design is skipped because the date has a custom
        // background colour.
        setFocusCellBoarder(position);

        if (focusPosition != -1 && focusPosition != position) {
            // フォーカス位置以外のセルをリセットする
            focusCell = getDateCellByPosition(focusPosition);
            // resetCellDesign reapplies the plain date design, which removes the old focus
            // styling.
            resetCellDesign(focusCell, focusPosition);
        }
        focusPosition = position;
    }

    /**
     * 選択状態のセルからフォーカスを外す
     */
    public void removeFocus() {
        // Clears both the cell styling and the border image, and leaves focusPosition at -1.
        if (focusPosition != -1) {
            LinearLayout focusCell = getDateCellByPosition(focusPosition);
            resetCellDesign(focusCell, focusPosition);
            focusPosition = -1;
            hideFocusCellBoarder();
        }
    }

    /**
     * 日付に点線を表示する
     */
    public void pointDate(int position) {
        // The dotted marking is tracked in pointPosition, apart from focusPosition, so a cell can
        // be pointed at and focused at the same time.
        LinearLayout focusCell = getDateCellByPosition(position);
        viewUtil.setPointDesign(focusCell);

        // Resetting the previous pointed cell reapplies its plain design, which also drops any
        // focus design that cell had.
        if (pointPosition != -1 && pointPosition != position) {
            // フォーカス位置以外のセルをリセットする
            focusCell = getDateCellByPosition(pointPosition);
            resetCellDesign(focusCell, pointPosition);
        }
        pointPosition = position;
    }

    /**
     * 日付の点線表示を取り消す
     */
    public void removePointing() {
        // pointPosition is set to -1 even when nothing was pointed, so calling this twice is
        // harmless.
        if (pointPosition != -1) {
            // 現在点線設定になっているセルデザインをリセットする
            LinearLayout focusCell = getDateCellByPosition(pointPosition);
            resetCellDesign(focusCell, pointPosition);
        }
        pointPosition = -1;
    }

    /**
     * ポジションに対応する日付を返却する
     * @param position ポジション
     * @return 指定されたポジションの日付
     */
    public Calendar getDateByPosition(int position) {
        // Cloning keeps calendarStartDate unchanged across calls. Position 0 is the grid's first
        // date and each step adds one day, so position 9 is the second week's third column, even
        // when it falls in the next month.
        Calendar calendar = (Calendar) calendarStartDate.clone();
        calendar.add(Calendar.DATE, position);
        DateUtil.setToFirstOfDay(calendar);
        return calendar;
    }

    private OnClickListener dateClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The view id is the grid position assigned when the row was built or re-attached.
            int position = v.getId();
            Calendar calendar = getDateByPosition(position);
            long dateMilis = calendar.getTimeInMillis();

            // Compares with the focus from before this click, so tapping the already focused cell
            // fires the twice hook and any other cell fires the once hook.
            if (focusPosition == position) {
                onDateClickTwice(dateMilis);
            } else {
                onDateClickOnce(dateMilis);
            }
            long id = backgroundColorDao.getIdByDate(dateMilis);
            boolean backgroundColorDefaultFlg = -1L == id;
            // The focus design is applied only when the date has no background colour record, so a
            // custom colour stays visible under the border.
            focusDate(position, backgroundColorDefaultFlg);
            focusPosition = position;
        }
    };

    private OnLongClickListener dateLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Unlike a normal click, a long press forces the focus design even on a date with a
            // custom colour. It then calls the long hook before the once hook.
            int position = v.getId();
            focusDate(position, true);

            Calendar calendar = getDateByPosition(position);
            long dateMilis = calendar.getTimeInMillis();

            onDateClickLong(dateMilis);
            onDateClickOnce(dateMilis);
            return true;
        }
    };

    /**
     * Empty hooks for subclasses. Each one receives the tapped date's time from getDateByPosition
     * and runs on the UI thread inside the listeners.
     */
    protected void onDateClickOnce(long dateMilis) {
    }

    protected void onDateClickTwice(long dateMilis) {
    }

    protected void onDateClickLong(long dateMilis) {
    }

    /**
     * スケジュールのレイヤーを作成する
     * @param week 何週目のレイヤーを作成するか
     * @return LinearLayout
     */
    private LinearLayout createScheduleLayerRow(int week) {
        // Stacks vertically: a header strip for the more-icons, then maxScheduleCount label rows,
        // each with a fixed height and a bottom margin.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);

        // ヘッダーを作成
        LinearLayout headerLayer = createScheduleLayerRowHeader(week, maxScheduleCount);
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.calendar_month_cell_header_height);
        row.addView(headerLayer, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, headerHeight));

        int rowHeight = getResources().getDimensionPixelSize(R.dimen.calendar_month_cell_subject_row_height);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, rowHeight);
        rowParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.calendar_month_cell_subject_bottom_margin));

        // スケジュールエリアを作成
        LinearLayout[] subjectLayouts = createScheduleRow(week, maxScheduleCount);
        for (int i = 0; i < subjectLayouts.length; i++) {
            row.addView(subjectLayouts[i], rowParams);
        }
        return row;
    }

    /**
     * スケジュールのレイヤーのheader部を作成する
     * @param week 何週目のレイヤーを作成するか
     * @return LinearLayout
     */
    private LinearLayout createScheduleLayerRowHeader(int week, int maxScheduleCount) {
        // Builds one header per weekday, each with weight 1, and shows the more-icon only for days
        // whose shown schedules exceed the cell's capacity.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout headerLayout = new LinearLayout(context);
        // Falls back to a synchronous load when the asynchronous result has not arrived, so the
        // lookup below has a map to read.
        if (scheduleMap == null) {
            scheduleMap = schedulesFactory.get(year, month);
        }
        for (int i = 0; i < 7; i++) {
            RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.month_cell_schedule_header, null);
            SparseArray<Schedule> scheduleMapAtCell = scheduleMap.get(week * 7 + i);
            ImageView moreSchedule = (ImageView) header.findViewById(R.id.calendar_month_cell_more_schedule_icon);
            int holidayCount = 0;
            // With holiday display type 1, holiday schedules are hidden from the labels, so they
            // are counted here and left out of the overflow check.
            if (settings.load("schedule_holiday_show_type", 0) == 1) {
                if (scheduleMapAtCell != null) {
                    Calendar cal = Calendar.getInstance();
                    // Reads the day's entries by key from 0 up to size minus one, treating the
                    // keys as consecutive indices.
                    for (int j = 0; j < scheduleMapAtCell.size(); j++) {
                        Schedule schedule = scheduleMapAtCell.get(j);
                        if (schedule != null) {
                            cal.setTimeInMillis(schedule.getStartDatetime());
                            if (ScheduleDisplayUtil.isHoliday(settings, cal) && ScheduleDisplayUtil.isHoliday(settings, cal, scheduleMapAtCell.get(j))) {
                                holidayCount += 1;
                            }
                        }
                    }
                }
            }
            // For example, with 5 entries, 1 holiday and room for 3, 5 - 1 = 4 > 3, so the icon is
            // shown; with 4 entries and 1 holiday, 3 is not above 3, so it is hidden.
            if (scheduleMapAtCell != null && scheduleMapAtCell.size() - holidayCount > maxScheduleCount) {
                moreSchedule.setVisibility(View.VISIBLE);
            } else {
                moreSchedule.setVisibility(View.GONE);
            }
            headerLayout.addView(header, weightParams);
        }

        return headerLayout;
    }

    /**
     * 指定のレイヤーのスケジュールエリアを構築する
     * @param week 週
     * @return レイアウト
     */
    private LinearLayout[] createScheduleRow(int week, int maxScheduleCount) {

        // レイアウト格納配列
        final LinearLayout[] resultLayouts = new LinearLayout[maxScheduleCount];

        // Each row has a weight sum of 7, so single-day labels of weight 1 fill one column and
        // multi-day labels of weight span fill several.
        for (int i = 0; i < maxScheduleCount; i++) {
            resultLayouts[i] = new LinearLayout(context);
            resultLayouts[i].setWeightSum(7f);
            resultLayouts[i].removeAllViews();
        }

        if (scheduleMap == null) {
            scheduleMap = schedulesFactory.get(year, month);
        }
        for (int day = 0; day < 7; day++) {
            int pos = week * 7 + day;

            // 日付のスケジュールデータを取得
            SparseArray<Schedule> dateArray = scheduleMap.get(pos);

            // Empty placeholders keep later days in their own columns, because every row needs one
            // weighted child per column that is not spanned.
            if (dateArray == null) {

                // ない場合はダミーの空レイアウトを追加していく
                for (int i = 0; i < maxScheduleCount; i++) {
                    resultLayouts[i].addView(new View(context), weightParams);
                }
            } else {

                // ある場合
                int scheduleNumForMonthView = 0;
                int holidayDisplay = settings.load("schedule_holiday_show_type", 0);
                int subjectShowType = settings.load("schedule_show_type", 0);

                // 飛ばした祝日の件数分だけ最大表示件数を超えて読み進める
                for (int i = 0; i < maxScheduleCount + scheduleNumForMonthView; i++) {
                    Schedule schedule = dateArray.get(i);

                    if (schedule == null) {

                        // A missing entry still gets a placeholder, keeping this column's width in
                        // that row.
                        resultLayouts[i - scheduleNumForMonthView].addView(new View(context), weightParams);

                    } else {

                        if (schedule.isMultiDays()) {
                            Calendar multiDayStartCal = getDateByPosition(pos);
                            boolean isEndFlg = MyCalendarViewUtil.isFinishInThisWeek(schedule, multiDayStartCal, settings.getStartDayOfWeek());

                            // Column 0 draws every multi-day schedule that reaches this week, so
                            // one that began in an earlier week starts its label at the week's
                            // first column.
                            boolean isStart = day == 0;

                            if (!isStart) {
                                // 週の途中の列では、この日が開始日の場合のみ表示する
                                // 表示しない場合は描画処理をskip
                                Calendar startCal = Calendar.getInstance();
                                startCal.setTimeInMillis(schedule.getStartDatetime());
                                // 開始日と比べて同じ日付の場合はスキップしない
                                boolean isSkip = !DateUtil.isSameDate(multiDayStartCal, startCal);
                                // This row gets no view for the column here, because the label
                                // placed at the schedule's start column, with its larger weight,
                                // covers it.
                                if (isSkip) {
                                    continue;
                                }
                            }

                            // Returns the background resource in slot 0 and the number of columns
                            // to span in slot 1. The span is used as the label's weight.
                            int[] result = MyCalendarViewUtil.getMultiDayLabelInfo(multiDayStartCal, schedule, isStart, settings.getStartDayOfWeek(), isEndFlg,
                                    scheduleMap, pos, i - scheduleNumForMonthView);
                            int backgroundResource = result[0];
                            int span = result[1];
                            FrameLayout subjectView = viewUtil.getSubjectView(context, schedule.getSubject(), backgroundResource,
                                    schedule.getColor(syncEventsColorDao.getColor(schedule.getCalendarId(), schedule.getEventId())), span);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, span);
                            resultLayouts[i - scheduleNumForMonthView].addView(subjectView, params);
                        } else {
                            if (holidayDisplay == 1) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(schedule.getStartDatetime());
                                // Only single-day schedules are checked for holidays; multi-day
                                // ones are handled above and are never skipped.
                                if (ScheduleDisplayUtil.isHoliday(settings, cal) && ScheduleDisplayUtil.isHoliday(settings, cal, schedule)) {
                                    // 祝日のスケジュールは表示せずに飛ばす
                                    ++scheduleNumForMonthView;
                                    continue;
                                }
                            }
                            // Picked from the schedule_show_type setting: types 0 and 1 choose by
                            // whether the schedule is all-day, in opposite ways, types 2 and 3 fix
                            // the value, and any other type keeps 10.
                            int backgroundResource = 10;
                            switch (subjectShowType) {
                                case 0:
                                    backgroundResource = schedule.isAllDay() ? 3 : 10;
                                    break;
                                case 1:
                                    backgroundResource = schedule.isAllDay() ? 10 : 3;
                                    break;
                                case 2:
                                    backgroundResource = 3;
                                    break;
                                case 3:
                                    backgroundResource = 10;
                                    break;
                                default:
                                    break;
                            }
                            FrameLayout subjectView = viewUtil.getSubjectView(context, schedule.getSubject(), backgroundResource,
                                    schedule.getColor(syncEventsColorDao.getColor(schedule.getCalendarId(), schedule.getEventId())), 1);

                            resultLayouts[i - scheduleNumForMonthView].addView(subjectView, weightParams);
                        }
                    }
                }
            }
        }

        return resultLayouts;
    }

    /**
     * 指定の週のレイアウトを作成する
     *
     * @param week 週
     * @return レイアウト
     */
    private LinearLayout createCellWeekRow(int week) {

        // Builds one horizontal row of seven date cells, each tagged with its position and wired
        // to this instance's listeners.
        LinearLayout layout = new LinearLayout(context);

        // 週の7日付分ループ
        for (int day = 0; day < 7; day++) {
            int pos = week * 7 + day;
            View cell = createCellView(pos);

            // クリックリスナを設定
            cell.setOnClickListener(dateClickListener);
            cell.setOnLongClickListener(dateLongClickListener);

            // 位置情報をセット
            cell.setId(pos);
            // レイアウトに追加
            layout.addView(cell, dateCellParams);
        }

        return layout;
    }

    private LinearLayout getDateCellByPosition(int position) {
        // Searches this view's whole tree for the id, so it works because every date cell's id
        // equals its grid position.
        View view = findViewById(position);
        return (LinearLayout) view;
    }

    /**
     * 日付セルのデザインをリセットする
     * @param focusCell フォーカスセルのView
     */
    private void resetCellDesign(LinearLayout focusCell, int position) {
        // Rebuilds the cell's look from its date alone, dropping any focus or dotted design.
        Calendar cal = getDateByPosition(position);
        setupDateDesign(focusCell, cal);
    }

    /**
     * Viewを作成
     * @param position ポジション
     * @return View
     */
    public View createCellView(int position) {

        // Order matters: the base design is applied first, then the date number, then the focus
        // design on top, so the focus look is not overwritten.
        Calendar cal = getDateByPosition(position);

        // ビューを生成
        View convertView = viewUtil.createDateConvertView();

        // 日付セルデザインをセットアップ
        setupDateDesign(convertView, cal);

        // 日付を設定する
        setDate(convertView, cal);

        // フォーカスの日にちなら背景をつける
        if (focusPosition == position) {
            // The focus design is only drawn on dates without a background colour record, as in
            // the click and focusToday paths.
            long id = backgroundColorDao.getIdByDate(cal.getTimeInMillis());
            boolean backgroundColorDefaultFlg = -1L == id;
            if (backgroundColorDefaultFlg) {
                viewUtil.setFocusDesign((LinearLayout)convertView);
            }
        }

        return convertView;
    }

    /**
     * 日付を設定する
     * @param convertView 日付View
     * @param currentCellDate 日付
     */
    private void setDate(View convertView, Calendar currentCellDate) {
        // Shows the day of the month only, so cells from the next or previous month show their own
        // day numbers.
        int day = currentCellDate.get(Calendar.DATE);
        TextView dayTextView = (TextView) convertView.findViewById(R.id.calendar_month_date);
        dayTextView.setText(String.valueOf(day));
    }

    /**
     * 日付セルのデザイン設定を行う
     * @param convertView 日付View
     * @param currentCellDate 日付
     */
    public void setupDateDesign(View convertView, Calendar currentCellDate) {

        // 前月か否かを判定(月の場合は0〜11 +1する)
        int currentCellDateMonth = currentCellDate.get(Calendar.MONTH) + 1;
        int currentCellDateYear = currentCellDate.get(Calendar.YEAR);
        boolean isToday = DateUtil.isToday(currentCellDate);

        // The custom colour counts only when a record exists and its stored colour is not -1;
        // otherwise the flag stays true and the theme colours are used.
        long id = backgroundColorDao.getIdByDate(currentCellDate.getTimeInMillis());
        boolean backgroundColorDefaultFlg = true;
        int backgroundColor = -1;
        if (-1L != id) {
            backgroundColor = backgroundColorDao.getColorById(id);
            if (-1 != backgroundColor) {
                backgroundColorDefaultFlg = false;
            }
        }

        if (currentCellDateYear < year || (currentCellDateYear == year && currentCellDateMonth < month)) {
            // 前月のデザインにする
            viewUtil.setPreviousMonthDesign(convertView);

        } else if (currentCellDateYear == year && currentCellDateMonth == month) {
                // 今日の場合
            if (isToday) {
                // Today's check comes before the holiday and day-off checks, so today keeps its
                // design on those days. The flag tells the helper whether a custom colour will
                // replace the background.
                viewUtil.setTodayDesign(convertView, backgroundColorDefaultFlg);

            } else if (settings.isHoliday(currentCellDate.getTimeInMillis())) {
                // 休日設定の場合
                viewUtil.setHolidayDesign(convertView);

            } else if (settings.isDayOff(currentCellDate)) {
                // 定休日設定
                if (currentCellDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    viewUtil.setSaturdayDesign(convertView);
                } else {
                    viewUtil.setDayOffDesign(convertView);
                }

            } else {
                // 平日の場合
                viewUtil.setWeekdayDesign(convertView);
            }

        } else {
            // 次月のデザインにする
            viewUtil.setNextMonthDesign(convertView);
        }

        // Applied after the month-based design so a saved colour replaces that design's
        // background, on cells from any month.
        if ((!backgroundColorDefaultFlg && -1L != id && -1 != backgroundColor) && convertView != null) {
            convertView.setBackgroundColor(backgroundColor);
        }
    }

    private void setFocusCellBoarder(int position) {
        // Integer.MIN_VALUE is the value hideFocusCellBoarder stores for no border, so it is
        // ignored.
        if (position == Integer.MIN_VALUE) {
            return;
        }
        // テーマを設定
        applyTheme();

        borderPosition = position;
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.calendar_month_day_of_week_height);

        int cellRow = position / 7;
        int cellCol = position % 7;

        int cellBorderWidth = getResources().getDimensionPixelSize(R.dimen.month_focus_cell_border_width);

        int parentHeight = getHeight();
        int parentWidth = getWidth();
        // Sizes come from the measured view. For example, height 1000, header 40 and 6 weeks give
        // a cell height of 960 / 6 = 160, and row 2 gives a top margin of 40 + 960 * 2 / 6 = 360.
        int cellHeight = Math.round((parentHeight - headerHeight) / (float)weekCount);
        int cellWidth = Math.round(parentWidth / 7f);
        int marginTop = Math.round(headerHeight + ((parentHeight - headerHeight) * cellRow) / (float)weekCount);
        // Integer division happens before rounding: width 700, column 3 gives 2100 / 7 = 300.
        int marginLeft = Math.round((parentWidth * cellCol) / 7);
        // The border is enlarged by the border width rounded down to even and shifted back by half
        // of it. For example, a width of 5 adds 4 to each size and shifts by 2, so the border's
        // width is split evenly around the cell edges.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((cellWidth + (cellBorderWidth / 2 * 2)), (cellHeight + (cellBorderWidth / 2 * 2)));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(marginLeft - (cellBorderWidth / 2), marginTop - (cellBorderWidth / 2), 0, 0);

        if (focusBorderView == null) {
            focusBorderView = new ImageView(context);
            focusBorderView.setImageResource(theme.focusBorderResId);
            focusBorderView.setVisibility(View.INVISIBLE);
            addView(focusBorderView, params);
        } else {
            focusBorderView.setImageResource(theme.focusBorderResId);
            removeView(focusBorderView);
            addView(focusBorderView, params);
        }

        focusBorderView.setVisibility(View.VISIBLE);
    }

    private void hideFocusCellBoarder() {
        if (focusBorderView != null) {
            focusBorderView.setVisibility(View.INVISIBLE);
        }
        // Resetting to Integer.MIN_VALUE marks the border as not placed, the same value
        // setFocusCellBoarder ignores.
        borderPosition = Integer.MIN_VALUE;
    }

    public void applyTheme() {
        // Only the stored theme changes; the layers that already exist keep their colours until
        // they are rebuilt.
        theme = Theme.getTheme(settings.getTheme());
    }

}
