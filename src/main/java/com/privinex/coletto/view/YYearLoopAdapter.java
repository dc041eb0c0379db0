/*
 * Year wheel whose range is set by minYear and maxYear. Each setter recomputes total, and getCount
 * uses a single copy of the range, so this list does not loop. Items add minYear to the wrapped
 * position. getView hides the label on the first headPadding and the last tailPadding positions.
 */
package com.privinex.coletto.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privinex.coletto.R;

public class YYearLoopAdapter extends YNumberLoopAdapter {

	private boolean showText = true;
	private int headPadding = 1;
	private int tailPadding = 1;
	private int minYear = 1970;
	private int maxYear = 2036;

	public YYearLoopAdapter() {
		super();
		updateTotal();
	}

	private void updateTotal() {
		// With the defaults, 2036 - 1970 + 1 gives 67 years; if maxYear is below minYear, total
		// becomes 0 or negative.
		this.total = maxYear - minYear + 1;
	}

	@Override
	public int getCount() {
		// Only one copy of the range is counted, unlike the tripled count in the parent class.
		return total * 1 / step;
	}

	public void setMinYear(int minYear) {
		this.minYear = minYear;
		updateTotal();
	}

	public void setMaxYear(int maxYear) {
		this.maxYear = maxYear;
		updateTotal();
	}

	@Override
	public String getItemString(int position) {
		// With minYear 1970, position 5 shows "1975".
		return String.valueOf(position % total + position % step + minYear);
	}

	@Override
	public Object getItem(int position) {
		return position % total + position % step + minYear;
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
			view = inflater.inflate(R.layout.date_picker_year, null);
		} else {
			view = convertView;
		}
		if (showText) {
			TextView text = (TextView) view
					.findViewById(R.id.date_picker_year_text);
			text.setText(getItemString(position));
			text.setTextColor(textColor);
			// With 67 positions and padding of 1, positions 0 (1970) and 66 (2036) keep their
			// space but show no text.
			if (position < headPadding || position >= getCount() - tailPadding) {
				text.setVisibility(View.INVISIBLE);
			} else {
				text.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

}
