/*
 * Records usage events by sending HTTP GET requests built from an event name, the locale, whether
 * today is the user's first day, and an optional value. Each event can produce a count request
 * every time and a unique request at most once per calendar day, tracked by storing the last send
 * date under the event name in the default SharedPreferences. Requests are sent on short-lived
 * background threads, while the delayed variant first waits on a main-looper Handler. A false
 * activeFlag or no network connection stops accessFir before anything is built or stored.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.privinex.coletto.LocaleUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogFirUtil
{
	private SharedPreferences prefs;
	/**
	 * One editor is shared by every write; each write calls commit, which saves synchronously on
	 * the calling thread.
	 */
	private SharedPreferences.Editor prefsEditor;
	
	/**
	 * When false, accessFir returns false without sending or storing anything;
	 * accessPowerConnectFir ignores it.
	 */
	boolean activeFlag = true;
	Context context;
	final String baseUrl = "https://rdsig.weltalin.co.jp/smartphone/app/android/coletto/";
	final String pathSuffix = "/RV=1/RU=aHR0cDovL2kueWltZy5qcC9pL3NwYWNlLmdpZg--";
    
	Handler handler = null;
	
	public LogFirUtil(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		activeFlag = true;
		
		// The Handler is bound to the main looper, so delayed sends run their accessFir call on
		// the main thread whichever thread scheduled them.
		Looper mainLooper = context.getMainLooper();
		handler = new Handler(mainLooper);
	}
	
	public void setFirstDay() {
		accessFir("app_start", 1);
	}
	
	/**
	 * Turning the flag on also sends the active_user event once, as a unique-only request.
	 */
	public void setActiveFlag(boolean b) {
		activeFlag = b;
		if (activeFlag) {
			accessFir("active_user", 1);
		}
	}
	
	/**
	 * Type 3 is neither 1 nor 2, so it sends both the count and the daily-unique request.
	 */
	public boolean accessFir(String apramName) {
		return accessFir(apramName, null, 3);
	}

	public boolean accessFir(String apramName, int reqType) {
		return accessFir(apramName, null, reqType);
	}

	public boolean accessFir(String apramName, String pramVal) {
		return accessFir(apramName, pramVal, 3);
	}

	public void accessFirWithLag(final String apramName, final String pramVal, final int reqType, int lagSec) {    	
    	Random rand = null;
		try {
		    long seed = (long) (Math.random() * Calendar.getInstance().getTimeInMillis());
		    rand = new Random(seed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (rand == null) {
			rand = new Random();
		}
		// lagSec must be positive or nextInt throws; the delay is a whole number of seconds below
		// lagSec, so lagSec 5 gives 0, 1000, 2000, 3000 or 4000 ms.
		int lag = rand.nextInt(lagSec) * 1000;
	    handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				accessFir(apramName, pramVal, reqType);
			}
		}, lag);
	}
 
	public void accessFirWithLag(final String apramName, final int reqType, int lagSec) {    	
		accessFirWithLag(apramName, null, reqType, lagSec);
	}
	
	public boolean accessFir(String apramName, String pramVal, int reqType) {
		if (!activeFlag || !isOnline()) {
			return false;
		}
		
		// Index 0 is the unique URL and index 1 the count URL; reqType 1 sends only the unique
		// one, 2 only the count, anything else both.
		String[] urlAry = getUrlByUserKind(apramName, pramVal);
		// カウントアクセス
		if (reqType != 1) {
			sendFirThread(urlAry[1]);
		}

		// 日別ユニークユーザーアクセス
		if (reqType != 2) {
			String strDate = getCurrentDate();
			String preDate = prefs.getString(apramName, "");
			// The date is stored before the request is sent, so a later call on the same day
			// counts as not unique even if that send failed.
			boolean isUnq = strDate.equals(preDate) ? false : true;
			if (isUnq) {
				prefsEditor.putString(apramName, strDate);
				prefsEditor.commit();
			}
			if (isUnq) {
				sendFirThread(urlAry[0]);
			}
		}
		
		return true;
	}
	
	/**
	 * Same logic as accessFir but with no activeFlag or connectivity check, and note reqType comes
	 * before pramVal here.
	 */
	public boolean accessPowerConnectFir(String apramName, int reqType, String pramVal) {
		String[] urlAry = getUrlByUserKind(apramName, pramVal);
		// カウントアクセス
		if (reqType != 1) {
			sendFirThread(urlAry[1]);
		}

		// 日別ユニークユーザーアクセス
		if (reqType != 2) {
			String strDate = getCurrentDate();
			String preDate = prefs.getString(apramName, "");
			boolean isUnq = strDate.equals(preDate) ? false : true;
			if (isUnq) {
				prefsEditor.putString(apramName, strDate);
				prefsEditor.commit();
			}
			if (isUnq) {
				sendFirThread(urlAry[0]);
			}
		}
		
		return true;
	}

	/**
	 * Starts a new thread per URL; in debuggable builds it only logs the URL, and any exception is
	 * dropped, so a failed send is neither retried nor reported.
	 */
	private void sendFirThread(final String url) {
		new Thread("accessFIR") {
			@Override
			public void run() {
				try {
					if (!Defines.isDebuggable(context)) {
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet get = new HttpGet(url);
						HttpResponse response = httpClient.execute(get);
						StatusLine status = response.getStatusLine();
						status.getStatusCode();
					} else {
						Log.d("fir" , "debug::fir::" + url);
					}
				} catch (Exception e) {
					
				}
			}
		}.start();
	}
	
	private String[] getUrlByUserKind(String apramName, String pramVal) {
		// A null or empty value adds no segment; for event "app_start" in Japanese on the first
		// day with no value, the path part is "app_start/ja/firstDay" then "/unq" or "/cnt", then
		// pathSuffix.
		String url = getEscapeFIRString(baseUrl + apramName + (!LocaleUtil.isJapanese() ? "/ot" : "/ja") + (isNewUser() ? "/firstDay" : "/existing") + "[unqORcnt]" + (pramVal == null || pramVal.equals("") ? "" : "/" + pramVal) + pathSuffix);
		return new String[] {
				url.replace("[unqORcnt]", "/unq"),
				url.replace("[unqORcnt]", "/cnt")
		};
	}
	
	private String getCurrentDate() {
    	// Uses the default locale and time zone, so "unique per day" follows the device's local
    	// calendar date.
    	SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
    	return format.format(new Date());
    }

	/**
	 * The first call ever stores today as first_day and returns true; later calls return true only
	 * while the current date still equals that stored date.
	 */
	private boolean isNewUser() {
		boolean result = true;
		String preDate = prefs.getString("first_day", null);
		if (preDate == null) {
			prefsEditor.putString("first_day", getCurrentDate());
			prefsEditor.commit();
		} else {
			result = getCurrentDate().equals(preDate) ? true : false;
		}
    	return result; 
	}
	
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		if (networkInfo == null)
			return false;
		
		return networkInfo.isConnected();
	}

	/**
	 * Replaces every "&" with "_AND_"; the placeholder and fixed path parts contain no "&", so
	 * only event names and values are changed.
	 */
	public static String getEscapeFIRString(String str) {
		return str.replace("&", "_AND_");
	}
}
