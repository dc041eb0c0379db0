/*
 * Groups the callback interfaces used to hand back results: a bare completion, a Bitmap, a View, a
 * save outcome with its file path, or a string.
 */
package com.privinex.coletto.utils;

import android.graphics.Bitmap;
import android.view.View;

public class ListenerUtil {
	public interface OnResultListener {
		public void onResult();
	}
	
	public interface OnGetBitmapListener {
		public void onFinish(Bitmap bitmap);
	}
	
	public interface OnGetViewListener {
		public void onFinish(View view);
	}
	
	public interface OnSaveBitmapListener {
		public void onFinish(boolean isSuccess, String path);
	}
	
	public interface OnGetStrListener {
		public void onFinish(String source);
	}
}
