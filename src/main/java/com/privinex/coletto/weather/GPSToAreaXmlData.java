/*
 * Reads a pull-parser response into a map. It walks every event and, for each start tag named
 * areaCode or name, stores that element's text, so a later tag with the same name replaces an
 * earlier one. Any exception is printed, and the values gathered up to that point are still
 * returned. The getters return "-1" or an empty string when a key is missing.
 */
package com.privinex.coletto.weather;

import com.cf.common.android.XmlData;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class GPSToAreaXmlData extends XmlData {
	public final String areaCodeKey = "areaCode";
	public final String nameKey = "name";

	public GPSToAreaXmlData(XmlPullParser p) {
		super(p);
	}

	@Override
	protected Map<String, Object> parseData(XmlPullParser p) {
		Map<String, Object> ret = new HashMap<String, Object>();

		try {
			int event = p.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {

				if (event == XmlPullParser.START_TAG) {
					String name = p.getName();
					if (event == XmlPullParser.START_TAG
							&& areaCodeKey.equals(name)) {
						// nextText leaves the parser on the matching end tag, so the p.next() call
						// below moves past that tag.
						ret.put(areaCodeKey, p.nextText());
					}
					if (event == XmlPullParser.START_TAG
							&& nameKey.equals(name)) {
						ret.put(nameKey, p.nextText());
					}
				} else if (event == XmlPullParser.END_TAG) {
					String name = p.getName();
				} else if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
				event = p.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the stored areaCode text, or "-1" when no areaCode tag was read.
	 */
	public String getJisCode() {
		return getData().containsKey(areaCodeKey) ? (String) getData().get(
				areaCodeKey) : "-1";
	}

	public String getName() {
		return getData().containsKey(nameKey) ? (String) getData().get(nameKey)
				: "";
	}
}
