/*
 * Checks that picking a theme on the theme screen is saved and shown, and that an already open
 * month screen uses it when it comes back. The month activity is created first and sent to the
 * background. The theme is chosen while the month is stopped, and then the month is restarted. The
 * new header must therefore come from the month's restart path, not from a fresh onCreate. Theme
 * index 2 is both the third row on the screen and the value read back from Settings.
 */
package com.privinex.coletto.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.theme.Theme;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    private static int headerBackground(MonthActivity month) {
        // Reads which drawable resource the header background was inflated from, so it can be
        // compared with a Theme's headerBackgroundResId.
        return shadowOf(month.findViewById(R.id.calendar_header).getBackground()).getCreatedFromResId();
    }

    /** Choosing the classic theme stores it, marks it in use, and the open month screen redraws in it on return. */
    @Test
    public void chosenThemeIsStoredAndMonthRedrawsInIt() {
        ActivityController<MonthActivity> month = Robolectric.buildActivity(MonthActivity.class).setup();
        assertEquals(Theme.getTheme(0).headerBackgroundResId, headerBackground(month.get()));
        // Leaves the month stopped but not destroyed while the theme changes, as when the user
        // moves to settings.
        month.pause().stop();

        ThemeSettingsActivity themes = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        ViewGroup rows = themes.findViewById(R.id.settings_theme_container);
        // Rows are taken by position, so the check on the third row relies on exactly three themes
        // being listed in this order.
        assertEquals(3, rows.getChildCount());
        View classic = rows.getChildAt(2);
        classic.findViewById(R.id.button).performClick();

        assertEquals(2, Settings.getInstance(app).getTheme());
        // The chosen row's label turns into the "current theme" text and row 0 keeps the "set
        // theme" text, so only one row is marked as in use.
        assertEquals(themes.getString(R.string.theme_current_theme),
                ((TextView) classic.findViewById(R.id.button_text)).getText().toString());
        assertEquals(themes.getString(R.string.theme_set_theme),
                ((TextView) rows.getChildAt(0).findViewById(R.id.button_text)).getText().toString());

        // onRestart, onStart and onResume run on the same instance, and one of them must apply
        // theme 2 for the header check to pass.
        month.restart().start().resume();
        assertEquals(Theme.getTheme(2).headerBackgroundResId, headerBackground(month.get()));
    }
}
