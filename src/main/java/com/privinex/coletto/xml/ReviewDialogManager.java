/*
 * Reads the review dialog type from parsed ColettoXmlData; missing values and lookup errors give
 * an empty string.
 */
package com.privinex.coletto.xml;

public class ReviewDialogManager {
	ColettoXmlData xmlData = null;

	public ReviewDialogManager(ColettoXmlData review_dialog) {
		xmlData = review_dialog;
	}

	
	public String getReviewDialogType() {
		String retval = null;
		
		try {
			retval = xmlData.getInfo("review_dialog").get("review_dialog_type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (retval == null) ? "" : retval;
	}

	
}
