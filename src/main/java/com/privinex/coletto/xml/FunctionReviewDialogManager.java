/*
 * Reads the function review dialog type from parsed ColettoXmlData, returning an empty string when
 * the value is missing or the lookup throws.
 */
package com.privinex.coletto.xml;

public class FunctionReviewDialogManager {
	ColettoXmlData xmlData = null;

	public FunctionReviewDialogManager(ColettoXmlData function_review_dialog) {
		xmlData = function_review_dialog;
	}

	
	public String getReviewDialogType() {
		String retval = null;
		
		try {
			retval = xmlData.getInfo("function_review_dialog").get("function_review_dialog_type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (retval == null) ? "" : retval;
	}

	
}
