/*
 * Frees memory by clearing the two image caches and then asking the VM to run finalizers and a
 * garbage collection.
 */
package com.privinex.coletto.utils;

import com.privinex.coletto.list.ImageCache;

public class MemoryUtil {
	public static void tryClearMemory() {
		clearImageCache();
		runGC();
	}
	
	/**
	 * Passing false skips the cache clearing and only asks for the collection.
	 */
	public static void tryClearMemory(boolean isClearChache) {
		if (isClearChache) {
			clearImageCache();
		}
		runGC();
	}

	private static void runGC() {
		System.runFinalization();
		System.gc();
	}
	
	private static void clearImageCache() {
		ImageCache.clear();
		PictureCacheUtil.clear();	
	}
}
