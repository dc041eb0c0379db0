package com.privinex.coletto.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import java.util.ArrayList;
import java.util.List;

public class OnCustomTouchListener implements OnTouchListener{
	/**
	 * dragType is move in any direction if you set DIR_ALL
	 * Horizontal is x direction move if you set DIR_HORIZANTAL
	 * Vertical is y direction move if you set DIR_VERTICAL
	 *
	 * **/
	private int dragType;
	public static final int DIR_ALL = 0;
	public static final int DIR_HORIZANTAL = 1;
	public static final int DIR_VERTICAL = 2;

	/**
	 * flickType is move in any direction if you set DIR_ALL
	 * Horizontal is x direction move if you set DIR_HORIZANTAL
	 * Vertical is y direction move if you set DIR_VERTICAL
	 *
	 * **/
	private int flickType;

	//give up event 
	private boolean consumed = false;
	private float downX;
	private float downY;
	private float currentX;
	private float currentY;
	private final float adjustX;
	private final float adjustY;
	//save event queue, checking start to fin,for click event
	private List<Integer> gestures = new ArrayList<Integer>();
	private OnCustomClickListener clickListener = null;
	private OnCustomFlickListener flickListener = null;
	private OnTouchListener touchListener = null;
	private OnCustomDragListener dragListener = null;
	public OnCustomTouchListener(){
		adjustX = 0;
		adjustY = 0;
	}
	/**
	 * Thresholds are made non-negative. With the no-arg constructor any movement at all passes the
	 * strict greater-than tests.
	 */
	public OnCustomTouchListener(float adjustX,float adjustY){
		this.adjustX = Math.abs(adjustX);
		this.adjustY = Math.abs(adjustY);
	}

	/**setter of dragListener**/
	public void setDragListener(OnCustomDragListener dragListener,int dragType){
		this.dragListener = dragListener;
		this.dragType = dragType;
	}

	/**for click**/
	public void setOnClickListener(OnCustomClickListener clickListener){
		this.clickListener = clickListener;
	}

	//スワイプ検知
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The wrapped listener sees every event first, and its return value is ignored.
		if (touchListener != null) {
			touchListener.onTouch(view, event);
		}
		// getAction is not masked, so pointer down and up actions from a second finger match no
		// case.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// A new gesture starts here, so codes from the previous one are dropped.
			gestures.clear();
			break;
		case MotionEvent.ACTION_UP:
			// Fires on every UP, before the drag, flick and click callbacks, whether or not the
			// finger moved.
			view.performClick();
			currentX = event.getX();
			currentY = event.getY();
			//when drag end
			if (dragListener != null){
				// Lengths are down minus current, so they are positive when the finger moved left
				// or up: down x 100 and up x 40 gives 60.
				float xdragLen = downX - currentX;
				float ydragLen = downY - currentY;
				// Code 5 is recorded whenever either axis passes, even when dragType then rejects
				// the move and onDragFinish is not called.
				if(Math.abs(xdragLen) > adjustX || Math.abs(ydragLen) > adjustY){
					if (!gestures.contains(5)){
						gestures.add(5);	
					}
				}
				//justify circle of events	when you set drag listener by DIR_ALL and dragType is DIR_ALL.
				if ((dragType == DIR_ALL && (Math.abs(xdragLen) > adjustX || Math.abs(ydragLen) > adjustY))
						//when you set DIR_HORIZANTAL and dragType is DIR_HORIZANTAL and x-coordinate is over threashold
						|| (dragType == DIR_HORIZANTAL && Math.abs(xdragLen) > adjustX)
						//when you set DIR_VERTICAL and dragType is DIR_VERTICAL and y-coordinate is over threashold
						|| (dragType == DIR_VERTICAL && Math.abs(ydragLen) > adjustY)) {
					dragListener.onDragFinish(xdragLen,ydragLen);
				}
			}
			//if flick set,these are flickListener.
			if(flickListener != null){
				float xflickLen = downX - currentX;
				float yfilckLen = downY - currentY;
				if(Math.abs(xflickLen) > adjustX || Math.abs(yfilckLen) > adjustY){
					if (!gestures.contains(6)){
						gestures.add(6);	
					}
				} 
				if ((flickType == DIR_ALL && (Math.abs(xflickLen) > adjustX || Math.abs(yfilckLen) > adjustY))
						//when you set DIR_HORIZANTAL and filckType is DIR_HORIZANTAL and x-coordinate is over threashold
						|| (flickType == DIR_HORIZANTAL && Math.abs(xflickLen) > adjustX)
						//when you set DIR_VERTICAL and filckType is DIR_VERTICAL and y-coordinate is over threashold
						|| (flickType == DIR_VERTICAL && Math.abs(yfilckLen) > adjustY)) {
					flickListener.onFlick(xflickLen, yfilckLen);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			currentY = event.getY();
			if (dragListener != null) {
				float xdragLen = downX - currentX;
				float ydragLen = downY - currentY;
				if(Math.abs(xdragLen) > adjustX || Math.abs(ydragLen) > adjustY){
					if (!gestures.contains(4)){
						gestures.add(4);	
					}
				}
				//justify circle of events	when you set drag listener by DIR_ALL and dragType is DIR_ALL.
				if ((dragType == DIR_ALL && (Math.abs(xdragLen) > adjustX || Math.abs(ydragLen) > adjustY))
						//when you set DIR_HORIZANTAL and dragType is DIR_HORIZANTAL and x-coordinate is over threashold
						|| (dragType == DIR_HORIZANTAL && Math.abs(xdragLen) > adjustX)
						//when you set DIR_VERTICAL and dragType is DIR_VERTICAL and y-coordinate is over threashold
						|| (dragType == DIR_VERTICAL && Math.abs(ydragLen) > adjustY)) {
					dragListener.onDrag(xdragLen, ydragLen);
				}
			} 
			break;
		}
		// Runs after the switch so the click listener sees the codes added during this UP. Code 4
		// means some MOVE passed the threshold, 5 is the drag check at UP and 6 is the flick check
		// at UP, each added at most once. The list passed is the same instance that the next DOWN
		// clears.
		if(MotionEvent.ACTION_UP == event.getAction() && clickListener != null){
			clickListener.onClick(gestures);
		}
		// Always false, so MOVE and UP reach this listener only if the view's own onTouchEvent
		// takes the DOWN.
		return consumed;
	}

	public interface OnCustomClickListener{
		void onClick(List<Integer> gestures);
	}

	public interface OnCustomFlickListener{
		void onFlick(float swipeX,float swipeY);
	}

	public interface OnCustomDragListener{
		void onDrag(float swipeX,float swipeY);
		void onDragFinish(float swipeX,float swipeY);
	}
}
