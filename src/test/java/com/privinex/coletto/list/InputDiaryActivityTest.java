/*
 * Exercises InputDiaryActivity for today's date, opened each time as the diary viewer's edit does,
 * with source 7. One test saves, edits with two picked photos and deletes the same day's diary,
 * checking each step against DiaryDao by year, month and day. The other checks how back treats
 * changed and unchanged text. A save answers result 1 with the diary id in key_diary_id, and a
 * delete answers 2. Both deleting and dropping changes wait for an InformDialogActivity confirm
 * answered with 1.
 */
package com.privinex.coletto.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.InformDialogActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.db.DiaryDao;
import com.privinex.coletto.images.ImageListActivity;
import com.privinex.coletto.utils.IntentCreater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import standin.media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class InputDiaryActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every open uses this same instant, so all inputs in a test address the same diary day.
     */
    private final Calendar day = Calendar.getInstance();

    /** The diary input of the day, as DiaryViewActivity's edit opens it (source 7). */
    private InputDiaryActivity open() {
        return Robolectric.buildActivity(InputDiaryActivity.class,
                IntentCreater.getDiaryActivityOnSameTask(app, day.getTimeInMillis(), 7)).setup().get();
    }

    private static void type(InputDiaryActivity diary, String text) {
        ((EditText) diary.findViewById(R.id.diary_input_text)).setText(text);
    }

    @Test
    public void writesEditsAndDeletesADiaryWithItsPhotos() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        String p1 = MediaProvider.addPhoto(app, day.getTimeInMillis());
        String p2 = MediaProvider.addPhoto(app, day.getTimeInMillis() + 60000);
        DiaryDao dao = new DiaryDao(app);
        // Calendar months count from 0, so one is added to get the month DiaryDao is queried with:
        // for March, MONTH is 2 and m is 3.
        int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH) + 1, d = day.get(Calendar.DAY_OF_MONTH);

        InputDiaryActivity first = open();
        type(first, "A walk in the park");
        first.findViewById(R.id.diary_input_save).performClick();
        // A save sets result code 1 and puts the new row's id in key_diary_id.
        assertEquals(1, shadowOf(first).getResultCode());
        long firstId = shadowOf(first).getResultIntent().getLongExtra("key_diary_id", -1);
        // getDiaryId finds the saved row by its date.
        assertEquals(firstId, dao.getDiaryId(y, m, d));

        // edit: pick two photos in the photo list (source 7, which answers 1 with them) and save again
        InputDiaryActivity edit = open();
        // Reopening the day loads the saved text into the editor.
        assertEquals("A walk in the park", ((EditText) edit.findViewById(R.id.diary_input_text)).getText().toString());
        edit.findViewById(R.id.diary_input_add_photo).performClick();
        Intent picker = shadowOf(edit).getNextStartedActivity();
        assertEquals(ImageListActivity.class.getName(), picker.getComponent().getClassName());
        // The photo list is started with intent_extra_activate_source 7, matching the source the
        // input was opened with.
        assertEquals(7, picker.getIntExtra("intent_extra_activate_source", 0));
        // Simulates the picker's answer: result 1 with image_path_list holding both paths.
        shadowOf(edit).receiveResult(picker, 1, new Intent().putExtra("image_path_list", new String[] { p1, p2 }));
        type(edit, "A walk in the park, with photos");
        edit.findViewById(R.id.diary_input_save).performClick();

        // the row is replaced under a new _id, and the photos follow it
        long editedId = shadowOf(edit).getResultIntent().getLongExtra("key_diary_id", -1);
        // Saving an edit replaces the row under a new id, and the date lookup now returns that id.
        assertNotEquals(firstId, editedId);
        assertEquals(editedId, dao.getDiaryId(y, m, d));
        assertEquals("A walk in the park, with photos", dao.getDailyDiary(editedId));
        // The photos are stored against the new id, in the order they were picked.
        assertEquals(Arrays.asList(p1, p2), dao.getAllDiaryImagePath(editedId));

        // delete after the confirmation: result 2, no diary and no photo rows left
        InputDiaryActivity delete = open();
        delete.findViewById(R.id.diary_input_delete).performClick();
        Intent confirm = shadowOf(delete).getNextStartedActivity();
        assertEquals(InformDialogActivity.class.getName(), confirm.getComponent().getClassName());
        // Confirming with 1 runs the delete, which sets result code 2.
        shadowOf(delete).receiveResult(confirm, 1, null);
        assertEquals(2, shadowOf(delete).getResultCode());
        // getDiaryId returns -1 when no diary row exists for the date.
        assertEquals(-1, dao.getDiaryId(y, m, d));
        // The photo rows of the deleted id are removed along with it.
        assertEquals(0, dao.getAllDiaryImagePath(editedId).size());
    }

    /** Back closes at once without a result when nothing changed, and asks first when the text was changed. */
    @Test
    public void backAsksBeforeDroppingChanges() {
        InputDiaryActivity unchanged = open();
        // With no text typed, back finishes at once without setting a result, so the code stays
        // RESULT_CANCELED.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        InputDiaryActivity changed = open();
        type(changed, "Half a sentence");
        // With typed text, back asks first with diary_back_confirm instead of finishing.
        changed.onBackPressed();
        Intent confirm = shadowOf(changed).getNextStartedActivity();
        assertEquals(app.getString(R.string.diary_back_confirm), confirm.getStringExtra("intent_extra_key_inform_dialog_message"));
        // Answering 1 drops the change. The activity finishes, still cancelled, and getDiary finds
        // nothing for the day, so nothing was saved.
        shadowOf(changed).receiveResult(confirm, 1, null);
        assertTrue(changed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(changed).getResultCode());
        assertNull(new DiaryDao(app).getDiary(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
    }
}
