package jp.co.weltalin.android.lib.powerconnect.dialog;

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
        intent.setFlags(337641472);
        intent.setData(Uri.parse(this.data.dialog.linkUrl));
        // If no app handles the URL, startActivity throws and the tap broadcast below is not sent.
        this.fragment.startActivity(intent);
        this.fragment.manager.sendBroadcastDialogTappedPositive(this.data.id);
    }
}
