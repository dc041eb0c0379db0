/*
 * Shows a list of image paths full screen, one ImageView per pager page. Almost every override
 * hands straight to FSPagerAdapterBase, which holds the path list, loads each bitmap through its
 * PictureUtil and detaches pages the pager lets go of. This class changes only how a page is built
 * and what a tap does. Pager state is neither saved nor restored, so after recreation the pager
 * starts from whatever page the host activity sets.
 */
package com.privinex.coletto.images;

import android.app.Activity;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * 
 * フルスクリーンで写真表示。 viewPagerに表示する子Viewにタップのリスナーを設定している
 * 
 *
 */
public class DiaryImageViewPagerAdapter extends FSPagerAdapterBase {

	public DiaryImageViewPagerAdapter(List<String> pathList,
			Activity mainActivity, Handler handler) {
		super(pathList, mainActivity, handler);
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

	/**
	 * Stores the position in currentPosition. A tap on the page finishes the hosting activity.
	 */
	@Override
	public Object instantiateItem(View view, int position) {

		final ViewPager viewPager = (ViewPager) view;
		currentPosition = position;

		// FIT_CENTER applies while the bitmap is still loading. The draw callback in the base
		// class sets a scale type again once the bitmap or the error image arrives.
		final ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		draw(position, imageView);
		viewPager.addView(imageView, 0);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// タップで画面を閉じる
				activity.finish();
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
		super.draw(pos, imageView);
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}
