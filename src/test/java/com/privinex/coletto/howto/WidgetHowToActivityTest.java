/*
 * Drives the how-to activities through Robolectric. Each is built from an intent made by
 * IntentCreater, and the page counter text shows which pages its extras chose. One test pages a
 * two-page run with the next button and expects the activity to finish on the press after the last
 * page. The other checks how a first page and a count, or -1 for both, set the length of the run.
 */
package com.privinex.coletto.howto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.privinex.coletto.R;
import com.privinex.coletto.utils.IntentCreater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The how-to screens page through the pages their extras choose and end after the last.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHowToActivityTest {

	@Test
	public void chosenPagesPageThroughAndNextOnTheLastEnds() {
		// The int array {4, 5} picks two pages, so the counter starts at 1/2 on pager item 0.
		WidgetHowToActivity activity = Robolectric.buildActivity(WidgetHowToActivity.class,
				IntentCreater.getWidgetHowToIntent(RuntimeEnvironment.getApplication(), new int[] { 4, 5 }, -1)).setup().get();
		TextView counter = (TextView) activity.findViewById(R.id.how_to_page_counter);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.how_to_view_pager);
		assertEquals("1/2", counter.getText().toString());

		// The first next press moves the pager from item 0 to item 1 and the counter follows to
		// 2/2, yet the activity keeps running while the last page is shown.
		activity.findViewById(R.id.how_to_next).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/2", counter.getText().toString());
		assertFalse(activity.isFinishing());

		// A press on the last page has no page to move to, so the activity finishes instead.
		activity.findViewById(R.id.how_to_next).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstPageAndCountSelectTheRun() {
		// the Light widget's first placement: page 3 to the end
		WidgetHowToActivity widget = Robolectric.buildActivity(WidgetHowToActivity.class,
				IntentCreater.getWidgetHowToIntent(RuntimeEnvironment.getApplication(), 3, 0, -1)).setup().get();
		// First page 3 with a count of 0 gives a counter of 1/3, so a count of 0 leaves the run
		// open to the last page.
		assertEquals("1/3", ((TextView) widget.findViewById(R.id.how_to_page_counter)).getText().toString());
		// the colour tutorial: one page
		HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class,
				IntentCreater.getHowToIntent(RuntimeEnvironment.getApplication(), 4, 1, -1)).setup().get();
		// First page 4 with a count of 1 shows exactly one page, 1/1.
		assertEquals("1/1", ((TextView) howTo.findViewById(R.id.how_to_page_counter)).getText().toString());
		// the whole how-to
		howTo = Robolectric.buildActivity(HowToActivity.class,
				IntentCreater.getHowToIntent(RuntimeEnvironment.getApplication(), -1, -1, -1)).setup().get();
		// Passing -1 for both first page and count selects every page, five for HowToActivity.
		assertEquals("1/5", ((TextView) howTo.findViewById(R.id.how_to_page_counter)).getText().toString());
	}
}
