/*
 * Reuses HowToActivity's pager, counter, buttons and page selection with six widget images, so the
 * show_page and show_page_array indexes run from 0 to 5 here.
 */
package com.privinex.coletto.howto;

import com.privinex.coletto.R;

/**
 * How to place and set up the home-screen widgets; the same pager and extras as HowToActivity.
 */
public class WidgetHowToActivity extends HowToActivity {

	@Override
	protected int[] allPages() {
		return new int[] {
			R.drawable.widget_howto_page_1, R.drawable.widget_howto_page_2,
			R.drawable.widget_howto_page_3, R.drawable.widget_howto_page_4,
			R.drawable.widget_howto_page_5, R.drawable.widget_howto_page_6 };
	}
}
