/*
 * Keeps a static map from diary ID to bitmap, with a list recording keys in insertion order for
 * eviction. get returns null for missing IDs and for evicted ones.
 */
package com.privinex.coletto.list;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageCache {
	private static HashMap<Long, Bitmap> bitmapCache = new HashMap<Long, Bitmap>();
	private static ArrayList<Long> cachedKeys = new ArrayList<Long>();
	
	public static Bitmap get(long diaryId) {
		if(bitmapCache.containsKey(diaryId))
			return bitmapCache.get(diaryId);
		else
			return null;
	}
	public static void set(long diaryId, Bitmap bitmap) {
		bitmapCache.put(diaryId, bitmap);
		cachedKeys.add(diaryId);
		// Eviction nulls the value but keeps the map key, so the size stays at 50 or more; from
		// then on each set nulls the key at index size-50, e.g. the 50th set drops index 0, the
		// oldest listed.
		if(bitmapCache.size() >= 50) {
			int removeIndex = cachedKeys.size() - 50;
			long removeDiaryId = cachedKeys.get(removeIndex);
			bitmapCache.put(removeDiaryId, null);
			cachedKeys.remove(removeIndex);
		}
	}
	public static void clear() {
		bitmapCache = null;
		bitmapCache = new HashMap<Long, Bitmap>();
	}
}
