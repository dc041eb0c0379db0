/*
 * Reads the quit dialog type from parsed ColettoXmlData, giving an empty string when it is missing
 * or the lookup throws.
 */
package com.privinex.coletto.xml;

public class QuitDialogManager {
	ColettoXmlData xmlData = null;

	public QuitDialogManager(ColettoXmlData quit_dialog) {
		xmlData = quit_dialog;
	}

	
	public String getQuitDialogType() {
		String retval = null;
		
		try {
			retval = xmlData.getInfo("quit_dialog").get("quit_dialog_type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (retval == null) ? "" : retval;
	}

	
}
