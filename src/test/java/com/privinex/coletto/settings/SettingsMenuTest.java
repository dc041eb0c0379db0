/*
 * Checks that the settings grid and the settings list open the right screens. The test does this
 * in Japanese resources and locale. gridCell searches a view tree for a labelled cell. tapRow
 * clicks a row's inner button and takes the intent it started. openList and openFromList chain
 * these: grid, then the Settings cell, then the list, then a row. Each step asserts which activity
 * class was launched and then builds that activity from the captured intent. Robolectric queues
 * every started intent on the activity's shadow, and each read removes one. Each assertion
 * therefore sees only the launch caused by the click just before it.
 */
package com.privinex.coletto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.howto.HowToActivity;
import com.privinex.coletto.howto.WidgetHowToActivity;
import com.privinex.coletto.images.PhotoSettingActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.start();
    }

    /** The cell of the settings grid whose label is the given text, or null. */
    static View gridCell(View view, String label) {
        // Depth-first search in child order, so the first TextView whose whole text equals the
        // label wins. Its parent is returned so that a click goes to the cell that holds the
        // label, not to the label alone.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = gridCell(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no descendant matches; callers that click the result then fail with a
        // NullPointerException instead of an assertion message.
        return null;
    }

    /** Taps a row of a settings screen and returns what it started. */
    static Intent tapRow(Activity screen, int rowId) {
        // The row id only locates the row; the clickable view is looked up inside it by the same
        // settings_button id for every row, so rowId must name a container that holds one.
        screen.findViewById(rowId).findViewById(R.id.settings_button).performClick();
        // Pops the oldest queued intent, or null if the click started nothing, in which case
        // callers fail on getComponent().
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The settings list as the grid's "Settings" cell opens it. */
    static SettingsActivity openList() {
        SettingsGridActivity grid = Robolectric.buildActivity(SettingsGridActivity.class).setup().get();
        // Finds the cell by the localized string, so the lookup follows whatever language the
        // test's qualifiers select.
        gridCell(grid.findViewById(R.id.grid), grid.getString(R.string.settings_grid_settings)).performClick();
        Intent list = shadowOf(grid).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), list.getComponent().getClassName());
        // Building from the captured intent passes on any extras the grid attached, as a real
        // launch would.
        return Robolectric.buildActivity(SettingsActivity.class, list).setup().get();
    }

    /** A one-setting screen opened from its row of the settings list. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openFromList(int rowId, Class<T> screen) {
        // Goes through the whole grid-to-list path first, so a broken grid cell also fails tests
        // that only need one setting screen.
        Intent intent = tapRow(openList(), rowId);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void gridOpensTheListWhoseRowsEachOpenTheirScreen() {
        // The qualifiers switch resources only; setting the JVM default as well covers code that
        // formats with Locale.getDefault().
        Locale.setDefault(Locale.JAPAN);
        SettingsGridActivity grid = Robolectric.buildActivity(SettingsGridActivity.class).setup().get();
        View cells = grid.findViewById(R.id.grid);
        // The migration cell is only required to be present in this locale; it is not clicked.
        assertNotNull(gridCell(cells, grid.getString(R.string.settings_grid_migration)));
        gridCell(cells, grid.getString(R.string.settings_grid_faq)).performClick();
        assertEquals(FAQSettingActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity list = openList();
        // Pairs each row id with the activity its tap must start; the loop checks every pair
        // against the same list instance.
        Object[][] rows = {
                {R.id.settings_sync, SyncSettingsActivity.class},
                {R.id.settings_backup, BackupSettingActivity.class},
                {R.id.settings_picture, PhotoSettingActivity.class},
                {R.id.settings_theme, ThemeSettingsActivity.class},
                {R.id.settings_schedule_display, ScheduleSettingActivity.class},
                {R.id.settings_day_of_week, WeekdaySettingsActivity.class},
                {R.id.settings_initial_display, InitialDisplaySettingActivity.class},
                {R.id.settings_diary_display, DiaryDisplaySettingActivity.class},
                {R.id.settings_history_schedule, ContentsBoardSettingActivity.class},
                {R.id.settings_alarm_root, AlarmRootSettingActivity.class},
                {R.id.settings_alarm, AlarmSettingActivity.class},
                {R.id.settings_reminder, ReminderSettingActivity.class},
                {R.id.settings_notification, NotificationSettingActivity.class},
                {R.id.settings_password, PasswordSettingsActivity.class},
                {R.id.settings_weather, WeatherSettingsActivity.class},
                {R.id.settings_guide, HowToActivity.class},
                {R.id.settings_widget_guide, WidgetHowToActivity.class},
                {R.id.settings_notice, NoticeSettingActivity.class},
                {R.id.settings_faq, FAQSettingActivity.class},
                {R.id.settings_copyright, CopyrightActivity.class},
        };
        for (Object[] row : rows) {
            int rowId = (Integer) row[0];
            // A hidden row would still take a programmatic click, so visibility is checked
            // separately before tapping.
            assertEquals(View.VISIBLE, list.findViewById(rowId).getVisibility());
            assertEquals(((Class<?>) row[1]).getName(), tapRow(list, rowId).getComponent().getClassName());
        }
        // Unlike the other rows, the privacy-policy row opens an ACTION_VIEW intent for a web page
        // instead of an app screen, so only the action and the address prefix are checked.
        Intent privacy = tapRow(list, R.id.settings_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().startsWith("https://docs.example/terms/"));
    }
}
