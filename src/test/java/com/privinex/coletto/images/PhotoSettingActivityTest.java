/*
 * Drives PhotoSettingActivity, which switches whether photos appear in the list and clears
 * hidden-photo marks. The on and off rows each carry a settings_button_img check. Pressing the off
 * row writes the setting through Settings and moves the check. The reset row clears ImageDao's
 * hidden marks only after its confirm dialog returns 1.
 */
package com.privinex.coletto.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.ImageDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoSettingActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void turnsListPhotosOffAndShowsHiddenPhotosAgain() {
        ImageDao images = new ImageDao(app);
        // Marks a path as hidden up front so the reset has something to clear; only the path
        // string is stored, and no file is needed.
        images.hideImage("/sdcard/DCIM/Camera/IMG_1.jpg");
        // opened from the settings list's photo row
        PhotoSettingActivity screen = Robolectric.buildActivity(PhotoSettingActivity.class,
                new Intent(app, PhotoSettingActivity.class)).setup().get();
        View on = screen.findViewById(R.id.settings_photo_on);
        View off = screen.findViewById(R.id.settings_photo_off);
        // With nothing set yet, the on row holds the check, so photos in the list start enabled.
        assertEquals(View.VISIBLE, on.findViewById(R.id.settings_button_img).getVisibility());

        // The off press turns getListPhotoEnabled false, and the on row's check becomes INVISIBLE
        // rather than GONE, so its space is kept.
        off.findViewById(R.id.settings_button).performClick();
        assertFalse(Settings.getInstance(app).getListPhotoEnabled());
        assertEquals(View.VISIBLE, off.findViewById(R.id.settings_button_img).getVisibility());
        assertEquals(View.INVISIBLE, on.findViewById(R.id.settings_button_img).getVisibility());

        screen.findViewById(R.id.settings_photo_reset_hidden_photo).findViewById(R.id.settings_button).performClick();
        Intent confirm = shadowOf(screen).getNextStartedActivity();
        // Answering the reset's confirm with result code 1 runs the reset, after which the hidden
        // mark is gone.
        shadowOf(screen).receiveResult(confirm, 1, null);
        assertFalse(images.isImageHidden("/sdcard/DCIM/Camera/IMG_1.jpg"));
    }
}
