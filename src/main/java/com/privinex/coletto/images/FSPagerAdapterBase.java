/*
 * Pager adapter that shows one full-screen image per entry of a path list. The constructor reads
 * the display size and the window's visible frame, and from them builds a Thumbnail and a
 * PictureUtil sized to the screen. For each page, instantiateItem creates a fresh ImageView, asks
 * draw to load the path at that position into it, and adds the view to the pager; destroyItem
 * later removes it. Subclasses override instantiateItem and draw to change tap handling and
 * layout. No pager state is saved.
 */
package com.privinex.coletto.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.utils.ListenerUtil;
import com.privinex.coletto.utils.PictureUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * フルスクリーンで写真表示。
 * 
 *
 */
public class FSPagerAdapterBase extends PagerAdapter {

	/**
	 * Never null after construction: a null argument becomes an empty list, so getCount returns 0.
	 * A non-null list is kept as given, so later changes to the caller's list change the pages.
	 */
	protected List<String> pathList;
	protected int currentPosition;
	protected Activity activity;
	/**
	 * Application context taken from the activity. It creates every page ImageView and resolves
	 * the error drawable.
	 */
	protected Context context;
	protected Display display;
	protected Thumbnail thumbnail;
	protected PictureUtil pictureUtil;

	protected Handler handler;

	public FSPagerAdapterBase(List<String> pathList, Activity mainActivity,
			Handler handler) {

		// null対応で、なければ空のリストを自動生成
		if (pathList == null) {
			this.pathList = new ArrayList<String>();
		} else {
			this.pathList = pathList;
		}

		this.activity = mainActivity;
		context = mainActivity.getApplicationContext();

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

		Rect outRect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		// The top of the visible frame is the space the window content starts below, such as a
		// status bar. It is passed to Thumbnail as the title height.
		int titleHeight = outRect.top;
		thumbnail = new Thumbnail(Thumbnail.THUMB_DEC_TYPE.THUMB_FS_IMG, context,
				display.getWidth(), display.getHeight(), titleHeight);

		pictureUtil = new PictureUtil(mainActivity,
				display.getWidth(), display.getHeight());

		pictureUtil.setCacheFlag(false);

		this.handler = handler;
	}

	/**
	 * Detaches every page the pager lets go of: instantiateItem builds a new view each time, so a
	 * page kept attached would only stay behind beside its replacement.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {

		// 現在位置から離れたImageViewをViewPagerから除外している
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		// Positions handed to instantiateItem run from 0 to size - 1, which is what
		// pathList.get(pos) in draw relies on.
		return pathList.size();
	}

	@Override
	public Object instantiateItem(View view, int position) {

		final ViewPager viewPager = (ViewPager) view;
		// This is the last page built, not necessarily the one on screen.
		currentPosition = position;

		final ImageView imageView = new ImageView(context);

		draw(position, imageView);

		viewPager.addView(imageView, 0);

		return imageView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	protected void draw(int pos, final ImageView imageView) {
		pictureUtil.getPictureByThread(pathList.get(pos),
				new ListenerUtil.OnGetBitmapListener() {

					@Override
					public void onFinish(Bitmap image) {
						// Runs when PictureUtil finishes the threaded load. A bitmap is fitted
						// inside the page keeping its ratio; null shows the error image centred
						// and unscaled.
						if (image != null) {
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageView.setImageBitmap(image);
						} else {
							// エラー画像を表示
							imageView.setScaleType(ImageView.ScaleType.CENTER);
							ViewUtil.setOriginalImageBitmapWithArgb8888(
									context.getResources(), imageView,
									R.drawable.list_photo_img_error);
						}
					}
				}, thumbnail, Thumbnail.THUMB_SHAPE_TYPE.THUMB_SHAPE_ORIGINAL_RATIO);
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
}
