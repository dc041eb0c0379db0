/*
 * Number wheel that appears to loop. getCount reports three copies of the range so the list can
 * scroll past either end, and getItem maps any position back into 0 to total-1. getView fills a
 * recycled or newly inflated row with getItemString, which subclasses override to change the
 * label. setEnabled and setTextColor only store a colour, which takes effect the next time getView
 * runs.
 */
package com.privinex.coletto.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privinex.coletto.R;

public class YNumberLoopAdapter extends BaseAdapter {

	protected int step = 1;
	protected int total = 24;
	protected int textColor;

	public YNumberLoopAdapter() {
		textColor = android.graphics.Color.BLACK;
	}

	public YNumberLoopAdapter(int total) {
		this.total = total;
		textColor = android.graphics.Color.BLACK;
	}
	
	@Override
	public int getCount() {
		// With the defaults, 24 * 3 / 1 gives 72 positions; a step of 0 would throw
		// ArithmeticException.
		return total * 3 / step;
	}
	
	public String getItemString(int position){
		return String.valueOf(getItem(position));
	}

	@Override
	public Object getItem(int position) {
		// Wraps around: position 30 with total 24 gives 6, and position % step is always 0 while
		// step is 1.
		return position % total + position % step;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		LayoutInflater inflater;
		if (convertView == null) {
			inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.date_picker_list_item, null);
		} else {
			view = convertView;
		}
		TextView text = (TextView) view.findViewById(R.id.Text);
		text.setText(getItemString(position));
		text.setTextColor(textColor);
		return view;
	}

	public void setEnabled(boolean enabled) {
		if (enabled) {
			this.setTextColor(android.graphics.Color.BLACK);
		} else {
			this.setTextColor(android.graphics.Color.rgb(128, 128, 128));
		}
	}

	public void setTextColor(int color) {
		textColor = color;
	}

}
