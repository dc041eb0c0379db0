/*
 * Starts the month screen with the NOTIFICATION_SRC extra set to 9, the way a notification would.
 * The test finds the pitch activity among the screens it launches and then opens it. Pressing the
 * positive button must open the widget how-to with pages 4 and 5.
 */
package com.privinex.coletto.tutorial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.R;
import com.privinex.coletto.howto.WidgetHowToActivity;
import com.privinex.coletto.month.MonthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StubServer;

/**
 * The widget notification (NOTIFICATION_SRC 9) opens the full-page widget pitch, whose "yes" leads
 * to the widget how-to.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRecommendFullPageActivityTest {

	@Rule
	public final AppProcessReset appProcess = new AppProcessReset();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void notificationOpensThePitchWhoseYesOpensTheHowTo() {
		StubServer.start();
		MonthActivity month = Robolectric.buildActivity(MonthActivity.class,
				new Intent(app, MonthActivity.class).putExtra("NOTIFICATION_SRC", 9)).setup().get();
		Intent next;
		// The month screen may start other activities first, so queued intents are popped until
		// the pitch appears. If none is queued, next becomes null and the loop ends in a
		// NullPointerException.
		do {
			next = shadowOf(month).getNextStartedActivity();
		} while (!WidgetRecommendFullPageActivity.class.getName().equals(next.getComponent().getClassName()));

		WidgetRecommendFullPageActivity pitch = Robolectric.buildActivity(WidgetRecommendFullPageActivity.class, next).setup().get();
		pitch.findViewById(R.id.btn_positive).performClick();
		Intent howTo = shadowOf(pitch).getNextStartedActivity();
		assertEquals(WidgetHowToActivity.class.getName(), howTo.getComponent().getClassName());
		// The how-to receives the exact page list {4, 5} in the show_page_array extra.
		assertArrayEquals(new int[] { 4, 5 }, howTo.getIntArrayExtra("show_page_array"));
	}
}
