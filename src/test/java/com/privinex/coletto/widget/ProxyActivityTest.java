/*
 * Checks that each tappable area of every calendar widget goes through ProxyActivity and ends on
 * the expected screen. reach taps through the host and expects the first queued activity to be
 * ProxyActivity. It builds that activity from the captured intent and returns the class it
 * launches. Intents left in the queue would be read by the next reach, so any extra launch has to
 * be popped first.
 */
package com.privinex.coletto.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.privinex.coletto.BootActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.list.InputDiaryActivity;
import com.privinex.coletto.month.InputNoteActivity;
import com.privinex.coletto.schedule.activity.InputSchedulesActivity;
import com.privinex.coletto.settings.AppsSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each widget tap that goes through the trampoline reaches the screen it names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class ProxyActivityTest {
	private final WidgetTestHost host = new WidgetTestHost();

	/** Taps the view, lets ProxyActivity handle the tap and returns the screen it starts. */
	private String reach(int widgetId, int viewId) {
		host.tap(widgetId, viewId);
		// Assumes the tap started nothing else first; any earlier queued activity would be taken
		// for the proxy and fail this check.
		Intent proxy = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ProxyActivity.class.getName(), proxy.getComponent().getClassName());
		// Building from the captured intent gives the trampoline the extras the widget attached,
		// which select its target.
		ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, proxy).setup().get();
		// Reads from the proxy activity's own shadow, so the result is only what the trampoline
		// started.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void everyWidgetTapReachesItsScreen() {
		int w4x1 = host.place(CalendarWidget4x1Provider.class, R.layout.widget_4x1);
		assertEquals(BootActivity.class.getName(), reach(w4x1, R.id.widget_4x1_calendar));

		int w4x2 = host.place(CalendarWidget4x2Provider.class, R.layout.widget_4x2);
		assertEquals(BootActivity.class.getName(), reach(w4x2, R.id.widget_4x2_calendar));
		assertEquals(BootActivity.class.getName(), reach(w4x2, R.id.widget_date_day_of_week_set));
		assertEquals(InputNoteActivity.class.getName(), reach(w4x2, R.id.widget_4x2_header_memo));
		assertEquals(InputSchedulesActivity.class.getName(), reach(w4x2, R.id.widget_4x2_footer_button_add));
		assertEquals(AppsSettingActivity.class.getName(), reach(w4x2, R.id.widget_4x2_footer_button_apps));
		assertEquals(InputDiaryActivity.class.getName(), reach(w4x2, R.id.widget_4x2_footer_button_diary));

		int w4x4 = host.place(CalendarWidget4x4Provider.class, R.layout.widget_4x4);
		// Tapping the 4x4 list area opens the app through BootActivity, the same screen as the 4x1
		// and 4x2 calendar areas.
		assertEquals(BootActivity.class.getName(), reach(w4x4, R.id.widget_list_contents));
		assertEquals(InputNoteActivity.class.getName(), reach(w4x4, R.id.widget_4x4_list_button_note));
		assertEquals(InputSchedulesActivity.class.getName(), reach(w4x4, R.id.widget_4x4_footer_button_add));
		assertEquals(AppsSettingActivity.class.getName(), reach(w4x4, R.id.widget_4x4_footer_button_apps));
		assertEquals(InputDiaryActivity.class.getName(), reach(w4x4, R.id.widget_4x4_footer_button_diary));

		int light = host.place(CalendarWidget4x4ProviderLight.class, R.layout.widget_4x4_light);
		shadowOf(host.app).getNextStartedActivity(); // the how-to of the first placement
		// On the light widget only the background is checked; it also leads to BootActivity.
		assertEquals(BootActivity.class.getName(), reach(light, R.id.widget_background));
	}
}
