/*
 * Static helpers that chain three steps: a location fix from the network provider, an HTTP lookup
 * of the area code for that location, and weather lookups through the Weather library. All state
 * lives in static fields: the lazily built Weather and LocationManager, the current location
 * listener and timeout timer, and three loading flags. getGPSData, getAreaData and getWeatherCode
 * each report "IS_LOADING" while any flag is set. Otherwise they set their own flag and clear it
 * before reporting a result. Results and failures reach callers through the callback interfaces
 * declared here, with failures given as short strings.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import cf.weather.lib.Weather;

import com.privinex.coletto.R;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.weather.GPSToAreaXmlData;
import com.privinex.coletto.weather.GPSToAreaXmlGetter;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WeatherUtil {

	/**
	 * Built by initialize and dropped again by clearStaticData, so a later request may rebuild
	 * them; weather is also set to null after each getWeatherData call.
	 */
	private static Weather weather = null;
	private static LocationManager locationManager = null;
	/**
	 * The listener registered for the current location request, kept so clearListener and
	 * clearStaticData can unregister it.
	 */
	private static LocationListener locationListener = null;
	/**
	 * Runs the five-second timeout for getGPSData; cancelTimer stops it.
	 */
	private static Timer timer = null;

	// ロード中フラグ
	public static boolean gpsLoading = false;
	public static boolean areaLoading = false;
	public static boolean weatherCodeLoading = false;
	private static boolean pending = false;


	//--------------------------------------------------------------------//
	//							　　　　  共通関数								  //
	//--------------------------------------------------------------------//

	private static void initialize(Context context){
		// Only fills in missing instances, so repeated calls reuse the same LocationManager and
		// Weather until clearStaticData drops them.
		if (locationManager == null){
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		if (weather == null){
			weather = new Weather(context);
			weather.setServerPath("weather-api.example", "weather/coletto/");
		}
	}

	/**
	 * Unregisters the listener while the manager reference is still held, then drops the manager,
	 * the listener and the Weather instance; the timer and loading flags are left for callers to
	 * reset.
	 */
	private static void clearStaticData(){
		weather = null;
		if (locationManager != null && locationListener != null){
			locationManager.removeUpdates(locationListener);
		}
		locationManager = null;
		locationListener = null;
	}

	/**
	 * Unlike clearStaticData, this keeps the manager and the Weather instance so a new listener
	 * can be registered right away.
	 */
	private static void clearListener(){
		if (locationListener != null){
			if (locationManager != null){
				locationManager.removeUpdates(locationListener);
			}
			locationListener = null;
		}
	}

	/**
	 * Judged by whether "network" appears in the secure allowed-providers setting, since the fix
	 * itself is requested from the network provider below.
	 */
	public static boolean isGPSAvailable(Context context) {
		initialize(context);
		boolean available = false;

		if (locationManager != null){
			String provider = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// Plain substring test, e.g. "gps,network" gives true and "gps" gives false.
			if (provider.indexOf("network", 0) >= 0){
				available = true;
			}
		}

		return available;
	}

	/**
	 * Reports the first listener event or the timeout through callback; every path after the
	 * loading check resets gpsLoading and clears static state before calling back.
	 */
	public static void getGPSData(final Context context, final GPSCallback callback){
		if (isLoading()){
			callback.onError("IS_LOADING");
		}else{
			gpsLoading = true;

			initialize(context);

			if (!isGPSAvailable(context)){
				gpsLoading = false;
				clearStaticData();
				callback.onError("NO_GPS_AVAILABLE");
			}else{
				try {
					// The check above only reads the settings string; this asks the manager
					// whether the network provider is enabled right now.
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
						// Drops any listener left from an earlier request so only the new one gets
						// updates.
						clearListener();
						locationListener = new LocationListener(){
							// Status, enable and disable events all end the request as an error,
							// the same way the timeout does; only onLocationChanged can deliver a
							// location.
							public void onStatusChanged(String provider, int status, Bundle extras) {
								cancelTimer();
								gpsLoading = false;
								clearStaticData();
								callback.onError("STATUS_CHANGED");
							}

							public void onProviderEnabled(String provider) {
								cancelTimer();
								gpsLoading = false;
								clearStaticData();
								callback.onError("PROVIDER_ENABLED");
							}

							public void onProviderDisabled(String provider) {
								cancelTimer();
								gpsLoading = false;
								clearStaticData();
								callback.onError("PROVIDER_DIABLED");
							}

							public void onLocationChanged(Location location) {
								cancelTimer();
								gpsLoading = false;
								clearStaticData();
								if (location != null){
									callback.onSuccess(location);
								}else{
									callback.onError("LOCATION_CHANGED_IS_NULL");
								}
							}
						};
						// Zero minimum time and distance ask for the next update as soon as it is
						// available; the first event unregisters the listener through
						// clearStaticData.
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
						// The returned last known location is discarded, so the result only ever
						// comes from the listener.
						locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

						// After 5000 ms, if no event has cleared gpsLoading, the disable handler
						// ends the request with "PROVIDER_DIABLED"; that callback then runs on the
						// Timer's own thread.
						timer = new Timer();
						timer.schedule(new TimerTask(){
							@Override
							public void run() {
								if (gpsLoading){
									locationListener.onProviderDisabled("none");
								}
							}
						}, 5000);

					}else{
						gpsLoading = false;
						clearStaticData();
						callback.onError("NO_PROVIDER_ENABLED");
					}
				} catch (Exception e) {
					gpsLoading = false;
					clearStaticData();
					callback.onError(e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts the retry counter at zero.
	 */
	public static void getAreaData(final Context context, final Location location, final OnXmlListener listener){
		getAreaData(context, location, listener, 0);
	}

	/**
	 * A reply whose code is null or "-1" is retried; recallCount runs from 0 to 3, so up to four
	 * requests are made before "retry_over".
	 */
	private static void getAreaData(final Context context, final Location location, final OnXmlListener listener, final int recallCount){
		if (isLoading()){
			listener.onError("IS_LOADING");
		}else{
			areaLoading = true;
			GPSToAreaXmlGetter getter = GPSToAreaXmlGetter.getInstance();

			// The query carries the coordinates, an MD5 of a fixed prefix plus a millisecond clock
			// reading, and a clock reading in plain form.
			String hashUrl = new StringBuilder()
			.append("https://weather-api.example/")
			.append("petacal_fe/public/index.php/")
			.append("weatherarea/weatherarea.xml")
			.append("?lat=")
			.append(location.getLatitude())
			.append("&lon=")
			.append(location.getLongitude())
			.append("&hash=")
			.append(getMD5(Calendar.getInstance().getTimeInMillis()))
			.append("&time=")
			.append(String.valueOf(Calendar.getInstance().getTimeInMillis())).toString();

			getter.setPath(hashUrl);

			getter.getCatXml(context, new GPSToAreaXmlGetter.CatXmlReceiver(){
				public void onGetDataError(int responseCode) {
					areaLoading = false;
					clearStaticData();
					listener.onError("onGetDataError");
				}

				public void onParseData(GPSToAreaXmlData xmlData) {
					// The flag is cleared before a possible retry so that the recursive call
					// passes the isLoading check.
					areaLoading = false;
					if (xmlData != null){
						String jisCode = xmlData.getJisCode();
						String name = xmlData.getName();

						// A successful reply passes the code and name straight to the listener and
						// leaves the static state in place.
						if (jisCode != null && !jisCode.equals("-1")){
							listener.onSuccess(xmlData.getJisCode(), xmlData.getName());
						}else{
							if (recallCount < 3){
								getAreaData(context, location, listener, recallCount + 1);
							}else{
								clearStaticData();
								listener.onError("retry_over");
							}
						}
					}else{
						clearStaticData();
						listener.onError("onParseData_xmlIsNull");
					}
				}

				public void onParseDataError() {
					areaLoading = false;
					clearStaticData();
					listener.onError("onParseDataError");
				}

				public void onSaveDataError() {
					areaLoading = false;
					clearStaticData();
					listener.onError("onSaveDataError");
				}
			}, true);
		}
	}


	public interface OnXmlListener{
		public void onError(String errorMessage);
		public void onSuccess(String jisCode, String areaName);
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the prefix followed by milli in decimal, or an
	 * empty string if hashing throws.
	 */
	private static String getMD5(long milli){

		String returnMD5 = "";
		try {
			//生成するハッシュアルゴリズムのインスタンス(MD5)を取得します。
			StringBuffer original = new StringBuffer();
			original.append("YOUR_HASH_SALT").append(milli);
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(original.toString().getBytes("UTF-8"));
			//ハッシュ値を計算します。
			byte[] cipherText = digester.digest();
			// ハッシュ値を16進数の文字列にします。
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cipherText.length; i++) {
				// The 0xFF mask turns negative bytes into 0–255, and the loop pads each to two
				// digits, e.g. byte 0x0A becomes "0a", not "a".
				String s = Integer.toHexString(0xFF & cipherText[i]);
				while(s.length() < 2){
					s = "0" + s;
				}
				sb.append(s);
			}
			returnMD5 = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnMD5;
	}

	/**
	 * 天気データを取得します
	 * @param context context
	 * @param localeCode localeCode
	 * @param receiver 取得時コールバック
	 */
	public static void getWeatherData(Context context, String localeCode, Weather.IWeatherDataReceiver receiver) {
		// This path does not check or set any loading flag, so it can run alongside the other
		// requests.
		initialize(context);
		weather.getWeatherData(localeCode, receiver, WeatherSettingsActivity.forecastCount, false, 7);
		// The next initialize builds a fresh Weather instance for later calls.
		weather = null;
	}


	//--------------------------------------------------------------------//
	//							　コレット天気用関数								  //
	//--------------------------------------------------------------------//
	public static void getWeatherCode(Context context, String cityCode, final getWeatherDataListener listener){
		// Reverse lookup by full scan: for each pref name, loads that entry's city map and list
		// and stops at the first city whose code equals cityCode.
		if (isLoading()){
			listener.onError("IS_LOADING");
		}else{
			weatherCodeLoading = true;
			try{
				String notSelectString = context.getString(R.string.not_select);

				// A local instance separate from the static one, so the clearStaticData calls
				// below do not affect it.
				Weather weather = new Weather(context);
				ArrayList<String> prefList = weather.getPrefList();
				for (int i = 0; i < prefList.size(); i++) {
					String prefName = prefList.get(i).toString();

					LinkedHashMap<String, String> cityMap = new LinkedHashMap<String, String>();
					ArrayList<String> cityNameList = new ArrayList<String>();

					// Empty names and the not-select entry get empty collections, so the inner
					// loop does nothing for them.
					if (prefName == null || prefName.length() <= 0 || prefName.equals(notSelectString)){
						cityMap = new LinkedHashMap<String, String>();
						cityNameList = new ArrayList<String>();
					}else{
						// Maps the name back to its list index, then to its code;
						// getPrefSelectedIndex returns 0 for a name it cannot find, which would
						// read the first entry's code.
						String prefCode = weather.getPrefMap().get(weather.getPrefList().get(WeatherUtil.getPrefSelectedIndex(prefName, weather)));
						cityMap = weather.getCityMap(prefCode);
						cityNameList = weather.getCityList(prefCode);
					}

					for (int j = 0; j < cityNameList.size(); j++) {
						String cityName = cityNameList.get(j).toString();

						if (cityName != null && !cityName.equals(notSelectString)){
							String citycode = cityMap.get(cityName);

							// citycode is the receiver of equals, so a null cityCode argument
							// never matches and never throws.
							if (citycode != null && citycode.equals(cityCode)){
								// The flag is cleared only after onSuccess returns, so a request
								// started from inside onSuccess is refused with IS_LOADING.
								listener.onSuccess(prefName, cityName, cityCode);
								weatherCodeLoading = false;
								return;
							}
						}
					}
				}
				weatherCodeLoading = false;
				clearStaticData();
				listener.onError("weatherCodeNotFound");
			}catch (Exception e){
				weatherCodeLoading = false;
				clearStaticData();
				listener.onError(e.toString());
			}
		}
	}

	public interface getWeatherDataListener{
		public void onSuccess(String pref, String city, String citycode);
		public void onError(String errorMessage);
	}

	/**
	 * Returns the first index whose entry equals mSelectedPref, and 0 when the name is null, the
	 * list is null or empty, or nothing matches, so 0 cannot tell a match at the start from no
	 * match.
	 */
	public static int getPrefSelectedIndex(String mSelectedPref, Weather mWeather){//都道府県の位置取得
		int i = 0;
		if (mSelectedPref != null){
			ArrayList<String> prefList = mWeather.getPrefList();
			if (prefList != null && prefList.size() > 0){
				for(int index = 0; index < prefList.size(); index++){
					if(mSelectedPref.equals(prefList.get(index))){
						return index;
					}
				}
				return i;
			}else{
				return 0;
			}
		}else{
			return 0;
		}
	}

	/**
	 * Shared by getGPSData, getAreaData and getWeatherCode, so each refuses to start while any of
	 * the three is in progress.
	 */
	private static boolean isLoading(){
		return (areaLoading || gpsLoading || weatherCodeLoading);
	}

	public interface GPSCallback{
		public void onSuccess(Location location);
		public void onError(String errorMessage);
	}

	/**
	 * Stops the pending timeout; the reference is kept, and a repeated cancel on a Timer has no
	 * effect.
	 */
	private static void cancelTimer(){
		if (timer != null){
			try{
				timer.cancel();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}



	/**
	 * Online means the active network reports connected; if no ConnectivityManager is returned,
	 * the method reports true.
	 */
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean available;
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			available = networkInfo != null ? networkInfo.isConnected() : false;
		} else {
			available = true;
		}
		return available;
	}

}
