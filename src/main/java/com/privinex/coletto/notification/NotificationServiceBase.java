/*
 * Base service whose onCreate caches the application context and Settings, so a subclass must call
 * super.onCreate before using them. It also holds the notification manager, notification and
 * remote views for a subclass to fill, plus static values for request codes and ids.
 */
package com.privinex.coletto.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.privinex.coletto.Settings;

public class NotificationServiceBase extends Service{
	
	/**
	 * NotificationService adds this to its PendingIntent request code.
	 */
	public static int pendingIntentRequestBase = 1000;
	
	public static int secondaryNotificationId = 1001;
	
	protected Context context;
	protected Settings settings;
	protected NotificationManager notificationManager;
	protected Notification notification;
	RemoteViews remoteViews;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		context = getApplicationContext();
		settings = Settings.getInstance(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

}
