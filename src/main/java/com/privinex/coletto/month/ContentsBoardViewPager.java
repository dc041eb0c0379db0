/*
 * A ViewPager whose swiping can be switched off. When it is disabled, both the touch and intercept
 * callbacks return false, so paging gestures never move pages.
 */
package com.privinex.coletto.month;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * スワイプの可否を切り替えられるViewPager <br/>
 * スワイプが無効のときはタッチイベントを処理しない
 */
public class ContentsBoardViewPager extends ViewPager {
	

	// スワイプを有効にするかどうか
	private boolean swipeEnabled;
	private Context context;
	public ContentsBoardViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context =context;
		// Both constructors call refresh, so swiping starts enabled.
		refresh();
	}

	public ContentsBoardViewPager(Context context) {
		super(context);
		this.context =context;
		refresh();
	}

	public void refresh() {
		setSwipe(true);
	}

	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (swipeEnabled) {
			return super.onTouchEvent(event);
		} else {
			// Returning false declines the event, so it is passed back up instead of being handled
			// here.
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (swipeEnabled) {
			return super.onInterceptTouchEvent(event);
		} else {
			return false;
		}
	}
	
	public void setSwipe(boolean b) {
		swipeEnabled = b;
	}

}
