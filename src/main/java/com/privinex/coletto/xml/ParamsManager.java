/*
 * Reads single values from the "params" group of parsed ColettoXmlData.
 */
package com.privinex.coletto.xml;

public class ParamsManager {
	ColettoXmlData xmlData = null;

	public ParamsManager(ColettoXmlData params) {
		this.xmlData = params;
	}
	
	/* レビュー表示ステータスの取得 */
	public String getConfirmReviewStatus() {
		String retval = null;
		
		try {
			retval = xmlData.getInfo("params").get("confirm_review");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (retval == null) ? "" : retval;
	}

	/* コレットの素本棚向け「プレゼントボックス」の新着マークスイッチ */
	public String updatePresentBoxNewMark() {
		String retval = null;
		
		try {
			retval = xmlData.getInfo("params").get("update_present_box");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The present box mark defaults to "0", not "", when the value is absent.
		return (retval == null) ? "0" : retval;
	}

	public String getValue(String key) {
		String retval = "";
		
		try {
			// No default is applied here: an absent key returns null, and "" is left only when the
			// lookup throws.
			retval = xmlData.getInfo("params").get(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return retval;
	}
}
