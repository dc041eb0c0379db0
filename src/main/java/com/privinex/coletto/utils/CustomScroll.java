/*
 * A ScrollView whose scrolling can be switched off at run time through setScrollingEnabled. When
 * scrolling is off, it refuses the first touch-down and never intercepts its children's touches,
 * so a drag or fling does not scroll it.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScroll extends ScrollView {

	/**
	 * Read on every touch callback, so a change applies from the next gesture.
	 */
	private boolean scrollingEnabled = true; // スクロール可・不可を制御するための変数
	
	public CustomScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomScroll(Context context) {
		super(context);
	}
	
	public CustomScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setScrollingEnabled(boolean enabled) {
	    scrollingEnabled = enabled;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    boolean ret = true;
	    switch (ev.getAction()) {
	    // When scrolling is disabled, false is returned for the touch-down, so the view does not
	    // claim the gesture.
	    case MotionEvent.ACTION_DOWN:
	        // スクロールが不許可なら、イベントを処理せず false を返す
	        ret = scrollingEnabled ? super.onTouchEvent(ev) : scrollingEnabled;
	        break;
	    default:
	        ret = super.onTouchEvent(ev);
	        break;
	    }
	    return ret;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    
	    // スクロールが不許可なら、Scroll/Flingジェスチャーを取らない
	    return scrollingEnabled ? super.onInterceptTouchEvent(ev) : false;
	}
}
