/*
 * Shows a received push as a dialog in its own activity. The message and action code arrive as
 * extras. A button click or a dismissal are the only ways out, and both end in finish().
 */
package com.privinex.coletto.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.privinex.coletto.utils.DialogUtil;

/**
 * Shows a push message as a dialog. OK opens the screen of the push's action code; any button or
 * dismissal finishes the activity.
 */
public class PushDialogActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		final String message = intent.getStringExtra("extras_dialog_message");
		// A push that carries no action code is treated as 200.
		final int actionCode = intent.getIntExtra("extras_action_code_key", 200);
		Dialog informDialog = DialogUtil.buildPushInformDialog(this, message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button starts a screen; any other button just closes.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							startActivity(GCMUtil.createIntentByActionCode(PushDialogActivity.this, actionCode));
						}
						finish();
					}
				});
		// Back or a touch outside dismisses the dialog without a click, so finish is hooked here
		// too and the activity still ends.
		informDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		informDialog.show();
	}
}
