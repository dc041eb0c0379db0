/*
 * Loads a drawable resource at its unscaled pixel size in ARGB_8888 into an ImageView, and retries
 * once after finalization and garbage collection if decoding runs out of memory.
 */
package com.cf.common.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class ViewUtil {

    public static void setOriginalImageBitmapWithArgb8888(Resources _resources, ImageView _iv, int _resId) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            setImageBitmap(_resources, _iv, _resId, options);
        } catch (OutOfMemoryError e) {
            // 失敗時はGC後に再試行する
            System.runFinalization();
            System.gc();
            // A second OutOfMemoryError is not caught and propagates to the caller.
            setImageBitmap(_resources, _iv, _resId, options);
        }
    }

    private static void setImageBitmap(Resources _resources, ImageView _iv, int _resId, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeResource(_resources, _resId, options);
        // Both the image and the background are cleared before the new bitmap is set.
        _iv.setImageDrawable(null);
        _iv.setBackgroundDrawable(null);
        _iv.setImageBitmap(bitmap);
    }
}
