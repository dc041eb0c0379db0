package com.privinex.coletto.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.InformDialogActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.db.ImageDao;
import com.privinex.coletto.utils.IntentCreater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Calendar;

import standin.media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    /**
     * JUnit makes a new test instance for each test, so this is read afresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and idling the main looper each time (about 5 s).
     * Unlike the other waits it asserts nothing, so callers check the result or fail on the next
     * step.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Paging back through a day's photos keeps only the pages beside the shown one in the pager. */
    @Test
    public void pagingBackDetachesThePagesLeftBehind() throws Exception {
        // Only the hour is set; the date, minutes and seconds stay as now, so the photos fall on
        // today.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 9);
        for (int i = 0; i < 5; i++) {
            // Five photos one minute apart give the viewer five pages.
            MediaProvider.addPhoto(app, day.getTimeInMillis() + i * 60000L);
        }
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        // setup and visible attach and show the views, so the list lays out its rows.
        ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class,
                IntentCreater.getImageListIntent(app, day.getTimeInMillis(), 0)).setup().visible().get();
        final ListView days = (ListView) list.findViewById(R.id.image_list);
        // The first row must exist before a thumbnail inside it can be clicked.
        waitFor(() -> days.getChildCount() > 0);
        ((GridView) days.getChildAt(0).findViewById(R.id.image_list_row_image_grid)).getChildAt(0)
                .findViewById(R.id.grid_image).performClick();
        // Built from the intent the thumbnail click started, so the viewer opens on that photo.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().visible().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.image_viewer_view_pager);
        // Pages 1 to 4 without smooth scrolling, idling after each move so the pager creates and
        // drops pages.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Back from page 3 to page 0. On page 0 only page 0 and its neighbour, page 1, should
        // remain, so the expected count is 2. Any page left behind that stayed attached would
        // raise it.
        for (int page = 3; page >= 0; page--) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, pager.getChildCount());
    }

    @Test
    public void favouriteFilterAndSaveACopy() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 9);
        String photo = MediaProvider.addPhoto(app, day.getTimeInMillis());
        // A second photo one minute later makes the day's count two.
        String other = MediaProvider.addPhoto(app, day.getTimeInMillis() + 60000);
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class,
                IntentCreater.getImageListIntent(app, day.getTimeInMillis(), 0)).setup().visible().get();
        final ListView days = (ListView) list.findViewById(R.id.image_list);
        waitFor(() -> days.getChildCount() > 0);
        ((GridView) days.getChildAt(0).findViewById(R.id.image_list_row_image_grid)).getChildAt(1)
                .findViewById(R.id.grid_image).performClick();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().visible().get();
        // The header shows position over total; "2/2" means the viewer opened on the second of the
        // two photos.
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.image_viewer_header_text)).getText().toString());

        // favourite: the photo stands for its day
        viewer.findViewById(R.id.img_status_favorite).performClick();
        // ImageDao keeps the favourite per day; the expected path is the first photo added.
        assertEquals(photo, new ImageDao(app).getFavoriteImagePath(day));
        // The favourite step also starts an inform dialog titled with the favourite dialog title.
        assertEquals(app.getString(R.string.favorite_dialog_title), shadowOf(viewer).getNextStartedActivity()
                .getStringExtra("intent_extra_key_inform_dialog_title"));

        // the default tile and the five filters; without GL a filter leaves the photo as it is
        final ViewGroup filters = (ViewGroup) viewer.findViewById(R.id.deco_filter_container);
        // The filter tiles appear only after the looper has run, so the test waits for all six.
        waitFor(() -> filters.getChildCount() == 6);
        assertEquals("mono", ((TextView) filters.getChildAt(5).findViewById(R.id.deco_sample_filter_name)).getText().toString());
        // Tapping the last tile, "mono", applies that filter.
        filters.getChildAt(5).performClick();
        final ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.image_viewer_view_pager);
        // Both pager pages must hold drawables before going on, so the filtered display is in
        // place.
        waitFor(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null && ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        // Once a filter is applied, back does not leave at once; it starts the inform dialog
        // asking to confirm leaving.
        viewer.onBackPressed();
        Intent confirm = shadowOf(viewer).getNextStartedActivity();
        assertEquals(InformDialogActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(app.getString(R.string.diary_back_confirm), confirm.getStringExtra("intent_extra_key_inform_dialog_message"));

        // save a copy: a JPEG in COLETTO/, handed to the media scanner
        viewer.findViewById(R.id.deco_btn_save).performClick();
        // Copies are written to COLETTO under external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "COLETTO");
        // The media scanner receives the path once the file is written, so a non-empty list marks
        // the end of the save.
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        String[] saved = dir.list();
        // Exactly one file is present: the one copy just saved.
        assertEquals(1, saved.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(dir, saved[0]).getPath()));
    }
}
