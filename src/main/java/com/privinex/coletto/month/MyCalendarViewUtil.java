/*
 * Builds and styles the views of a month calendar grid: line overlays for week rows and day
 * columns, a day-of-week header row, date cells inflated from a layout, and coloured schedule
 * labels. It also computes layout numbers, such as how many schedule rows fit in a cell and how
 * many days a multi-day label spans. The constructor stores the context, the theme and the label
 * text size, which the instance methods then read. The static getMultiDayLabelInfo returns a label
 * type and a day count. getSubjectView takes that type, picks a rounded-corner background through
 * getSubjectDrawableByType and insets the label on its rounded sides.
 */
package com.privinex.coletto.month;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;

import java.util.Calendar;

/**
 * 月カレンダー用のViewに関するUtilクラスです。
 */
public class MyCalendarViewUtil {

    /**
     * Theme used by createDayOfWeekRow for the weekday images and by setTodayDesign and
     * setFocusDesign for colours and backgrounds.
     */
    private Theme monthTheme;
    /**
     * Gray shared by every horizontal separator except the first one in createHorizontalLineLayer.
     */
    private static final int lineColor = Color.parseColor("#bdbdbd");
    private Context context;

    /**
     * Pixel size of the date-area text, read from resources in the constructor; it stays -1 only
     * until then.
     */
    private int scheduleTextSize = -1;
    /**
     * Label text size in dp, 9 or 8, chosen once from the constructor's width and applied to every
     * view from getSubjectView.
     */
    private int subjectTextSizeDp = -1;

    /**
     * The width goes through getSubjectTextSizeDp, so it is compared against 350 in the same unit
     * as that method.
     */
    public MyCalendarViewUtil(final Context context, final Theme theme, final int width, final int height) {
        this.context = context;
        scheduleTextSize = getScheduleTextSize(context.getResources());
        monthTheme = theme;
        subjectTextSizeDp = getSubjectTextSizeDp(width);
    }


    /**
     * Works out how many label rows fit in one week row below the date header. n rows take
     * n*subjectHeight + (n-1)*bottomMargin, so the margin is added back once before dividing by
     * one row plus one margin. Example: gridHeight 600 and weekCount 6 give cellHeight 100; with
     * header 20, subject 14 and margin 2, (100-20+2)/16 = 82/16 = 5 after integer division.
     * weekCount must not be zero.
     */
    public int getMaxScheduleCountInCell(final Context context, final int weekCount, final int gridHeight) {
        final Resources res = context.getResources();
        final int cellHeight = gridHeight / weekCount;
        final int headerHeight = res.getDimensionPixelSize(R.dimen.calendar_month_cell_header_height);
        final int subjectHeight = res.getDimensionPixelSize(R.dimen.calendar_month_cell_subject_row_height);
        final int bottomMargin = res.getDimensionPixelSize(R.dimen.calendar_month_cell_subject_bottom_margin);
        return (cellHeight - headerHeight + bottomMargin ) / (bottomMargin + subjectHeight);
    }

    /**
     * A width of exactly 350 still gets 8; only values above 350 get 9.
     */
    public static int getSubjectTextSizeDp(final int width) {
        // 350dp以下は8dpで表示する
        return (width > 350) ? 9 : 8;
    }

    /**
     * Stacks weekCount pairs vertically, each a separator followed by a weighted spacer. All
     * spacers have weight 1, so they split the leftover height equally, and each separator lands
     * at the top of one week row. The first row's separator uses the theme drawable at its own
     * thickness; later ones are plain gray. weekCount 5 yields 10 children.
     */
    static public LinearLayout createHorizontalLineLayer(final Context context, final int weekCount, final Theme theme) {

        final int tensenHeight = context.getResources().getDimensionPixelSize(R.dimen.calendar_month_tegaki_tensen_width);
        final LinearLayout lineView = new LinearLayout(context);
        lineView.setOrientation(LinearLayout.VERTICAL);

        final int lineHeight = context.getResources().getDimensionPixelSize(R.dimen.calendar_month_horizontal_line_width);
        final LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
        final LinearLayout.LayoutParams tensenLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tensenHeight);
        // Zero height with weight 1 makes each spacer take an equal share of the height left after
        // the separators.
        final LinearLayout.LayoutParams spaceYLParam = new LinearLayout.LayoutParams(1, 0, 1.0f);

        for (int i = 0; i < weekCount; i++) {
            if (i == 0) {
                final View tensen = new View(context);
                tensen.setBackgroundResource(theme.monthLineBackgroundRes);
                lineView.addView(tensen, tensenLp);
            } else {
                final View line = new View(context);
                line.setBackgroundColor(lineColor);
                lineView.addView(line, lineLp);
            }
            final View dummySpaceY = new View(context);
            lineView.addView(dummySpaceY, spaceYLParam);
        }
        return lineView;
    }

    /**
     * A LinearLayout is horizontal by default. Seven column lines are each followed by a weighted
     * spacer, so each line marks the left edge of one day column and the spacers share the
     * remaining width equally.
     */
    static public LinearLayout createVerticalLineLayer(final Context context) {

        final int lineWidth = context.getResources().getDimensionPixelSize(R.dimen.calendar_month_vertical_line_width);

        final LinearLayout lineView = new LinearLayout(context);

        final LinearLayout.LayoutParams lineLp= new LinearLayout.LayoutParams(lineWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        // Zero width with weight 1 splits the width left after the seven lines equally among the
        // spacers.
        final LinearLayout.LayoutParams spaceXLParam = new LinearLayout.LayoutParams(0, 1, 1.0f);
        for (int i = 0; i < 7; i++) {
            final ImageView line = new ImageView(context);
            ViewUtil.setOriginalImageBitmapWithArgb8888(context.getResources(), line,
                    R.drawable.month_line_grid_height);
            // FIT_XY stretches the grid image to the thin width and the full height set by lineLp.
            line.setScaleType(ImageView.ScaleType.FIT_XY);

            lineView.addView(line, lineLp);
            final View dummySpaceX = new View(context);
            lineView.addView(dummySpaceX, spaceXLParam);

        }
        return lineView;
    }

    /**
     * Builds the header with seven equally weighted cells, starting from the start day in
     * settings. The day numbers follow Calendar numbering, with 1 for Sunday and 7 for Saturday.
     * Each number selects the theme's weekday image and is checked against settings.isDayOff for
     * tinting.
     */
    public LinearLayout createDayOfWeekRow(final Context context, final Settings settings) {
        final int startWeek = settings.getStartDayOfWeek();
        final LinearLayout cellview = new LinearLayout(context);
        final LinearLayout.LayoutParams cellViewLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        cellview.setGravity(Gravity.CENTER);

        for(int i=0 ; i  < 7 ; i++) {
            // 曜日表示用のFrameLayout
            final FrameLayout frame = new FrameLayout(context);
            // Converts 2dp to pixels; the cast truncates, so a density of 2.625 gives 5.25 and
            // then 5.
            final int padding = (int)(2*context.getResources().getDisplayMetrics().density);
            frame.setPadding(padding, padding, padding, padding);

            final ImageView icon = new ImageView(context);
            // Past 7 the index becomes 1. Example: a start of 2 gives 2,3,4,5,6,7 and then 1 for
            // the seventh cell.
            final int index = ((startWeek + i) > 7) ? 1 : (startWeek + i);
            ViewUtil.setOriginalImageBitmapWithArgb8888(context.getResources(), icon, monthTheme.getMonthCalWeekEngStrResId(context, index));

            // Saturday gets a sky-blue tint and other days off get coral, only when isDayOff is
            // true; working days keep the image's own colours.
            if (index == 7) {
                // 土曜日の設定
                if (settings.isDayOff(index)) {
                    icon.setColorFilter(Defines.colorSkyBlue);
                }
            } else {
                // 土曜日以外の休日は赤系の色で表示する
                if (settings.isDayOff(index)) {
                    icon.setColorFilter(Defines.colorCoral);
                }
            }

            final FrameLayout.LayoutParams FrameLayoutPlc = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayoutPlc.gravity = Gravity.CENTER;
            // 曜日アイコンを追加する。
            frame.addView(icon, FrameLayoutPlc);

            cellview.addView(frame, cellViewLp);
        }
        return cellview;
    }

    /**
     * The cell position is the DateUtil.getDateDiff result between the first date shown in the
     * grid for that month and start day, and selectTime.
     */
    public int getPositionByDate(final Calendar selectTime, final int year , final int month ,final int startDayOfWeek) {
        return DateUtil.getDateDiff(
                DateUtil.createFirstDateOfCalendar(year, month, startDayOfWeek).getTimeInMillis(),
                selectTime.getTimeInMillis());
    }

    /**
     * Inflating with a null parent means the root's layout_ attributes are not applied; the caller
     * sets layout params when adding the cell.
     */
    public View createDateConvertView() {
        final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(R.layout.month_date_cell, null);
    }

    /**
     * Scheduleが今週中に終了するかを判定します。
     */
    public static boolean isFinishInThisWeek(final Schedule event, final Calendar startDate, final int startDayOfWeek) {

        // Cloned so moving the date back does not change the caller's Calendar. The loop steps
        // back one day at a time while the weekday number is below startDayOfWeek.
        // Calendar.set(DAY_OF_WEEK) then stays inside the Calendar's own week, so it reaches the
        // start day at or before the date. Example with a Sunday-first week and a Monday start:
        // for a Sunday (1), one step back reaches Saturday (7), and setting Monday then gives the
        // Monday six days before that Sunday.
        Calendar startDateInTheWeek = (Calendar)startDate.clone();
        for (int i = 0; i < 7 ; i++) {
            if (startDateInTheWeek.get(Calendar.DAY_OF_WEEK) < startDayOfWeek) {
                startDateInTheWeek.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                break;
            }
        }
        startDateInTheWeek.set(Calendar.DAY_OF_WEEK, startDayOfWeek);

        // The day count from the week's first day to the event end must stay below 8. Timed events
        // add one day and all-day events don't. Example: a difference of 7 passes for an all-day
        // event (7) but fails for a timed one (8).
        final int diffDay = DateUtil.getDateDiff(startDateInTheWeek.getTimeInMillis(), event.getEndDatetime());

        // 週の開始日から8日未満で終了するか
        return ((event.isAllDay()) ? diffDay : diffDay + 1) < 8;
    }

    /**
     * 複数日にまたがる予定のラベル情報を取得します。
     * ラベル種別は 0:角丸なし 1:右側角丸 2:左側角丸 3:両側角丸
     *
     * @return int[<turn> , <nDays>]
     */
    public static int[] getMultiDayLabelInfo(final Calendar currentDate,
                                             final Schedule event,
                                             final boolean isIncludeYearDate,
                                             final int startDayOfWeek,
                                             final boolean isMultiDayFinishInCurrentWeek,
                                             final SparseArray<SparseArray<Schedule>> eventMap,
                                             final int key,
                                             final int positionOfDay) {
        event.getEventId();
        // The start datetime serves as the identity of the event. A later day's entry at the same
        // positionOfDay counts as the same label only if its start datetime is equal.
        final long currentDateEventId = event.getStartDatetime();
        SparseArray<Schedule> events;

        // Uses the default time zone and locale, so DAY_OF_WEEK below is read in local time.
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(event.getStartDatetime());

        // Slot 0 holds the label type (0 no rounding, 1 right, 2 left, 3 both) and slot 1 holds
        // the number of day cells the label spans.
        int[] labelInfo = new int[2];
        // When isIncludeYearDate is true, the type depends on two things: whether the event starts
        // on currentDate (rounded left edge) and whether it finishes this week (rounded right
        // edge). nDays stays 7 unless the event finishes this week, in which case the following
        // days are counted.
        if (isIncludeYearDate) {
            // 予定の開始日が表示中の日付か？
            boolean isInCurrentWeek = (DateUtil.isSameDate(currentDate, startDate));
            int nDays = 7; // イベントの日数

            int turn;

            // Starting today and finishing this week gives type 3; starting today and running past
            // the week gives type 2 over 7 days.
            if (isInCurrentWeek) {
                if (isMultiDayFinishInCurrentWeek) {
                    nDays = 1;
                    // 翌日の同一タイトルがあるかチェックしていく
                    for (int i = 0; i < 6; i++) {
                        // eventMap is keyed by consecutive day keys, with inner maps keyed by row
                        // slot. Example: with key 10, matches at 11 and 12 and no map at 13, nDays
                        // ends at 3. At most six following days are checked, so nDays never
                        // exceeds 7.
                        events = eventMap.get(key + i + 1);
                        if (events == null) {
                            // 存在しないのであれば終了
                            break;
                        } else {
                            final Schedule tmpEvent = events.get(positionOfDay);
                            if (tmpEvent != null) {
                                if (currentDateEventId == tmpEvent.getStartDatetime()) {
                                    nDays++;
                                } else {
                                    // 存在しないのであれば終了
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    turn = 3;
                } else {
                    turn = 2;
                }
            } else {
                // Starting before currentDate and finishing this week gives type 1 with the
                // counted span; otherwise the result is type 0 over 7 days.
                if (isMultiDayFinishInCurrentWeek) {
                    nDays = 1;
                    // 翌日の同一タイトルがあるかチェックしていく
                    for (int i = 0; i < 6; i++) {
                        events = eventMap.get(key + i + 1);
                        if (events == null) {
                            // 存在しないのであれば終了
                            break;
                        } else {
                            final Schedule tmpEvent = events.get(positionOfDay);
                            if (tmpEvent != null) {
                                if (currentDateEventId == tmpEvent.getStartDatetime()) {
                                    nDays++;
                                } else {
                                    // 存在しないのであれば終了
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    turn = 1;
                } else {
                    turn = 0;
                }
            }
            labelInfo[0] = turn;
            labelInfo[1] = nDays;
        } else {
            // 週の先頭でないのであれば,startDayOfWeekをベースにして開始曜日を判断する
            int nDays;
            // Otherwise the span runs from the event's own weekday to the end of the week that
            // starts on startDayOfWeek.
            int dayOfWeekSchedule = startDate.get(Calendar.DAY_OF_WEEK);

            // For a Sunday start, the span is 8 minus the weekday, so a Wednesday (4) gives 4
            // days, Wednesday to Saturday.
            if(startDayOfWeek == Calendar.SUNDAY){
                nDays = 7 - (dayOfWeekSchedule - startDayOfWeek); // イベントの日数
            }else if(dayOfWeekSchedule < startDayOfWeek){
                nDays = 1;
            }else{
                // Example: with a Monday start (2), a Wednesday (4) gives 7-(4-2) = 5 days,
                // Wednesday to Sunday.
                nDays = 7 - (dayOfWeekSchedule - startDayOfWeek);
            }

            int turn;

            // For an event finishing this week, the span is recounted from 1. Each following day
            // key up to daysInWeek-1 extends it while the same slot holds an event with the same
            // start, and the type is 3. An event not finishing this week keeps the full remaining
            // span with type 2.
            if (isMultiDayFinishInCurrentWeek) {
                // 開始日を1日目としてカウントし直す
                final int daysInWeek = nDays;
                nDays = 1;
                // 翌日の同一タイトルがあるかチェックしていく
                for (int i = 1; i < daysInWeek; i++) {
                    events = eventMap.get(key + i);
                    if (events == null) {
                        // 存在しないのであれば終了
                        break;
                    } else {
                        final Schedule tmpEvent = events.get(positionOfDay);
                        if (tmpEvent != null) {
                            if (currentDateEventId == tmpEvent.getStartDatetime()) {
                                nDays++;
                            } else {
                                // 存在しないのであれば終了
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                turn = 3;
            } else {
                turn = 2;
            }
            labelInfo[0] = turn;
            labelInfo[1] = nDays;
        }
        return labelInfo;
    }

    /**
     * 予定の表示View
     *
     * @param subjectTitle 予定のタイトル
     * @param drawableLabelType ラベル種別 (10は手書き)
     * @param subjectColor 表示色
     * @param nDays 日数
     * @return
     */
    public FrameLayout getSubjectView(final Context context, final String subjectTitle,
                                      final int drawableLabelType,
                                      final int subjectColor,
                                      final int nDays) {

        // A null title becomes an empty string so setText gets a non-null value.
        final String title = (subjectTitle == null) ? "" : subjectTitle;

        final Resources res = context.getResources();
        final FrameLayout subjectFrame = new FrameLayout(context);
        final TextView subject = new TextView(context);
        // Text size in dp chosen in the constructor from the view width.
        subject.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subjectTextSizeDp);
        subject.setText(title);
        final FrameLayout.LayoutParams FrameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        subjectFrame.addView(subject, FrameLayoutParams);
        // 縦方向中央よせ
        final int padding = res.getDimensionPixelSize(R.dimen.calendar_month_cell_subject_view_side_padding);
        subject.setGravity(Gravity.CENTER_VERTICAL);
        subject.setSingleLine(true);
        subject.setTypeface(null, Typeface.BOLD);
        subject.setPadding(padding, 0, padding, 0);

        // Type 10 draws the label as coloured text with no background. Every other type gets a
        // filled shape in subjectColor with white text on top.
        if (drawableLabelType == 10) {
            subject.setTextColor(subjectColor);
        } else {
            // Each call builds a new ShapeDrawable, so setting its paint colour affects only this
            // label.
            final ShapeDrawable bg = getSubjectDrawableByType(context, drawableLabelType);
            bg.getPaint().setColor(subjectColor);
            subject.setBackgroundDrawable(bg);
            subject.setTextColor(Color.WHITE);
        }

        // The frame is inset on each rounded side only. Unrounded sides reach the frame edge, so a
        // label spanning cells is not cut by padding in the middle. Type 0 and any unlisted type
        // get no padding.
        final int viewFramePadding = context.getResources().getDimensionPixelSize(R.dimen.calendar_month_cell_subject_view_side_padding);
        if (drawableLabelType == 3) {
            subjectFrame.setPadding(viewFramePadding, 0, viewFramePadding, 0);
        } else if (drawableLabelType == 2) {
            subjectFrame.setPadding(viewFramePadding, 0, 0, 0);
        } else if (drawableLabelType == 1) {
            subjectFrame.setPadding(0, 0, viewFramePadding, 0);
        } else if (drawableLabelType == 10) {
            subjectFrame.setPadding(viewFramePadding, 0, viewFramePadding, 0);
        }
        return subjectFrame;
    }

    /**
     * Zero width with weight 1 makes the date cells of a row share its width equally.
     */
    public static LinearLayout.LayoutParams createDateCellLp() {
        final LinearLayout.LayoutParams rowViewPlc =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        rowViewPlc.weight = 1;
        return rowViewPlc;
    }

    /**
     * Zero height with weight 1 makes the week rows share the grid height equally.
     */
    public static LinearLayout.LayoutParams createWeekRowLp() {
        final LinearLayout.LayoutParams rowViewPlc =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        rowViewPlc.weight = 1;
        return rowViewPlc;
    }

    /**
     * The cell background changes only when isFocus is set and a theme exists. The date text
     * always gets the theme's today colour behind white text when the view holds a date TextView.
     */
    public void setTodayDesign(final View convertView, final boolean isFocus) {
        // 本日の場合はそのセルの背景色を変える
        if (convertView != null) {
            if (monthTheme != null && isFocus) {
                convertView.setBackgroundColor(monthTheme.getMonthTodayCellColor(context));
            }
            final TextView subject = getDateTextView(convertView);
            if (subject != null) {
                subject.setBackgroundColor(monthTheme.getMonthTodayCellDateBackColor(context));
                subject.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Previous-month days get small 7dp gray dates on the same translucent background as other
     * cells.
     */
    public void setPreviousMonthDesign(final View convertView) {
        if (convertView != null) {
            final TextView subject = getDateTextView(convertView);
            if (subject != null) {
                subject.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                subject.setTextColor(Color.parseColor("#c0c0c0"));
            }

            convertView.setBackgroundColor(Defines.colorTransparentWhite);
        }
    }

    /**
     * Next-month days get the same dimmed treatment as previous-month days.
     */
    public void setNextMonthDesign(final View convertView) {
        if (convertView != null) {
            final TextView subject = getDateTextView(convertView);
            if (subject != null) {
                subject.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                subject.setTextColor(Color.parseColor("#c0c0c0"));
            }

            convertView.setBackgroundColor(Defines.colorTransparentWhite);
        }
    }

    public void setWeekdayDesign(final View convertView) {
        if (convertView != null) {
            convertView.setBackgroundColor(Defines.colorTransparentWhite);
        }
    }

    /**
     * Days off reuse the coral shown for days off in the header row.
     */
    public void setDayOffDesign(final View convertView) {
        if (convertView != null) {
            final TextView subject = (TextView) convertView.findViewById(R.id.calendar_month_date);
            subject.setTextColor(Defines.colorCoral);
            convertView.setBackgroundColor(Defines.colorTransparentWhite);
        }
    }

    /**
     * Holidays share the day-off style.
     */
    public void setHolidayDesign(final View convertView) {
        setDayOffDesign(convertView);
    }

    /**
     * Saturdays get the sky blue used for Saturday in the header row.
     */
    public void setSaturdayDesign(final View convertView) {
        if (convertView != null) {
            final TextView subject = (TextView) convertView.findViewById(R.id.calendar_month_date);
            subject.setTextColor(Defines.colorSkyBlue);
            convertView.setBackgroundColor(Defines.colorTransparentWhite);
        }
    }

    public void setFocusDesign(final LinearLayout cell) {
        if (cell != null) {
            cell.setBackgroundResource(monthTheme.monthFocusBackgroundRes);
        }
    }

    /**
     * Returns null for a null view, or when the lookup throws, for example a ClassCastException
     * when the view with that id isn't a TextView; the exception is printed and then ignored.
     */
    private TextView getDateTextView(final View convertView) {
        TextView subject = null;
        try {
            subject = (convertView == null) ? null : (TextView) convertView.findViewById(R.id.calendar_month_date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subject;
    }

    /**
     * The leading byte of the ARGB string gives partial alpha, so the yellow overlays the cell.
     */
    public void setPointDesign(final LinearLayout cell) {
        if (cell != null) {
            cell.setBackgroundColor (Color.parseColor("#50ffff00"));
        }
    }

    /**
     * The eight radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
     * corners; all zero gives a plain rectangle, label type 0.
     */
    public static ShapeDrawable getNoRoundRect() {
        final float[] outerRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        final ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        final int padding = 1;
        drawable.setBounds(padding, padding, padding, padding);
        return drawable;
    }

    /**
     * Only the top-right and bottom-right pairs use the resource radius; this serves type 1, where
     * the event ends.
     */
    public static ShapeDrawable getRightSideRoundRect(final Context context) {
        final Resources res = context.getResources();
        final int corners = res
                .getDimensionPixelSize(R.dimen.calendar_month_subject_label_radius);
        final float[] outerRadii = new float[]{0.0f, 0.0f, corners, corners,
                corners, corners, 0.0f, 0.0f};
        final ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(
                outerRadii, null, null));
        final int padding = 1;
        drawable.setBounds(padding, padding, padding, padding);
        return drawable;
    }

    /**
     * Only the top-left and bottom-left pairs are rounded; this serves type 2, where the event
     * starts.
     */
    public static ShapeDrawable getLeftSideRoundRect(final Context context) {
        final Resources res = context.getResources();
        final int corners = res
                .getDimensionPixelSize(R.dimen.calendar_month_subject_label_radius);
        final float[] outerRadii = new float[]{corners, corners, 0.0f, 0.0f,
                0.0f, 0.0f, corners, corners};
        final ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(
                outerRadii, null, null));
        final int padding = 1;
        drawable.setBounds(padding, padding, padding, padding);
        return drawable;
    }

    /**
     * All four corners are rounded; this serves type 3, an event that starts and ends within the
     * span.
     */
    public static ShapeDrawable getBothSideRoundRect(final Context context) {
        final Resources res = context.getResources();
        final int corners = res
                .getDimensionPixelSize(R.dimen.calendar_month_subject_label_radius);
        final float[] outerRadii =
                new float[]{corners, corners, corners, corners, corners, corners, corners, corners};
        final ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(
                outerRadii, null, null));
        final int padding = 1;
        drawable.setBounds(padding, padding, padding, padding);
        return drawable;
    }

    /**
     * Types 0, 2 and 1 map to their own shapes. Any other value, including 3, falls through to the
     * shape rounded on both sides.
     */
    public static ShapeDrawable getSubjectDrawableByType(Context context, int drawableType) {
        ShapeDrawable drawable = null;

        if (drawableType == 0) {
            drawable = MyCalendarViewUtil.getNoRoundRect();
        } else if (drawableType == 2) {
            drawable = MyCalendarViewUtil.getLeftSideRoundRect(context);
        } else if (drawableType == 1) {
            drawable = MyCalendarViewUtil.getRightSideRoundRect(context);
        } else {
            drawable = MyCalendarViewUtil.getBothSideRoundRect(context);
        }
        return drawable;
    }

    private int getScheduleTextSize(final Resources res) {
        return res.getDimensionPixelSize(R.dimen.calendar_month_date_area_text_size);
    }

}
