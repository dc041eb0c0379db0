/*
 * Keeps bitmaps in one static list keyed by file path, shared by every caller in the process. Each
 * lookup scans the list in order and compares paths with equals. add ignores a path that is
 * already present, so entries added through it have distinct paths, and remove deletes the first
 * entry that matches.
 */
package com.privinex.coletto.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 *  画像キャッシュクラス
 */
public class PictureCacheUtil {
	/**
	 * Nothing shown here limits its size; entries leave only through remove or clear.
	 */
	private static CacheList<CacheData> cache = new CacheList<CacheData>();

	// 画像取得
	public static Bitmap get(String path){
		Bitmap ret = null;
		// containsPath rejects a null or empty path first, so getBitmap is reached only with a
		// non-empty path; a missing path yields null.
		if(cache.containsPath(path)){
			ret = cache.getBitmap(path);
		}
		return ret;
	}

	// 画像キャッシュの有無判定
	public static boolean isCacheAvailable(String path){
		return cache.containsPath(path);
	}

	// 画像キャッシュ追加
	public static void add(String path, Bitmap bitmap, long timeMillis, long currentShownTimeMillis){
		// An existing entry wins, so a second add for the same path keeps the first bitmap and
		// does not replace it.
		if(!cache.containsPath(path)){
			cache.add(new CacheData(path, bitmap, timeMillis));
		}
	}

	// 画像キャッシュ削除
	public static void remove(String path){
		if(cache.containsPath(path)){
			cache.remove(path);
		}
	}

	// 画像キャッシュクリア
	public static void clear(){
		cache.clear();
	}

	// ArrayList継承
	private static class CacheList<T> extends ArrayList<T> {
		// 指定のパスを検索
		public boolean containsPath(String path){
			boolean ret = false;
			// A null or empty path never matches any entry.
			if(path == null || path.length() <= 0){
				return false;
			}

			try {
				for(int i = 0 ; i < size() ; i++){
					// The cast is needed because the list is generic; any exception during the
					// scan is printed and the result found so far is returned.
					ret = path.equals(((CacheData)get(i)).getPath());
					if(ret){
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		// 指定のインデックス
		public int getIndex(String path){
			try {
				for(int i = 0 ; i < size() ; i++){
					if(path.equals(((CacheData)get(i)).getPath())){
						return i;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// -1 means no match, and remove(String) treats that as nothing to delete.
			return -1;
		}

		// 画像取得
		public Bitmap getBitmap(String path){
			int i;
			if(path == null || path.length() > 0){
				for(i = 0 ; i < size() ; i++){
					if(path.equals(((CacheData)get(i)).getPath())){
						return ((CacheData)get(i)).bitmap;
					}
				}
				return null;
			}

			return null;
		}

		// 画像キャッシュ削除
		public boolean remove(String path){
			boolean ret = false;
			int idx = getIndex(path);

			if(idx >= 0){
				// Because idx is an int, this resolves to ArrayList.remove(int) and not back to
				// remove(String).
				remove(idx);
				ret = true;
			}
			return ret;
		}
	}

	// 画像キャッシュ
	private static class CacheData {
		final String path;
		final Bitmap bitmap;
		final long timeMillis;

		public CacheData(String path, Bitmap bitmap, long timeMillis) {
			super();
			this.path = path;
			this.bitmap = bitmap;
			this.timeMillis = timeMillis;
		}

		public String getPath() {
			return path;
		}

	}
}
