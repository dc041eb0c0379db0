/*
 * Static helpers that query the device's external image store through the ContentResolver. The
 * list-style queries keep only JPEG paths and drop paths that ImageDao marks as hidden, with
 * results newest first by DATE_TAKEN. getSingleImageDateCal, getOrientation and fileUri2contentUri
 * instead look up a single path.
 */
package com.privinex.coletto.images;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.privinex.coletto.db.ImageDao;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.StrUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MediaManager {

	/**
	 * 特定の画像の撮影日時をミリ秒で返す（見つからなければ-1）
	 */
	public static long getSingleImageDateCal(Context context, String imagePath) {

		// Matches rows whose DATA column equals imagePath exactly, with the path passed as a bound
		// argument.
		String selection = MediaStore.Images.Media.DATA;
		selection += " = ? ";

		String[] selectionArgs = { imagePath };
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.DATE_TAKEN },
				selection, selectionArgs, null);

		long date = -1;

		// -1 is returned both for a null cursor and for no matching row.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			date = cursor.getLong(cursor
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN));
			cursor.close();
		}
		return date;
	}

	/**
	 * 最近の順にしたすべての画像のファイルパスリストを返す
	 * 
	 * @return List<String> ストリング一覧
	 */
	@SuppressWarnings("deprecation")
	public static List<String> getAllImageList(Context context) {

		List<String> imageUrlList = new ArrayList<String>();

		ContentResolver resolver = context.getContentResolver();
		// Only the DATA column is requested; sorting by DATE_TAKEN DESC puts the newest photo
		// first.
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Images.ImageColumns.DATA },
				null,
				null,
				MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

		String imagePath;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				imagePath = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				// Non-JPEG paths are dropped here and hidden ones afterwards in
				// removeHiddenImages. The query order is kept throughout.
				if (StrUtils.isJpeg(imagePath)) {
					imageUrlList.add(imagePath);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		List<String> newImageUrlList = removeHiddenImages(context, imageUrlList);
		return newImageUrlList;
	}

	/**
	 * すべての画像データを返す
	 */
	public static List<ImageData> getAllPictureData(Context context){
		List<ImageData> data = new ArrayList<ImageData>();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null,
				null,
				null,
				MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
		String imagePath;
		if(cursor != null && cursor.getCount() > 0) {
			// One ImageDao is reused for the hidden check on every row.
			ImageDao imDao = new ImageDao(context);
			cursor.moveToFirst();
			for (int i = 0 ; i < cursor.getCount() ; i++) {
				imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				if (StrUtils.isJpeg(imagePath) && !imDao.isImageHidden(imagePath)) {
					long dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN));
					// Stored next to the capture time so that ImageData.isTakenOnTheDay can match
					// photos by day with a single equality test.
					long firstOfDayMillis = DateUtil.getFirstOfDayMillisecond(DateUtil.getCalendar(dateTaken));
					data.add(new ImageData(dateTaken, firstOfDayMillis, imagePath));
				}
				cursor.moveToNext();
			}
		}
		if(cursor != null) {
			cursor.close();
		}
		return data;
	}
	
	/**
	 * 写真が利用可能かを返す
	 */
	public static boolean isImageAvailable(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null,
				null,
				null,
				MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
		String imagePath;
		if(cursor != null && cursor.getCount() > 0) {
			ImageDao imDao = new ImageDao(context);
			cursor.moveToFirst();
			// Stops at the first JPEG that is not hidden, so the cost grows with the number of
			// newer photos that are non-JPEG or hidden.
			do {
				imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				if(StrUtils.isJpeg(imagePath) && !imDao.isImageHidden(imagePath)) {
					// 1枚でも写真があればtrue
					cursor.close();
					return true;
				}
			} while (cursor.moveToNext());
		}
		if(cursor != null) {
			cursor.close();
		}
		return false;
	}
	
	/**
	 * リスト表示用の画像をとってくる
	 */
	public static String getListCalImagePath(Context context, Calendar cal) {
		ImageDao imDao = new ImageDao(context);
		String favoriteHidePath = imDao.getFavoriteImagePath(cal);
		// cal.getTime() becomes the start of the one-day window in getLatestImage, so cal should
		// hold the first moment of the day. A later time of day shifts the window into the next
		// day.
		if(favoriteHidePath == null || favoriteHidePath.length() <= 0) {
			// お気に入り画像がなければその日の最新画像
			return MediaManager.getLatestImage(context, cal.getTime());
		} else {
			return favoriteHidePath;
		}
	}
	
	
	/**
	 * 指定日の最新画像を取得（非表示に設定された画像は除く）
	 */
	@SuppressWarnings("deprecation")
	private static String getLatestImage(Context context, Date date){
		ContentResolver resolver = context.getContentResolver();
		StringBuilder selectionBuilder = new StringBuilder();
		selectionBuilder.append(MediaStore.Images.ImageColumns.DATE_TAKEN)
				.append(" >= ? and ");
		selectionBuilder.append(MediaStore.Images.ImageColumns.DATE_TAKEN)
				.append(" < ?");

		String selection = selectionBuilder.toString();

		Calendar nextCal = Calendar.getInstance();
		nextCal.setTimeInMillis(date.getTime());
		// The window is [date, date + 1 day): from midnight of one day up to, but not including,
		// midnight of the next. Calendar.add with DATE keeps the local clock time across a
		// daylight-saving change, so the window is one calendar day rather than exactly 86,400,000
		// ms.
		nextCal.add(Calendar.DATE, 1);

		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null,
				selection,
				new String[] {String.valueOf(date.getTime()), String.valueOf(nextCal.getTimeInMillis())},
				MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

		// Starts empty and is reset to empty after each rejected row, so an empty string is
		// returned when no row in the window qualifies.
		String imagePath = "";
		if (cursor != null && cursor.getCount() > 0) {
			ImageDao imDao = new ImageDao(context);
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				if (StrUtils.checkStr(imagePath) && StrUtils.isJpeg(imagePath) && !imDao.isImageHidden(imagePath)) {
					// 最新の1枚をリターンする
					break;
				} else {
					imagePath = "";
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return imagePath;
	}

	/**
	 * Reads the first row whose path equals imagePath. With no row or a null cursor, the returned
	 * MediaInfo keeps orientation and id at 0.
	 */
	public final static MediaInfo getOrientation(Context context, String imagePath) {
		MediaInfo mediaInfo = new MediaInfo();

		StringBuilder selection = new StringBuilder();
		selection.append(MediaStore.Images.ImageColumns.DATA).append(" = ?");
		String selectionStr = selection.toString();

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selectionStr, new String[] { imagePath },
			MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

		if(cursor != null) {
			if(cursor.moveToFirst()) {
				mediaInfo.orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));	
				mediaInfo.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			}
			cursor.close();
		}
		return mediaInfo;
	}

	/**
	 * 取得したイメージ一覧から隠しイメージを除外する
	 */
	private static List<String> removeHiddenImages(Context c, List<String> allImageUrlList) {
		if (allImageUrlList != null) {
			ImageDao imDao = new ImageDao(c);
			// Removing an element shifts the next one into index i, so i steps back to check that
			// slot again. For example, with [a, b] and a hidden, a is removed, b moves to 0 and is
			// checked next. The list passed in is changed in place and returned as the same
			// object.
			for (int i = 0; i < allImageUrlList.size(); i++) {
				if (imDao.isImageHidden(allImageUrlList.get(i))) {
					allImageUrlList.remove(i);
					// 削除で詰まった次の要素も確認する
					i--;
				}
			}
		}
		return allImageUrlList;
	}

	/**
	 * ファイルURIからコンテンツURIに変換
	 */
	@SuppressWarnings("deprecation")
	public static Uri fileUri2contentUri(Context context, String fileUri) {
		Uri cUri = null;
		// Null or empty input returns null without running a query.
		if (fileUri != null && fileUri.length() > 0) {
            fileUri = StrUtils.getEscapeSQLString(fileUri);
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		        String[] columns = { MediaStore.Images.Media._ID };
		        // The escaped path is used as a LIKE pattern. The _ID of the first matching row is
		        // appended to the external images URI.
		        String where = MediaStore.Images.Media.DATA + " LIKE ?";
		        String[] args = { fileUri };
		        ContentResolver contentResolver = context.getContentResolver();
		        // Any exception in the lookup, including one raised when no row matches or the
		        // cursor is null, is swallowed and cUri stays null.
		        try {
			        Cursor c = contentResolver.query(uri, columns, where, args, null);
			          c.moveToFirst();
			          long id = c.getLong(c.getColumnIndex(columns[0]));
			          c.close();
			          // ID置換   fileUri:/mnt/sdcard/DCIM/Camera/~.jpg || [content://media/external/images/media]/[index(id)]
			          cUri = Uri.parse(uri.toString() + "/" + id);
		        } catch (Exception e) {
				}
		}
		return cUri;
	}
}
