/*
 * Loads thumbnails off the main thread, either through a bounded pool of AsyncTasks or through a
 * bare thread, and hands each bitmap to its listener on the main looper. The AsyncTask path keeps
 * three plain lists: running tasks, bumped or failed tasks waiting to run, and requested paths. It
 * edits them both directly and in runnables posted to the main looper, so callers should use it
 * from that thread. Saving writes a JPEG into a fixed folder on external storage and stamps its
 * EXIF DateTime. It then media-scans the file, sets DATE_TAKEN in MediaStore and reports the
 * resulting path, or an empty string on failure.
 */
package com.privinex.coletto.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.WindowManager;

import com.privinex.coletto.images.Thumbnail;
import com.privinex.coletto.images.Thumbnail.THUMB_DEC_TYPE;
import com.privinex.coletto.images.Thumbnail.THUMB_SHAPE_TYPE;
import com.privinex.coletto.utils.ListenerUtil.OnGetBitmapListener;
import com.privinex.coletto.utils.ListenerUtil.OnGetStrListener;
import com.privinex.coletto.utils.ListenerUtil.OnSaveBitmapListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 *  画像関連クラス
 */
public class PictureUtil {
	Thumbnail thumbnail;			// Thumbnail作成クラス
	List<GetImageTask> runningTasks;// 実行中 Task リスト
	List<GetImageTask> pendingTasks;// 保留中 Task リスト
	List<String> queuedPaths;		// 実行中 サムネイル pathリスト

	final Display display;			// Display情報
	final Rect visibleFrame;		// スクリーン情報

	private boolean cacheEnabled;			// キャッシュ ON/OFF
	final int maxRunningTasks = 50;			// 同時実行タスク最大数
	private final static String folderName = "COLETTO";	// 画像保存先フォルダ名
	private final Context context;
	private Handler handler;		// 呼び出し用ハンドラ
	/**
	 * Resolved once, when the object is built.
	 */
	private final String saveDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + folderName;

	public PictureUtil(Context context, int width, int height){
		cacheEnabled = true;
		this.context = context;
		// Because the handler is bound to the main looper, every posted result runs on the UI
		// thread, whichever thread posts it.
		Looper looper = Looper.getMainLooper();
		handler = new Handler(looper);

		display  = ((WindowManager) this.context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The cast means context must be an Activity; any other Context throws ClassCastException.
		visibleFrame = new Rect();
		((Activity) this.context).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

		// thumbnail初期化
		thumbnail = new Thumbnail(THUMB_DEC_TYPE.THUMB_SELF_DEC, this.context.getApplicationContext(), width);

		runningTasks = new ArrayList<PictureUtil.GetImageTask>();
		pendingTasks = new ArrayList<PictureUtil.GetImageTask>();
		queuedPaths = new ArrayList<String>();
	}

	public PictureUtil(Context context, Thumbnail thumbnail){
		cacheEnabled = true;
		this.context = context;
		Looper looper = Looper.getMainLooper();
		handler = new Handler(looper);

		display  = ((WindowManager) this.context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		visibleFrame = new Rect();
		((Activity) this.context).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

		// thumbnail初期化
		this.thumbnail = thumbnail;

		runningTasks = new ArrayList<PictureUtil.GetImageTask>();
		pendingTasks = new ArrayList<PictureUtil.GetImageTask>();
		queuedPaths = new ArrayList<String>();
	}

	/**
	 *  thumbnail_square(task起動)
	 */
	public void getPictureByTask(String path, OnGetBitmapListener listener){
		getPictureByTask(path, listener, THUMB_SHAPE_TYPE.THUMB_SHAPE_SQUARE);
	}

	/**
	 *  thumbnail 作成(task起動)
	 */
	public void getPictureByTask(String path, OnGetBitmapListener listener, THUMB_SHAPE_TYPE shape){
		getPictureByTask(path, listener, thumbnail, shape);
	}

	/**
	 *  thumbnail_square(thread起動)
	 */
	public void getPictureByThread(String path, OnGetBitmapListener listener){
		getPictureByThread(path, listener, thumbnail, THUMB_SHAPE_TYPE.THUMB_SHAPE_SQUARE);
	}

	/**
	 *  thumbnail 作成(thread起動)
	 */
	public void getPictureByThread(String path, OnGetBitmapListener listener, THUMB_SHAPE_TYPE shape){
		getPictureByThread(path, listener, thumbnail, shape);
	}

	/**
	 *  thumbnail 作成(task起動)
	 */
	public void getPictureByTask(String path, OnGetBitmapListener listener, Thumbnail thumbnail, THUMB_SHAPE_TYPE shape){
		// A null listener or empty path makes the call do nothing.
		if(listener != null && !StrUtils.isEmpty(path)){
			GetImageTask getImageTask = new GetImageTask(path,thumbnail, shape, listener);

			// TaskのCANCEL
			if(queuedPaths.contains(path)){
				for (int i = 0, size = runningTasks.size(); i < size; i++) {
					GetImageTask event = runningTasks.get(i);
					if (event != null && path.equals(event.path)) {
						runningTasks.remove(event);
						break;
					}
				}
				for (int i = 0, size = pendingTasks.size(); i < size; i++) {
					GetImageTask event = pendingTasks.get(i);
					if (event != null && path.equals(event.path)) {
						pendingTasks.remove(event);
						break;
					}
				}
				queuedPaths.remove(path);
			}   

			queuedPaths.add(path);

			// The limit is 50. If execute throws, retryCount becomes 1 and the task is kept
			// pending, because pending tasks are dropped only once they reach 10 failures.
			if(runningTasks.size() < maxRunningTasks){
				try {
					getImageTask.execute();		// TASK実行
					runningTasks.add(getImageTask);
				} catch (Exception e) {
					e.printStackTrace();
					getImageTask.retryCount++;
					if(getImageTask.retryCount < 10){
						pendingTasks.add(getImageTask);
					}
				}
			}else{
				// At the limit, the oldest running task is cancelled and parked in pending, so the
				// newest request starts at once. Example: with 50 running, a new call cancels
				// entry 0 and appends the new task, so the count stays at 50. A cancelled
				// AsyncTask skips onPostExecute, so the bumped task's listener waits until the
				// task is restarted from pending.
				GetImageTask bumpImageTask = runningTasks.get(0);
				if(bumpImageTask != null){
					bumpImageTask.cancel(true);
					pendingTasks.add(bumpImageTask);
					runningTasks.remove(bumpImageTask);
				}

				try {
					getImageTask.execute();		// TASK実行
					runningTasks.add(getImageTask);
				} catch (Exception e) {
					e.printStackTrace();
					getImageTask.retryCount++;
					if(getImageTask.retryCount < 10){
						pendingTasks.add(getImageTask);
					}
				}
			}
		}
	}

	/**
	 *  thumbnail 作成(thread起動)
	 */
	public void getPictureByThread(final String path, final OnGetBitmapListener listener,final Thumbnail thumbnail, final THUMB_SHAPE_TYPE shape){
		// This path bypasses the task lists and the 50-task limit; it only removes the path from
		// queuedPaths when it finishes.
		if(listener != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Only the cache check runs on the worker; the bitmap itself is read inside
					// the posted runnable on the main thread.
					if(cacheEnabled && PictureCacheUtil.isCacheAvailable(path)){
						handler.post(new Runnable() {
							@Override
							public void run() {
								queuedPaths.remove(path);
								Bitmap bitmap = PictureCacheUtil.get(path);
								listener.onFinish(bitmap);
							}
						});
					}else{
						// The thumbnail is decoded on the worker thread, and only the result is
						// posted back.
						final Bitmap bitmap = thumbnail.create(path, shape);
						handler.post(new Runnable() {
							@Override
							public void run() {
								queuedPaths.remove(path);
								listener.onFinish(bitmap);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * キャッシュフラグセット
	 */
	public void setCacheFlag(boolean flag){
		// Read by both the task path and the thread path each time they look up an image.
		cacheEnabled = flag;
	}

	/**
	 * 全タスクCANCEL(実行中,保留中タスク全て)
	 */
	public void clearAllTasks(){
		// Only running tasks are cancelled. pendingTasks and queuedPaths are kept, and pending
		// tasks restart only when some later tracked task finishes.
		try {
			for(int i = 0 ; i < runningTasks.size() ; i++){
				GetImageTask getImageTask = runningTasks.get(i);
				if(getImageTask != null){
					getImageTask.cancel(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// The finally clause empties the list even if a cancel throws.
			runningTasks.clear();
		}
	}

	/**
	 * 画像保存
	 */
	public void saveBitmap(final Activity activity, Bitmap bitmap,final long createdMillis,final OnGetStrListener resultListener){
		// createdMillis is used twice: for the EXIF DateTime in the file and for DATE_TAKEN in
		// MediaStore.
		new BitmapSaveAsynctask(bitmap, createdMillis, getOnSaveBitmapListener(activity, createdMillis, resultListener)).execute();
	}

	/**
	 *  画像保存Listener
	 */
	private OnSaveBitmapListener getOnSaveBitmapListener(final Activity activity,final long createdMillis,final OnGetStrListener resultListener){
		return new OnSaveBitmapListener() {
			@Override
			public void onFinish(boolean result, final String path) {
				// An empty string is how every failure reaches resultListener.
				if(!result){
					resultListener.onFinish("");
				}else{
					scanFile(path, new OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String mediaPath, Uri uri) {
							if(StrUtils.isEmpty(mediaPath)){
								resultListener.onFinish("");
							}else{
								// Without a content URI, the code broadcasts a media-mounted
								// intent for the storage root, ignores a SecurityException, and
								// still reports the path as saved.
								if(uri == null){
									try {
										context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
												Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
									} catch (SecurityException e) {
										e.printStackTrace();
									}
									resultListener.onFinish(mediaPath);
								}else{
									final String[] columns = {MediaStore.Images.Media._ID
											, MediaStore.Images.Media.DATA
											, MediaStore.Images.ImageColumns.DATE_TAKEN};

									final String[] args = new String[]{ mediaPath };
									// Selects the row whose DATA column equals the scanned path,
									// newest first. stopManagingCursor keeps the activity from
									// handling this cursor, so it is closed by hand below.
									Cursor mediaTempCursor = activity.managedQuery(uri, columns, MediaStore.Images.Media.DATA +" = ? ",args, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC ");
									activity.stopManagingCursor(mediaTempCursor);
									if (mediaTempCursor != null && mediaTempCursor.getCount() > 0 && mediaTempCursor.moveToFirst()) {
										// サムネイルも取得
										MediaStore.Images.Thumbnails.getThumbnail(context
												.getContentResolver(), mediaTempCursor.getLong(mediaTempCursor.getColumnIndex(MediaStore.Images.Media._ID)), 
												MediaStore.Images.Thumbnails.MINI_KIND, null);
										ContentValues cv = new ContentValues();
										cv.put(MediaStore.Images.Media.DATE_TAKEN, createdMillis);

										String[] args2 = new String[]{mediaTempCursor.getString(mediaTempCursor.getColumnIndex(MediaStore.Images.Media._ID))};
										// Success requires that at least one row took the new
										// DATE_TAKEN.
										int runs = context.getContentResolver().update(uri, cv ,  BaseColumns._ID + " = ? ", args2);
										mediaTempCursor.close();

										if(runs > 0 && !StrUtils.isEmpty(mediaPath)){
											resultListener.onFinish(mediaPath);
										}else{
											resultListener.onFinish("");
										}
									}else{
										resultListener.onFinish("");
									}
								}
							}
						}
					});
				}
			}
		};

	}

	/**
	 *  画像ファイル保存(JPEG)
	 */
	private boolean saveBitmapFOS(Bitmap bitmap, String filepath, CompressFormat format, int quality){
		// Returns the result of compress, and false when the bitmap is null. A failed close also
		// turns the result false, because the file may be incomplete.
		boolean ret = false;
		if(bitmap != null){
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filepath);
				ret = bitmap.compress(format, quality, fos);
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
						// 書き込み完了できなかった場合は失敗扱い
						ret = false;
					}
				}
			}
		}
		return ret;
	}

	/**
	 *  ファイルスキャン
	 */
	private void scanFile(String path, MediaScannerConnection.OnScanCompletedListener listener) {
		// The image/jpeg MIME type matches the JPEG format that BitmapSaveAsynctask writes.
		MediaScannerConnection.scanFile(context, new String[] { path }, new String[] {"image/jpeg"}, listener);
	}


	// 画像Task
	class GetImageTask extends AsyncTask<String, Void, Void>{
		String path;
		Thumbnail thumbnail;
		THUMB_SHAPE_TYPE shapeType;
		/**
		 * Counts failed execute attempts, and is carried over when the task is rebuilt from
		 * pending.
		 */
		int retryCount;
		private OnGetBitmapListener listener;
		Bitmap resultBitmap;

		public GetImageTask(String imagePath,Thumbnail createThumbnail,THUMB_SHAPE_TYPE shape,OnGetBitmapListener listener) {
			retryCount = 0;
			resultBitmap = null;
			this.path = imagePath;
			this.thumbnail = createThumbnail;
			shapeType = shape;
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(String... params) {
			Bitmap bitmap = null;
			// If the cache entry holds a null bitmap, the code falls through and builds the
			// thumbnail.
			if(cacheEnabled && PictureCacheUtil.isCacheAvailable(path)){
				bitmap = PictureCacheUtil.get(path);
				resultBitmap = bitmap;
			}
			if(bitmap == null){
				resultBitmap = thumbnail.create(path, shapeType);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Only a task that is still tracked frees its slot and starts a pending task;
					// tasks dropped by a repeat request or by clearAllTasks skip this step.
					if(runningTasks.contains(GetImageTask.this)){
						runningTasks.remove(GetImageTask.this);
						queuedPaths.remove(path);
						if(pendingTasks != null && pendingTasks.size() > 0){
							// The last pending task runs first, so the most recently bumped
							// request is served next; index 0 is used only when the last slot
							// holds null.
							GetImageTask task = pendingTasks.get(pendingTasks.size() -1);
							if(task == null){
								task = pendingTasks.get(0);
							}
							if(task != null){
								pendingTasks.remove(task);
								final int retry = task.retryCount;
								// A fresh instance is needed because an AsyncTask can be executed
								// only once; the bumped or failed instance cannot be started
								// again.
								task = new GetImageTask(task.path,task.thumbnail, task.shapeType, task.listener);
								task.retryCount = retry;
								try {
									task.execute();
									runningTasks.add(task);
								} catch (Exception e) {
									e.printStackTrace();
									task.retryCount++;
									if(task.retryCount < 10){
										pendingTasks.add(task);
									}
								}
							}
						}
					}

					// The listener is called even for untracked tasks. Clearing resultBitmap
					// afterwards drops the task's reference to the bitmap.
					listener.onFinish(resultBitmap);
					resultBitmap = null;
				}
			});
		}
	}

	//画像保存AsyncTask
	class BitmapSaveAsynctask extends AsyncTask<String, Void, Boolean> {
		private OnSaveBitmapListener listener;
		private Bitmap bitmap;
		private String savedPath;
		private long createdMillis;

		public BitmapSaveAsynctask(Bitmap bitmap,long createdMillis,OnSaveBitmapListener listener) {
			this.listener = listener;
			this.bitmap = bitmap;
			this.createdMillis = createdMillis;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean ret = false;
			// The folder is created before the bitmap and listener are checked, so it can appear
			// even when nothing is saved.
			File dir = new File(saveDirectory);
			if(!dir.exists()){
				dir.mkdirs();
			}

			if(bitmap != null && listener != null){
				// The file name comes from the current time to the second, using a 1 to 24 hour
				// field, and not from createdMillis.
				final String time = DateFormat.format("yyyy-MM-dd_kk.mm.ss", System.currentTimeMillis()).toString();
				final String title = time + ".jpg";
				savedPath = saveDirectory + "/" + title;
				try {
					if(!saveBitmapFOS(bitmap, this.savedPath, CompressFormat.JPEG, 100)){
						return ret;
					}
				} catch (OutOfMemoryError e) {
					System.gc();
					try {
						if(!saveBitmapFOS(bitmap, this.savedPath, CompressFormat.JPEG, 100)){
							return ret;
						}
					} catch (OutOfMemoryError e2) {
						return ret;
					}
				}
				// 保存画像日付変更
				if(savedPath != null){
					try { 
						final ExifInterface exif = new ExifInterface(savedPath); 
						final String attrDateTime = "DateTime"; 
						final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
						exif.setAttribute(attrDateTime, sdf.format(new Date(createdMillis)));
						exif.saveAttributes(); 
					} catch (IOException e) { 
						return ret;
					}
				}
				ret = true;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The bitmap handed to saveBitmap is recycled here, so callers must not draw it after
			// saving.
			if(bitmap != null){
				bitmap.recycle();
				bitmap = null;
			}
			if(listener != null){
				listener.onFinish(result, savedPath);
			}
			// Clearing the listener makes sure the result is delivered at most once.
			listener = null;
		}

		@Override
		protected void onCancelled() {
			// A cancelled save frees the bitmap as well, and never calls the listener.
			listener = null;
			if(bitmap != null){
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
}
