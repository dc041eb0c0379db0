/*
 * Reads values by key from the "request_info" group of parsed ColettoXmlData, returning "" when a
 * value is missing.
 */
package com.privinex.coletto.xml;

import java.util.HashMap;

public class RequestInfoManager {
	ColettoXmlData xmlData = null;
	HashMap<String, String>cachedInfo = null;

	public RequestInfoManager(ColettoXmlData requestInfo) {
		xmlData = requestInfo;
	}
	
	public String  getRequestInfo(String keyName) {
		String retval = null;
		
		try {
			if(cachedInfo == null) {
				// Looked up on the first call and kept in cachedInfo for later calls.
				cachedInfo = xmlData.getInfo("request_info");
			}
			
			if(cachedInfo != null) {
				retval = cachedInfo.get(keyName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (retval == null) ? "" : retval;
	}
}
