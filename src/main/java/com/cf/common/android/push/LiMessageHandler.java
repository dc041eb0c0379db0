/*
 * Posts the device token, platform "android" and the app's package to "/message/device" as the
 * call "registerDevice". setContext must be called first, since the package name is read from the
 * context.
 */
package com.cf.common.android.push;

import android.os.Bundle;

/**
 * The push message API of the platform: registers this device's GCM registration id.
 */
public class LiMessageHandler extends LiApiHandler {

	public LiMessageHandler(Linno linno, LiApiHandlerListener listener) {
		super(linno, listener);
	}

	public void registerDevice(String registrationId) {
		Bundle params = new Bundle();
		params.putString("device_token", registrationId);
		params.putString("platform", "android");
		params.putString("package", context.getPackageName());
		request("registerDevice", "/message/device", params, "POST");
	}
}
