/*
 * ScrollView for dialogs that caps its height at the display height minus a margin given in dp,
 * 260 by default. onMeasure compares the height from the previous measure pass with that cap. When
 * the previous height is larger, it measures with the cap instead, keeping the mode of the
 * parent's height spec.
 */
package com.privinex.coletto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.privinex.coletto.R;
import com.privinex.coletto.utils.LayoutUtil;

public class DialogScrollView extends ScrollView {
	final Context context;
	private int marginHeight = 260;

	public DialogScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// A measure pass at construction gives onMeasure a prior measured height to compare
		// against.
		this.measure(0, 0);
	}

	public DialogScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.measure(0, 0);
	}

	public DialogScrollView(Context context) {
		super(context);
		this.context = context;
		this.measure(0, 0);
	}
	
	/**
	 * Given in dp, like the default; it takes effect on the next measure pass.
	 */
	public void setMarginHeight(final int dp){
		marginHeight = dp;
	}
	
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {   
        try{        	
	        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        //WindowManagerからDisplayを取得  	
	        Display display = windowManager.getDefaultDisplay();
	    	
	    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    	
	        //余白を除いた画面の高さを取得
	        int height = display.getHeight() - LayoutUtil.dip2Pixel(context, marginHeight);
	        
			// This is the size from the previous pass, not the one being computed now.
			int measuredheight = this.getMeasuredHeight();
	        // 上限の高さを指定したMeasureSpec
			int limitedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, heightMode);  
			if(measuredheight > height){
				heightMeasureSpec = limitedHeightMeasureSpec;
			}else if(measuredheight== height){
				// An exact match with the cap switches the background to this drawable; a smaller
				// height leaves the spec and background as they are.
				setBackgroundResource(R.drawable.color_image_template);				
			}
        }catch(Exception e){
        	e.printStackTrace();
        }
        
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
