/*
 * Wraps a weather data manager, a shared settings manager and a remote fetch helper into one
 * facade. Prefecture and city lookups pass straight through to the common manager. Each
 * getWeatherData overload chooses between a fresh download and data the data manager already
 * holds. The last requested city code is saved under the key "code" and compared on the next call
 * to decide whether to refetch. All three fields are static, so each new Weather replaces the
 * managers and context used by every instance, and one must be constructed before any other method
 * is called.
 */
package cf.weather.lib;

import android.content.Context;
import android.util.Log;

import cf.android.weather.WeatherAPIAccess;
import cf.android.weather.WeatherCommonManager;
import cf.android.weather.WeatherData;
import cf.android.weather.WeatherDataManager;
import cf.android.weather.WeatherException;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Weather {

	private static WeatherDataManager dataManager;
	private static WeatherCommonManager commonManager;
	private static Context appContext;
	
	public Weather(Context context) {
		dataManager = new WeatherDataManager(context);
		commonManager = new WeatherCommonManager(context);
		appContext = context;
	}
	
	public ArrayList<String> getPrefList() {
		return commonManager.prefcodeManager.getPrefList(appContext);
	}
	
	public LinkedHashMap<String, String> getPrefMap() {
		return commonManager.prefcodeManager.getPrefMap(appContext);
	}
	
	public ArrayList<String> getCityList(String PrefKey) {
		return commonManager.citycodeManager.getCityList(appContext, PrefKey);
	}
	
	public LinkedHashMap<String, String> getCityMap(String PrefKey) {
		return commonManager.citycodeManager.getCityMap(appContext, PrefKey);
	}
	
	/**
	 * A stored empty string is reported as null. After an onError reset, the comparison in
	 * getWeatherData against any real code is therefore false, which forces a fetch.
	 */
	public String getCityCode() {
		String code = commonManager.load(appContext, "code");
		if (code == null || code.length() <= 0) {
			return null;
		}
		return code;
	}
	
	/**
	 * Delivers one WeatherData through onGetWeatherData, and a null or empty cityCode fails at
	 * once with error 3 without saving anything. A fetch runs when the code differs from the saved
	 * one, when the data manager reports its cache invalid for time, or when forceReflash is set.
	 * Example: saved "X", request "X", valid cache and forceReflash false give the no-network
	 * branch.
	 */
	public void getWeatherData(final String cityCode, final IWeatherDataReceiver callback, long time, boolean forceReflash) {
		if (cityCode == null || cityCode.length() <= 0) {
			// ロケーションエラー
			callback.onError(new WeatherException(3, "location_error"));
		} else {
			if (!cityCode.equals(getCityCode()) || !dataManager.isWeatehreDataCacheValid(time) || forceReflash) {
				// The code is saved before the fetch result is known and cleared again on
				// onError, so a later call after a failed fetch always fetches.
				commonManager.save(appContext, "code", cityCode);
				WeatherAPIAccess.getWeatherFile(appContext, cityCode, new WeatherAPIAccess.APIReceiver() {
					
					@Override
					public void onSuccess() {
						callback.onGetWeatherData(dataManager.getWeatherData());
					}
					
					@Override
					public void onError(WeatherException e) {
						commonManager.save(appContext, "code", "");
						callback.onError(e);
					}
				});
			} else {
				callback.onGetWeatherData(dataManager.getWeatherData());
			}
		}
	}
	
	/**
	 * Makes the same fetch-or-cache decision as the single-result overload, but passes count to
	 * the data manager and reports through onGetWeatherDataList.
	 */
	public void getWeatherData(final String cityCode, final IWeatherDataReceiver callback, long time, boolean forceReflash, final int count) {
		if (cityCode == null || cityCode.length() <= 0) {
			// ロケーションエラー
			callback.onError(new WeatherException(3, "location_error"));
		} else {
			if (!cityCode.equals(getCityCode()) || !dataManager.isWeatehreDataCacheValid(time) || forceReflash) {
				commonManager.save(appContext, "code", cityCode);
				WeatherAPIAccess.getWeatherFile(appContext, cityCode, new WeatherAPIAccess.APIReceiver() {
					
					@Override
					public void onSuccess() {
						callback.onGetWeatherDataList(dataManager.getWeatherData(count));
					}
					
					@Override
					public void onError(WeatherException e) {
						commonManager.save(appContext, "code", "");
						callback.onError(e);
					}
				});
			} else {
				callback.onGetWeatherDataList(dataManager.getWeatherData(count));
			}
		}
	}
	
	/**
	 * Makes the same decision again, delivering the entry the data manager returns for the given
	 * year, month and day through onGetWeatherData.
	 */
	public void getWeatherData(final String cityCode, final IWeatherDataReceiver callback, long time, boolean forceReflash, final int year, final int month, final int day) {
		if (cityCode == null || cityCode.length() <= 0) {
			// ロケーションエラー
			callback.onError(new WeatherException(3, "location_error"));
		} else {
			if (!cityCode.equals(getCityCode()) || !dataManager.isWeatehreDataCacheValid(time) || forceReflash) {
				commonManager.save(appContext, "code", cityCode);
				WeatherAPIAccess.getWeatherFile(appContext, cityCode, new WeatherAPIAccess.APIReceiver() {
					
					@Override
					public void onSuccess() {
						Log.e("Weather", "onSuccess");
						callback.onGetWeatherData(dataManager.getWeatherData(year,month,day));
					}
					
					@Override
					public void onError(WeatherException e) {
						Log.e("Weather", "onError");
						commonManager.save(appContext, "code", "");
						callback.onError(e);
					}
				});
			} else {
				Log.e("Weather", "onGetWeatherData");
				callback.onGetWeatherData(dataManager.getWeatherData(year,month,day));
			}
		}
	}
	
	/**
	 * Writes static fields on WeatherAPIAccess, so the host and path apply to every later fetch
	 * from any instance.
	 */
	public void setServerPath(String host, String path) {
		WeatherAPIAccess.host = host;
		WeatherAPIAccess.pathPrefix = path;
	}
	
	/**
	 * The count overload answers through onGetWeatherDataList and the other two through
	 * onGetWeatherData. All three report failures through onError.
	 */
	public interface IWeatherDataReceiver {
		public void onGetWeatherData(WeatherData weatherData);
		public void onGetWeatherDataList(WeatherData weatherDataList[]);
		public void onError(WeatherException e);
	}
	
}
