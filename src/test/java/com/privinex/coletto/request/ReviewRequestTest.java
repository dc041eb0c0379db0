/*
 * Robolectric tests for the review request flow. They run under the Japanese configuration unless
 * a test overrides it. Each test marks a review as requested through RequestUtil, then builds a
 * screen that may start a review dialog for result, either while setting up or on back press. It
 * then clicks a dialog button and hands the dialog's result back to the screen by hand. Finally it
 * reads from RequestPref the status saved under the requesting key.
 */
package com.privinex.coletto.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.R;
import com.privinex.coletto.ReviewDialogActivity;
import com.privinex.coletto.ReviewImageDialogActivity;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.settings.WeatherSettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class ReviewRequestTest {

    /**
     * Declared as a JUnit rule, so it wraps every test method in this class.
     */
    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    /**
     * A function that asked for a review at any screen: the next screen opens the review dialog (request 108);
     * "review" there opens the store and records the review under that function's keys.
     */
    @Test
    public void reviewAskedByAFunctionOpensStoreAndIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        RequestUtil.setReviewAvailableAtAnyInstance(app, "review_weather_status");
        // setup() runs create, start and resume, so anything the screen starts on showing itself
        // is already queued when its shadow is queried.
        Activity screen = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();

        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ReviewDialogActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(108, asked.requestCode);

        // The dialog is built from the very intent the screen sent, so it sees the same extras the
        // screen passed.
        Activity dialog = Robolectric.buildActivity(ReviewDialogActivity.class, asked.intent).setup().get();
        dialog.findViewById(R.id.inform_dialog_button_r).performClick();
        // The right-hand button reports result code 1, not RESULT_OK (-1), and that same 1 is
        // handed back to the screen below.
        assertEquals(1, shadowOf(dialog).getResultCode());

        // Robolectric does not route a finished activity's result to its caller, so the test
        // delivers it to the screen under the original request.
        shadowOf(screen).receiveResult(asked.intent, 1, null);
        Intent store = shadowOf(screen).getNextStartedActivity();
        // The store link is built from the running package name, so this check holds whatever
        // application id the build uses.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals(30, new RequestPref(app).getReviewStatus("review_weather_status"));

    }

    /** Outside Japan the review dialog has no buttons, so it is not offered and the request stays (status 11). */
    @Test
    @Config(qualifiers = "en-rUS")
    public void reviewIsNotOfferedOutsideJapan() {
        // The qualifier sets the resource configuration; this also sets the JVM default locale, so
        // code reading Locale.getDefault sees the US too.
        Locale.setDefault(Locale.US);
        Application app = RuntimeEnvironment.getApplication();
        RequestUtil.setReviewAvailableAtAnyInstance(app, "review_password_status");
        Activity screen = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();

        // Null means the screen started nothing for result while setting up.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(11, new RequestPref(app).getReviewStatus("review_password_status"));
    }

    /**
     * Adding schedules asked for a review (status 10): leaving the month screen offers the image review dialog
     * (request 109) once; closing it closes the month screen.
     */
    @Test
    public void reviewAskedByAddingSchedulesIsOfferedOnceOnLeaving() {
        Application app = RuntimeEnvironment.getApplication();
        RequestUtil.setReviewAvailable(app, "review_schedule_add_status");
        Activity month = Robolectric.buildActivity(MonthActivity.class,
                IntentCreater.getMonthCalendarActivityIntent(app, false)).setup().get();
        // Takes and discards the next activity the month screen started during setup, which this
        // test does not check.
        shadowOf(month).getNextStartedActivity();

        // The pending review is offered only when the user leaves the screen, so nothing is
        // checked before this back press.
        month.onBackPressed();
        ShadowActivity.IntentForResult asked = shadowOf(month).getNextStartedActivityForResult();
        assertEquals(ReviewImageDialogActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(109, asked.requestCode);

        Activity dialog = Robolectric.buildActivity(ReviewImageDialogActivity.class, asked.intent).setup().get();
        dialog.findViewById(R.id.inform_dialog_button_l).performClick();
        // The dialog's own result code is forwarded unchanged, so the month screen reacts to
        // whatever the left button set.
        shadowOf(month).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), null);
        assertTrue(month.isFinishing());
        assertEquals(20, new RequestPref(app).getReviewStatus("review_schedule_add_status"));
    }
}
