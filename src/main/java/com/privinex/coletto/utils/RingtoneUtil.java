/*
 * Chooses how to alert the user from the device ringer mode read through AudioManager: normal mode
 * uses the default notification sound, while silent and vibrate modes vibrate only when the
 * matching caller flag is true. Two paths share this decision. setNotificationRingtone fills the
 * sound or vibrate field of a Notification for the system to play. ringStart plays a Ringtone or
 * drives the Vibrator directly. A Ringtone from getRingtone is passed to ringStart and later to
 * ringStop, and the caller keeps it between the two calls.
 */
package com.privinex.coletto.utils;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

/**
 * 着信音を取得・駆動するクラス
 * 
 */
public class RingtoneUtil {

	/**
	 * 通知に着信音を設定する<br/>
	 * マナーモードの場合vibrateIfMannerがtrueの場合のみバイブレートする<br/>
	 * サイレントモードの場合vibrateIfSilentがtrueの場合のみバイブレートする<br/>
	 * 通常モードの場合は着信音を設定する<br/>
	 * 
	 * @param context Context
	 * @param notification Notification
	 * @param vibrateIfManner boolean マナーモードでバイブレート
	 * @param vibrateIfSilent boolean サイレントモードでバイブレート
	 * @return Notification
	 * 
	 * @see AudioManager
	 * 
	 */
	public static Notification setNotificationRingtone(Context context, Notification notification, boolean vibrateIfManner, boolean vibrateIfSilent) {
		if(context == null || notification == null) {
			// With a null context or notification, a new empty Notification is returned, so the
			// caller always gets a non-null object, though not the one it passed in.
			return new Notification();
		}
		
		int ringerMode;
		ringerMode = getSoundMode(context);
		// getSoundMode returns -1 when no ringer mode can be read; no case matches -1, so the
		// notification comes back unchanged.
		switch (ringerMode) {
		case AudioManager.RINGER_MODE_NORMAL:
			// 通常モード:着信音
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// Only the sound field is set here; any vibrate pattern the caller already set is left
			// in place.
			notification.sound = uri;
			break;
		case AudioManager.RINGER_MODE_SILENT:
			if (vibrateIfSilent) {
				// サイレントモード:バイブレート
				notification.vibrate = getVibratePattern();
			}
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if(vibrateIfManner) {
				notification.vibrate = getVibratePattern();
			}
			break;
		}
		return notification;
	}
	
	/**
	 * 通常モードの際の着信音（Ringtone）を返す
	 * @param context Context
	 * @return Ringtone
	 */
	public static Ringtone getRingtone(Context context) {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// getDefaultUri gives null when no default notification sound exists; null is returned
		// then, and both ringStart and ringStop accept a null Ringtone.
		if(uri == null) {
			return null;
		} else {
			return RingtoneManager.getRingtone(context, uri);
		}
	}
	/**
	 * 音・バイブレートの駆動を開始する
	 * @param context
	 * @param vibrateIfManner
	 * @param vibrateIfSilent
	 */
	public static void ringStart(Context context, Ringtone ringtone, boolean vibrateIfManner, boolean vibrateIfSilent) {
		
		if(context == null) {
			return;
		}
		
		int ringerMode;
		ringerMode = getSoundMode(context);
		switch (ringerMode) {
		case AudioManager.RINGER_MODE_NORMAL:
			// 通常モード:着信音
			if (ringtone != null) {
				ringtone.play();
			}
			break;
		case AudioManager.RINGER_MODE_SILENT:
			if (vibrateIfSilent) {
				// サイレントモード:バイブレート
				Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
						
				
				// hasVibrator exists only from API level 11, so older devices only check that the
				// vibrator service was found.
				if ( (Build.VERSION.SDK_INT >= 11) ?(vibrator != null && vibrator.hasVibrator()) : (vibrator != null) ) {
					// A repeat index of -1 plays the pattern once instead of looping it.
					vibrator.vibrate(getVibratePattern(), -1);
				}
			}
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if(vibrateIfManner) {
				Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				
				if ( (Build.VERSION.SDK_INT >= 11) ? (vibrator != null && vibrator.hasVibrator()) : (vibrator != null) ){
					vibrator.vibrate(getVibratePattern(), -1);
				}
			}
			break;
		}
		return ;
	}
	
	/**
	 * 着信音を停止する。
	 */
	public static void ringStop(Ringtone ringtone) {
		if(ringtone == null) return;
		ringtone.stop();
	}
	
	/**
	 * 端末の着信モードを取得する
	 * @param context
	 * @return 着信モード 取得できない場合は-1
	 */
	private static int getSoundMode(Context context) {
		
		if(context == null) {
			return -1;
		}
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);	
		if(audioManager != null) {
			return audioManager.getRingerMode();
		} else {
			return -1;
		}
	}
	
	/**
	 * 標準のバイブレーションパターンを取得する
	 */
	private static long[] getVibratePattern(){
		// In an Android vibration pattern the first value is a delay and the rest alternate on and
		// off, so this vibrates 500 ms, pauses 200, vibrates 200, pauses 200 and vibrates 500,
		// 1600 ms in all; a new array is built on every call.
		long pattern[] = {
				0, 500, 200, 200, 200, 500
		};
		return pattern;
	}

}
