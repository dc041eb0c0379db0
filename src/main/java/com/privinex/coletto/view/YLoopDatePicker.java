/*
 * Shows a year, month and day as three scrolling YLoopListView columns inside an inflated
 * date_picker layout, and keeps the chosen date in the year, month and dayOfMonth fields. Changes
 * made in code flow from those fields to the columns through updateSelection and updateList. When
 * the user scrolls, the position-fixed listeners read the value offset rows below the reported
 * position, store it and report it to an optional DatePicker.OnDateChangedListener. Changing the
 * year or month rebuilds the day column for that month and clamps the stored day to it.
 */
package com.privinex.coletto.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privinex.coletto.R;

public class YLoopDatePicker extends LinearLayout {

	private YLoopListView yearList;
	private YLoopListView monthList;
	private YLoopListView dayList;

	private FrameLayout yearFrame;
	private FrameLayout monthFrame;
	private FrameLayout dayFrame;

	private ImageView yearImage;
	private ImageView monthImage;
	private ImageView dayImage;

	private YYearLoopAdapter yearAdapter;
	private YMonthLoopAdapter monthAdapter;
	private YDayLoopAdapter dayAdapter;

	/**
	 * Called with null as its DatePicker argument, so implementations can rely only on the year,
	 * month and day values.
	 */
	private DatePicker.OnDateChangedListener dateChangedListener;

	/**
	 * month is zero-based as in android.text.format.Time, while dayOfMonth is one-based, which is
	 * why updateSelection subtracts 1 only from the day.
	 */
	private int year;
	private int month;
	private int dayOfMonth;
	/**
	 * Year shown at position 0 of the year column; year rows are placed at year minus this value.
	 */
	private int minYear = 1970;

	/**
	 * Rows between the first visible row and the highlighted one: positions set on a column
	 * subtract it, and reported positions add it back before the adapter is read.
	 */
	private int offset = 2;

	private final int itemHeight;

	public YLoopDatePicker(Context context) {
		super(context);
		itemHeight = getResources().getDimensionPixelSize(R.dimen.view_date_picker_item_height);
		init(context);
	}

	public YLoopDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemHeight = getResources().getDimensionPixelSize(R.dimen.view_date_picker_item_height);
		init(context);
	}

	@SuppressLint("NewApi")
	public YLoopDatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemHeight = getResources().getDimensionPixelSize(R.dimen.view_date_picker_item_height);
		init(context);
	}

	public void setOnDateChangedListener(DatePicker.OnDateChangedListener listener) {
		this.dateChangedListener = listener;
	}

	private void init(final Context context) {
		Time time = new Time();
		time.setToNow();
		year = time.year;
		month = time.month;
		dayOfMonth = time.monthDay;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.date_picker, null);

		yearFrame = (FrameLayout) parent.findViewById(R.id.FrameYear);
		monthFrame = (FrameLayout) parent.findViewById(R.id.FrameMonth);
		dayFrame = (FrameLayout) parent.findViewById(R.id.FrameDay);

		yearImage = (ImageView) parent.findViewById(R.id.ImageYear);
		monthImage = (ImageView) parent.findViewById(R.id.ImageMonth);
		dayImage = (ImageView) parent.findViewById(R.id.ImageDay);

		yearList = (YLoopListView) parent.findViewById(R.id.ListYear);
		monthList = (YLoopListView) parent.findViewById(R.id.ListMonth);
		dayList = (YLoopListView) parent.findViewById(R.id.ListDay);

		addView(parent);

		// Without looping, the year column reports its position as soon as it snaps instead of
		// reselecting it 100 ms later.
		yearList.setLoopEnabled(false);
		yearList.setItemHeight(itemHeight);
		yearAdapter = new YYearLoopAdapter();
		yearList.setAdapter(yearAdapter);
		yearList.setSelection(0);
		yearList.setOnPositionFixedListener(yearPositionFixedListener);

		monthList.setItemHeight(itemHeight);
		monthAdapter = new YMonthLoopAdapter();
		monthList.setAdapter(monthAdapter);
		// A temporary start at a third of the count, the same index calculateUpdatePosition
		// computes; updateSelection at the end of init replaces it.
		monthList.setSelection(monthAdapter.getCount() / 3);
		monthList.setOnPositionFixedListener(monthPositionFixedListener);

		dayList.setItemHeight(itemHeight);
		dayAdapter = new YDayLoopAdapter(context);
		// The day adapter is given a date before getCount is called below.
		dayAdapter.setDateMillis(time.toMillis(false));
		dayList.setAdapter(dayAdapter);
		dayList.setSelection(dayAdapter.getCount() / 3);
		dayList.setOnPositionFixedListener(dayPositionFixedListener);

		yearList.setOnEnableChangedListener(new YLoopListView.OnEnableChangedListener() {
			@Override
			public void onEnableChanged(boolean enabled) {
				if (enabled) {
					yearFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_normal);
					yearImage.setVisibility(View.VISIBLE);
				} else {
					yearFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_disabled);
					yearImage.setVisibility(View.INVISIBLE);
				}
			}
		});
		monthList.setOnEnableChangedListener(new YLoopListView.OnEnableChangedListener() {
			@Override
			public void onEnableChanged(boolean enabled) {
				if (enabled) {
					monthFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_normal);
					monthImage.setVisibility(View.VISIBLE);
				} else {
					monthFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_disabled);
					monthImage.setVisibility(View.INVISIBLE);
				}
			}
		});
		dayList.setOnEnableChangedListener(new YLoopListView.OnEnableChangedListener() {
			@Override
			public void onEnableChanged(boolean enabled) {
				if (enabled) {
					dayFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_normal);
					dayImage.setVisibility(View.VISIBLE);
				} else {
					dayFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_disabled);
					dayImage.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Runs after all three adapters are attached, because it reads the month and day counts.
		updateSelection();
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	/**
	 * Values are not range-checked here, but updateList clamps a day past the end of the month.
	 */
	public void updateDate(int year, int month, int dayOfMonth) {
		this.year = year;
		this.month = month;
		this.dayOfMonth = dayOfMonth;
		updateSelection();
		updateList();
	}

	/**
	 * Time.set takes day, month, year, so this is the first of the month, and setDateMillis
	 * returns the day count used to clamp. For example, with dayOfMonth 31 and a returned count of
	 * 28, dayOfMonth becomes 28 and the selection is count/3 + 27 - 2.
	 */
	public void updateList() {
		Time time = new Time();
		time.set(1, month, year);

		int currentDayCount = dayAdapter.setDateMillis(time.toMillis(false));
		if (currentDayCount < dayOfMonth) {
			dayOfMonth = currentDayCount;
		}
		dayAdapter.notifyDataSetChanged();
		dayList.calculateUpdatePosition();
		dayList.setSelection((dayAdapter.getCount() / 3 + (dayOfMonth - 1)) - offset);
	}

	/**
	 * Places each stored value offset rows below the first visible row. If the month adapter held
	 * 36 items, month 4 gives 12 + 4 - 2 = 14, and a later fix at 14 reads item 16.
	 */
	public void updateSelection() {
		yearList.setSelection((year - minYear) - offset);
		monthList.setSelection((monthAdapter.getCount() / 3 + month) - offset);
		dayList.setSelection((dayAdapter.getCount() / 3 + (dayOfMonth - 1)) - offset);
	}

	/**
	 * Only the year of the given millis is applied. The day column is recounted before
	 * updateSelection, which depends on the new counts.
	 */
	public void setMaxDate(long date) {
		Time time = new Time();
		time.set(date);
		yearAdapter.setMaxYear(time.year);
		yearAdapter.notifyDataSetChanged();
		yearList.calculateUpdatePosition();
		updateList();
		updateSelection();
	}

	/**
	 * minYear changes before updateSelection runs, so the year column is repositioned relative to
	 * the new first year.
	 */
	public void setMinDate(long date) {
		Time time = new Time();
		time.set(date);
		minYear = time.year;
		yearAdapter.setMinYear(minYear);
		yearAdapter.notifyDataSetChanged();
		yearList.calculateUpdatePosition();
		updateList();
		updateSelection();
	}

	@Override
	public void setEnabled(boolean enabled) {
		yearList.setEnabled(enabled);
		monthList.setEnabled(enabled);
		dayList.setEnabled(enabled);
		yearAdapter.setEnabled(enabled);
		monthAdapter.setEnabled(enabled);
		dayAdapter.setEnabled(enabled);
		yearAdapter.notifyDataSetChanged();
		monthAdapter.notifyDataSetChanged();
		dayAdapter.notifyDataSetChanged();
	}

	private YLoopListView.OnPositionFixedListener yearPositionFixedListener = new YLoopListView.OnPositionFixedListener() {
		@Override
		public void onPositionFixed(int position) {
			// A new year can change February's length, so updateList runs before the listener is
			// notified.
			year = (Integer) yearAdapter.getItem(offset + position);
			updateList();

			if (dateChangedListener != null) {
				dateChangedListener.onDateChanged(null, year, month, dayOfMonth);
			}
		}
	};

	private YLoopListView.OnPositionFixedListener monthPositionFixedListener = new YLoopListView.OnPositionFixedListener() {
		@Override
		public void onPositionFixed(int position) {
			// Moving from a 31-day month to a shorter one clamps dayOfMonth inside updateList
			// before the listener sees it.
			month = (Integer) monthAdapter.getItem(offset + position);
			updateList();

			if (dateChangedListener != null) {
				dateChangedListener.onDateChanged(null, year, month, dayOfMonth);
			}
		}
	};

	private YLoopListView.OnPositionFixedListener dayPositionFixedListener = new YLoopListView.OnPositionFixedListener() {
		@Override
		public void onPositionFixed(int position) {
			// A day change cannot change the month's length, so the day column is not rebuilt.
			dayOfMonth = (Integer) dayAdapter.getItem(offset + position);

			if (dateChangedListener != null) {
				dateChangedListener.onDateChanged(null, year, month, dayOfMonth);
			}
		}
	};
}
