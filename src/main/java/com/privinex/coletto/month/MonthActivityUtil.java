/*
 * Helpers for the month screen. They convert between ViewPager positions and year/month pairs
 * counted monthly from January 1990, compute the pixel height left for the calendar grid, and
 * inflate the add-schedule row.
 */
package com.privinex.coletto.month;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.privinex.coletto.R;
import com.privinex.coletto.utils.DisplayUtil;

import java.util.Calendar;

/** MonthActivityの処理を切り分けるためのUtilクラス */
public class MonthActivityUtil {



    public static int[] getDateByVPPosition(int position) {
        // This is the inverse of getViewPagerPosition, with 1-based months. Position 425 gives
        // 425/12 = 35, so the year is 2025, and 425%12+1 = 6, so the month is June.
        int year = position / 12 + 1990;
        int month = position % 12 + 1;
        return new int[] {
                year, month
        };
    }

    /** 今日の日付を示すViewPagerのPositionを取得 */
    public static int getTodayViewPagerPosition() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added to match the 1-based months these helpers
        // take.
        return getViewPagerPosition(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
    }

    /** ViewPagerのPositionを取得 */
    public static int getViewPagerPosition(int year, int month) {
        return (year - 1990) * 12 + (month - 1);
    }

    /** 月のカレンダー部分の高さを取得 */
    public static int getCalendarHeight(Context context) {
        Resources res = context.getResources();
        float dp = (float) 25.0;
        float density = res.getDisplayMetrics().density;
        // 25 dp is converted to pixels and truncated; at density 2.0 this gives 50 px.
        int offset = (int) (dp * density);

        int calendarActivityHeaderHeight = res
                .getDimensionPixelSize(R.dimen.calendar_header_height);
        int monthDayOfWeekHeight = res.getDimensionPixelSize(R.dimen.calendar_month_day_of_week_height);
        int monthContentsBoardHeaderHeight = res.getDimensionPixelSize(R.dimen.calendar_month_contents_board_header_height);
        int monthContentsBoardHeight = res.getDimensionPixelSize(R.dimen.calendar_month_contents_board_height);
        int footerHeight = res.getDimensionPixelSize(R.dimen.calendar_footer_height);
        
        // The result is the screen height minus the offset and the header, weekday row, board
        // header, board and footer heights. No clamp is applied, so it can be negative.
        int h = DisplayUtil.getDisplayHPx((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE))
                - offset
                - calendarActivityHeaderHeight
                - monthDayOfWeekHeight
                - monthContentsBoardHeaderHeight
                - monthContentsBoardHeight - footerHeight;

        return h;
    }

    /** 予定追加のViewを作成 */
    public static View getScheduleAddRowView(Context context) {
    	LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// With a null parent, the row's root layout parameters are not applied until the row is
    	// attached.
    	return layoutInflater.inflate(R.layout.contents_board_add_schedule_row, null);
    }
}
