/*
 * Full-screen image pager whose pages show and hide a footer view and a header view instead of
 * closing the screen. The constructor makes both bars visible. Each tap on any page then flips
 * each bar between VISIBLE and GONE on its own, so the two bars stay in step only while nothing
 * else changes them. The page the pager settles on is recorded through setPrimaryItem and exposed
 * by getPrimaryItem. Bitmaps load through the PictureUtil and Thumbnail that FSPagerAdapterBase
 * sets up.
 */
package com.privinex.coletto.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.utils.ListenerUtil;

import java.util.List;

/**
 * 
 * フルスクリーンで写真表示。 viewPagerに表示する子Viewにタップのリスナーを設定している
 * 
 *
 */
public class FSPagerAdapter extends FSPagerAdapterBase {
	/**
	 * Last object the pager passed to setPrimaryItem; null until the pager first calls it.
	 */
	private ImageView primaryItem;
	private View decoFooter;
	private View imageHeader;

	/**
	 * Either bar may be null. A null bar is skipped here and in every toggle.
	 */
	public FSPagerAdapter(List<String> pathList, Activity mainActivity,
			View decoFooter, View imageHeader, Handler handler) {
		super(pathList, mainActivity, handler);
		this.decoFooter = decoFooter;
		if (this.decoFooter != null) {
			this.decoFooter.setVisibility(View.VISIBLE);
		}
		this.imageHeader = imageHeader;
		if (this.imageHeader != null) {
			this.imageHeader.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The cast holds because instantiateItem only ever returns ImageViews.
		primaryItem = (ImageView) object;
		super.setPrimaryItem(container, position, object);
	}

	public ImageView getPrimaryItem() {
		return primaryItem;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		super.destroyItem(collection, position, view);
	}

	@Override
	public void finishUpdate(View container) {
		super.finishUpdate(container);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object instantiateItem(View view, int position) {

		final ViewPager viewPager = (ViewPager) view;
		currentPosition = position;

		final ImageView imageView = new ImageView(context);
		// Unlike the base class, the view adjusts its bounds to keep the drawable's aspect ratio.
		imageView.setAdjustViewBounds(true);
		draw(position, imageView);
		viewPager.addView(imageView, 0);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 画像をタップした時にフッターとヘッダーの表示を切り替える
				switchFilterAreaVisibility();
			}
		});
		return imageView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	protected void draw(int pos, final ImageView imageView) {
		// The path at pos is fetched on a worker thread with the screen-sized thumbnail settings
		// at its original ratio. The callback fills the view when a bitmap, or null, comes back.
		pictureUtil.getPictureByThread(pathList.get(pos),
				new ListenerUtil.OnGetBitmapListener() {

					@Override
					public void onFinish(Bitmap image) {
						// A null bitmap means the load failed. The error drawable is then shown
						// centred at its own size rather than stretched.
						if (image == null) {
							// エラー画像を表示
							imageView.setScaleType(ImageView.ScaleType.CENTER);
							ViewUtil.setOriginalImageBitmapWithArgb8888(
									context.getResources(), imageView,
									R.drawable.list_photo_img_error);
						} else {
							imageView
									.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageView.setImageBitmap(image);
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

	private void switchFilterAreaVisibility() {
		if (decoFooter != null) {
			// Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE, so the toggle
			// never leaves a bar INVISIBLE.
			int cardSeekbarStatus = decoFooter.getVisibility();
			if (cardSeekbarStatus == View.VISIBLE) {
				cardSeekbarStatus = View.GONE;
			} else {
				cardSeekbarStatus = View.VISIBLE;
			}
			decoFooter.setVisibility(cardSeekbarStatus);
		}

		if (imageHeader != null) {
			int imageHeaderStatus = imageHeader.getVisibility();
			if (imageHeaderStatus == View.VISIBLE) {
				imageHeaderStatus = View.GONE;
			} else {
				imageHeaderStatus = View.VISIBLE;
			}
			imageHeader.setVisibility(imageHeaderStatus);
		}
	}
}
