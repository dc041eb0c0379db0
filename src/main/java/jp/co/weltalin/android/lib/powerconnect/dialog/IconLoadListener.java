/*
 * Receives the dialog-icon download result: a failure hides the icon view, and a success makes it
 * visible and sets the bitmap.
 */
package jp.co.weltalin.android.lib.powerconnect.dialog;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import jp.co.weltalin.android.lib.powerconnect.Const;

class IconLoadListener implements PowerConnectDialogFragment.ImageLoadTask.Listener {
    final PowerConnectDialogFragment fragment;

    IconLoadListener(PowerConnectDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onFailure() {
        this.fragment.dialogIcon.setVisibility(View.GONE);
    }

    public void onSuccess(Bitmap bitmap) {
        if (Const.isDebug()) {
            Log.d(PowerConnectDialogFragment.TAG, "iconTask.onSuccess:" + bitmap);
        }
        // Views are touched only while the fragment is still attached to its activity.
        if (this.fragment.isAdded()) {
            this.fragment.dialogIcon.setVisibility(View.VISIBLE);
            this.fragment.dialogIcon.setImageBitmap(bitmap);
        }
    }
}
