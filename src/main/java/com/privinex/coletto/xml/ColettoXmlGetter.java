/*
 * Singleton that fetches the information XML through XmlGetterFromWeb and parses it into
 * ColettoXmlData. setHttpUrl must run before getXmlData, since getHttpUrl and getFileName return
 * the fields it sets.
 */
package com.privinex.coletto.xml;

import android.content.Context;

import com.cf.common.android.XmlData;
import com.cf.common.android.XmlGetterFromWeb;

import org.xmlpull.v1.XmlPullParser;

public class ColettoXmlGetter extends XmlGetterFromWeb {

	private static ColettoXmlGetter instance = null;
	private Context context;
	private String httpUrl;
	private String fileName;
	
	
	private ColettoXmlGetter(Context context) {
		this.context = context;
	}
	
	/**
	 * Only the first call's context is stored; later calls return that instance whatever context
	 * they pass.
	 */
	public static ColettoXmlGetter getInstance(Context context) {
		ColettoXmlGetter retval = null;
		
		if(instance != null)
			retval = instance;
		else {
			instance = new ColettoXmlGetter(context);
			retval = instance;
		}
		
		return retval;
	}
	
	@Override
	protected XmlData parseXmlData(XmlPullParser parser) {
		return new ColettoXmlData(parser);
	}

	public void getXmlData(XmlGetterFromWeb.XmlDataReceiver receiver) {
		super.getXmlDataAsync(context, receiver, true);
	}

	
	public void setHttpUrl(String host, String dir, String fileName) {
		this.httpUrl = host + dir + fileName;
		this.fileName = fileName;
	}
	
	@Override
	protected String getHttpUrl() {
		return httpUrl;
	}

	@Override
	protected String getFileName() {
		return fileName;
	}

	
}
