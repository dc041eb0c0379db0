/*
 * Moves and copies a schedule by dragging it in MonthActivity. The test saves a schedule, opens
 * May 2025, taps the day so its schedules appear on the board, long-presses the row, and drags it
 * with synthesised MotionEvents dispatched to the activity. It then picks the move or copy button
 * of the balloon and checks the outcome by querying MonthSchedulesFactory directly. Views are
 * found by walking the shown view tree and by polling for cells, because the month is laid out on
 * worker threads. The month field is assigned by the test before any helper that reads it runs.
 */
package com.privinex.coletto.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleEditor;
import com.privinex.coletto.schedule.factory.MonthDateCellLayerCache;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.utils.IntentCreater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MonthDragDropTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read by may2025, cell, touch and drag, so it must be assigned before any of them is called.
     */
    private MonthActivity month;

    @Before
    public void setUp() {
        MonthSchedulesFactory.clearCache();
        MonthDateCellLayerCache.clear();
        StubServer.start();
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Views are built on worker threads that post to the main looper. */
    private static void settle() throws InterruptedException {
        // About 500 ms of real time and 500 ms of looper time in ten rounds, with no condition
        // checked, unlike the polling in cell.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle(50);
        }
    }

    /**
     * Collects views that are instances of the given type or whose tag equals the given tag.
     * isShown is false when the view or any ancestor is not visible, so hidden subtrees are
     * skipped. drag passes Void.class so that no view matches by class and only the tag counts,
     * while may2025 passes a null tag so only the class counts.
     */
    private static void collect(View view, Class<?> type, Object tag, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view) || (tag != null && tag.equals(view.getTag()))) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, tag, out);
            }
        }
    }

    /**
     * The pager keeps neighbouring pages, so several calendar views can be shown; the one for 2025
     * with month 5 is picked, and getMonth is one-based here.
     */
    private MyCalendarView may2025() {
        List<View> pages = new ArrayList<>();
        collect(month.findViewById(R.id.month_calendar_area), MyCalendarView.class, null, pages);
        for (View page : pages) {
            MyCalendarView view = (MyCalendarView) page;
            if (view.getYear() == 2025 && view.getMonth() == 5) {
                return view;
            }
        }
        throw new AssertionError("May 2025 not shown");
    }

    /**
     * Walks grid positions from 0 until the date falls in May on the given day. Checking
     * Calendar.MAY skips same-numbered days of the neighbouring months shown in the grid. For
     * example, if the grid opened on Sunday April 27, May 1 would be at position 4. The loop has
     * no bound, so the day must be in the grid.
     */
    private static int positionOf(MyCalendarView view, int day) {
        for (int p = 0; ; p++) {
            Calendar date = view.getDateByPosition(p);
            if (date.get(Calendar.MONTH) == Calendar.MAY && date.get(Calendar.DAY_OF_MONTH) == day) {
                return p;
            }
        }
    }

    /** The date cells are laid out on a worker thread: waits for the day's cell. */
    private View cell(int day) throws InterruptedException {
        View cell = null;
        for (int i = 0; i < 100 && cell == null; i++) {
            Thread.sleep(50);
            idle(50);
            MyCalendarView calendar = may2025();
            // Relies on each date cell's view id being its grid position.
            cell = calendar.findViewById(positionOf(calendar, day));
        }
        // Fails with the day in the message after about 5 s without that cell.
        assertNotNull("no cell for May " + day, cell);
        return cell;
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // getLocationOnScreen gives the top-left corner, and integer division finds the centre.
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private void touch(int action, int[] at) {
        long now = SystemClock.uptimeMillis();
        // downTime and eventTime are both now and metaState is 0. The event goes through the
        // activity's dispatchTouchEvent and so down the whole window. It is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        month.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the day, long-presses its schedule row on the board and drags it onto the target day's cell. */
    private void drag(long eventId, int fromDay, int toDay) throws InterruptedException {
        // The tap fills the board with that day's schedules. Rows are matched by a tag equal to
        // the boxed event id, and exactly one row must match.
        cell(fromDay).performClick();
        settle();
        List<View> rows = new ArrayList<>();
        collect(month.findViewById(R.id.month_contents_board_pager), Void.class, eventId, rows);
        assertEquals(rows.toString(), 1, rows.size());

        int[] row = centre(rows.get(0));
        touch(MotionEvent.ACTION_DOWN, row);
        // A second of looper time with no movement passes the long-press timeout, so the drag
        // begins.
        idle(1000); // long press
        int[] target = centre(cell(toDay));
        // the balloon is drawn in month_main_content at the finger's screen point less the drag margin:
        // the finger goes where that puts the balloon over the target cell
        int[] content = new int[2];
        month.findViewById(R.id.month_main_content).getLocationOnScreen(content);
        // For example, a cell centred at (300, 900) on screen, content at (0, 100) and a margin of
        // 40 put the finger at (300, 840).
        target[0] -= content[0];
        target[1] += app.getResources().getDimensionPixelSize(R.dimen.calendar_month_drag_margin_y) - content[1];
        // An intermediate move at the midpoint between row and target, so the finger travels
        // before it reaches the target.
        int[] half = {(row[0] + target[0]) / 2, (row[1] + target[1]) / 2};
        touch(MotionEvent.ACTION_MOVE, half);
        touch(MotionEvent.ACTION_MOVE, target);
        touch(MotionEvent.ACTION_UP, target);
        idle(100);
    }

    private List<String> subjectsOn(int day) {
        // The cache is cleared so the query reads the schedules as they are now, not a month
        // cached before the drag. A null result gives an empty list.
        MonthSchedulesFactory.clearCache();
        SparseArray<Schedule> schedules = new MonthSchedulesFactory(app)
                .getDailySchedule(2025, 5, day, Settings.getInstance(app).getStartDayOfWeek());
        List<String> subjects = new ArrayList<>();
        for (int i = 0; schedules != null && i < schedules.size(); i++) {
            subjects.add(schedules.valueAt(i).getSubject());
        }
        return subjects;
    }

    /** A schedule dragged from the day board onto another date moves there; dragged again and copied, it stays and is added. */
    @Test
    @Config(qualifiers = "en-rUS")
    public void dragMovesThenCopiesSchedule() throws Exception {
        Locale.setDefault(Locale.US);
        Schedule dentist = new Schedule(app);
        dentist.setSubject("Dentist");
        dentist.setCalendarId(1);
        dentist.setStartDatetime(2025, 5, 20);
        dentist.setAllDayFlag(true);
        dentist.setEndDatetime(dentist.getStartDatetime());
        assertTrue(new ScheduleEditor(app).save(dentist));

        month = Robolectric.buildActivity(MonthActivity.class,
                IntentCreater.getMonthCalendarActivityIntent(app, false)).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) month.findViewById(R.id.month_calendar_area)).getChildAt(0);
        pager.setCurrentItem(MonthActivityUtil.getViewPagerPosition(2025, 5), false);
        settle();

        // First drag from the 20th to the 22nd, finished with the left button; afterwards the 20th
        // is empty and the 22nd holds the schedule.
        drag(dentist.getEventId(), 20, 22);
        View move = month.findViewById(R.id.month_dragdrop_balloon_left_btn);
        assertNotNull("move/copy balloon not shown", move);
        move.performClick();
        settle();
        assertEquals(new ArrayList<String>(), subjectsOn(20));
        assertEquals(List.of("Dentist"), subjectsOn(22));

        // The moved schedule keeps its event id, so its row is found on the 22nd. The right button
        // leaves it there and adds it on the 15th.
        drag(dentist.getEventId(), 22, 15);
        month.findViewById(R.id.month_dragdrop_balloon_right_btn).performClick();
        settle();
        assertEquals(List.of("Dentist"), subjectsOn(22));
        assertEquals(List.of("Dentist"), subjectsOn(15));
    }
}
