/*
 * Uses UuidManager and InquiryManager to open a support mail, to check an inquiry pass value and
 * to refresh a UUID timestamp. Each method builds fresh managers from the same key and the value 1
 * instead of caching them.
 */
package com.privinex.coletto.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;

import com.cf.common.android.InquiryManager;
import com.cf.common.android.MailUtil;
import com.cf.common.android.UuidManager;
import com.privinex.coletto.R;

public class InquiryUtil {

	private static String uuidKey = "YOUR_UUID_KEY";

	public static void startInquiryMail(Activity activity) {

		UuidManager uuidManager = new UuidManager(activity,
				1, uuidKey);
		InquiryManager inquiryManager = new InquiryManager(activity, uuidManager);
		// IDを作成
		inquiryManager.getInquiryIdFromUuid();

		// お問い合わせメール送信
		String[] address = { Defines.supportEmail };
		String title = activity.getString(R.string.inquiry_subject);
		String mailTemplate = inquiryManager.getInquiryMailTemplate(activity);
		try {
			// If no app handles the send intent, a toast is shown instead of the exception
			// propagating.
			activity.startActivity(MailUtil.getSendToIntent(address, title, mailTemplate));
		} catch (ActivityNotFoundException e) {
            ToastUtil.show(activity, activity.getString(R.string.error_no_mailer));
			e.printStackTrace();
		}
	}

	public static boolean checkInquiryPass(Context context, int checkValue) {
		try {
			// Uses the application context where possible; if this call throws, the original
			// context is kept.
			context = context.getApplicationContext();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		UuidManager uuidManager = new UuidManager(context,
				1, uuidKey);
		InquiryManager inquiryManager = new InquiryManager(context, uuidManager);
		boolean isInquiryActivity = inquiryManager.checkInquiryPass(checkValue);

		return isInquiryActivity;
	}

	public static void updateUuidLastUpdateUnix(Context context) {
		try {
			context = context.getApplicationContext();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		UuidManager uuidManager = new UuidManager(context,
				1, uuidKey);
		// Only refreshes the stored timestamp and builds no InquiryManager.
		uuidManager.updateLastUpdateUnix();
	}
}
