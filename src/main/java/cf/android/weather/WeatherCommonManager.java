/*
 * Static helpers that save and read strings in the private "calendar_weather_pref" preferences
 * file and turn a raw XML resource into selection lists. WeatherPrefcodeManager chains them:
 * getRawFileContent reads the text, getContentListFromXml pulls each item text, and getMap or
 * getList splits each entry at its first comma into a label and a code. An instance only bundles a
 * city-code manager and a prefecture-code manager built from one Context.
 */
package cf.android.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WeatherCommonManager {


	public WeatherCitycodeManager citycodeManager;
	public WeatherPrefcodeManager prefcodeManager;
	
	public WeatherCommonManager(Context context) {
		citycodeManager = new WeatherCitycodeManager(context);
		prefcodeManager = new WeatherPrefcodeManager(context);
	}
	
	public static void save(Context context, String key, String value){
		SharedPreferences pref = context.getSharedPreferences("calendar_weather_pref", Context.MODE_PRIVATE);

        Editor editor = pref.edit();

        editor.putString(key, value);
 
        editor.commit();
	}
	
	/**
	 * Returns the empty string when the key has never been saved.
	 */
	public static String load(Context context, String key){
		SharedPreferences pref = context.getSharedPreferences("calendar_weather_pref", Context.MODE_PRIVATE);
	       
        return pref.getString(key, "");
	}
	
	
	/**
	 * Reads the resource as UTF-8 and joins its lines with no separator, since readLine drops line
	 * ends; an IOException leaves the result empty.
	 */
	public  static String getRawFileContent(Context context, int id) {
		String res = "";
		try {
			/* ファイルの取得 */
			InputStream is = context.getResources().openRawResource(id);
			/* ファイルの読み込み */
			BufferedReader util = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			/* すべて読み取る */
			StringBuilder stringBuilder = new StringBuilder();
			String s;
			while ((s = util.readLine()) != null) stringBuilder.append(s);
			res = stringBuilder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static ArrayList<String> getContentListFromXml(String xmlData) {
		String tagName = "";
		ArrayList<String> list = new ArrayList<String>();

		XmlPullParser xpp = null;

		try {
			XmlPullParserFactory xmlFactory = XmlPullParserFactory
					.newInstance();
			xpp = xmlFactory.newPullParser();
			xpp.setInput(new StringReader(xmlData));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		try {
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					// タグ処理
					tagName = xpp.getName();

				} else if (eventType == XmlPullParser.TEXT) {
					// Clearing tagName makes each item start tag yield at most one entry, the
					// first text event after it.
					if (tagName.equals("item")) {
						list.add(xpp.getText());
						tagName = "";
					}
				}
				eventType = xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * The first entry maps the not-select label to an empty code. Each item splits at its first
	 * comma only, so "a,b,c" gives key "a" and value "b,c"; an item with no comma throws. A
	 * repeated key keeps its first position but takes the later value.
	 */
	public static LinkedHashMap<String, String> getMap(Context context, ArrayList<String> list) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put(context.getString(R.string.not_select), "");
		for (String s : list) {
			final String[] splitValue = s.split(",", 2);
			if (splitValue.length != 2) {
				throw new IllegalStateException("Invalid preference value: " + s);
			}
			map.put(splitValue[0], splitValue[1]);
		}
		return map;
	}
	
	/**
	 * Gives the same labels in the same order as getMap, keeping only the text before the first
	 * comma, and keeps repeated labels.
	 */
	public static ArrayList<String> getList(Context context, ArrayList<String> list) {
		ArrayList<String> mlist = new ArrayList<String>();
		mlist.add(context.getString(R.string.not_select));
		for (String s : list) {
			final String[] splitValue = s.split(",", 2);
			if (splitValue.length != 2) {
				throw new IllegalStateException("Invalid preference value: " + s);
			}
			mlist.add(splitValue[0]);
		}
		return mlist;
	}
	
}
