/*
 * Fills the views of one list-calendar row for a date and its schedules. The day number and
 * weekday are drawn as theme images and tinted by the holiday and day-off settings. Subject, time,
 * location, memo and the diary icon are set on each schedule row. The held Theme supplies the
 * image resources and can be swapped with applyTheme, so later setup calls use the new theme.
 */
package com.privinex.coletto.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.util.Calendar;

/**
 * リスト表示のView部分を操作するUtilクラス.
 */
public class ListCalendarViewUtil {
    private Context context;

    /**
     * テーマ
     *
     * @link {@link Theme}
     */
    private Theme theme;

    private static final int defaultDayColor = Defines.colorTransparentWhite;

    /**
     * The leading 40 is the alpha byte in the #AARRGGBB form, which gives roughly 25% opacity.
     */
    private static final int focusedRowColor = Color.parseColor("#40fff8ca");

    public ListCalendarViewUtil(Theme theme, Context context) {
        this.theme = theme;
        this.context = context;
    }
 
	/**
	 * テーマの変更を通知する. 
	 */
	public void applyTheme(Theme theme) {
        this.theme = theme;
    }

    /** 指定された行のスケジュール部分をハイライトする */
    public void focusRow(View scheduleRow) {
        scheduleRow.setBackgroundColor(focusedRowColor);
    }

    /**
     * リスト表示のデータ行を設定する.
     * @param convertView {@link View}
     * @param currentCellDate 表示対象の日付
     */
    public void setupDate(View convertView, Calendar currentCellDate, Settings settings) {

        ImageView date1 = (ImageView) convertView.findViewById(R.id.calendar_list_date_1);
        ImageView date2 = (ImageView) convertView.findViewById(R.id.calendar_list_date_2);
        ImageView dayOfWeek = (ImageView) convertView.findViewById(R.id.calendar_list_day_of_week);

        /**
         * Dateの設定
         */
        int currentCellDay = currentCellDate.get(Calendar.DAY_OF_MONTH);
        // Days 10 to 31 show a tens digit: for 23, date1 shows 2 and date2 shows 3. Days 1 to 9
        // hide date1 entirely.
        if (currentCellDay > 9) {
            date1.setImageResource(theme.getListNumResId(context, currentCellDay / 10));
            date1.setVisibility(View.VISIBLE);
        } else {
            /** 1桁なので10の位を非表示にする */
            date1.setVisibility(View.GONE);
        }

        // The ones digit is always drawn: for 7, date2 shows 7 and date1 stays hidden.
        date2.setImageResource(theme.getListNumResId(context, currentCellDay % 10));
        dayOfWeek.setImageResource(theme.getListDayOfWeekResId(context, currentCellDate.get(Calendar.DAY_OF_WEEK)));

        /** 色の設定 */
        if (settings.isHoliday(currentCellDate.getTimeInMillis())) {
            // coral
            date1.setColorFilter(Defines.colorCoral);
            date2.setColorFilter(Defines.colorCoral);
            dayOfWeek.setColorFilter(Defines.colorCoral);

        } else if (settings.isDayOff(currentCellDate)) {
            // The holiday check runs first and wins over day-off. Among day-off days, only
            // Saturday becomes sky blue; any other day-off weekday uses coral.
            if (currentCellDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                // blue
                date1.setColorFilter(Defines.colorSkyBlue);
                date2.setColorFilter(Defines.colorSkyBlue);
                dayOfWeek.setColorFilter(Defines.colorSkyBlue);

            } else {
                // coral
                date1.setColorFilter(Defines.colorCoral);
                date2.setColorFilter(Defines.colorCoral);
                dayOfWeek.setColorFilter(Defines.colorCoral);
            }
        } else {
            // Every branch sets all three filters, so no earlier tint on these views survives a
            // call.
            date1.setColorFilter(defaultDayColor);
            date2.setColorFilter(defaultDayColor);
            dayOfWeek.setColorFilter(defaultDayColor);
        }
    }

    public void setupSubject(Context context, LinearLayout scheduleRow, Calendar cellDate,
            Schedule s) {
        // The subject text is built with the context passed as a parameter, not the held field,
        // and uses the cell's date in milliseconds.
        TextView subjectTextView = (TextView) scheduleRow
                .findViewById(R.id.calendar_list_schedule_subject);
        subjectTextView.setText(ScheduleDisplayUtil.createSubject(context, s,
                cellDate.getTimeInMillis()));
    }

    public void setupDatetime(LinearLayout scheduleRow, Calendar currentCellDate, Schedule s,
            boolean isTimeFormat24H) {
        TextView timeTextView = (TextView) scheduleRow.findViewById(R.id.calendar_list_schedule_time);
        String datetimeStrs[] = ScheduleDisplayUtil.createDatetimeStr(context, s,
                currentCellDate.getTimeInMillis(), isTimeFormat24H);
        String datetime = "";
        // A non-empty index 2 replaces the whole text. Otherwise indices 0 and 1 are joined with "
        // - ", and when the start and end datetimes are equal, only index 0 followed by " - " is
        // shown.
        if (datetimeStrs[2].equals("")) {
            if (s.getStartDatetime() != s.getEndDatetime()) {
                datetime = datetimeStrs[0] + " - " + datetimeStrs[1];
            } else {
                datetime = datetimeStrs[0] + " - ";
            }
        } else {
            datetime = datetimeStrs[2];
        }
        timeTextView.setText(datetime);
    }

    public void setupLocation(LinearLayout scheduleRow, Schedule s) {
        LinearLayout locationLayout = (LinearLayout) scheduleRow
                .findViewById(R.id.calendar_list_schedule_location);
        String location = s.getLocation();
        // Visibility follows hasLocation rather than the string itself. The text is only set when
        // the layout is shown, so a hidden layout keeps whatever text it had before.
        if (s.hasLocation()) {
            locationLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) scheduleRow
                    .findViewById(R.id.calendar_list_schedule_location_text);
            tv.setText(location);
        } else {
            locationLayout.setVisibility(View.GONE);
        }
    }

    public void setupMemo(LinearLayout scheduleRow, Schedule s) {
        LinearLayout memoLayout = (LinearLayout) scheduleRow
                .findViewById(R.id.calendar_list_schedule_memo);
        String memo = s.getMemo();
        // This follows the same pattern as setupLocation: hasMemo decides visibility, and the body
        // text is written only when the memo is shown.
        if (s.hasMemo()) {
            memoLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) scheduleRow
                    .findViewById(R.id.calendar_list_schedule_memo_body);
            tv.setText(memo);
        } else {
            memoLayout.setVisibility(View.GONE);
        }
    }

    /** 日記のマークを設定 */
    public void setupDiaryIcon(View convertView, Calendar currentCellDate, View.OnClickListener diaryClickListener) {
        // currentCellDate is not read here. Each call sets the theme's diary icon and replaces the
        // click listener.
        ImageView icon = (ImageView) convertView.findViewById(R.id.calendar_list_add_diary);
        icon.setImageResource(theme.diaryIconResId);
        icon.setOnClickListener(diaryClickListener);
    }
}
