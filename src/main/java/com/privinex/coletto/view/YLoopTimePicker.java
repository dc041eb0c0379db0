/*
 * Picks a day, an hour, a minute and, when DateUtil.is24HourFormat returns false, AM or PM from
 * scrolling YLoopListView columns, keeping the result in one shared Calendar. updateDatetime
 * writes a time into that Calendar and places each column offset rows above the row for its value.
 * When a column settles, its listener reads the item offset rows below the reported position,
 * writes that field into the Calendar and passes the same Calendar to an optional
 * OnDatetimeChangedListener. The hour listener also moves the AM/PM column so the two agree.
 */
package com.privinex.coletto.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privinex.coletto.R;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;

public class YLoopTimePicker extends LinearLayout {
	
	/**
	 * Read once in init; the columns are built for that format and not rebuilt later.
	 */
	boolean is24Hour = true;
	
	private YLoopListView dateList;
	private YLoopListView hourList;
	private YLoopListView minuteList;
	private YLoopListView amPmList;
	
    private FrameLayout dateFrame;
    private FrameLayout hourFrame;
    private FrameLayout minuteFrame;
    private FrameLayout amPmFrame;
    
    private ImageView dateImage;
    private ImageView hourImage;
    private ImageView minuteImage;
    private ImageView amPmImage;
	
	private YMonthDayLoopAdapter dateAdapter;
	private YHourLoopAdapter hourAdapter;
	private Y5MinuteLoopAdapter minuteAdapter;
	private AmPmLoopAdapter amPmAdapter;
	
	private OnDatetimeChangedListener datetimeChangedListener;
	/**
	 * The one Calendar that holds the chosen date and time; getDatetime returns it and listeners
	 * receive it, not copies.
	 */
	private Calendar calendar; 

	/**
	 * Rows between the first visible row and the highlighted one; positions set on a column
	 * subtract it, and reported positions add it back.
	 */
	private int offset = 2;
	
	private final int itemHeight;
        
    public YLoopTimePicker(Context context) {
        super(context);
        itemHeight = getResources().getDimensionPixelSize(R.dimen.view_date_picker_item_height);
        init(context);
    }

    public YLoopTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = getResources().getDimensionPixelSize(R.dimen.view_date_picker_item_height);
        init(context);
    }

    @TargetApi(11)
	public YLoopTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemHeight = getResources().getDimensionPixelSize(R.dimen.view_date_picker_item_height);
        init(context);
    }

    public void setOnTimeChangedListener(OnDatetimeChangedListener listener) {
        this.datetimeChangedListener = listener;
    }
    
    private void init(final Context context) {
    	// The Calendar starts from now passed through DateUtil.setToFirstOfDay, and the
    	// updateDatetime call at the end of init lines the columns up with it.
    	is24Hour = DateUtil.is24HourFormat(context);
    	calendar = Calendar.getInstance();
    	DateUtil.setToFirstOfDay(calendar);
    	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.time_picker, null);
        
        dateFrame = (FrameLayout) parent.findViewById(R.id.FrameDate);
        hourFrame = (FrameLayout) parent.findViewById(R.id.FrameHour);
        minuteFrame = (FrameLayout) parent.findViewById(R.id.FrameMinute);
        amPmFrame = (FrameLayout) parent.findViewById(R.id.FrameAmPm);
        
        dateImage = (ImageView) parent.findViewById(R.id.ImageDate);
        hourImage = (ImageView) parent.findViewById(R.id.ImageHour);
        minuteImage = (ImageView) parent.findViewById(R.id.ImageMinute);
        amPmImage = (ImageView) parent.findViewById(R.id.ImageAmPm);

		dateList = (YLoopListView) parent.findViewById(R.id.ListDate);
		hourList = (YLoopListView) parent.findViewById(R.id.ListHour);
		minuteList = (YLoopListView) parent.findViewById(R.id.ListMinute);
		amPmList = (YLoopListView) parent.findViewById(R.id.ListAmPm);
        addView(parent);
        
		dateList.setItemHeight(itemHeight);
		dateAdapter = new YMonthDayLoopAdapter(context);
		dateList.setAdapter(dateAdapter);
		// A temporary placement with no offset subtracted; updateDatetime at the end of init
		// replaces it.
		dateList.setSelection(dateAdapter.getPositionByDate(DateUtil.getUTCCalendar()));
		dateList.setOnPositionFixedListener(datePositionFixedListener);
		
		hourList.setItemHeight(itemHeight);
		hourAdapter = new YHourLoopAdapter(is24Hour);
		hourList.setAdapter(hourAdapter);
		hourList.setSelection(hourAdapter.getCount() / 3);
		hourList.setOnPositionFixedListener(hourPositionFixedListener);
		
		minuteList.setItemHeight(itemHeight);
		minuteAdapter = new Y5MinuteLoopAdapter();
		minuteList.setAdapter(minuteAdapter);
		minuteList.setSelection(minuteAdapter.getCount() / 3);
		minuteList.setOnPositionFixedListener(minutePositionFixedListener);
		
		// In 24-hour mode amPmAdapter stays null and the frame is GONE, so it takes no space, but
		// amPmList is still found and used by setEnabled and setAmPm.
		if (!is24Hour) {
    		findViewById(R.id.FrameAmPm).setVisibility(View.VISIBLE);
    		amPmList.setItemHeight(itemHeight);
			amPmAdapter =  new AmPmLoopAdapter();
			amPmList.setAdapter(amPmAdapter);
			setAmPm();
			amPmList.setOnPositionFixedListener(amPmPositionFixedListener);
			
			amPmList.setOnEnableChangedListener(new YLoopListView.OnEnableChangedListener() {
				@Override
				public void onEnableChanged(boolean enabled) {
					if (enabled) {
						amPmFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_normal);
						amPmImage.setVisibility(View.VISIBLE);
					} else {
						amPmFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_disabled);
						amPmImage.setVisibility(View.INVISIBLE);
					}
				}
			});
        } else {
    		findViewById(R.id.FrameAmPm).setVisibility(View.GONE);
        }
		
		hourList.setOnEnableChangedListener(new YLoopListView.OnEnableChangedListener() {
			@Override
			public void onEnableChanged(boolean enabled) {
				if (enabled) {
					hourFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_normal);
					hourImage.setVisibility(View.VISIBLE);
				} else {
					hourFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_disabled);
					hourImage.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		minuteList.setOnEnableChangedListener(new YLoopListView.OnEnableChangedListener() {
			@Override
			public void onEnableChanged(boolean enabled) {
				if (enabled) {
					minuteFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_normal);
					minuteImage.setVisibility(View.VISIBLE);
				} else {
					minuteFrame.setBackgroundResource(R.drawable.ytd_bg_dialog_number_disabled);
					minuteImage.setVisibility(View.INVISIBLE);
				}
			}
		});
    	
		// Runs last, because it reads fields of every adapter.
		updateDatetime(calendar);
    }

    /**
     * Returns the live Calendar, so a caller that changes it changes the picker's value without
     * moving the columns.
     */
    public Calendar getDatetime() {
    	return calendar;
    }

    /**
     * Sets the whole Calendar, year included, from the millis; the overload then takes month, day,
     * hour and minute from it to move the columns.
     */
    public void updateDatetime(long date) {
    	calendar.setTimeInMillis(date);
    	updateDatetime(calendar);
    }

    private void updateDatetime(Calendar calendar) {
    	updateDatetime(calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Hour and minute rows skip repeatCount / 2 blocks of hourCount or slotCount rows. With
     * hourCount 24 and repeatCount 5, hour 9 gives 48 + 9 - 2 = 55, and a fix at 55 reads item 57.
     * Minutes are floored to a slot: with minuteInterval 5, minute 37 selects slot 7 while the
     * Calendar keeps 37.
     */
    private void updateDatetime(int month, int day, int hour, int minute) {
    	this.calendar.set(Calendar.MONTH, month);
    	this.calendar.set(Calendar.DATE, day);
    	this.calendar.set(Calendar.HOUR_OF_DAY, hour);
    	this.calendar.set(Calendar.MINUTE, minute);
		// The date adapter maps the Calendar to its row; subtracting offset makes that row the
		// first visible one.
		dateList.setSelection(dateAdapter.getPositionByDate(this.calendar) - offset);
		hourList.setSelection((hourAdapter.hourCount * (hourAdapter.repeatCount / 2) + hour) - offset);
		minuteList.setSelection((minuteAdapter.slotCount * (minuteAdapter.repeatCount / 2) + minute / minuteAdapter.minuteInterval) - offset);
		setAmPm();
    }

    @Override
	public void setEnabled(boolean enabled) {
		hourList.setEnabled(enabled);
		minuteList.setEnabled(enabled);
		amPmList.setEnabled(enabled);
		hourAdapter.setEnabled(enabled);
		minuteAdapter.setEnabled(enabled);
		// the AM/PM adapter only exists in 12-hour mode
		if (amPmAdapter != null) {
			amPmAdapter.setEnabled(enabled);
		}
		hourAdapter.notifyDataSetChanged();
		minuteAdapter.notifyDataSetChanged();
		if (amPmAdapter != null) {
			amPmAdapter.notifyDataSetChanged();
		}
    }
	
	private YLoopListView.OnPositionFixedListener datePositionFixedListener = new YLoopListView.OnPositionFixedListener() {
		@Override
		public void onPositionFixed(int position) {
			// Only year, month and date are copied from the adapter's Calendar, so the chosen hour
			// and minute are kept.
			Calendar selected = dateAdapter.getDateByPosition(offset + position);
			calendar.set(Calendar.YEAR, selected.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, selected.get(Calendar.MONTH));
			calendar.set(Calendar.DATE, selected.get(Calendar.DATE));

			if (datetimeChangedListener != null) {
				datetimeChangedListener.onDatetimeChanged(calendar);
			}
		}
	};
	
	private YLoopListView.OnPositionFixedListener hourPositionFixedListener = new YLoopListView.OnPositionFixedListener() {
		@Override
		public void onPositionFixed(int position) {
			// Writes the 24-hour field, then setAmPm moves the AM/PM column to match the new hour.
			int hour = (Integer) hourAdapter.getItem(offset + position);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			setAmPm();
			
			if (datetimeChangedListener != null) {
				datetimeChangedListener.onDatetimeChanged(calendar);
			}
		}
	};
	
	private YLoopListView.OnPositionFixedListener minutePositionFixedListener = new YLoopListView.OnPositionFixedListener() {
		@Override
		public void onPositionFixed(int position) {
			int minute = (Integer) minuteAdapter.getItem(offset + position);
			calendar.set(Calendar.MINUTE, minute);
			if (datetimeChangedListener != null) {
				datetimeChangedListener.onDatetimeChanged(calendar);
			}
		}
	};

	private YLoopListView.OnPositionFixedListener amPmPositionFixedListener = new YLoopListView.OnPositionFixedListener() {
		@Override
		public void onPositionFixed(int position) {
			int amPm = (Integer) amPmAdapter.getItem(offset + position);
			// Item 2 sets AM and item 3 sets PM; any other value leaves the Calendar unchanged but
			// still notifies the listener.
			if (amPm == 2) {
				calendar.set(Calendar.AM_PM, Calendar.AM);
			} else if (amPm == 3) {
				calendar.set(Calendar.AM_PM, Calendar.PM);
			}
			if (datetimeChangedListener != null) {
				datetimeChangedListener.onDatetimeChanged(calendar);
			}
		}
	};
	
	public void setAmPm() {
		// Hours 0 to 11 select row 0 and all other hours select row 1.
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        if (hourOfDay < 12 && hourOfDay >= 0) {
        	amPmList.setSelection(0);
        } else {
        	amPmList.setSelection(1);
        }
	}

	/**
	 * Called with the picker's shared Calendar each time a column settles.
	 */
	public static interface OnDatetimeChangedListener {
		public void onDatetimeChanged(Calendar calendar);
	}
}
