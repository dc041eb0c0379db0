package jp.co.weltalin.android.lib.powerconnect.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectData;

class PositiveClickListener implements View.OnClickListener {

    final PowerConnectDialogFragment fragment;
    final PowerConnectData data;

    PositiveClickListener(PowerConnectDialogFragment fragment, PowerConnectData data) {
        this.fragment = fragment;
        this.data = data;
    }

    /**
     * Opens linkUrl through a VIEW intent, then reports the tap; the dialog is not dismissed here.
     */
    public void onClick(View v) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            if (this.data.dialog.linkUrl != null) {
                intent.setData(Uri.parse(this.data.dialog.linkUrl));
                // If no app handles the URL, the tap broadcast below is still sent.
                this.fragment.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // No app can open the link; the tap is still reported.
        }
        this.fragment.manager.sendBroadcastDialogTappedPositive(this.data.id);
    }
}
