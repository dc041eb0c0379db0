/*
 * Looping day-of-month column for one month, where rows cycle through 1 to the month's length
 * three times. Each row shows the day number plus a short weekday name. setDateMillis fixes the
 * month and the weekday of its 1st. updateDayOfWeek fills a static weekday-name table shared by
 * all instances, either through the context constructor or directly; if it has not run, the name
 * is shown as "null".
 */
package com.privinex.coletto.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privinex.coletto.R;

import java.util.Calendar;

public class YDayLoopAdapter extends BaseAdapter {
	
	// ループ可能な日の BaseAdapter 実装.
		private int daysInMonth;
		/**
		 * step is 1, so the step terms below reduce to position mod daysInMonth.
		 */
		private int step = 1;
		private int firstDayOfWeek;
		private int textColor = 0xFF000000;
	    /**
	     * Static, so every adapter shows the names loaded last.
	     */
	    private static final SparseArray<String> weekdayNames
        = new SparseArray<String>();

	public YDayLoopAdapter(){
		this.setDateMillis(System.currentTimeMillis());
	}

	/**
	 * @param context context 曜日の表示の為
	 */
	public YDayLoopAdapter(Context context){
		this.updateDayOfWeek(context);
		this.setDateMillis(System.currentTimeMillis());
	}

	/**
	 * @param milis ミリ秒 月日の取得の為
	 * @return 月の最大日数
	 */
	public int setDateMillis(long milis){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(milis);
		// Moves to the 1st of the same month so firstDayOfWeek is that day's weekday
		// (Calendar.SUNDAY = 1 through SATURDAY = 7).
		cal.set(Calendar.DATE, 1);
		firstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// Example: any time in a February of a leap year gives 29.
		daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		return daysInMonth;
	}

	/**
	 * オーバーライド
	 */
	@Override
	public Object getItem(int position) {
		// With step 1, position 35 in a 31-day month gives 35 mod 31 + 0 + 1 = 5.
		return step * (position % daysInMonth) + (position % step) + 1;
	}

	/**
	 * オーバーライド
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * オーバーライド
	 */
	@Override
	public int getCount() {
		// Three copies of the month, e.g. 93 rows for 31 days; the count follows the latest
		// setDateMillis.
		return (daysInMonth * 3) / step;
	}
	
    public void updateDayOfWeek(Context context) {
	    final Resources r = context.getResources();
	    // Index 0 is unused so the indexes line up with the Calendar weekday constants.
	    String[] wkdays = new String[8];
	
	    wkdays[1] = r.getString(R.string.weekday_short_sunday);
	    wkdays[2] = r.getString(R.string.weekday_short_monday);
	    wkdays[3] = r.getString(R.string.weekday_short_tuesday);
	    wkdays[4] = r.getString(R.string.weekday_short_wednesday);
	    wkdays[5] = r.getString(R.string.weekday_short_thursday);
	    wkdays[6] = r.getString(R.string.weekday_short_friday);
	    wkdays[7] = r.getString(R.string.weekday_short_saturday);
	
	    // append adds or overwrites by key, so repeated calls replace the shared names.
	    weekdayNames.append(Calendar.SUNDAY, wkdays[1]);
	    weekdayNames.append(Calendar.MONDAY, wkdays[2]);
	    weekdayNames.append(Calendar.TUESDAY, wkdays[3]);
	    weekdayNames.append(Calendar.WEDNESDAY, wkdays[4]);
	    weekdayNames.append(Calendar.THURSDAY, wkdays[5]);
	    weekdayNames.append(Calendar.FRIDAY, wkdays[6]);
	    weekdayNames.append(Calendar.SATURDAY, wkdays[7]);
	}

	/**
	 * オーバーライド
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) parent
					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.date_picker_list_item,
					null);
		}
		// 日付と曜日の表示文字列を作成
        final int day = ((position % daysInMonth) + (position % step) + 1);
        // Weekday of day d is ((d + firstDayOfWeek − 2) mod 7) + 1; e.g. a month starting on
        // Wednesday (4), day 5 gives (5 + 2) mod 7 + 1 = 1, Sunday.
        final String text = day + "("
           				+
        	weekdayNames.get(
        	(day + (firstDayOfWeek-1) -1) % 7 + 1) + ")";
		TextView tv = (TextView) convertView.findViewById(R.id.Text);
        tv.setText(text);

        tv.setTextColor(textColor);
		return convertView;
	}
	/**
	 * Grey when disabled; rows take the color on their next getView.
	 */
	public void setEnabled(boolean enabled) {
		if(enabled){
			setTextColor(0xFF000000);
		}else{
			setTextColor(Color.rgb(0x80, 0x80, 0x80));
		}	
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}
}
