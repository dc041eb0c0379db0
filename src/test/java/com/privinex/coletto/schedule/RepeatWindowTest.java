/*
 * Robolectric tests of how LocalInstancesFactory expands repeating all-day schedules, stored
 * through LocalEventsDao, into occurrences within a time window. Each test stores schedules with
 * source type 1, calendar 1 and no repeat end (-1), then asks for a window and checks the
 * occurrences. The focus is on occurrences that start at, or are still running at, the window's
 * first instant. expand turns the result into sorted "subject date time" strings, so several
 * schedules can be compared at once.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepeatWindowTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    /** LocalEventsDao.getRepeatBase: a weekly all-day schedule that starts on the window's first instant is shown. */
    @Test
    public void repeatStartingExactlyAtTheWindowStartIsExpanded() throws Exception {
        // Midnight on April 28, 2024; the milliseconds are cleared next because set leaves them at
        // the current value.
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.APRIL, 28, 0, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        Schedule weekly = new Schedule(app);
        weekly.setSrcType(1);
        weekly.setCalendarId(1);
        weekly.setSubject("gym");
        weekly.setAllDayFlag(true);
        weekly.setStartDatetime(start.getTimeInMillis());
        weekly.setEndDatetime(start.getTimeInMillis());
        // 21 is the weekly repeat, as the test's description calls it.
        weekly.setRepeatType(21);
        weekly.setRepeatEndDate(-1);
        new LocalEventsDao(app).createEvent(weekly);

        Calendar end = (Calendar) start.clone();
        // Forty-two days later is June 9. Occurrences on April 28, May 5, 12, 19, 26 and June 2
        // make 6, so the one on the end instant itself is not counted.
        end.add(Calendar.DATE, 42);
        Schedule[] found = new LocalInstancesFactory(app).get(start.getTimeInMillis(), end.getTimeInMillis());

        assertEquals(6, found.length);
        // Compared in whole minutes, so the first occurrence is the start itself.
        assertEquals(start.getTimeInMillis() / 60000, found[0].getStartDatetime() / 60000);
    }

    /**
     * Midnight of the given day in the default time zone; the month is zero-based, as in Calendar.
     */
    private static Calendar day(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        date.set(year, month, day, 0, 0, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    /** Stores an all-day schedule from first to last (inclusive) with the given repeat, as the schedule form does. */
    private void allDay(String subject, int repeatType, Calendar first, Calendar last) throws Exception {
        Schedule schedule = new Schedule(app);
        schedule.setSrcType(1);
        schedule.setCalendarId(1);
        schedule.setSubject(subject);
        schedule.setAllDayFlag(true);
        schedule.setStartDatetime(first.getTimeInMillis());
        schedule.setEndDatetime(last.getTimeInMillis());
        schedule.setRepeatType(repeatType);
        schedule.setRepeatEndDate(-1);
        new LocalEventsDao(app).createEvent(schedule);
    }

    private List<String> expand(Calendar from, Calendar to) {
        List<String> found = new ArrayList<String>();
        for (Schedule schedule : new LocalInstancesFactory(app).get(from.getTimeInMillis(), to.getTimeInMillis())) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(schedule.getStartDatetime());
            // Gives strings such as "daily 2024-05-01 00:00:00.000", with the date, then the time
            // with milliseconds.
            found.add(schedule.getSubject() + " " + String.format("%tF %<tT.%<tL", start));
        }
        // Sorting removes any dependence on the factory's order; the subject leads, so the strings
        // sort by subject first.
        Collections.sort(found);
        return found;
    }

    /** Daily, weekday and every-other-week schedules whose occurrence falls on a window's first instant show it there. */
    @Test
    public void occurrenceAtTheWindowStartIsShownForEveryRepeat() throws Exception {
        Calendar wednesday = day(2024, Calendar.APRIL, 17);
        // Repeat types 20, 25 and 24, as their subjects name them, all starting on Wednesday,
        // April 17.
        allDay("daily", 20, wednesday, wednesday);
        allDay("weekday", 25, wednesday, wednesday);
        allDay("every other week", 24, wednesday, wednesday);

        Calendar windowStart = day(2024, Calendar.MAY, 1);
        // A half-day window on May 1, also a Wednesday and two weeks after the start, so each
        // repeat has one occurrence at exactly 00:00.
        Calendar windowEnd = day(2024, Calendar.MAY, 1);
        windowEnd.set(Calendar.HOUR_OF_DAY, 12);
        assertEquals(Arrays.asList("daily 2024-05-01 00:00:00.000", "every other week 2024-05-01 00:00:00.000",
                "weekday 2024-05-01 00:00:00.000"), expand(windowStart, windowEnd));
    }

    /** A monthly schedule on the 31st skips the months without one; a monthly one still running at the window's start is shown. */
    @Test
    public void monthlyRepeatKeepsItsDayAndShowsARunningOccurrence() throws Exception {
        allDay("on the 31st", 22, day(2024, Calendar.JANUARY, 31), day(2024, Calendar.JANUARY, 31));
        // From April 1 to June 1 only May has a 31st, since April has 30 days, so there is one
        // occurrence.
        assertEquals(Arrays.asList("on the 31st 2024-05-31 00:00:00.000"),
                expand(day(2024, Calendar.APRIL, 1), day(2024, Calendar.JUNE, 1)));

        // January 28 to 31, repeated monthly. The March copy runs March 28 to 31 and overlaps a
        // window starting March 30, so it is listed with its March 28 start. The schedule on the
        // 31st adds March 31.
        allDay("four days", 22, day(2024, Calendar.JANUARY, 28), day(2024, Calendar.JANUARY, 31));
        assertEquals(Arrays.asList("four days 2024-03-28 00:00:00.000", "on the 31st 2024-03-31 00:00:00.000"),
                expand(day(2024, Calendar.MARCH, 30), day(2024, Calendar.APRIL, 10)));
    }
}
