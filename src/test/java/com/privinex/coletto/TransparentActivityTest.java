/*
 * Follows the quit dialog across three exits from the month screen within one test. quitMonth
 * builds a fresh MonthActivity, presses back and builds the TransparentActivity host from the
 * matching started intent. answer takes the host's pending InformImageDialogActivity request and
 * returns a result to it. Result 1 leads to WidgetHowToActivity showing pages 4 and 5. Result 2
 * stops the dialog, so the third exit starts no host.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.privinex.coletto.db.DB;
import com.privinex.coletto.howto.WidgetHowToActivity;
import com.privinex.coletto.month.MonthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StubServer;

/**
 * The quit-time "set a widget" dialog: leaving the month screen shows it while the server asks for
 * it; "try" opens the widget how-to, "never" stops it for good.
 */
@RunWith(RobolectricTestRunner.class)
public class TransparentActivityTest {

	@Rule
	public final AppProcessReset appProcess = new AppProcessReset();

	/**
	 * Read when the test instance is built, from the application the runner created for that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Leaves the month screen with the back key; returns the quit dialog's host, or null. */
	private TransparentActivity quitMonth() {
		MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
		month.onBackPressed();
		Intent next;
		// Returns at the first TransparentActivity intent. Intents before it are discarded; later
		// ones stay queued on the shadow.
		while ((next = shadowOf(month).getNextStartedActivity()) != null) {
			if (TransparentActivity.class.getName().equals(next.getComponent().getClassName())) {
				return Robolectric.buildActivity(TransparentActivity.class, next).setup().get();
			}
		}
		// Null means this exit started no host.
		return null;
	}

	/** Answers the host's dialog with the given result. */
	private void answer(TransparentActivity host, int result) {
		ShadowActivity.IntentForResult dialog = shadowOf(host).getNextStartedActivityForResult();
		// The host must have started the dialog for a result under code 107 before the result is
		// handed back.
		assertEquals(107, dialog.requestCode);
		assertEquals(InformImageDialogActivity.class.getName(), dialog.intent.getComponent().getClassName());
		shadowOf(host).receiveResult(dialog.intent, result, null);
		// Either answer finishes the host, so every exit needs a fresh quitMonth.
		assertTrue(host.isFinishing());
	}

	@Test
	public void quitDialogLeadsToTheWidgetHowToUntilNever() {
		StubServer.start();
		// Both singletons are closed before the show type is saved, so the save goes through a
		// newly obtained Settings.
		Settings.getInstance(app).close();
		DB.getInstance(app).close();
		Settings.getInstance(app).save("quit_dialog_show_type", "1");

		TransparentActivity host = quitMonth();
		answer(host, 1);
		Intent howTo = shadowOf(host).getNextStartedActivity();
		assertEquals(WidgetHowToActivity.class.getName(), howTo.getComponent().getClassName());
		assertArrayEquals(new int[] { 4, 5 }, howTo.getIntArrayExtra("show_page_array"));

		// The second exit answers 2, the never choice, so the third exit finds no host.
		answer(quitMonth(), 2);
		assertNull(quitMonth());
	}
}
