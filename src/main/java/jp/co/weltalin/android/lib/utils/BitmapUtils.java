/*
 * Decodes bitmaps from files and resources through BitmapFactory. Each overload leads into one of
 * two methods that return null instead of throwing when decoding fails or memory runs out.
 */
package jp.co.weltalin.android.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtils {
	
	private static final String logTag = BitmapUtils.class.getSimpleName();
	
	/**
	 * ファイルからBitmapを作成します。
	 * @param file
	 * @return Bitmap
	 */
	public static final Bitmap decodeFile(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, so a 1000x1000 image needs
		// about 2 MB rather than 4 MB, but it has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = decodeFile(file, options);
		return bitmap;
	}
	
	/**
	 * ファイルからBitmapを設定付きで作成します。
	 * @param file
	 * @param options
	 * @return Bitmap
	 */
	public static final Bitmap decodeFile(File file, BitmapFactory.Options options) {
		return decodeFile(file.getAbsolutePath(), options);
	}
	
	/**
	 * ファイルからBitmapを作成します。
	 * @param filename
	 * @param options
	 * @return Bitmap
	 */
	public static final Bitmap decodeFile(String filename, BitmapFactory.Options options) {
		
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(filename, options);
		} catch(OutOfMemoryError e) {
			// After an OutOfMemoryError a collection is requested and null is returned; the decode
			// is not retried.
			System.gc();
		} catch(Exception e) {
			
		}
		return bitmap;
	}
	
	/**
	 * リソースからBitmapの呼び出す
	 * @param context
	 * @param id 呼び出したいリソースID
	 * @param options
	 * @return
	 */
	public static final Bitmap decodeResource(Context context, int id, BitmapFactory.Options options) {
		
		Resources resouce = context.getResources();

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(resouce, id ,options);
		} catch(OutOfMemoryError e) {
			System.gc();
		} catch(Exception e) {
			
		}
		return bitmap;
	}
	
	public static final Bitmap getResource(Context context, int id) {
		// Null options mean BitmapFactory's defaults.
		return decodeResource(context, id, null);
	}
	
}
