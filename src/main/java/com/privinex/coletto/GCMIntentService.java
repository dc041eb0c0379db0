/*
 * Handles GCM callbacks for this app. A new registration id is sent on through GCMUtil, and
 * unregistration and errors are formatted for sendMessage, which does nothing. onMessage reads a
 * "id,action,message" payload and accepts only action codes 200, 201 and 202. It records an
 * analytics access, then uses the id to choose the output: 100 posts a notification, 101 opens
 * PushDialogActivity, 102 does both, and any other id falls back to a notification. The
 * notification's target comes from GCMUtil.createIntentByActionCode.
 */
package com.privinex.coletto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cf.common.android.push.LiApiHandler;
import com.privinex.coletto.gcm.GCMUtil;
import com.privinex.coletto.gcm.PushDialogActivity;
import com.privinex.coletto.utils.LogFirUtil;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Ignores the registration upload result; it neither checks success nor retries.
	 */
	public class LiApiHandlerListenerImpl implements LiApiHandler.LiApiHandlerListener {

		@Override
		public void onComplete(boolean isSuccess, String method, Object data) {
		}

	}

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		if (registrationId != null) {
			GCMUtil.sendRegisterId(context, registrationId, new LiApiHandlerListenerImpl());
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		String msg;
		msg = "GCM Unregistered";
		sendMessage(msg);
	}

	@Override
	public void onError(Context context, String errorId) {
		String msg;
		msg = "err:" + errorId;
		sendMessage(msg);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		final int TIPS = 200;
		final int RECOMPENSE = 201;
		final int EVENT = 202;
		Bundle bundle = intent.getExtras();
		boolean dialog = false;
		int actionCode = -1;
		int id = -1;
		final String delimiter = ",";

		String data = bundle.getString("message");

		// 仅当Server端传过来的数据格式正确以后才执行
		// 格式应该如下："type,action,message" -> "100,200,aaaaaaaaaaaaa"
		if (data != null && data.indexOf(delimiter) != -1) {
			try {
				// Example: "100,200,hello" gives id 100 and action 200; a non-numeric field makes
				// the message be dropped without any output.
				id = Integer.parseInt(data.split(delimiter)[0]);
				actionCode = Integer.parseInt(data.split(delimiter)[1]);
			} catch (NumberFormatException e) {
				return;
			}
			// 던지려고 하는 의도가 정의된 타입이냐만 검사한다
			if (!(actionCode != TIPS && actionCode != RECOMPENSE && actionCode != EVENT)) {
				String[] fields = data.split(delimiter);
				if (fields.length < 3) {
					return;
				}
				// Only the third field is used, so any commas in the text cut it short:
				// "101,201,a,b" shows just "a".
				String message = fields[2];
	
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	
				// Notification Builder Set
				builder.setSmallIcon(R.drawable.ic_launcher)
					.setTicker(message)
					.setWhen(System.currentTimeMillis())
					.setDefaults(Notification.DEFAULT_SOUND);
	
				// 由Action code决定要去哪一个页面
				Intent notificationIntent = GCMUtil.createIntentByActionCode(getApplicationContext(), actionCode);
				// access fir
				LogFirUtil logFirUtil = null;
				// An analytics failure is printed and ignored so that the notification is still
				// delivered.
				try {
					logFirUtil = new LogFirUtil(getApplicationContext());
					logFirUtil.accessFir("push_notification_show");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Notifications use R.string.app_name as their id, so each new push replaces the
				// previous one, and request code 0 with FLAG_UPDATE_CURRENT replaces the pending
				// intent's extras.
				if (id == 100 || id == 102) {
					dialog = true;
					PendingIntent contentIntent = 
							PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentTitle(context.getString(R.string.app_name))
						  .setContentText(message)
						  .setContentIntent(contentIntent)
						  .setAutoCancel(true);
					mNotificationManager.notify(R.string.app_name, builder.build());
				}
				if (id == 101|| id == 102) {	// check "show dialog" option
					// 定义PushNotification
					Intent notification = new Intent(context, PushDialogActivity.class);
					notification.putExtra("extras_action_code_key", actionCode);
					notification.putExtra("extras_dialog_message", message);
					// NEW_TASK is required because the activity is started from a service context
					// and not from an activity.
					notification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(notification);
					dialog = true;
				}
	
				// check "normal message" option
				if (!dialog) {
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentTitle(context.getString(R.string.app_name))
						   .setContentText(message)
						   .setContentIntent(contentIntent)
						   .setAutoCancel(true);
	
					mNotificationManager.notify(R.string.app_name, builder.build());
				}
			}
		}
	}

	private void sendMessage(String msg) {
	}

}
