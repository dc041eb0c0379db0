/*
 * Receives the campaign-image download result: a failure hides the image view, and a success puts
 * the bitmap into it.
 */
package jp.co.weltalin.android.lib.powerconnect.dialog;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import jp.co.weltalin.android.lib.powerconnect.Const;

class CampaignImageListener implements PowerConnectDialogFragment.ImageLoadTask.Listener {
    final PowerConnectDialogFragment fragment;

    CampaignImageListener(PowerConnectDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onFailure() {
        this.fragment.campaignImage.setVisibility(View.GONE);
    }

    public void onSuccess(Bitmap bitmap) {
        if (Const.isDebug()) {
            Log.d(PowerConnectDialogFragment.TAG, "ImageLoadTask:onSuccess:" + bitmap);
        }
        // The bitmap is set only while the fragment is still added, so a fragment removed during
        // the download is left untouched.
        if (this.fragment.isAdded()) {
            this.fragment.campaignImage.setImageBitmap(bitmap);
        }
    }
}
