/*
 * Handles the neutral button: it records in the shared preferences that this campaign id should
 * not be shown again, then dismisses the dialog and broadcasts the neutral tap.
 */
package jp.co.weltalin.android.lib.powerconnect.dialog;

import android.view.View;

import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectData;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectPreference;

class NeutralClickListener implements View.OnClickListener {

    final PowerConnectDialogFragment fragment;
    final PowerConnectData data;

    NeutralClickListener(PowerConnectDialogFragment fragment, PowerConnectData data) {
        this.fragment = fragment;
        this.data = data;
    }

    public void onClick(View v) {
        PowerConnectPreference.getInstance().setCampaignDialogDontShow(this.data.id);
        this.fragment.dismiss();
        this.fragment.manager.sendBroadcastDialogTappedNeutral(this.data.id);
    }
}
