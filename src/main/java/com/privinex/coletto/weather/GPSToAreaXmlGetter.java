/*
 * Lazily created single instance that fetches XML from the URL given to setPath, caches it in
 * "gpsarea.xml" and parses it into GPSToAreaXmlData. setPath must be called before getCatXml,
 * because getHttpUrl returns path, which starts out empty. getCatXml wraps the caller's receiver
 * in CatXmlDataReceiver. That class forwards save and HTTP errors directly and checks parsed data
 * before passing it on.
 */
package com.privinex.coletto.weather;

import android.content.Context;

import com.cf.common.android.XmlData;
import com.cf.common.android.XmlGetterFromWeb;

import org.xmlpull.v1.XmlPullParser;

/** HTTPサーバーからCatのXMLを取得する */
public class GPSToAreaXmlGetter extends XmlGetterFromWeb {
	private static GPSToAreaXmlGetter instance  = null;
	private String path = "";

	/** CatのXMLの取得処理が完了し、返ってきたときのコールバックが呼ばれる */
	public interface CatXmlReceiver {
		public void onParseData(GPSToAreaXmlData data);
		public void onParseDataError();
		public void onSaveDataError();
		public void onGetDataError(int httpStatus);
	}

	/** Singleton */
	public static GPSToAreaXmlGetter getInstance() {
		// Created on first use; later calls return the same object, which keeps the last path set.
		if (instance == null) {
			instance = new GPSToAreaXmlGetter();
		}
		return instance;
	}

	/** コンストラクタ */
	private GPSToAreaXmlGetter(){
        }

	/** 設定値を参照してCAT XMLのURLを返す */
	@Override
	protected String getHttpUrl() {
		return path;
	}
	/** xmlデータをキャッシュするファイル名を返す */
	@Override
	protected String getFileName() {
		return xmlFileName;
	}
	/**
	 * XMLをパースする
	 */
	@Override
	protected XmlData parseXmlData(XmlPullParser p) {
		return new GPSToAreaXmlData(p);
	}

	/** XML取得結果をCatXmlReceiverへ渡す */
	private class CatXmlDataReceiver implements XmlDataReceiver {
		private CatXmlReceiver receiver = null;

		public CatXmlDataReceiver(Context context, CatXmlReceiver receiver){
			this.receiver = receiver;
		}

		@Override
		public void onSaveDataError() {
			receiver.onSaveDataError();
		}

		@Override
		public void onGetDataError(int httpStatus) {
			receiver.onGetDataError(httpStatus);
		}

		@Override
		public void onParseData(XmlData data) {
			// A null from parsing passes this cast and is then caught by the check below.
			GPSToAreaXmlData catData = (GPSToAreaXmlData)data;

			if (catData == null || catData.getData() == null){
				onParseDataError();
				return;
			}

			// A NullPointerException thrown by the receiver's own handler is reported back to it
			// as a parse error instead of propagating.
			try {
				receiver.onParseData(catData);
			}catch(NullPointerException e){
				e.printStackTrace();
				onParseDataError();
			}
		}

		@Override
		public void onParseDataError() {
			receiver.onParseDataError();
		}
	}

	/** xmlデータをキャッシュするファイル名 */
	private final String xmlFileName = "gpsarea.xml";
	/** HTTPサーバーからCatのXMLを取得する */
	public void getCatXml(Context context, CatXmlReceiver receiver, boolean updateCash){
		// updateCash is passed to the base class unchanged.
		getXmlDataAsync(
				context,
				new CatXmlDataReceiver(context, receiver),
				updateCash);
	}
	
	/** 取得するURLを登録する */
	public void setPath(String url){
		path = url;
	}
}
