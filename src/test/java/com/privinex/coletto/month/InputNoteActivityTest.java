/*
 * Checks that the note screen reads and writes the single global memo kept by NoteDao. A memo
 * saved before launch must appear in the form, the header button must store the edited text and
 * finish with RESULT_OK, and the back key must finish with RESULT_CANCELED and leave the stored
 * memo as it was.
 */
package com.privinex.coletto.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.widget.EditText;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.R;
import com.privinex.coletto.db.NoteDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputNoteActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The header button saves the memo and returns RESULT_OK; the back key closes without saving. */
    @Test
    public void headerButtonSavesMemoBackKeyDiscards() {
        // Saved before the activity is built, because the form is filled at setup and the next
        // assertion checks that.
        new NoteDao(app).saveGlobalMemo("buy milk");

        InputNoteActivity note = Robolectric.buildActivity(InputNoteActivity.class).setup().get();
        EditText memo = note.findViewById(R.id.input_memo_form);
        assertEquals("buy milk", memo.getText().toString());
        // The newline checks that multi-line text survives the save and the read back.
        memo.setText("buy milk\ncall mum");
        note.findViewById(R.id.header_back_btn).performClick();
        assertTrue(note.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        // A new NoteDao is used for the read, so the check does not go through any object the
        // activity holds.
        assertEquals("buy milk\ncall mum", new NoteDao(app).getGlobalMemoBody());

        // A second launch starts from the memo saved above, and its form is then overwritten with
        // "lost".
        InputNoteActivity again = Robolectric.buildActivity(InputNoteActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.input_memo_form)).setText("lost");
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // Still the first edit, so the back key wrote nothing.
        assertEquals("buy milk\ncall mum", new NoteDao(app).getGlobalMemoBody());
    }
}
