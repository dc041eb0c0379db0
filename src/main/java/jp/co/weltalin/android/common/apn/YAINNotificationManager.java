/*
 * Keeps a process-wide table of notification senders, builds the default notification, and picks a
 * notification id. The static table always starts with one default sender, and register adds more
 * by reflecting on a class name. getSender falls back to that default for any unknown key.
 * getNotificationId chooses an id that avoids ids the caller says are already in use.
 * getDefaultNotification assembles a tap-to-open notification with an optional large icon loaded
 * from the app's image cache.
 */
package jp.co.weltalin.android.common.apn;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;

import jp.co.weltalin.android.common.apn.YAINModel.AppInfo;

public class YAINNotificationManager {

	/**
	 * Shared by every caller in the process and filled lazily through register. Entries are
	 * replaced, never removed.
	 */
	private static final HashMap<String, YAINNotificationSenderIf> senders;
	/**
	 * Registering a sender under this same key replaces the default that getSender and
	 * getDefaultSender fall back to.
	 */
	private static String defaultKey = "__DEFAULT__";
	static {
		senders = new HashMap<String, YAINNotificationSenderIf>();
		senders.put( defaultKey, new YAINNortificationSender());
	}
	
	/**
	 * A null or unregistered key yields the default sender rather than null.
	 */
	public static YAINNotificationSenderIf getSender(String key) {
		YAINNotificationSenderIf sender = senders.get(key);
		
		return sender != null ? sender : getDefaultSender();
	}
	
	public static YAINNotificationSenderIf getDefaultSender() {
		return senders.get(defaultKey);
	}
	
	/**
	 * Any reflection failure returns false and leaves the table unchanged. That covers a null
	 * class name, an unknown class, a class that doesn't implement YAINNotificationSenderIf, or
	 * one with no usable no-arg constructor. An existing entry under the same key is overwritten.
	 */
	public static boolean register(String key, String clzName) {
		
		if ( key != null && key.length() > 0 ) {
			try {
				Class<? extends YAINNotificationSenderIf> clz =
						Class.forName(clzName).asSubclass(YAINNotificationSenderIf.class);
				YAINNotificationSenderIf sender = clz.newInstance();
				if ( sender != null ) {
					senders.put(key, sender);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}
	
	public static boolean isRegisterd(String key) {
		return senders.containsKey(key);
	}
	
	/**
	 * Linear scan; an empty array gives false.
	 */
	private static boolean containsId(int[] ids, int id) {
		for ( int k = 0; k < ids.length; k++ ) {
			if ( ids[k] == id ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An explicit id extra wins and skips the in-use check entirely. Otherwise the package name's
	 * hash is used and bumped past in-use ids. Example: the hash is h and the in-use list holds h
	 * and h+1. The first match starts the retry loop, h+1 is taken, h+2 is free, so h+2 is
	 * returned.
	 */
	public static int getNotificationId( Intent intent, String packageName ) {
		
		boolean checkUsingIds = true;

		int id = 0;
		String notificationId = intent.getStringExtra("EXTRA_KEY_NOFICATION_ID");
		if ( notificationId != null && notificationId.length() > 0 ) {
			checkUsingIds = false;
			// A non-numeric explicit id falls back to this fixed value instead of failing.
			id = 773249;
			
			try {
				id = Integer.parseInt(notificationId);
			} catch (NumberFormatException e) {
				id = 773249;
			}
		} else {
			id = packageName.hashCode();
		}
		
		if ( checkUsingIds ) {
			String used = intent.getStringExtra("EXTRA_KEY_NOFICATION_IDS_IN_USE");
			if ( used != null && used.length() > 0 ) {
				int[] ids = YAINUtils.parseIntArray(used);
				
				int maxRetry = 30;
				
				boolean fix = true;
				for ( int i = 0; i < ids.length; i++ ) {
					if ( ids[i] == id ) {
						// check retry max count
						boolean fixed = false;
						// At most 30 increments are tried. int overflow wraps silently, since Java
						// int arithmetic wraps. Once a free id is found, later array entries can't
						// match it, because containsId checked the whole list.
						for ( int j = 0; j < maxRetry; j++ ) {
							id++;
							if ( !containsId(ids, id) ) {
								fixed = true;
								break;
							}
						}
						
						if ( !fixed ) {
							fix = false;
							break;
						}
					}
				}
				
				// Reached only when 30 consecutive ids were all taken; the fixed fallback is then
				// returned even if it is itself in use.
				if ( !fix ) {
					id = 773249;
				}
			}
		}
		
		return id;
	}
	
	@SuppressWarnings("deprecation")
	public static Notification getDefaultNotification(
			Context context,
			int resId, AppInfo appInfo,
			Intent intent, ComponentName clz) {
		
		Notification notification = null;
		// Returns null when build throws, so callers must handle a missing notification.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(resId);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults( Notification.DEFAULT_LIGHTS );
        builder.setAutoCancel(true);
        // Priority -1 is the low priority level in NotificationCompat.
        builder.setPriority( -1 );
        builder.setTicker(appInfo.getNotificationTicker());
        builder.setContentTitle(appInfo.getNotificationTitle());
        
        if ( clz != null ) {
	        // PendingIntent作成
	        Intent ckIntent = new Intent();
	        ckIntent.setComponent(clz);
	        ckIntent.putExtra("APP_INFO", appInfo);
	        ckIntent.putExtra("NOTIFICATION_ICON", resId);
	        ckIntent.putExtra("EXTRA_KEY_USE_ICON_FROM_JSON",
					intent.getBooleanExtra(
					"EXTRA_KEY_USE_ICON_FROM_JSON",
					false));
	        
	        Parcelable logger = intent.getParcelableExtra("EXTRA_KEY_LOGGER");
	        ckIntent.putExtra("EXTRA_KEY_LOGGER", logger);
	        // Using the current time as the request code gives each call its own PendingIntent.
	        // Because of that, FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
	        // notification's intent.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context,
	        		(int) System.currentTimeMillis(),
	        		ckIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        builder.setContentIntent(pendingIntent);
        }
        
        // アイコン設定
        Bitmap bmp = null;
        // The large icon is optional and comes only from an already cached image.
        String file = appInfo.findCacheImagePath(context);
        if ( file != null ) {
            try {
                bmp = BitmapFactory.decodeFile( file );
            } catch ( OutOfMemoryError e ) {
                bmp = null;
                // After an OutOfMemoryError the garbage collector is requested and the decode is
                // tried once more. A second failure just drops the large icon.
                System.gc();
            }
            if ( bmp == null ) {
                try {
                    bmp = BitmapFactory.decodeFile( file );
                } catch ( OutOfMemoryError e ) {
                    bmp = null;
                }
            }
        }
        if ( bmp != null ) {
        	builder.setLargeIcon(bmp);
        }
        
        String text = appInfo.getNotificationContent();
        if ( text != null ) {
        	builder.setContentText(text.trim());
        }
        
        try {
			notification = builder.build();
		} catch (Throwable t) {
			notification = null;
		}

		return notification; 
	}
}
