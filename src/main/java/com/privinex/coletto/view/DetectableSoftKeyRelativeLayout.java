/*
 * Layout that infers whether the on-screen keyboard is open from the height it is offered during
 * measuring. Each onMeasure takes the display height, subtracts the status bar height and the
 * offered height, and compares the gap with the previous reading. A jump larger than a fifth of
 * the display fires the listener's shown or hide callback and updates isSoftKeyShown. The context
 * must be an Activity; otherwise the cast throws and detection is skipped for that pass.
 */
package com.privinex.coletto.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DetectableSoftKeyRelativeLayout extends RelativeLayout {
	public interface OnSoftKeyShownListener{
		public void onSoftKeyShown();
		public void onSoftKeyHide();
	}
	
	private OnSoftKeyShownListener softKeyListener;
	/**
	 * -1 means no reading yet, so the first pass with a large gap already counts as a change.
	 */
	private int previousSoftKeyHeight = -1;
	private boolean softKeyShown = false;
	private Rect visibleFrame = new Rect();
	
    public DetectableSoftKeyRelativeLayout(final Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setOnSoftKeyShownListener(OnSoftKeyShownListener listener){
    	softKeyListener = listener;
    }
    
    public boolean isSoftKeyShown(){
    	return softKeyShown;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        try {
	    	// Despite its name, this is the height offered to the layout, not the keyboard height.
	    	final int newSoftKeyHeight = MeasureSpec.getSize(heightMeasureSpec);
	    	
			Activity activity = (Activity) getContext();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
			final int statusBarHeight = visibleFrame.top;
			
			int displayHeight = activity.getWindowManager().getDefaultDisplay().getHeight();	
			
			// Example: display 1920, status bar 60, offered 1860 gives 0 (hidden); offered 1000
			// gives 860 (shown).
			final int softKeyHeight = displayHeight - statusBarHeight - newSoftKeyHeight;
				    
			// With a 1920 display the gap must change by more than 384, which ignores small
			// resizes.
			if(Math.abs(previousSoftKeyHeight - softKeyHeight) > displayHeight / 5){
		    	if(softKeyHeight == 0){
		    		if(softKeyListener != null){
		    			softKeyListener.onSoftKeyHide();
		    			// The flag is updated only when a listener is set.
		    			softKeyShown = false;
		    		}
		    	}else if(displayHeight / 5 * 1 < softKeyHeight){
		    		if(softKeyListener != null){
		    			softKeyListener.onSoftKeyShown();
		    			softKeyShown = true;
		    		}
				}
		    	previousSoftKeyHeight = -1;
	    	}
		    
		    previousSoftKeyHeight = softKeyHeight;
        } catch (Exception e) {
        	// 計測に失敗した場合は無視する
        }
    
        // Measuring continues normally whether or not detection succeeded.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
