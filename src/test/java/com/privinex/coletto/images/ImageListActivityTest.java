/*
 * Checks the photo list opened for one day. Three photos are added through MediaProvider one
 * minute apart, the list is opened on that day, and two of them are ticked in the newest day's
 * grid. The ticked paths must reach the diary input intent in grid order, newest first. After the
 * confirm dialog answers 1, the hide button must mark exactly those two as hidden in ImageDao,
 * leaving one cell once the list reloads. The list loads on a background thread, so the helpers
 * poll and idle the main looper before reading views.
 */
package com.privinex.coletto.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.InformDialogActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.db.ImageDao;
import com.privinex.coletto.list.InputDiaryActivity;
import com.privinex.coletto.utils.IntentCreater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import standin.media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class ImageListActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    private final Calendar day = Calendar.getInstance();
    private String[] photos;

    @Before
    public void setUp() throws Exception {
        // Registers MediaProvider under the MediaStore authority, so the activity's photo queries
        // are answered by it and see the photos added below.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        // Fixing the hour at 9 keeps the three timestamps, 9:xx plus 0, 1 and 2 minutes, on the
        // same calendar day.
        day.set(Calendar.HOUR_OF_DAY, 9);
        // photos[0] is the oldest and photos[2] the newest, and the newest-first grid shows them
        // in reverse.
        photos = new String[] { MediaProvider.addPhoto(app, day.getTimeInMillis()),
                MediaProvider.addPhoto(app, day.getTimeInMillis() + 60000), MediaProvider.addPhoto(app, day.getTimeInMillis() + 120000) };
    }

    /** Opens the photo list as the list calendar's photo tap does and waits for its loading thread. */
    private ImageListActivity open() throws InterruptedException {
        ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class,
                IntentCreater.getImageListIntent(app, day.getTimeInMillis(), 0)).setup().visible().get();
        ListView days = (ListView) list.findViewById(R.id.image_list);
        // Polls up to 500 times at 10 ms, about five seconds, and stops as soon as a day row
        // exists. Idling the main looper each time applies results that the loading thread posted.
        for (int i = 0; i < 500 && days.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    /** The photo cells of the newest day, newest photo first. */
    private static GridView grid(ImageListActivity list) {
        ListView days = (ListView) list.findViewById(R.id.image_list);
        // Child 0 of the list is the newest day's row, which here holds all three photos.
        return (GridView) days.getChildAt(0).findViewById(R.id.image_list_row_image_grid);
    }

    @Test
    public void selectedPhotosOpenTheDiaryOrAreHidden() throws Exception {
        ImageListActivity list = open();
        GridView grid = grid(list);
        // All three photos of the day appear as cells.
        assertEquals(3, grid.getChildCount());
        // Under the newest-first order, cells 0 and 1 are photos[2] and photos[1].
        grid.getChildAt(0).findViewById(R.id.grid_check).performClick();
        grid.getChildAt(1).findViewById(R.id.grid_check).performClick();

        list.findViewById(R.id.btn_diary_area).performClick();
        Intent diary = shadowOf(list).getNextStartedActivity();
        assertEquals(InputDiaryActivity.class.getName(), diary.getComponent().getClassName());
        // The extra keeps the ticks in grid order, newest first, and leaves out the unticked
        // photos[0].
        assertArrayEquals(new String[] { photos[2], photos[1] }, diary.getStringArrayExtra("image_path_list"));

        // The ticks are still set after the diary start, so the hide button acts on the same two
        // photos.
        list.findViewById(R.id.btn_hide_image_area).performClick();
        Intent confirm = shadowOf(list).getNextStartedActivity();
        assertEquals(InformDialogActivity.class.getName(), confirm.getComponent().getClassName());
        // Answering the confirm dialog with result code 1 is what carries out the hide.
        shadowOf(list).receiveResult(confirm, 1, null);
        ImageDao dao = new ImageDao(app);
        assertTrue(dao.isImageHidden(photos[2]));
        assertTrue(dao.isImageHidden(photos[1]));
        assertFalse(dao.isImageHidden(photos[0]));
        // After idling, the reloaded grid leaves out the two hidden photos, so only photos[0]
        // remains, as one cell.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid(list).getAdapter().getCount());
    }
}
