/*
 * Looping minute column showing 0–55 in steps of five, repeated 50 times so the list can scroll a
 * long way in either direction. Row p shows 5 × (p mod 12), padded to two digits. setEnabled
 * switches one text color for all rows.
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

public class Y5MinuteLoopAdapter extends BaseAdapter { // ループ可能な分の BaseAdapter 実装.

	public int minuteInterval = 5;// 表示間隔の分数
	public int repeatCount = 50;// ループ表示のための繰り返し回数
	/**
	 * Computed once from the initial interval; changing minuteInterval later updates neither this
	 * nor step.
	 */
	public int slotCount = 60 / minuteInterval;
	private int step = minuteInterval;
	private int textColor = 0xFF000000;

	@Override
	public Object getItem(int position) {
		return step * (position % slotCount);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		// 12 slots × 50 repeats gives 600 rows.
		return slotCount * repeatCount;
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

		// Example: position 13 gives 13 mod 12 = 1, then 5, shown as "05".
		int val = step * (position % slotCount);
		TextView text = (TextView) convertView.findViewById(R.id.Text);
		text.setText(String.format("%02d", val));
		text.setTextColor(textColor);

		return convertView;
	}

	/**
	 * Disabled rows use mid grey; rows already shown change only when redrawn.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled) {
			setTextColor(0xFF000000);
		} else {
			setTextColor(Color.rgb(0x80, 0x80, 0x80));
		}
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}
}
