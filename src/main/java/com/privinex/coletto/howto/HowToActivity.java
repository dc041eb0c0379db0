/*
 * Pages through a fixed set of how-to images in a ViewPager, with a page counter and Next and
 * Close buttons. onCreate first turns the intent extras into the pages array through selectPages
 * and allPages. The adapter, the counter and the Next button all read that array. Subclasses
 * change only the image set, by overriding allPages.
 */
package com.privinex.coletto.howto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.R;
import com.privinex.coletto.settings.ThemeSettableActivity;

/**
 * The app's how-to pages, one image a page. Extras: "show_page" is the first page (-1 for the
 * first), "page_count" how many pages follow from there (below 1 for all the rest), or
 * "show_page_array" the pages to show in that order. "Next" on the last page, or "close", ends it.
 */
public class HowToActivity extends ThemeSettableActivity {

	private ViewPager viewPager;
	private TextView pageCounter;
	/** the images of the pages shown, in order */
	private int[] pages;

	/** every page of this how-to; the extras index it */
	protected int[] allPages() {
		// A new array is built on each call. The extras' indexes are positions in it, so
		// reordering it changes which page an index opens.
		return new int[] {
			R.drawable.howto_page_1, R.drawable.howto_page_2, R.drawable.howto_page_3,
			R.drawable.howto_page_4, R.drawable.howto_page_5 };
	}

	@Override
	protected int contentViewId() {
		return R.layout.activity_how_to;
	}

	@Override
	protected void applyTheme() {
		// The pages carry their own art.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pages must be filled before the adapter is set, because getCount, the counter and the
		// Next button all read it.
		pages = selectPages(getIntent());
		pageCounter = (TextView) findViewById(R.id.how_to_page_counter);
		viewPager = (ViewPager) findViewById(R.id.how_to_view_pager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so identity is the
				// match and destroyItem can remove the key directly.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView page = new ImageView(HowToActivity.this);
				page.setScaleType(ImageView.ScaleType.FIT_CENTER);
				page.setImageResource(pages[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPageCounter(position);
			}
		});
		findViewById(R.id.how_to_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next moves one page with animation. On the last page it finishes instead: with 5
				// pages and current item 4, next is 5, which is not below 5.
				int next = viewPager.getCurrentItem() + 1;
				if (next < pages.length) {
					viewPager.setCurrentItem(next, true);
				} else {
					finish();
				}
			}
		});
		findViewById(R.id.how_to_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The page-change listener reports only later selections, so the counter for the first
		// page is written here.
		showPageCounter(0);
	}

	private void showPageCounter(int position) {
		// The position is shown 1-based, so position 2 of 5 pages reads "3/5".
		pageCounter.setText((position + 1) + "/" + pages.length);
	}

	private int[] selectPages(Intent intent) {
		int[] all = allPages();
		// An explicit array wins; show_page and page_count are read only when it is absent.
		int[] indexes = intent.getIntArrayExtra("show_page_array");
		if (indexes == null) {
			// A missing or negative show_page starts at page 0.
			int first = Math.max(0, intent.getIntExtra("show_page", -1));
			int count = intent.getIntExtra("page_count", -1);
			// A count below 1, or one that runs past the end, is cut to the pages left. With 5
			// pages, show_page 2 and page_count 5 give 2 + 5 > 5, so count becomes 3 and the
			// indexes are 2, 3, 4. A start past the end gives count 0.
			if (count < 1 || first + count > all.length) {
				count = Math.max(0, all.length - first);
			}
			indexes = new int[count];
			for (int i = 0; i < count; i++) {
				indexes[i] = first + i;
			}
		}
		int shown = 0;
		int[] selected = new int[indexes.length];
		// Out-of-range indexes are dropped and duplicates are kept, so {4, 9, 0} shows the fifth
		// and then the first image. The result is then trimmed to the entries kept.
		for (int index : indexes) {
			if (0 <= index && index < all.length) {
				selected[shown++] = all[index];
			}
		}
		int[] result = new int[shown];
		System.arraycopy(selected, 0, result, 0, shown);
		return result;
	}
}
