/*
 * Hosts the campaign dialog: it reads the campaign data from its launch intent, asks the helper to
 * show the dialog, and finishes itself when the dialog fragment reports a cancel or a dismiss.
 */
package jp.co.weltalin.android.lib.powerconnect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import jp.co.weltalin.android.lib.powerconnect.Const;
import jp.co.weltalin.android.lib.powerconnect.R;
import jp.co.weltalin.android.lib.powerconnect.dialog.PowerConnectDialogFragment;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectData;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectHelper;

public class PowerConnectDialogActivity extends FragmentActivity implements PowerConnectDialogFragment.OnDialogCloseListener {
	private String tag = PowerConnectDialogActivity.class.getSimpleName();

	@Override
	public void onCancel() {
		// Cancelling a dialog also dismisses it, so both callbacks can arrive; the isFinishing
		// check stops finish from running twice.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Const.isDebug()) {
			Log.d(tag, "onCreate savedInstanceState:" + savedInstanceState);
		}
		setContentView(R.layout.activity_campaign_dialog);

		// On recreation the fragment manager restores the existing dialog, so showing it only on a
		// fresh start avoids a second copy.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			PowerConnectData data = (PowerConnectData) intent.getSerializableExtra("key_campaign_data");
			PowerConnectHelper.showDialog(this, data);
		}
	}

	@Override
	public void onDismiss() {
		if (!isFinishing()) {
			finish();
		}
	}
}
