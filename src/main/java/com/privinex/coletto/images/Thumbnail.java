/*
 * Builds thumbnail and full-screen bitmaps from image and video paths, decoding them by the
 * strategy picked at construction. create dispatches on decType: it pulls video thumbnails from
 * the MediaStore or from ThumbnailUtils, decodes images itself through createThumbnail, or fits a
 * whole image to the screen through createFSImage. Image decodes run in two passes. The first
 * reads only the header to choose a sample size, and the second decodes, then cropRotate crops,
 * scales and rotates the result. When decoding fails or runs out of memory, the code clears memory
 * and falls back to the MediaStore's stored thumbnail, which it rotates by the orientation from
 * MediaManager.
 */
package com.privinex.coletto.images;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.privinex.coletto.utils.MemoryUtil;

/**
 * Holds one decode strategy and one set of target sizes per instance, so callers needing different
 * sizes or strategies create separate instances.
 */
public final class Thumbnail {
	private Context context;
	private THUMB_DEC_TYPE decType;
	/**
	 * Edge length in pixels for square thumbnails; only the THUMB_SHAPE_SQUARE paths read it.
	 */
	private int thumbSize = 150;
	/**
	 * Screen-sized targets used by ORIGINAL_RATIO and createFSImage; the three-int constructor
	 * leaves them at zero.
	 */
	private int dstWidth = 0;
	private int dstHeight = 0;
	private int statusHeight = 0;
	
	
	/**
	 * Selects the branch taken in create; create has no case for THUMB_NATIVE_DEC, so such an
	 * instance always returns null.
	 */
	public static enum THUMB_DEC_TYPE {
		THUMB_MEDIA_DEC,
		THUMB_SELF_DEC,
		THUMB_FS_IMG,
		THUMB_NATIVE_DEC,
		THUMB_MOVIE,
	};
	
	public static enum THUMB_SHAPE_TYPE {
		THUMB_SHAPE_SQUARE,
		THUMB_SHAPE_ORIGINAL_RATIO,
	};
	
	/**
	 * For square thumbnails, with dstWidth and dstHeight left at zero; ORIGINAL_RATIO decodes in
	 * createThumbnail divide by these, so they need the other constructor.
	 */
	public Thumbnail(THUMB_DEC_TYPE dec_type, Context appContext, int thumb_size) {
		this.context = appContext;
		this.decType = dec_type;
		thumbSize = thumb_size;
	}
	
	/**
	 * For screen-fit output; statusbar is taken off height wherever the visible area is computed.
	 */
	public Thumbnail(THUMB_DEC_TYPE dec_type, Context appContext, int width, int height, int statusbar) {
		this.context = appContext;
		this.decType = dec_type;
		this.dstWidth = width;
		this.dstHeight = height;
		statusHeight = statusbar;
	}
	
	/**
	 * Returns null when no branch yields a bitmap, such as no matching MediaStore row, a failed
	 * decode or an unhandled type.
	 */
	public Bitmap create(String path, THUMB_SHAPE_TYPE shape_type) {
		Bitmap bitmap = null;
		
		switch (decType) {
		case THUMB_MEDIA_DEC:
			{
				ContentResolver contentResolver = this.context.getContentResolver();
				StringBuilder selection = new StringBuilder();
				// Matches the row whose stored file path equals the given path exactly, bound as a
				// parameter rather than concatenated.
				selection.append(MediaStore.Video.VideoColumns.DATA).append(" = ?");
				
				Cursor  cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,  
						null, selection.toString(), new String[] { path }, "datetaken DESC");
				if (cursor != null) {
					// Only the first row is used; with the sort above that is the newest capture
					// when several rows share the path.
					if (cursor.moveToFirst()) {
						long rowId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
						bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, 
								rowId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
						if (bitmap != null) {
							// Video thumbnails carry no orientation here, so only the crop and
							// scale apply.
							bitmap = cropRotate(bitmap ,0, shape_type);
						}
					}
					cursor.close();
				}
			}
			break;
			
		case THUMB_SELF_DEC:
			{
				// MediaManager supplies the EXIF-style rotation that createThumbnail later applies
				// to the decoded pixels.
				MediaInfo info = MediaManager.getOrientation(this.context, path);
				bitmap = createThumbnail(path, info.orientation, shape_type);
			}
			break;
		
		case THUMB_FS_IMG:
			bitmap = createFSImage(path);
			break;
			
		case THUMB_MOVIE:
			bitmap = ThumbnailUtils.createVideoThumbnail(path, 1);
			if (bitmap != null) {
				bitmap = cropRotate(bitmap, 0, shape_type);
			}
			break;
			
		default:
			break;
		}
		
		return bitmap;
	}
	
	/**
	 * Decodes a subsampled image, then crops, scales and rotates it with cropRotate; every failure
	 * path tries the MediaStore thumbnail instead, and null comes back only when that also fails.
	 */
	private Bitmap createThumbnail(String srcPath, int orientation, THUMB_SHAPE_TYPE shape_type) {
		Bitmap thumb = null;
		// 入力画像
		Bitmap img = null;
		// 入力画像(ヘッダのみ)
		BitmapFactory.Options option = new BitmapFactory.Options();
		
		// 入力画像を読み込こむ
		option.inJustDecodeBounds = true;
		
		// リサイズしたImageViewに合わせて、読み込む画像サイズを決める
		BitmapFactory.decodeFile(srcPath, option);			
		// After a bounds-only decode these hold the full image size; they stay non-positive if the
		// file cannot be read.
		int imgWidth = option.outWidth;
		int imgHeight = option.outHeight;
		
		// この段階で一旦、ヘッダを読み込んだので設定を戻す
		option.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel instead of four, which halves memory; purgeable and
		// unscaled keep the decode at the sampled size.
		option.inPreferredConfig = Bitmap.Config.RGB_565;
		option.inSampleSize = 1;
		option.inPurgeable = true;
		option.inScaled = false;
		
		switch (shape_type) {
		case THUMB_SHAPE_SQUARE:
			{
				// 正方形を作る場合は長い辺のサイズでチェックする
				if (imgWidth <= thumbSize && imgHeight <= thumbSize) {
					break;
				}
				
				// The longer side sets the factor, e.g. 4000x3000 with thumbSize 150 gives
				// 4000/150 = 26, and cropRotate then scales the rest of the way.
				if (imgWidth < imgHeight) {
					option.inSampleSize = imgHeight / thumbSize;
				}
				else {
					option.inSampleSize = imgWidth / thumbSize;
				}
			}
			break;
			
		case THUMB_SHAPE_ORIGINAL_RATIO:
			{
				// For 90 or 270 degrees the image is turned after decoding, so its height is
				// compared with the target width and its width with the target height.
				if (orientation == 90 || orientation == 270) {
					if (imgHeight > dstWidth || imgWidth > dstHeight) {
						option.inSampleSize = imgHeight / dstWidth;
						// Taking the smaller quotient keeps both decoded sides at least as large
						// as the target; e.g. 3000/1080 = 2 and 4000/1920 = 2 gives 2.
						option.inSampleSize = Math.min(option.inSampleSize, imgWidth / dstHeight);
					}
				}
				else {        					
					if (imgHeight > dstHeight || imgWidth > dstWidth) {
						option.inSampleSize = imgHeight / dstHeight;
						option.inSampleSize = Math.min(option.inSampleSize, imgWidth / dstWidth);
					}
				}
			}
			break;
		
		default:
			break;
		}
		
		try {
			// A null result means the file could not be decoded, which sends control to the
			// MediaStore fallback below.
			img = BitmapFactory.decodeFile(srcPath, option);
			if (img != null) {
				thumb = cropRotate(img, orientation, shape_type);
			}
			else {
				// The fallback uses the MediaStore's own thumbnail by row id, MICRO for squares
				// and MINI otherwise; it is rotated but not cropped or sized by cropRotate.
				MediaInfo info = MediaManager.getOrientation(context, srcPath);
				
				switch (shape_type) {
	            case THUMB_SHAPE_SQUARE:
	        		img = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
	        				info.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);	
					break;
				default:
	        		img = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
	        				info.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
					break;
				}
        		Matrix matrix = new Matrix();
        		matrix.postRotate(info.orientation);
        		thumb = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// A non-null img here means the decode succeeded and the error came later, so decoding
			// is retried once; a null img goes straight to the MediaStore thumbnail.
			MemoryUtil.tryClearMemory();
			
			try {
				if (img != null) {
					img = BitmapFactory.decodeFile(srcPath, option);
					if (img != null) {
						img = cropRotate(img, orientation, shape_type);
					}
				}
				else {
					try {
						MediaInfo info = MediaManager.getOrientation(context, srcPath);
						
						switch (shape_type) {
			            case THUMB_SHAPE_SQUARE:
			        		img = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
			        				info.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);	
							break;
						default:
			        		img = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
			        				info.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
							break;
						}
		        		Matrix matrix = new Matrix();
		        		matrix.postRotate(info.orientation);
		        		img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
					} catch(Exception e1) {
						// OutofMemory以外の例外は無視する
						MemoryUtil.tryClearMemory(false);
						img = null;
					}
					
				}
				thumb = img;
			} catch (OutOfMemoryError e2) {
				e2.printStackTrace();
				MemoryUtil.tryClearMemory();
				
				// After a second out-of-memory error, only a previously decoded image leads to the
				// MediaStore attempt; otherwise thumb stays null.
				if (img != null) {
					try {
						MediaInfo info = MediaManager.getOrientation(context, srcPath);
						
						switch (shape_type) {
						case THUMB_SHAPE_SQUARE:
							img = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
									info.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);	
							break;
						default:
							img = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
									info.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
							break;
						}
						Matrix matrix = new Matrix();
						matrix.postRotate(info.orientation);
						thumb = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
					} catch (OutOfMemoryError e3) {
						e3.printStackTrace();
						MemoryUtil.tryClearMemory();
					} catch (NullPointerException e3) {
						e3.printStackTrace();
						MemoryUtil.tryClearMemory(false);
					}					
				}
				else {
					thumb = img;
				}
			} catch (NullPointerException e2) {
				e.printStackTrace();
				MemoryUtil.tryClearMemory(false);
				
				try {
					MediaInfo info = MediaManager.getOrientation(context, srcPath);
					
					switch (shape_type) {
					case THUMB_SHAPE_SQUARE:
						img = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
								info.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);	
						break;
					default:
						img = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
								info.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
						break;
					}
					Matrix matrix = new Matrix();
					matrix.postRotate(info.orientation);
					thumb = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
				} catch (OutOfMemoryError e1) {
					e1.printStackTrace();
					MemoryUtil.tryClearMemory();
				} catch (NullPointerException e1) {
					e1.printStackTrace();
					MemoryUtil.tryClearMemory(false);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			MemoryUtil.tryClearMemory(false);
			
			try {
				// A NullPointerException from the decode path also ends in the MediaStore
				// thumbnail, with every further exception swallowed and thumb left null.
				MediaInfo info = MediaManager.getOrientation(context, srcPath);
				
				switch (shape_type) {
	            case THUMB_SHAPE_SQUARE:
	        		img = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
	        				info.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);	
					break;
				default:
	        		img = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
	        				info.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
					break;
				}
        		Matrix matrix = new Matrix();
        		matrix.postRotate(info.orientation);
        		thumb = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
			} catch (OutOfMemoryError e1) {
				e1.printStackTrace();
				MemoryUtil.tryClearMemory();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
				MemoryUtil.tryClearMemory(false);
			} catch (Exception e1) {
				e1.printStackTrace();
				MemoryUtil.tryClearMemory(false);
			}
		}
		
		return thumb;
	}
	
	/**
	 * Crops and scales src to the shape and rotates it by orientation in one createBitmap call,
	 * returning null if that call fails twice.
	 */
	private Bitmap cropRotate(Bitmap src, int orientation, THUMB_SHAPE_TYPE shape_type) {
		Bitmap img = null;
		Matrix matrix = new Matrix();
		int width = src.getWidth();
		int height = src.getHeight();
		int startX = 0;
		int startY = 0;
		float scale = 1;
		
		switch (shape_type) {
		case THUMB_SHAPE_SQUARE:
			{
				// Images already within thumbSize on both sides are neither cropped nor scaled,
				// only rotated; e.g. 300x200 at 150 crops from startX 50 to 200x200, then scales
				// by 0.75 to 150x150.
				if (thumbSize < width || thumbSize < height) {
					if (width < height) {
						startY = (height - width) / 2;
						height = width;
					}
					else {
						startX = (width - height) / 2;
						width = height;
					}
					
					scale = (float)thumbSize / (float)(width);
					matrix.setScale(scale, scale);
				}
			}
			break;
			
		case THUMB_SHAPE_ORIGINAL_RATIO:
			{
				// This takes statusHeight off a local copy, so the field keeps its value and every
				// ORIGINAL_RATIO call on the same instance starts from the same height.
				int dstHeight = this.dstHeight - statusHeight;
				if (dstWidth > 0 && dstHeight > 0) {
				   	// The larger of the two ratios is chosen so the scaled image covers the whole
				   	// target; the axes are swapped because the picture is turned afterwards.
				   	if (orientation == 90 || orientation == 270) {
				   		float horizontal = (float)dstWidth / (float)height;
			    		float vertical = (float)dstHeight / (float)width;
			    		
			    		if (vertical < horizontal) {
			    			scale = horizontal;
			    			int overflow = (int)(width * scale) - dstHeight;
			    			startX = overflow / 2;
			    			width -= (int)(overflow / scale);
			    		}
			    		else {
			    			scale = vertical;
			    			int overflow = (int)(height * scale) - dstWidth;
			    			// E.g. 4000x3000 turned 90 into 1080x1840: vertical 0.46 wins,
			    			// overflow is 3000*0.46-1080 = 300, and height loses 652 to 2348,
			    			// which scales back to about 1080.
			    			startY = overflow / 2;
			    			height -= (int)(overflow / scale);
			    		}
			           	matrix.setScale(scale, scale);
				   	}
				   	else {
			    		float horizontal = (float)dstWidth / (float)width;
			    		float vertical = (float)dstHeight / (float)height;
			    		
			    		if (vertical < horizontal) {
			    			scale = horizontal;
			    			int overflow = (int)(width * scale) - dstWidth;
			    			startX = overflow / 2;
			    			width -= (int)(overflow / scale);
			    		}
			    		else {
			    			scale = vertical;
			    			int overflow = (int)(height * scale) - dstHeight;
			    			startY = overflow / 2;
			    			height -= (int)(overflow / scale);
			    		}
			    		
			           	matrix.setScale(scale, scale);
				   	}
				}
			}
			break;

		default:
			break;
		}
		// Rotation is appended after the scale in the same matrix, so createBitmap applies both in
		// one pass; 0 and 360 need none.
		if (orientation != 0 && orientation != 360) {
			matrix.postRotate(orientation);
		}
		
		try {
			// If a crop window would run past the source edge on an axis, that axis falls back to
			// the full source from offset 0, keeping createBitmap within bounds.
			if (src.getWidth() < width + startX) {
				width = src.getWidth();
				startX = 0;
			}
			
			if (src.getHeight() < height + startY) {
				height = src.getHeight();
				startY = 0;
			}
			
			img = Bitmap.createBitmap(src, startX, startY, width, height, matrix, true);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			MemoryUtil.tryClearMemory();
			
			try {
				img = Bitmap.createBitmap(src, startX, startY, width, height, matrix, true);
			} catch(OutOfMemoryError e1) {
				e1.printStackTrace();
				MemoryUtil.tryClearMemory();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
				MemoryUtil.tryClearMemory(false);
			} catch(Exception e1) {
				e1.printStackTrace();
				MemoryUtil.tryClearMemory(false);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			MemoryUtil.tryClearMemory(false);
		}
		
		return img;
	}
	
	/**
	 * Fits a decoded image to the screen width, or shrinks it to the screen height, rotated by its
	 * stored orientation; returns null when the file cannot be decoded.
	 */
	public Bitmap createFSImage(String path) {
		Bitmap img = null;
		ContentResolver contentResolver = context.getContentResolver();
		MediaInfo info = MediaManager.getOrientation(context, path);
		int width = 0;
		int height = 0;
		int startY = 0;

    	Matrix matrix = new Matrix();
    	BitmapFactory.Options option = getImageOptions(path);
    	
    	try {
    		img = BitmapFactory.decodeFile(path, option);
    		if (img == null) {
    			// A failed decode returns at once, before any scaling or fallback.
    			return img;
    		}
    		width = img.getWidth();
    		height = img.getHeight();
    		
    		if (info.orientation != 0 && info.orientation != 360) {
    			matrix.postRotate(info.orientation);
    		}
    		
    		float scale = 1;
    		
    		// オリジナル画像の幅の方が長い場合はリサイズ後の高さを縦横比から計算して幅を合わせる
    		if(dstWidth < img.getWidth()) {
    			// Wider images scale to dstWidth, e.g. 2000x3000 into 1080 gives 0.54 and a height
    			// of 1620.
    			scale = (float)dstWidth / (float)img.getWidth();
    			width = dstWidth;
    			height = (int)(img.getHeight() * scale);
    			
    			// Only when the scaled height exceeds the area below the status bar are rows
    			// trimmed through startY; otherwise width and height return to the full image
    			// size.
    			if (height > dstHeight - statusHeight) {
    				startY = (int)(statusHeight / scale + (height - dstHeight) / scale) / 2;
    				height = dstHeight - statusHeight;
    			}
    			else {
    				startY = 0;
    				width = img.getWidth();
    				
    				height = img.getHeight();
    			}
    		}
    		else {
    			// Images no wider than the screen shrink only when taller than dstHeight; they are
    			// never enlarged, since the scale is then reset to 1.
    			scale = (float)dstHeight / (float)img.getHeight();

    			// 画像の高さが表示領域以下の場合は縮小しない
    			if(dstHeight < img.getHeight()) {
    				// 何も処理不要のため、なにもしない
    			}
    			else {
    				scale = 1.0f;
    			}
    		}
    		
    		// width and height are not used by the createBitmap below, which always takes the full
    		// width minus startY rows at the top and bottom; only the retry after an out-of-memory
    		// error reads them.
    		matrix.postScale(scale, scale);

    		// 回転とリサイズを行う
    		img = Bitmap.createBitmap(img, 0, startY, img.getWidth(), img.getHeight() - 2 * startY, matrix, true);
    	} catch(OutOfMemoryError e) {
    		e.printStackTrace();

    		try {
   				MemoryUtil.tryClearMemory();
    			// The retry decodes again with the same options and crops the width and height
    			// computed before the failure.
    			img = BitmapFactory.decodeFile(path, option);
    			if (img != null) {
    		   		img = Bitmap.createBitmap(img, 0, startY, width, height, matrix, true);
    			}
    		} catch(OutOfMemoryError e1) {
    			e1.printStackTrace();
    			// The MediaStore MINI thumbnail is tried only when a bitmap had already been
    			// decoded before the error.
    			if (img != null) {
    				try {
    					matrix.postScale((float)1, (float)1);
    		            img = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, 
    		            		info.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
    		            if (img != null) {
    		            	img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
    		            }
    				} catch (OutOfMemoryError e2) {
    					e.printStackTrace();
    					img = null;
    				} catch (NullPointerException e2) {
    					e.printStackTrace();
    					img = null;
    				}
    			}
    		} catch (Exception e1) {
    			// Any other exception during the retry yields null.
    			img = null;
    		}
    	} catch (NullPointerException e) {
    		e.printStackTrace();
			if (img != null) {
				try {
					matrix.postScale((float)1, (float)1);
		            img = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, 
		            		info.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		            if (img != null) {
		            	img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
		            }
				} catch (OutOfMemoryError | NullPointerException e1) {
					e.printStackTrace();
					img = null;
				}
			}
		}
    	
    	return img;
	}
	
	/**
	 * Builds the options createFSImage decodes with, reading only the file header for the sample
	 * size.
	 */
	private BitmapFactory.Options getImageOptions(String path) {
		// 入力画像(ヘッダのみ)
    	BitmapFactory.Options option = new BitmapFactory.Options();
    	
    	// 入力画像を読み込こむ
        option.inJustDecodeBounds = true;    	        	
        BitmapFactory.decodeFile(path, option);
        
        // リサイズしたImageViewに併せて、読み込む画像サイズを決める
        int sampleSize = (int)Math.min(
        	(float)(option.outWidth / dstWidth),
        	(float)(option.outHeight / dstHeight)
           );

    	// A result of 0, from an image smaller than the target, is treated by BitmapFactory as no
    	// subsampling.
    	option.inSampleSize = sampleSize;
    	option.inJustDecodeBounds = false;
    	option.inPreferredConfig = Bitmap.Config.RGB_565;
    	option.inPurgeable = true;
    	option.inScaled = false;
    	
    	return option;
	}
}
