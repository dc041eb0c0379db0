/*
 * Hosts an AlertDialog in an otherwise empty activity. The positive button opens
 * FAQSettingActivity, and the negative one starts the inquiry mail through InquiryUtil. Callers
 * check isShowable first; it reads the faq preference that FAQSettingActivity writes.
 */
package com.privinex.coletto.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.utils.InquiryUtil;

/**
 * Before the inquiry mail: offers the FAQ to a user who has not opened it yet. Hosts the dialog
 * only; any answer or dismissal finishes it.
 */
public class ContactConfirmDialogActivity extends Activity {

	/**
	 * True while the FAQ has never been opened (FAQSettingActivity and the settings menus save
	 * "faq" = 1); callers go straight to the inquiry mail otherwise.
	 */
	public static boolean isShowable(Context context) {
		// A missing key reads as 0, so a fresh install shows the dialog; only the stored value 1
		// hides it.
		return new PrefUtil(context).load("faq", 0) != 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.contact_confirm_message)
				.setPositiveButton(R.string.contact_confirm_faq, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(ContactConfirmDialogActivity.this, FAQSettingActivity.class));
					}
				})
				.setNegativeButton(R.string.contact_confirm_mail, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InquiryUtil.startInquiryMail(ContactConfirmDialogActivity.this);
					}
				})
				.create();
		// An AlertDialog button dismisses the dialog after its listener runs, so both choices and
		// a back press all reach finish() here.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
