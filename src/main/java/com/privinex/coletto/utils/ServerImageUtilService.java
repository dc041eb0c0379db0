/*
 * Downloads the banner and cpi images from a server in a background IntentService and stores them
 * as PNG files in the app's files directory, where getImageFromLocal reads them back. init
 * decides, at most once per calendar day, whether to start the service with action 100, which
 * fetches both images; it compares a stored Unix time in seconds with today. Actions 1 and 2 fetch
 * one image each. The server path includes a language directory but the saved path does not, so
 * each download replaces the previous file whatever the locale.
 */
package com.privinex.coletto.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.cf.common.android.HttpConn;
import com.privinex.coletto.LocaleUtil;
import com.privinex.coletto.PrefUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

/**
 * サーバ上の画像を取得・保存するサービスです。
 * 開始の指示にはServerImageUtilService#initメソッドを主に使用します。
 */
public class ServerImageUtilService extends IntentService {

	public ServerImageUtilService() {
		// The system needs a no-argument constructor to create the service; the string passed on
		// names the IntentService worker thread.
		this("ServerImageUtilService");
	}

	public ServerImageUtilService(String name) {
		super(name);
	}

	private final String imageRootPath = "/assets/img/";
	private final String bannerDirName = "setting_banner/";
	private final String cpiDirName = "setting_cpi/";

	private final String japaneseDirName = "jp/";
	private final String englishDirName = "en/";
	private final String koreanDirName = "ko/";
	private final String chineseDirName = "cn/";
	private final String taiwaneseDirName = "tw/";

	/**
	 * 言語に応じたディレクトリパスを取得する
	 * @return 言語ごとのスラッシュを含んだディレクトリ名
	 */
	private String getLangDirPath(){
		String langDir = "";
		// Checks run in order, so the traditional Chinese check is reached only when isChinese is
		// false; any locale that matches none of them uses en/.
		if(LocaleUtil.isJapanese()) {
			langDir = japaneseDirName;
		} else if(LocaleUtil.isKorean()) {
		    		langDir = koreanDirName;
		} else if(LocaleUtil.isChinese()) {
		    		langDir = chineseDirName;
		} else if(LocaleUtil.isChineseTraditional()) {
		    		langDir = taiwaneseDirName;
		} else {
			langDir = englishDirName;
		}
		return langDir;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// onHandleIntent runs on the IntentService worker thread, so the blocking HTTP call stays
		// off the main thread; getInt gives 0 when actionType is missing, and 0 matches no case.
		Bundle extras = intent.getExtras();
		if(extras == null) {
			return;
		}

		int actionType = extras.getInt("actionType");

		switch (actionType) {

		case 100:	// すべて
			getImageSettingsBanner();
			getImageCpi();
			break;

		case 1: 	// 設定タブ用バナー
			getImageSettingsBanner();
			break;

		case 2:	// 共通CPI
			getImageCpi();
			break;

		}
	}

	/**
	 * 設定タブ用のバナー画像を取得する
	 */
	private void getImageSettingsBanner() {
		String fileName = "homee_banner.png";
		String serverImagePath =
				getServerImagePath(bannerDirName, fileName);

		String saveDirPath = "image";

		// 言語ディレクトリは参照先にのみ付けるため、保存先には付けない

		saveImageFromServer(serverImagePath, saveDirPath, fileName);
	}

	/**
	 * 共通CPIの画像を取得する
	 */
	private void getImageCpi() {
		String fileName = "homee_cpi.png";
		String serverImagePath =
				getServerImagePath(cpiDirName, fileName);

		// 言語ディレクトリは参照先にのみ付けるため、保存先には付けない
		String saveDirPath = "image";

		saveImageFromServer(serverImagePath, saveDirPath, fileName);
	}

	/**
	 * サーバから画像データを取得保存する
	 * @param requestUrl 取得対象ファイルのフルパス
	 * @param saveDirPath 保存先ディレクトリ
	 * @param saveFileName 保存ファイル名
	 */
	private void saveImageFromServer(String requestUrl, String saveDirPath, String saveFileName){
		try {
			// Any exception from the request, decoding or writing is caught and printed, and the
			// method returns without retrying.
			HttpConn.HttpConnResponse res =
					HttpConn.getInstance().requestSync("GET", requestUrl, false);
			if(res != null) {

				InputStream is = res.getInputStream();
				if(is != null) {

					// 保存先ディレクトリが存在しない場合、作成する
					File dir = new File(getFilesDir(), saveDirPath);
					if(!dir.exists()) {
						dir.mkdirs();
					}

					// Decoding happens before the output file is opened, so a response that is not
					// an image leaves an earlier saved file untouched.
					Bitmap bmp = BitmapFactory.decodeStream(is);
					if(bmp == null) {
						return;
					}
					FileOutputStream fos =
							new FileOutputStream(new File(dir, saveFileName));

					// The image is re-encoded as PNG; PNG is lossless, so the quality value of 100
					// is ignored.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * ローカルからimageを取得する。
	 * @param context
	 * @param dir ディレクトリ
	 * @param fileName ファイル名
	 * @return 取得した画像 取得できない場合はnull
	 */
	public static Bitmap getImageFromLocal(Context context, String dir, String fileName) {
		Bitmap settingsBanner = null;
		try {
			// Reads files/dir/fileName; decodeFile returns null when the file is missing or cannot
			// be decoded, so callers must handle null.
			settingsBanner = BitmapFactory.decodeFile(context.getFilesDir() + "/"
					+ dir + "/" + fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return settingsBanner;
	}

    /**
     * 日付が変わっていた場合、サーバから画像を取得します。
     * activateFromPushがtrueの場合は何もしません。
     * @param context Context
     * @param activateFromPush プッシュからの起動か
     */
    public static void init(Context context, boolean activateFromPush) {

    	// Stays false when the app was started from a push, so no fetch happens then.
    	boolean inSync = false;

    	if(!activateFromPush) {
    		// 同日の場合は何もしない

    		PrefUtil p = new PrefUtil(context.getApplicationContext());
    	  	long lastUpdateUnix = p.loadLong("server_image_last_update", 0);
    	  	// The value is stored in seconds, so it is scaled to milliseconds; the default 0 is
    	  	// the epoch, never today, so the first call fetches.
    	  	long lastUpdateMillis = lastUpdateUnix * 1000;

    	  	Calendar today = Calendar.getInstance();
    	  	if(!DateUtil.isSameDate(today, DateUtil.getCalendar(lastUpdateMillis))) {
    	  		// The new date is saved before the service starts, so a failed download is not
    	  		// retried until the next day.
    	  		inSync = true;
				// 最終アップデート日時を保存する
    	  		p.save("server_image_last_update", today.getTimeInMillis() / 1000);
    	  	}

    	}

		if(inSync) {
	  		getImageFromServer(context);
		}

    }

	/**
	 * 画像データをサーバーから取得するサービスを開始する。
	 * @param context
	 */
    private static void getImageFromServer(Context context) {

				Intent intent = new Intent(context.getApplicationContext(), ServerImageUtilService.class);
				// Action 100 tells onHandleIntent to fetch both images.
				intent.putExtra("actionType", 100);
				context.getApplicationContext().startService(intent);
    }

	/**
	 * url用画像パスを取得
	 * @param urlPathSuffix { String } URL用画像パス
	 * @param srcFileName { String } ソースファイル名
	 * @return { String } サーバー画像パス
	 */
    private String getServerImagePath(String urlPathSuffix, String srcFileName) {
    	String serverImagePath = getLangDirPath();
    	// The URL is host, /assets/img/, the kind directory, the language directory and the file
    	// name; for Japanese the banner becomes host/assets/img/setting_banner/jp/ followed by the
    	// file name.
    	return Defines.getServerHostName(null) + imageRootPath + urlPathSuffix +  serverImagePath + srcFileName;
	}

}
