/*
 * A started service holding a static BroadcastReceiver, dummyReciever, whose onReceive does
 * nothing. Being static, the same receiver instance can be registered and unregistered from
 * outside the service.
 */
package com.privinex.coletto.notification;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 通知バー内のダミー通知のサービス。アプリ起動時・通知設定画面で停止される。
 */
public class DummyNotificationService extends Service {

	/** ダミー通知のレシーバ (AlarmResetReceiverが登録解除する) */
	public static BroadcastReceiver dummyReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, only started.
		return null;
	}
}
