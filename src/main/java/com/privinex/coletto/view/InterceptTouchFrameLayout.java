/*
 * FrameLayout that records the screen coordinates of each touch passing through it and lets a
 * listener decide whether to take the gesture from its children. Without a listener it intercepts
 * every event. Its own onTouchEvent consumes nothing.
 */
package com.privinex.coletto.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptTouchFrameLayout extends FrameLayout{
	private OnTouchListener touchListener;
	/**
	 * Both stay -1 until the first event arrives.
	 */
	private int touchX = -1, touchY = -1;

	public InterceptTouchFrameLayout(Context context) {
		super(context);

	}

	// リスナをセット
	public void setOnTouchListener(OnTouchListener listener) {
		touchListener = listener;
	}

	// インターセプトするイベント
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Raw coordinates are relative to the screen, not to this layout.
		touchX = (int) ev.getRawX();
		touchY = (int) ev.getRawY();

		// With no listener every event is intercepted, so children receive none.
		if (touchListener == null) return true;

		return touchListener.onTouch();
	}

	// タッチ時イベント
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false for every action, so after an intercepted ACTION_DOWN this view receives
		// no further events of that gesture.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			return false;
		}

		return false;
	} 

	public int getTouchX(){
		return this.touchX;
	}
	
	public int getTouchY(){
		return this.touchY;
	}
	
	
	// タッチイベントを受け取るリスナ
 	public interface OnTouchListener {
		public boolean onTouch();
	}
}
