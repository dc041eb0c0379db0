/*
 * Month wheel on the number adapter with 12 values; items are 0 to 11 in Calendar-month numbering
 * but are displayed as 1 to 12.
 */
package com.privinex.coletto.view;

/**
 * 0～11の月アダプタ
 */
public class YMonthLoopAdapter extends YNumberLoopAdapter {

	/**
	 * コンストラクタ デフォルトでは12を用いる
	 */
	public YMonthLoopAdapter() {
		super(12);
	}

	/**
	 * 1月表記のため +1して返す
	 */
	@Override
	public String getItemString(int position) {
		return String.valueOf((int) (Integer) super.getItem(position) + 1);
	}
	
	@Override
	public Object getItem(int position) {
		return (int) (Integer) super.getItem(position);
	}

}
