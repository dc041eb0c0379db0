/*
 * Checks that Settings reads back what it saved across types and across a reopen. The values are
 * an alarm time through its setter, a long read back as an int, a boolean, and hidden calendars
 * kept as a comma-separated list of ids. Closing the singleton and calling getInstance again shows
 * the values reached storage rather than living only in memory.
 */
package com.privinex.coletto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsDaoTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Callers save a value as int and read it as long, or the other way round; hidden calendars come back as ids. */
    @Test
    public void valuesReadBackAcrossIntAndLong() {
        Settings settings = Settings.getInstance(app);
        assertTrue(settings.setAlarmTime(600000));
        assertEquals(600000, settings.getAlarmTime());
        settings.save("app_activate_count", 3L);
        assertEquals(3, settings.load("app_activate_count", 0));
        settings.save("password_is_use", true);
        assertTrue(settings.load("password_is_use", false));

        settings.setDisplayCalendar(7, false);
        settings.setDisplayCalendar(9, true);
        // Only calendar 7 was hidden. Showing 9 adds nothing, so the list holds just "7".
        assertEquals("7", settings.getHiddenGoogleCalCsv());
        assertFalse(settings.isDisplayCalendar(7));

        settings.close();
        assertEquals(600000, Settings.getInstance(app).getAlarmTime());
    }
}
