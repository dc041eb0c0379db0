/*
 * Reads the cached, encrypted weather file from the app files directory, decrypts it to XML and
 * extracts one day's forecast as a WeatherData. The constructor's Context goes into a static field
 * that every static lookup reads, so an instance must be built before those methods are called.
 * Cache freshness is judged against a seconds timestamp that setLastActivateDate writes to its own
 * preferences file.
 */
package cf.android.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WeatherDataManager {

	private static Context appContext;
	private static String xmlContent = null;


	public WeatherDataManager(Context context){
		appContext = context;
	}


	/**
	 * 天気データキャッシュが有効ならtrueを返す
	 * @param validHours 有効時間(時)
	 * @return 天気データキャッシュが有効ならtrue
	 */
	public boolean isWeatehreDataCacheValid(long validHours) {

		// キャッシュファイルがある
		byte[] bytes = WeatherAPIAccess.getFileByte(appContext.getFilesDir().getPath(), "weather");
		if(bytes == null) {
			return false;
		}

		// 有効期限が切れていない
		Calendar now = Calendar.getInstance();
		long nowSeconds = now.getTimeInMillis() / 1000;
		long currentSeconds = nowSeconds - getLastActivateDate(appContext);
		// Compares elapsed seconds with the limit in seconds: validHours 3 gives 10,800 s, so an
		// update four hours ago (14,400 s) fails. With no stored timestamp the age counts from 0.
		if(currentSeconds > hoursToMilliseconds(validHours) / 1000) {
			return false;
		}
		
		// キャッシュデータが有効
		return true;
	}


	/**
	 * Example: 2 hours gives 2 * 60 * 60 * 1000 = 7,200,000.
	 */
	private static long hoursToMilliseconds(long hours) {
		return hours * 60 * 60 * 1000;
	}


	/*
	 * 天気データの取得 
	 */
	public static WeatherData getWeatherData() {

	        Calendar calendar = Calendar.getInstance();

	        WeatherData weatherData 
	        	= getWeatherData(String.valueOf(calendar.get(Calendar.YEAR)),
	        					 String.valueOf(calendar.get(Calendar.MONTH) + 1),
	        					 String.valueOf(calendar.get(Calendar.DATE)));

		return weatherData;
	}

	/**
	 * Entry i is today plus i days; Calendar.add rolls month and year, so after December 31 comes
	 * January 1. A dayCount of 0 gives an empty array.
	 */
	public static WeatherData[] getWeatherData(int dayCount) {

        Calendar calendar = Calendar.getInstance();
       
        WeatherData[] data = new WeatherData[dayCount];
        for(int i = 0; i < data.length; i++) {
        	data[i] = getWeatherData(calendar.get(Calendar.YEAR),
                     				 calendar.get(Calendar.MONTH) + 1,
                     				 calendar.get(Calendar.DATE));
        	calendar.add(Calendar.DATE, 1);
        }
        
		return data;
	}
	
	public static WeatherData getWeatherData(int year, int month, int day) {
		return getWeatherData(String.valueOf(year),
				 			  String.valueOf(month),
				 			  String.valueOf(day));
	}

	/*
	 * 天気データを取得する
	 * @param year 取得する対象の年
	 * @param month 取得する対象の月
	 * @param day 取得する対象の日
	 * @return 天気データ
	 */
	public static WeatherData getWeatherData(String year, String month, String day) {


		byte[] bytes = WeatherAPIAccess.getFileByte(appContext.getFilesDir().getPath(), "weather"); 

		try {

			if (bytes != null) {

				byte[] b = AESCoder.decrypt(bytes);

				if (b != null) {
					xmlContent =  new String(b, "UTF-8"); 
				}
			} 
			// xmlContent is static and keeps text from an earlier decode, so null comes back only
			// when no decode has ever succeeded; a missing or undecryptable file otherwise yields
			// data from the previous content.
			if (xmlContent == null) {
				return null;
			}
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}

		return getDataFromXml(year, month, day);
	}

	private static WeatherData getDataFromXml(String year, String month, String day) {

		// Pads to two digits, so "3" becomes "03", to match the parts of the Date text after
		// splitting on hyphens.
		if (month.length() == 1) month = "0" + month;
		if (day.length() == 1) day = "0" + day;

		String maxTemp = ""; 
		String minTemp = "";
		String rainPercentage = "";
		String link = "";
		String weatherCode = "";
		String tagName = "";

		XmlPullParser xpp = null;

		try {
			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xpp = xmlFactory.newPullParser();
			xpp.setInput(new StringReader(xmlContent));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		try {
			int eventType = xpp.getEventType();

			int max = 0;

			// 対象日付が出てくるまで読み飛ばす
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) tagName = xpp.getName();
				
				//link
				if (eventType == XmlPullParser.TEXT && tagName.equals("Url")) {
					// Only the first Url text seen before the matching date becomes the link.
					if (link.equals("")) link = xpp.getText();
				}
				
				if (eventType == XmlPullParser.TEXT && tagName.equals("Date")) {
					String date = xpp.getText();

					String[] dates = date.split("-");

					// parse error
					if (dates.length < 3) {
						// A Date text with fewer than three parts is skipped, not matched.
						eventType = xpp.next();
						continue;
					}

					// If no date matches, the loop reaches the document end, the second loop does
					// not run, and every field but the link stays empty.
					if (dates[0].equals(year) && dates[1].equals(month) && dates[2].equals(day)) {
						// 記録する天気データ日付発見
						break;
					}
				}

				eventType = xpp.next();
			}

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// Stops after four counted texts; a repeated tag also counts, so another field may
				// stay empty.
				if (max >=4 ) break;

				if (eventType == XmlPullParser.START_TAG) {
					tagName = xpp.getName();

				} else if (eventType == XmlPullParser.END_TAG) {
					// Resetting tagName at each end tag keeps text between elements from being
					// taken as a value.
					tagName = "";
				} else if ( eventType == XmlPullParser.TEXT) {
					if (tagName.equals("Max")) {
						max++;
						maxTemp = xpp.getText();
					} else if (tagName.equals("Min")) {
						max++;
						minTemp = xpp.getText();
					} else if (tagName.equals("Code")) {
						weatherCode = xpp.getText();
						max++;
					} else if (tagName.equals("Precip")) {
						max++;
						rainPercentage = xpp.getText();
					}
				}
				eventType = xpp.next();
			}

			WeatherData weatherData = new WeatherData(year, month, day, minTemp, maxTemp, rainPercentage, link, weatherCode);
			return weatherData;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Any exception while parsing is printed and null is returned.
		return null;
	}


	/** 
	 * 最終更新時間を記録する
	 */
	public static void setLastActivateDate(Context context) {
		Log.d("WeatherDataManager", "WeatherDataManager#setLastActivateDate");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
	    // Whole seconds, the unit isWeatehreDataCacheValid subtracts from the current time.
	    long nowSeconds = calendar.getTimeInMillis() / 1000;

		SharedPreferences pref = context.getSharedPreferences("calendar_weather_receiver_pref", Context.MODE_PRIVATE);

        Editor editor = pref.edit();
        editor.putLong("last_activate_date_long", nowSeconds);
        editor.commit(); 	        
	}

	/** 
	 * 最終更新時間を返す
	 */	  
	public long getLastActivateDate(Context context) {
		SharedPreferences pref = context.getSharedPreferences("calendar_weather_receiver_pref", Context.MODE_PRIVATE);

        // Returns 0 when nothing has been stored.
        long lastActivateDate = pref.getLong("last_activate_date_long", 0);

		return lastActivateDate;
	}	
	
}
