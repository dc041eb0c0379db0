/*
 * Backs a scrolling month/day picker in which each list position counts whole days from 1 January
 * 1970 in the device's time zone. getDateByPosition turns a position into a Calendar at local
 * midnight, and getPositionByDate does the reverse, so a caller can scroll the list to a chosen
 * date. getView uses getDateByPosition to label each row as month/day followed by the short
 * weekday name from the Context's string resources. setDateMillis only records and returns the
 * length of a month, and getView does not read that value.
 */
package com.privinex.coletto.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privinex.coletto.R;

import java.util.Calendar;
import java.util.TimeZone;

public class YMonthDayLoopAdapter extends BaseAdapter {

	private Context context;
	private int textColor;
	private int daysInMonth;

	public YMonthDayLoopAdapter(Context context) {
		textColor = android.graphics.Color.BLACK;
		this.context = context;
		long time = System.currentTimeMillis();
		setDateMillis(time);
	}

	public int setDateMillis(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Returns the number of days in the month that contains time, for example 29 for any
		// instant in February 2024.
		daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		return daysInMonth;
	}

	@Override
	public int getCount() {
		// 29,200 positions, one per day from 1970; since no leap days are counted, this falls
		// about 20 days short of 80 calendar years.
		return 80 * 365;
	}

	@Override
	public Object getItem(int position) {
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		LayoutInflater inflater;
		// A recycled row is reused as it is, so every field set below must be set again on every
		// call.
		if (convertView == null) {
			inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.time_picker_month_day, null);
		} else {
			view = convertView;
		}

		// SetandGet Date & Week
		Calendar calendar = getDateByPosition(position);
		// Calendar.MONTH counts from 0, so January shows as 1.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// If no case below matches, the weekday part stays empty and the label ends in "()".
		String week = "";
		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			week = context.getResources().getString(
					R.string.weekday_short_sunday);
			break;
		case Calendar.MONDAY:
			week = context.getResources().getString(
					R.string.weekday_short_monday);
			break;
		case Calendar.TUESDAY:
			week = context.getResources().getString(
					R.string.weekday_short_tuesday);
			break;
		case Calendar.WEDNESDAY:
			week = context.getResources().getString(
					R.string.weekday_short_wednesday);
			break;
		case Calendar.THURSDAY:
			week = context.getResources().getString(
					R.string.weekday_short_thursday);
			break;
		case Calendar.FRIDAY:
			week = context.getResources().getString(
					R.string.weekday_short_friday);
			break;
		case Calendar.SATURDAY:
			week = context.getResources().getString(
					R.string.weekday_short_saturday);
			break;

		default:
			break;
		}
		// For example, March 5 gives "3/5(" followed by that weekday's short name and ")".
		String showDate = month + "/" + day + "(" + week + ")";

		TextView text = (TextView) view
				.findViewById(R.id.date_picker_month_day_text);
		text.setText(showDate);
		text.setTextColor(textColor);

		return view;
	}

	/**
	 * position is a long, so position * 86,400,000 is done in long arithmetic and cannot overflow
	 * int. In UTC+9, position 1 gives 86,400,000 - 32,400,000 ms, which is 1970-01-02 00:00 local.
	 */
	public Calendar getDateByPosition(long position) {
		long time = position * 24 * 60 * 60 * 1000;
		time = time - TimeZone.getDefault().getOffset(time);
		Calendar ret = Calendar.getInstance();
		ret.setTimeInMillis(time);
		return ret;
	}

	/**
	 * Adds the zone offset back, then divides by 86,400,000 ms, truncating any time of day. For
	 * example, 1970-01-02 00:00 in UTC+9 is 54,000,000 ms; adding 32,400,000 gives 86,400,000,
	 * which is position 1.
	 */
	public int getPositionByDate(Calendar datetime) {
		long time = datetime.getTimeInMillis();
		time = getTimeWithOffset(time);
		return (int) (time / (24 * 60 * 60 * 1000));
	}

	private static long getTimeWithOffset(long time) {
		long offset = TimeZone.getDefault().getOffset(time);
		return time + offset;
	}

}
