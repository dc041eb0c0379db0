/*
 * Builds each dialog activity from the intent that IntentCreater makes, then checks what the
 * layout shows and which result code a button sets. The text helper casts the view found by id to
 * TextView, so a wrong id fails with ClassCastException or NullPointerException, not with an
 * assertion message. AppProcessReset returns the Settings and DB instances to a fresh state after
 * each test.
 */
package com.privinex.coletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.privinex.coletto.utils.IntentCreater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InformDialogsTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The two-button text dialog (type 101) shows the caller's texts; its right button returns 1, the left one 2. */
    @Test
    public void textDialogShowsTextsAndReturnsButton() {
        Activity dialog = Robolectric.buildActivity(InformDialogActivity.class,
                IntentCreater.getInformDialogIntent(app, "Title", "Message", "Yes", "No", false)).setup().get();
        assertEquals("Title", text(dialog, R.id.inform_dialog_title));
        assertEquals("Message", text(dialog, R.id.inform_dialog_content));
        assertEquals("Yes", text(dialog, R.id.inform_dialog_button_r_text));
        assertEquals("No", text(dialog, R.id.inform_dialog_button_l_text));
        // INVISIBLE, not GONE: the hidden close button still keeps its space in the layout.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.inform_dialog_button_close).getVisibility());
        dialog.findViewById(R.id.inform_dialog_button_l).performClick();
        // getResultCode reads the code the click passed to setResult; the left button gives 2.
        assertEquals(2, shadowOf(dialog).getResultCode());
        // isFinishing shows that the same click also called finish.
        assertTrue(dialog.isFinishing());
    }

    /** A dialog of a fixed type, such as "password saved" (type 2), shows its header with its own title. */
    @Test
    public void fixedTypeDialogShowsItsTitle() {
        Activity dialog = Robolectric.buildActivity(InformDialogActivity.class,
                IntentCreater.getInformDialogIntent(app, 2)).setup().get();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.inform_dialog_header).getVisibility());
        assertEquals(app.getString(R.string.settings_password_title), text(dialog, R.id.inform_dialog_title));
    }

    /** The image dialog shows the image with the caller's buttons; the top button returns 1. */
    @Test
    public void imageDialogReturnsTopButton() {
        Activity dialog = Robolectric.buildActivity(InformImageDialogActivity.class,
                IntentCreater.getInformImageDialogIntent(app, "Guide", "Later", "Try", "Hide",
                        R.drawable.tutorial_history_2, false)).setup().get();
        assertEquals("Guide", text(dialog, R.id.inform_dialog_title));
        assertEquals("Hide", text(dialog, R.id.inform_dialog_button_top_text));
        dialog.findViewById(R.id.inform_dialog_button_top).performClick();
        assertEquals(1, shadowOf(dialog).getResultCode());
    }

    /** The "migration done" dialog shows how many schedules and diary entries were copied. */
    @Test
    public void migrationCompleteShowsCounts() {
        Activity dialog = Robolectric.buildActivity(MigrationCompleteDialogActivity.class,
                IntentCreater.getMigrationCompleteDialogIntent(app, "Done", "Copied", "OK", null, 102, 12, 3)).setup().get();
        // The expected text is formatted from the same resource and count, so only the number
        // filled in is tested, not the wording.
        assertEquals(app.getString(R.string.migration_schedule_count, 12), text(dialog, R.id.inform_dialog_schedule_count));
        assertEquals(app.getString(R.string.migration_diary_count, 3), text(dialog, R.id.inform_dialog_diary_count));
        dialog.findViewById(R.id.inform_dialog_button_r).performClick();
        // The right button returns 1, as it does in the text dialog.
        assertEquals(1, shadowOf(dialog).getResultCode());
    }
}
