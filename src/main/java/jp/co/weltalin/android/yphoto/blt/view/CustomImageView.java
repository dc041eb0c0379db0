/*
 * Adds no behaviour to ImageView; only the constructor used by layout inflation exists, so
 * instances come from layouts.
 */
package jp.co.weltalin.android.yphoto.blt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A photo of the photo-memories dialog (fragment_blt_dialog).
 */
public class CustomImageView extends ImageView {

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
