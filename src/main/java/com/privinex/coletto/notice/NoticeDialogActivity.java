/*
 * Shows a version-up dialog whose message comes from a string resource and acts on the user's
 * choice: the positive button opens this app's store listing, and the negative button closes the
 * activity. An integer action code from the launching intent, 200 when absent, decides whether
 * cancelling also reports back that the app should exit.
 */
package com.privinex.coletto.notice;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.privinex.coletto.R;
import com.privinex.coletto.utils.DialogUtil;

public class NoticeDialogActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		final String message = getString(R.string.versionup_msg);
		final int actionCode = intent.getIntExtra(
				"extras_action_code_key", 200);
		final Intent actionIntent = createIntentByActionCode(actionCode);
		Dialog informDialog = DialogUtil.buildPushInformDialog(this, message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case DialogInterface.BUTTON_POSITIVE:
							startActivity(actionIntent);
							finish();
							return;
						case DialogInterface.BUTTON_NEGATIVE: {
							// Only action code 100 attaches the exit result; with any other code
							// the activity finishes with the default result.
							if(actionCode==100){
								// アプリを終了させるために、必要なResultCodeのセット.
								Intent intent = new Intent();
								intent.putExtra("extras_app_finish",
										true);
								NoticeDialogActivity.this.setResult(Activity.RESULT_OK,
										intent);
							}
							finish();
							return;
						}
						default:
							return;
						}
					}
				});
		// Closing the dialog by other means, such as back or an outside tap, still ends this
		// activity, so it does not linger without its dialog.
		informDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		informDialog.show();
	}

	/**
	 * Every action code currently yields the same intent: a store view of this package with
	 * extras_skip_splash set to 3.
	 */
	public Intent createIntentByActionCode(int actionCode) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		intent.putExtra("extras_skip_splash",
				3);
		switch (actionCode) {
		case 200:
			break;
		// 任意のactionCodeをここで設定する.
		default: // are nothing to do.
			break;
		}
		return intent;
	}
}
