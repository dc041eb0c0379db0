/*
 * Connects GCM to the Linno push platform. sendRegisterId sets up the shared Linno instance and
 * passes on the device's registration id. createIntentByActionCode gives PushDialogActivity the
 * intent to start when the user accepts a push.
 */
package com.privinex.coletto.gcm;

import android.content.Context;
import android.content.Intent;

import com.cf.common.android.push.LiApiHandler;
import com.cf.common.android.push.Linno;

/**
 * Push helpers: hands the GCM registration id to the push platform and picks the screen a push
 * opens.
 */
public class GCMUtil {

	private static final String CONSUMER_KEY = "YOUR_LINNO_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_LINNO_CONSUMER_SECRET";

	/** Registers the id with the push platform; the listener hears the result on a background thread. */
	public static void sendRegisterId(Context context, String registrationId,
			LiApiHandler.LiApiHandlerListener listener) {
		// Linno is one shared instance, so the key, secret and listener set here replace any set
		// earlier. They are set before registerDevice so the call goes out with them and its
		// result reaches this listener.
		Linno linno = Linno.getInstance();
		linno.setBasicInfo(CONSUMER_KEY, CONSUMER_SECRET, context.getApplicationContext());
		linno.setApiListener(listener);
		linno.getMessageInstance().registerDevice(registrationId);
	}

	/** Every action code (200 tips, 201 recompense, 202 event) opens the app at its start screen. */
	public static Intent createIntentByActionCode(Context context, int actionCode) {
		// The action code is not read; the launch intent of this app's own package comes back for
		// every value.
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}
}
