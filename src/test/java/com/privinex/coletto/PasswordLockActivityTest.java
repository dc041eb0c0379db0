/*
 * Saves a password before the month screen starts, then acts out pressing home and coming back.
 * The test checks that exactly one lock screen opens and that it accepts only the saved password.
 * A wrong entry keeps the lock open and empties the field; the right one finishes it.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.privinex.coletto.month.MonthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PasswordLockActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    /** With a password set, leaving the app and coming back shows the lock; only the right password opens it. */
    @Test
    public void returningToAppShowsLockAndRightPasswordOpensIt() {
        Settings settings = Settings.getInstance(app);
        settings.save("password_is_use", true);
        settings.save("password_text", "1234");

        ActivityController<MonthActivity> month = Robolectric.buildActivity(MonthActivity.class).setup();
        ShadowActivity shadow = shadowOf(month.get());
        // The empty body is intended: each call removes one queued intent, so the loop ends with
        // the queue empty and later reads see only new starts.
        while (shadow.getNextStartedActivity() != null) {
            // screens the month screen opened on its first start
        }

        // the home key closes the system dialogs, then the user comes back
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // idle delivers the broadcast to receivers on the main looper before the lifecycle steps
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        // The full stop and restart path, as when the user returns from the home screen; the lock
        // screen must be started during this sequence.
        month.pause().stop().restart().start().resume();
        Intent lock = shadow.getNextStartedActivity();
        assertEquals(PasswordLockActivity.class.getName(), lock.getComponent().getClassName());
        // null shows that only one lock screen was started.
        assertNull(shadow.getNextStartedActivity());

        PasswordLockActivity lockScreen = Robolectric.buildActivity(PasswordLockActivity.class, lock).setup().get();
        EditText password = lockScreen.findViewById(R.id.password_lock_text);
        password.setText("9999");
        lockScreen.findViewById(R.id.password_select_button).performClick();
        assertFalse(lockScreen.isFinishing());
        // After the wrong entry, the field must be empty again.
        assertEquals("", password.getText().toString());

        password.setText("1234");
        lockScreen.findViewById(R.id.password_select_button).performClick();
        assertTrue(lockScreen.isFinishing());
    }
}
