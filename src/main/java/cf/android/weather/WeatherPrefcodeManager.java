/*
 * Lazily loads the prefcode raw XML resource into a label list and a label-to-code map, each built
 * on first request and then reused.
 */
package cf.android.weather;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class WeatherPrefcodeManager {
    
	private LinkedHashMap<String, String> prefMap;
	private ArrayList<String> prefList;
	
	public WeatherPrefcodeManager(Context context) {
		prefMap = null;
		prefList = null;
	}
	
	/**
	 * The list and map are cached separately, so each parses the resource once; the Context given
	 * on later calls is not read.
	 */
	public ArrayList<String> getPrefList(Context context) {
		if (prefList == null){
			String xmlData = WeatherCommonManager.getRawFileContent(context, R.raw.prefcode);
			prefList = WeatherCommonManager.getContentListFromXml(xmlData);
			prefList = WeatherCommonManager.getList(context, prefList); 
		}
		return prefList;
	}
	
	public LinkedHashMap<String, String> getPrefMap(Context context){
		if (prefMap == null) {
			String xmlData = WeatherCommonManager.getRawFileContent(context, R.raw.prefcode);
			ArrayList<String> xmltoList = WeatherCommonManager.getContentListFromXml(xmlData);
			prefMap = WeatherCommonManager.getMap(context, xmltoList); 
		}
		return prefMap;
	}
	
}
