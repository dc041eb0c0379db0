/*
 * Looping hour column with 24 × 50 = 1200 rows, where each row's item is position mod 24. The item
 * is shown as 0–23 or in 12-hour form, where 0 and 12 both show as 12. The format is fixed at
 * construction by is24Hour, and setEnabled switches one text color for all rows.
 */
package com.privinex.coletto.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privinex.coletto.R;

public class YHourLoopAdapter extends BaseAdapter { // ループ可能な時の BaseAdapter 実装.

        /**
         * Public; getCount and getItem both read it, so changing it changes the cycle length.
         */
        public int hourCount = 24; // 1日あたりのcount
        public int repeatCount = 50;
    	private int textColor = 0xFF000000;
    	final boolean is24Hour;

        /**
         * @param is24Hour 24時間表記か否か
         */
        public YHourLoopAdapter(boolean is24Hour) {
            this.is24Hour = is24Hour;
            hourCount = 24;
        }

        @Override
        public int getCount() {
            return hourCount * repeatCount;
        }

        
        /**
         * @param position 表示位置
         * @return 指定した時間位置の文字列 例 12、6
         */
    	public String get24HourString(int position) {
    		return String.valueOf(getItem(position));
    	}
        /**
         * @param position 表示位置
         * @return 指定した時間位置の13を1 23を11というように変換した文字列 例 12、6
         */
        public String get12HourString(int position) {
        	// Goes through the item's string form; e.g. position 37 gives item 13, then 13 mod 12
        	// = 1, shown as "1", while item 0 shows as "12".
        	final int iHour = Integer.valueOf(String.valueOf(getItem(position)));
        	final int hour = iHour % 12 == 0 ? 12 : iHour % 12;
        	return String.valueOf(hour);
        }
        
        @Override
        public Object getItem(int position) {
            // Example: position 1210 gives 1210 mod 24 = 10.
            return position % hourCount;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Uses its own hour layout rather than the date picker item the other adapters
                // use.
                convertView = inflater.inflate(R.layout.time_picker_hour, null);
            }
            final TextView hourText = (TextView) convertView.findViewById(R.id.time_picker_hour_text);
	            if (is24Hour) {
	                hourText.setText(get24HourString(position));
	            } else {
	                hourText.setText(get12HourString(position));
	            }
	            hourText.setTextColor(textColor);
            return convertView;
        }
        
        
    	/**
    	 * Disabled rows use mid grey; rows already shown change only when redrawn.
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
