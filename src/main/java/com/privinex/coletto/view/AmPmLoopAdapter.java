/*
 * List adapter for an AM/PM picker column of six rows, where only positions 2 and 3 show "AM" and
 * "PM" and the others are blank, so the two labels sit between padding rows. One text color,
 * switched by setEnabled, applies to every row.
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

public class AmPmLoopAdapter extends BaseAdapter {
	/**
	 * Public and read by getCount, so changing it changes the row count; any row other than 2 and
	 * 3 stays blank.
	 */
	public int count = 6;
	private int textColor = 0xFF000000;

    @Override
    public Object getItem(int position) {
        // The item is the position itself, e.g. 2 for the AM row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return count;
    }
    /**
     * オーバーライド
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled views are reused as they are; only their text and color are reset below.
            convertView = inflater.inflate(R.layout.date_picker_list_item, null);
        }

        TextView text = (TextView) convertView.findViewById(R.id.Text);
        
        if(position == 2){
        	text.setText("AM");
        }else if(position == 3){
        	text.setText("PM");
        }else{
        	text.setText("");
        }
        
        text.setTextColor(textColor);
        
        return convertView;
    }

	/**
	 * Black when enabled, mid grey (0x808080) when disabled; rows pick up the color only the next
	 * time getView runs, since nothing here calls notifyDataSetChanged.
	 */
	public void setEnabled(boolean enabled) {
		if(enabled) {
			setTextColor(0xFF000000);				
		} else {
			setTextColor(Color.rgb(0x80, 0x80, 0x80));
		}	
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}
}
