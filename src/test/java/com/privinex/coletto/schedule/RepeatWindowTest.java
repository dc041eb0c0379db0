/*
 * Checks that a repeating all-day schedule saved through LocalEventsDao is expanded by
 * LocalInstancesFactory when its first occurrence lies exactly on the query window's start. This
 * guards the boundary comparison in the repeat base lookup, which would otherwise drop the first
 * occurrence.
 */
package com.privinex.coletto.schedule;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.db.LocalEventsDao;
import com.privinex.coletto.schedule.local.LocalInstancesFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RepeatWindowTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    /** LocalEventsDao.getRepeatBase: a weekly all-day schedule that starts on the window's first instant is shown. */
    @Test
    public void repeatStartingExactlyAtTheWindowStartIsExpanded() throws Exception {
        Calendar start = Calendar.getInstance();
        // Midnight local time with milliseconds cleared, so the start is an exact instant the
        // window can begin on.
        start.set(2024, Calendar.APRIL, 28, 0, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        Schedule weekly = new Schedule(app);
        weekly.setSrcType(1);
        weekly.setCalendarId(1);
        weekly.setSubject("gym");
        weekly.setAllDayFlag(true);
        weekly.setStartDatetime(start.getTimeInMillis());
        // Start and end are the same instant for this one-day all-day entry.
        weekly.setEndDatetime(start.getTimeInMillis());
        weekly.setRepeatType(21);
        weekly.setRepeatEndDate(-1);
        new LocalEventsDao(app).createEvent(weekly);

        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 42);
        // The window is 42 days from the start. Occurrences on days 0, 7, 14, 21, 28 and 35 give
        // 6, and the one on day 42 sits on the end instant and is not counted.
        Schedule[] found = new LocalInstancesFactory(app).get(start.getTimeInMillis(), end.getTimeInMillis());

        assertEquals(6, found.length);
        // Compared in whole minutes (ms / 60000), so a sub-minute difference in the stored start
        // does not fail the check.
        assertEquals(start.getTimeInMillis() / 60000, found[0].getStartDatetime() / 60000);
    }
}
