/*
 * Reads values from the "powerconnectflg" group of parsed ColettoXmlData, returning "" for
 * anything missing.
 */
package com.privinex.coletto.xml;

import java.util.HashMap;

public class PowerConnectInfoManager {
	ColettoXmlData xmlData = null;
	HashMap<String, String>cachedInfo = null;

	public PowerConnectInfoManager(ColettoXmlData powerConnectFlg) {
		xmlData = powerConnectFlg;
	}
	
	public String  getRequestInfo(String keyName) {
		String retval = null;
		
		try {
			if(cachedInfo == null) {
				// The group is fetched once and reused; since getInfo never returns null, an empty
				// group is cached too.
				cachedInfo = xmlData.getInfo("powerconnectflg");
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
