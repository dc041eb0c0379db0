/*
 * Full-screen viewer for the images in the static imagePaths list, opened at the page index passed
 * in the "extras_int" extra. The list must be filled before the activity starts; a null or empty
 * list shows an error toast and closes the screen at once. A tap on a page or on the surrounding
 * layout finishes the activity.
 */
package com.privinex.coletto.images;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.privinex.coletto.R;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.ToastUtil;

import java.util.List;

public class DiaryImageViewerActivity extends ThemeSettableActivity {

	// ページ数
	private int pageCount;

	// 開始位置
	private int startPosition = 0;

	private ViewPager viewPager;
	private DiaryImageViewPagerAdapter pagerAdapter;

	/**
	 * Read only once, in onCreate. Because it is static, it keeps whatever the last caller
	 * assigned, even after this activity has closed.
	 */
	public static List<String> imagePaths = null;

	private Handler handler;

	@Override
	protected int contentViewId() {
		return R.layout.activity_diary_image_viewer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startPosition = getIntent().getIntExtra("extras_int", 0);

		if (imagePaths == null || imagePaths.size() <= 0) {
			ToastUtil.show(this, getString(R.string.error_no_image_to_show));
			finish();
			return;
		}

		Looper lp = getMainLooper();
		handler = new Handler(lp);

		pagerAdapter = new DiaryImageViewPagerAdapter(imagePaths, this, handler);
		viewPager = (ViewPager) findViewById(R.id.image_viewer_view_pager);
		viewPager.setAdapter(pagerAdapter);

		pageCount = pagerAdapter.getCount();

		findViewById(R.id.image_viewer_main).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// A start index at or past the end falls back to the first page. For example, with 3
		// images a start of 3 or more becomes 0.
		if (pageCount <= startPosition) {
			startPosition = 0;
		}
		viewPager.setCurrentItem(startPosition);
		applyTheme();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void applyTheme() {
	}

}
