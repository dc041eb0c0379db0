/*
 * Writes two diaries through InputDiaryActivity, one three days ago with a photo and one yesterday
 * without, then opens DiaryViewActivity on the first and pages through them. Each diary page is
 * found in the ViewPager by a tag equal to its diary id, taken from the key_diary_id extra of the
 * save result. An edit saves the diary under a new id, so the test rereads the id from each edit's
 * result before it looks the page up. Every activity here is built on its own, so results are
 * handed back by hand with receiveResult.
 */
package com.privinex.coletto.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.R;
import com.privinex.coletto.images.DiaryImageViewerActivity;
import com.privinex.coletto.utils.IntentCreater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import standin.media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class DiaryViewActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves a diary through InputDiaryActivity, as from the list's diary button (or DiaryViewActivity's edit, source 7). */
    private InputDiaryActivity write(Intent intent, String text) {
        // The save sets the result that callers read back, and the built activity is returned so
        // its shadow can supply that result.
        InputDiaryActivity diary = Robolectric.buildActivity(InputDiaryActivity.class, intent).setup().get();
        ((EditText) diary.findViewById(R.id.diary_input_text)).setText(text);
        diary.findViewById(R.id.diary_input_save).performClick();
        return diary;
    }

    private static String text(ViewPager pager, long diaryId) {
        // diaryId is autoboxed to a Long, and findViewWithTag compares tags with equals, so a page
        // matches only if its tag is a Long with the same value.
        return ((TextView) pager.findViewWithTag(diaryId).findViewById(R.id.diary_text)).getText().toString();
    }

    @Test
    public void pagesThroughTheDiariesShowsPhotosAndEdits() throws Exception {
        // The provider is needed for the photo that gets attached to the first diary.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -3);
        Calendar second = Calendar.getInstance();
        second.add(Calendar.DAY_OF_MONTH, -1);
        // The photo's time falls on the first diary's day.
        String photo = MediaProvider.addPhoto(app, first.getTimeInMillis());
        // The image_path_list extra attaches the photo on save. An id of -1 would mean the result
        // carried no id.
        long firstId = shadowOf(write(IntentCreater.getDiaryActivityOnSameTask(app, first.getTimeInMillis(), 0)
                .putExtra("image_path_list", new String[] { photo }), "Day one")).getResultIntent().getLongExtra("key_diary_id", -1);
        long secondId = shadowOf(write(IntentCreater.getDiaryActivityOnSameTask(app, second.getTimeInMillis(), 0), "Day two"))
                .getResultIntent().getLongExtra("key_diary_id", -1);

        // opened on the first diary, as the list's diary tap does
        DiaryViewActivity view = Robolectric.buildActivity(DiaryViewActivity.class,
                IntentCreater.getDiaryViewActivity(app, first.getTimeInMillis(), 0)).setup().visible().get();
        // Idling lets the pager lay out and tag its pages before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) view.findViewById(R.id.diary_content_pager);
        // The first diary is the oldest, page 0, so the left arrow is gone.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, view.findViewById(R.id.arrow_left).getVisibility());
        assertEquals("Day one", text(pager, firstId));

        // its photo opens full screen; a tap closes the viewer
        pager.findViewWithTag(firstId).findViewById(R.id.diary_image_container).findViewWithTag(photo + 0).performClick();
        // Inside the diary's image container, the photo's view is tagged with its path followed by
        // its index, here photo + 0. Tapping it started DiaryImageViewerActivity with this intent.
        Intent photos = shadowOf(view).getNextStartedActivity();
        DiaryImageViewerActivity viewer = Robolectric.buildActivity(DiaryImageViewerActivity.class, photos).setup().get();
        // The viewer holds only this diary's photos, one page.
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.image_viewer_view_pager)).getAdapter().getCount());
        // A tap anywhere on image_viewer_main finishes the viewer.
        viewer.findViewById(R.id.image_viewer_main).performClick();
        assertTrue(viewer.isFinishing());

        // next diary, then edit it (request 7) and come back to the new text
        view.findViewById(R.id.arrow_right).performClick();
        // Idling lets the page change started by the right arrow settle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // Page 1 is the last of the two diaries, so the right arrow hides and the left one shows.
        assertEquals(View.GONE, view.findViewById(R.id.arrow_right).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.arrow_left).getVisibility());
        pager.findViewWithTag(secondId).findViewById(R.id.diary_edit).performClick();
        // The edit is started for a result, and its request code is what the viewer will see when
        // the result is handed back.
        ShadowActivity.IntentForResult edit = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(7, edit.requestCode);
        InputDiaryActivity input = write(edit.intent, "Day two, edited");
        // Hands the input's own result code and intent back as the edit's answer, then idles so
        // the pager shows the new text.
        shadowOf(view).receiveResult(edit.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The edited diary has a new id, so its page is looked up under that id and the old tag no
        // longer matches.
        long editedId = shadowOf(input).getResultIntent().getLongExtra("key_diary_id", -1);
        assertEquals("Day two, edited", text(pager, editedId));

        // edit again and go back unchanged: the viewer stays on that diary; a delete from the editor closes it
        int page = pager.getCurrentItem();
        pager.findViewWithTag(editedId).findViewById(R.id.diary_edit).performClick();
        edit = shadowOf(view).getNextStartedActivityForResult();
        // A new input is built on the same edit intent, and no text is changed.
        InputDiaryActivity back = Robolectric.buildActivity(InputDiaryActivity.class, edit.intent).setup().get();
        // Back on an unchanged input finishes at once, and passing its result on leaves the viewer
        // open on the same page.
        back.onBackPressed();
        shadowOf(view).receiveResult(edit.intent, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertFalse(view.isFinishing());
        assertEquals(page, pager.getCurrentItem());
        // Another input on the same intent deletes the diary. The delete asks first, and result 1
        // from that dialog confirms it.
        InputDiaryActivity delete = Robolectric.buildActivity(InputDiaryActivity.class, edit.intent).setup().get();
        delete.findViewById(R.id.diary_input_delete).performClick();
        shadowOf(delete).receiveResult(shadowOf(delete).getNextStartedActivity(), 1, null);
        // Handing the delete's result back makes the viewer finish.
        shadowOf(view).receiveResult(edit.intent, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        assertTrue(view.isFinishing());
    }
}
