/*
 * Callback contract for delivering a notification: given an id, icon, app data and intent extras,
 * report whether it was sent.
 */
package jp.co.weltalin.android.common.apn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import jp.co.weltalin.android.common.apn.YAINModel.AppInfo;

public interface YAINNotificationSenderIf {

	public boolean send(
			int id,
			Context context, int resId, AppInfo appInfo,
			Intent intent, ComponentName clz);
}
