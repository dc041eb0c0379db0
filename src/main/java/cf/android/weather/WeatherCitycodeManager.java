/*
 * Looks up the municipalities of a prefecture from bundled raw resources. The constructor builds
 * prefMap, which maps two-digit codes "01" to "47" to raw resource IDs. getCityList and getCityMap
 * look up the selected code there and read that resource through WeatherCommonManager. They parse
 * its XML into a list and turn it into a list or a map, re-reading the resource on every call.
 */
package cf.android.weather;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 広域コードをもとに、各地域の「{市区町村}コード」を取得します
 *
 */
public class WeatherCitycodeManager {
	/**
	 * The map keeps insertion order, so iteration runs from "01" to "47". Keys are zero-padded, so
	 * "1" finds nothing.
	 */
	private LinkedHashMap<String, Integer> prefMap = null;
	/**
	 * cityMap and cityList hold only the most recent result and are overwritten by each call.
	 */
	private LinkedHashMap<String, String> cityMap = null;
	private ArrayList<String> cityList = null;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public WeatherCitycodeManager(Context context) {
		prefMap = makePrefMap(context);
	}

	/**
	 * selectedPrefに入ってる選択都道府県の市区町村リストを返す
	 * @param context
	 * @param selectedPref
	 * @return
	 */
	public ArrayList<String> getCityList(Context context, String selectedPref) {
		// An empty code returns null without reading anything. A null code, or one outside the
		// table, is not caught here and gets a null resource ID from prefMap.
		if ("".equals(selectedPref)) {
			return null;
		}
		cityList = WeatherCommonManager.getContentListFromXml(WeatherCommonManager.getRawFileContent(context, prefMap.get(selectedPref)));
		// The parsed XML list goes through getList here, while getCityMap feeds the same parsed
		// list to getMap. Both results therefore come from one resource per prefecture.
		cityList = WeatherCommonManager.getList(context, cityList);
		return cityList;
	}

	/**
	 * selectedPrefに入ってる選択都道府県の市区町村のマップを返す
	 * @param context
	 * @param selectedPref
	 * @return
	 */
	public LinkedHashMap<String, String> getCityMap(Context context, String selectedPref) {
		// Like getCityList, only the empty string is rejected here.
		if ("".equals(selectedPref)) {
			return null;
		}
		cityMap = WeatherCommonManager.getMap(context, WeatherCommonManager.getContentListFromXml(WeatherCommonManager.getRawFileContent(context, prefMap.get(selectedPref))));
		return cityMap;
	}

	/**
	 * 都道府県コードと市区町村リストのrawリソースIDの対応表を作成します
	 *
	 * @param context
	 * @return LinkedHashMap<都道府県コード, rawリソースID>
	 */
	private LinkedHashMap<String, Integer> makePrefMap(Context context) {
		// Code "13", for example, maps to R.raw.code13. The table has exactly 47 entries and is
		// built once per instance.
		LinkedHashMap<String, Integer> returnWidgetPrefMap = new LinkedHashMap<String, Integer>();
		returnWidgetPrefMap.put("01", R.raw.code01);
		returnWidgetPrefMap.put("02", R.raw.code02);
		returnWidgetPrefMap.put("03", R.raw.code03);
		returnWidgetPrefMap.put("04", R.raw.code04);
		returnWidgetPrefMap.put("05", R.raw.code05);
		returnWidgetPrefMap.put("06", R.raw.code06);
		returnWidgetPrefMap.put("07", R.raw.code07);
		returnWidgetPrefMap.put("08", R.raw.code08);
		returnWidgetPrefMap.put("09", R.raw.code09);
		returnWidgetPrefMap.put("10", R.raw.code10);

		returnWidgetPrefMap.put("11", R.raw.code11);
		returnWidgetPrefMap.put("12", R.raw.code12);
		returnWidgetPrefMap.put("13", R.raw.code13);
		returnWidgetPrefMap.put("14", R.raw.code14);
		returnWidgetPrefMap.put("15", R.raw.code15);
		returnWidgetPrefMap.put("16", R.raw.code16);
		returnWidgetPrefMap.put("17", R.raw.code17);
		returnWidgetPrefMap.put("18", R.raw.code18);
		returnWidgetPrefMap.put("19", R.raw.code19);
		returnWidgetPrefMap.put("20", R.raw.code20);

		returnWidgetPrefMap.put("21", R.raw.code21);
		returnWidgetPrefMap.put("22", R.raw.code22);
		returnWidgetPrefMap.put("23", R.raw.code23);
		returnWidgetPrefMap.put("24", R.raw.code24);
		returnWidgetPrefMap.put("25", R.raw.code25);
		returnWidgetPrefMap.put("26", R.raw.code26);
		returnWidgetPrefMap.put("27", R.raw.code27);
		returnWidgetPrefMap.put("28", R.raw.code28);
		returnWidgetPrefMap.put("29", R.raw.code29);
		returnWidgetPrefMap.put("30", R.raw.code30);

		returnWidgetPrefMap.put("31", R.raw.code31);
		returnWidgetPrefMap.put("32", R.raw.code32);
		returnWidgetPrefMap.put("33", R.raw.code33);
		returnWidgetPrefMap.put("34", R.raw.code34);
		returnWidgetPrefMap.put("35", R.raw.code35);
		returnWidgetPrefMap.put("36", R.raw.code36);
		returnWidgetPrefMap.put("37", R.raw.code37);
		returnWidgetPrefMap.put("38", R.raw.code38);
		returnWidgetPrefMap.put("39", R.raw.code39);
		returnWidgetPrefMap.put("40", R.raw.code40);

		returnWidgetPrefMap.put("41", R.raw.code41);
		returnWidgetPrefMap.put("42", R.raw.code42);
		returnWidgetPrefMap.put("43", R.raw.code43);
		returnWidgetPrefMap.put("44", R.raw.code44);
		returnWidgetPrefMap.put("45", R.raw.code45);
		returnWidgetPrefMap.put("46", R.raw.code46);
		returnWidgetPrefMap.put("47", R.raw.code47);

		return returnWidgetPrefMap;
	}
}
