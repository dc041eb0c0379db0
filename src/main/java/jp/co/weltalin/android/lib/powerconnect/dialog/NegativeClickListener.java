/*
 * Handles the negative button: it dismisses the dialog, which also notifies a listening host
 * activity, then broadcasts the negative tap with the campaign id.
 */
package jp.co.weltalin.android.lib.powerconnect.dialog;

import android.view.View;

import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectData;

class NegativeClickListener implements View.OnClickListener {

    final PowerConnectDialogFragment fragment;
    final PowerConnectData data;

    NegativeClickListener(PowerConnectDialogFragment fragment, PowerConnectData data) {
        this.fragment = fragment;
        this.data = data;
    }

    public void onClick(View v) {
        this.fragment.dismiss();
        this.fragment.manager.sendBroadcastDialogTappedNegative(this.data.id);
    }
}
