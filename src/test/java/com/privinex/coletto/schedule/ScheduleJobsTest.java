/*
 * End-to-end Robolectric tests of the schedule screens. Each test opens a form or picker activity,
 * clicks its views, hands any picker's result back to the form by hand, saves, and then reads what
 * the month grid or the history would show. Before every test a calendar content provider is
 * registered holding one Google-type calendar, so schedules can be saved under source type 2
 * beside local ones of type 1. MonthSchedulesFactory keeps a static cache, so the helpers clear it
 * before each read and the teardown clears it after each test. Dialog answers go through the
 * latest AlertDialog, and the main looper is idled so that work posted by a click finishes before
 * the asserts run.
 */
package com.privinex.coletto.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.EditText;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.BackgroundColorDao;
import com.privinex.coletto.schedule.activity.InputSchedulesActivity;
import com.privinex.coletto.schedule.factory.HistoryScheduleFactory;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;

import android.content.ContentValues;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.privinex.coletto.schedule.activity.AlarmTimeSelectActivity;
import com.privinex.coletto.schedule.activity.BackgroundColorActivity;
import com.privinex.coletto.schedule.activity.CalendarSelectActivity;
import com.privinex.coletto.schedule.activity.ColorSelectActivity;
import com.privinex.coletto.schedule.activity.DateTimeDialogActivity;
import com.privinex.coletto.schedule.activity.MultiLocaleCloseActivity;
import com.privinex.coletto.schedule.activity.EditSchedulesActivity;
import com.privinex.coletto.schedule.activity.RepeatSelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.calendar.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Row id of the calendar inserted in googleCalendar(). Tests that save to the Google source or
     * check the remembered calendar compare against it.
     */
    private long googleCalendarId;

    @Before
    public void googleCalendar() {
        // Registers the provider under its authority so the content resolver routes calendar URIs
        // to it for this test.
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarProvider.AUTHORITY);
        ContentValues work = new ContentValues();
        work.put("calendar_displayName", "Work");
        work.put("calendar_color", 0x33b679);
        work.put("calendar_access_level", 700);
        work.put("account_type", "com.google");
        // insert returns the new row's URI, and its last path segment is the numeric id, e.g.
        // ".../calendars/1" gives 1.
        googleCalendarId = Long.parseLong(app.getContentResolver()
                .insert(Uri.parse("content://com.android.calendar/calendars"), work).getLastPathSegment());
    }

    @After
    public void closeSingletons() {
        // The factory's cache is static and outlives the test instance, so without this a later
        // test could read month data saved by an earlier one.
        MonthSchedulesFactory.clearCache();
    }

    private static Calendar day(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // m is 1-based like the asserts, so m - 1 converts it for Calendar; day(2030, 5, 10) is 10
        // May 2030 at 00:00:00.000 local time.
        c.set(y, m - 1, d, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The schedules the month grid shows on that day, as "subject/srcType". */
    private List<String> daily(Calendar c) {
        // Cleared first so the grid is read from storage and reflects what the test has just
        // saved, not what an earlier read cached.
        MonthSchedulesFactory.clearCache();
        // MONTH is 0-based in Calendar, so +1 gives the 1-based month the factory takes; Sunday is
        // passed as the first day of the week.
        SparseArray<Schedule> day = new MonthSchedulesFactory(app).getDailySchedule(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), Calendar.SUNDAY);
        List<String> shown = new ArrayList<String>();
        // A null day, meaning nothing is shown, yields an empty list, so asserts can compare with
        // an empty list.
        for (int i = 0; day != null && i < day.size(); i++) {
            // Subject and source type are joined so that one assert checks both the text and where
            // the schedule was stored.
            shown.add(day.valueAt(i).getSubject() + "/" + day.valueAt(i).getSrcType());
        }
        return shown;
    }

    @Test
    public void addLocalTimedScheduleWithAnAlarmFromTheForm() {
        Calendar may10 = day(2030, 5, 10);
        Intent add = new Intent(app, InputSchedulesActivity.class).putExtra("extras_date_milis_key", may10.getTimeInMillis());
        ActivityController<InputSchedulesActivity> form = Robolectric.buildActivity(InputSchedulesActivity.class, add).setup();
        ((EditText) form.get().findViewById(R.id.input_schedule_subject)).setText("dentist");
        // Toggles the all-day box off, since the saved schedule is later asserted not to be all
        // day.
        form.get().findViewById(R.id.schedule_edit_allday_check_area).performClick();

        form.get().findViewById(R.id.alarm_set_btn).performClick();
        Intent toPicker = shadowOf(form.get()).getNextStartedActivityForResult().intent;
        AlarmTimeSelectActivity picker = Robolectric.buildActivity(AlarmTimeSelectActivity.class, toPicker).setup().get();
        ((View) picker.findViewById(R.id.schedule_alarm_table).findViewWithTag("img_2").getParent()).performClick(); // 5 min before
        // The header's cancel button is what closes the picker here, and its result code and
        // intent still carry the chosen alarm back to the form.
        picker.findViewById(R.id.header_cancel_btn).performClick();
        shadowOf(form.get()).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        form.get().findViewById(R.id.header_dicide_btn).performClick();
        // Runs work the save posted to the main thread, so the finish, result and alarm are in
        // place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(form.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form.get()).getResultCode());
        assertEquals(Arrays.asList("dentist/1"), daily(may10));
        Schedule saved = new MonthSchedulesFactory(app).getDailySchedule(2030, 5, 10, Calendar.SUNDAY).valueAt(0);
        assertTrue(!saved.isAllDay());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 5 minutes × 60000 ms = 300000 ms before the saved start is when the alarm must fire.
        assertEquals(saved.getStartDatetime() - 300000L, alarm.triggerAtTime);
    }

    @Test
    public void addRepeatingGoogleScheduleWithTheRepeatPicker() {
        // Remembered calendar and source id make the new form default to the Google calendar
        // inserted in setup, which is why the saved schedule reports source type 2.
        Settings.getInstance(app).save("schedule_last_select_calendar_id", googleCalendarId);
        Settings.getInstance(app).save("schedule_last_select_src_id", 2);
        Calendar june3 = day(2030, 6, 3);
        Intent add = new Intent(app, InputSchedulesActivity.class).putExtra("extras_date_milis_key", june3.getTimeInMillis());
        ActivityController<InputSchedulesActivity> form = Robolectric.buildActivity(InputSchedulesActivity.class, add).setup();
        ((EditText) form.get().findViewById(R.id.input_schedule_subject)).setText("standup");

        form.get().findViewById(R.id.input_schedule_repeat_set_btn).performClick();
        Intent toPicker = shadowOf(form.get()).getNextStartedActivityForResult().intent;
        RepeatSelectActivity picker = Robolectric.buildActivity(RepeatSelectActivity.class, toPicker).setup().get();
        ((View) picker.findViewById(R.id.schedule_repeat_type).findViewWithTag("repeat_type_img_2").getParent()).performClick();
        picker.findViewById(R.id.header_cancel_btn).performClick();
        shadowOf(form.get()).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        form.get().findViewById(R.id.header_dicide_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(form.get()).getResultCode());
        assertEquals(Arrays.asList("standup/2"), daily(june3));
        // 3 June plus 7 days is 10 June, so the schedule shows there and not on 11 June.
        assertEquals(Arrays.asList("standup/2"), daily(day(2030, 6, 10)));
        assertEquals(Arrays.asList(), daily(day(2030, 6, 11)));
    }

    /**
     * Saves a 09:00–10:00 timed schedule with repeat type 21 and no alarm, starting on the given
     * day, in the given source and calendar. Failing the save assert stops the test before any
     * screen is opened.
     */
    private void weekly(int srcType, long calendarId, String subject, Calendar start) {
        Schedule s = new Schedule(app);
        s.setSrcType(srcType);
        s.setCalendarId(calendarId);
        s.setSubject(subject);
        s.setAllDayFlag(false);
        Calendar at = (Calendar) start.clone();
        at.set(Calendar.HOUR_OF_DAY, 9);
        s.setStartDatetime(at.getTimeInMillis());
        // One hour is 3600000 ms after the start.
        s.setEndDatetime(at.getTimeInMillis() + 3600000L);
        s.setRepeatType(21);
        s.setRepeatEndDate(-1);
        s.setAlarmFlag(false);
        assertTrue(new ScheduleEditor(app).save(s));
    }

    /** Opens the edit form as the month screen does for a schedule it shows on that day. */
    private EditSchedulesActivity edit(String subject, Calendar onDay) {
        MonthSchedulesFactory.clearCache();
        SparseArray<Schedule> shown = new MonthSchedulesFactory(app).getDailySchedule(onDay.get(Calendar.YEAR),
                onDay.get(Calendar.MONTH) + 1, onDay.get(Calendar.DAY_OF_MONTH), Calendar.SUNDAY);
        for (int i = 0; i < shown.size(); i++) {
            Schedule s = shown.valueAt(i);
            if (s.getSubject().equals(subject)) {
                Intent edit = new Intent(app, EditSchedulesActivity.class)
                        .putExtra("extras_event_id_key", s.getEventId())
                        .putExtra("extras_start_date_milis_key", onDay.getTimeInMillis())
                        .putExtra("extras_src_type_key", s.getSrcType())
                        .putExtra("extras_is_history", false);
                return Robolectric.buildActivity(EditSchedulesActivity.class, edit).setup().get();
            }
        }
        throw new AssertionError(subject + " is not shown");
    }

    /**
     * Clicks the given button of the most recent AlertDialog, then idles the main looper so any
     * work that click posted has run before the caller asserts.
     */
    private static void answer(int button) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editOneOccurrenceThenDeleteTheLaterOnesOfAGoogleRepeat() {
        Calendar sept3 = day(2030, 9, 3);
        weekly(2, googleCalendarId, "yoga", sept3);

        EditSchedulesActivity form = edit("yoga", day(2030, 9, 10));
        ((EditText) form.findViewById(R.id.input_schedule_subject)).setText("yoga outdoors");
        form.findViewById(R.id.header_dicide_btn).performClick();
        // In the save dialog the neutral answer changes only the opened occurrence: 3 and 17
        // September keep "yoga" while 10 September shows the new subject.
        answer(android.content.DialogInterface.BUTTON_NEUTRAL);
        assertTrue(form.isFinishing());

        assertEquals(Arrays.asList("yoga/2"), daily(sept3));
        assertEquals(Arrays.asList("yoga outdoors/2"), daily(day(2030, 9, 10)));
        assertEquals(Arrays.asList("yoga/2"), daily(day(2030, 9, 17)));

        form = edit("yoga", day(2030, 9, 17));
        form.findViewById(R.id.input_schedule_delete).performClick();
        // In the delete dialog for a Google repeat the negative answer removes this and later
        // occurrences: 17 and 24 September empty out while 3 September stays.
        answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(form.isFinishing());

        assertEquals(Arrays.asList("yoga/2"), daily(sept3));
        assertEquals(Arrays.asList(), daily(day(2030, 9, 17)));
        assertEquals(Arrays.asList(), daily(day(2030, 9, 24)));
    }

    @Test
    public void deleteOneOccurrenceOfALocalRepeat() {
        weekly(1, 1, "piano", day(2030, 10, 1));

        EditSchedulesActivity form = edit("piano", day(2030, 10, 8));
        form.findViewById(R.id.input_schedule_delete).performClick();
        // For a local repeat the neutral delete answer removes only the 8 October occurrence,
        // leaving 1 and 15 October shown.
        answer(android.content.DialogInterface.BUTTON_NEUTRAL);
        assertTrue(form.isFinishing());

        assertEquals(Arrays.asList("piano/1"), daily(day(2030, 10, 1)));
        assertEquals(Arrays.asList(), daily(day(2030, 10, 8)));
        assertEquals(Arrays.asList("piano/1"), daily(day(2030, 10, 15)));
    }

    @Test
    public void pickAGoogleCalendarInTheForm() {
        Calendar nov5 = day(2030, 11, 5);
        Intent add = new Intent(app, InputSchedulesActivity.class).putExtra("extras_date_milis_key", nov5.getTimeInMillis());
        ActivityController<InputSchedulesActivity> form = Robolectric.buildActivity(InputSchedulesActivity.class, add).setup();
        ((EditText) form.get().findViewById(R.id.input_schedule_subject)).setText("review");

        form.get().findViewById(R.id.input_schedule_calendar).performClick();
        Intent toPicker = shadowOf(form.get()).getNextStartedActivityForResult().intent;
        CalendarSelectActivity picker = Robolectric.buildActivity(CalendarSelectActivity.class, toPicker).setup().get();
        // Item tag suffix 1 picks from the global list the entry that the next assert reads back
        // as "Work", the calendar inserted in setup.
        picker.findViewById(R.id.schedule_color_global).findViewWithTag("front_view_prefix_1").performClick();
        shadowOf(form.get()).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals("Work", ((android.widget.TextView) form.get().findViewById(R.id.input_schedule_calendar_name)).getText().toString());
        form.get().findViewById(R.id.header_dicide_btn).performClick();
        assertEquals(Arrays.asList("review/2"), daily(nov5));
        // Saving also remembers the picked calendar, so the next new form defaults to it.
        assertEquals(googleCalendarId, Settings.getInstance(app).load("schedule_last_select_calendar_id", 0L));
    }

    private List<String> history() {
        // Reads every history entry as the history list does, in the order the factory returns
        // them.
        SparseArray<HistorySchedule> all = new HistoryScheduleFactory(app).get(0, -1);
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < all.size(); i++) {
            subjects.add(all.valueAt(i).getSubject());
        }
        return subjects;
    }

    @Test
    public void savedScheduleEntersTheHistoryAndItsEntryCanBeDeleted() {
        // Saving through ScheduleEditor is what adds the history entry; no form is involved in
        // creating it.
        weekly(1, 1, "swimming", day(2030, 10, 2));
        assertEquals(Arrays.asList("swimming"), history());

        HistorySchedule entry = new HistoryScheduleFactory(app).get(0, -1).valueAt(0);
        Intent edit = new Intent(app, EditSchedulesActivity.class)
                .putExtra("extras_event_id_key", entry.getEventId())
                .putExtra("extras_start_date_milis_key", entry.getStartDatetime())
                .putExtra("extras_src_type_key", entry.getSrcType())
                .putExtra("extras_is_history", true);
        EditSchedulesActivity form = Robolectric.buildActivity(EditSchedulesActivity.class, edit).setup().get();
        assertEquals("swimming", ((EditText) form.findViewById(R.id.input_schedule_subject)).getText().toString());
        form.findViewById(R.id.input_schedule_delete).performClick();
        // The positive answer confirms the deletion of the history entry.
        answer(android.content.DialogInterface.BUTTON_POSITIVE);

        assertTrue(form.isFinishing());
        // The history factory also keeps a static cache; clearing it is what lets the next read
        // see the deletion.
        HistoryScheduleFactory.clear(); // as the month screen does on the result
        assertEquals(Arrays.asList(), history());
    }

    @Test
    public void longPressedDayGetsTheChosenBackgroundColour() {
        long dec2 = day(2030, 12, 2).getTimeInMillis();
        BackgroundColorDao colors = new BackgroundColorDao(app);
        Intent pick = new Intent(app, BackgroundColorActivity.class).putExtra("intent_extra_date", dec2);
        BackgroundColorActivity dialog = Robolectric.buildActivity(BackgroundColorActivity.class, pick).setup().get();
        android.view.ViewGroup rows = dialog.findViewById(R.id.inform_dialog_content);
        // Row index 1 of the dialog's content is the one labelled "Cherry"; tapping it stores that
        // colour for the date and closes the dialog.
        assertEquals("Cherry", ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.color_name)).getText().toString());
        rows.getChildAt(1).performClick();

        assertTrue(dialog.isFinishing());
        // The date maps to a colour id and the id to the stored colour value, so this checks both
        // lookups end to end.
        assertEquals(-1291853590, colors.getColorById(colors.getIdByDate(dec2)));
    }

    @Test
    public void multiLocaleNoticeRemembersDontShowAgain() {
        MultiLocaleCloseActivity notice = Robolectric.buildActivity(MultiLocaleCloseActivity.class).setup().get();
        // Ticking the box area before closing is what makes the close persist the "don't show
        // again" flag.
        notice.findViewById(R.id.password_checkbox_area).performClick();
        notice.findViewById(R.id.inform_dialog_button_close).performClick();

        assertTrue(notice.isFinishing());
        assertTrue(Settings.getInstance(app).load("multi_locale_close_dialog_finish", false));
    }

    @Test
    public void renameALocalColourAndPickItInTheForm() {
        Intent add = new Intent(app, InputSchedulesActivity.class).putExtra("extras_date_milis_key", day(2030, 11, 6).getTimeInMillis());
        ActivityController<InputSchedulesActivity> form = Robolectric.buildActivity(InputSchedulesActivity.class, add).setup();
        form.get().findViewById(R.id.input_schedule_color).performClick();
        Intent toPicker = shadowOf(form.get()).getNextStartedActivityForResult().intent;
        ColorSelectActivity picker = Robolectric.buildActivity(ColorSelectActivity.class, toPicker).setup().get();

        android.view.ViewGroup local = picker.findViewById(R.id.schedule_color_local);
        // The same edit-name button is clicked before and after typing. The name typed into the
        // field tagged cal_name_edit_2 in between is the one the form shows once colour 2 is
        // picked.
        picker.findViewById(R.id.schedule_color_edit_name).performClick();
        ((EditText) local.findViewWithTag("cal_name_edit_2")).setText("Family");
        picker.findViewById(R.id.schedule_color_edit_name).performClick();
        local.findViewWithTag("front_view_prefix_2").performClick();
        shadowOf(form.get()).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals("Family", ((android.widget.TextView) form.get().findViewById(R.id.input_schedule_color_name)).getText().toString());
    }

    @Test
    public void longPressOnTheDateOpensTheDateTimeScreenAndItsResultIsSaved() {
        Calendar may21 = day(2030, 5, 21);
        Intent add = new Intent(app, InputSchedulesActivity.class).putExtra("extras_date_milis_key", may21.getTimeInMillis());
        ActivityController<InputSchedulesActivity> form = Robolectric.buildActivity(InputSchedulesActivity.class, add).setup();
        ((EditText) form.get().findViewById(R.id.input_schedule_subject)).setText("flight");

        // A long press, not a tap, on the start area is what opens the full date and time screen
        // checked below.
        form.get().findViewById(R.id.input_schedule_datetime_start_area).performLongClick();
        Intent toDialog = shadowOf(form.get()).getNextStartedActivityForResult().intent;
        assertEquals(DateTimeDialogActivity.class.getName(), toDialog.getComponent().getClassName());
        DateTimeDialogActivity dialog = Robolectric.buildActivity(DateTimeDialogActivity.class, toDialog).setup().get();
        dialog.findViewById(R.id.input_schedule_date_all_day).performClick(); // all day off: a time from the next hour
        dialog.findViewById(R.id.header_cancel_btn).performClick();
        shadowOf(form.get()).receiveResult(toDialog, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        form.get().findViewById(R.id.header_dicide_btn).performClick();
        Calendar start = Calendar.getInstance(); // the next hour, which may fall on the next day
        // The start is read back from the dialog's result rather than computed, because the next
        // full hour depends on the clock and may fall on the next day.
        start.setTimeInMillis(shadowOf(dialog).getResultIntent().getLongExtra("extras_start_date_milis_key", 0));
        Schedule saved = new MonthSchedulesFactory(app).getDailySchedule(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1,
                start.get(Calendar.DAY_OF_MONTH), Calendar.SUNDAY).valueAt(0);
        assertEquals("flight", saved.getSubject());
        assertEquals(start.getTimeInMillis(), saved.getStartDatetime());
        assertTrue(!saved.isAllDay());
        // The new timed schedule spans one hour (3600000 ms) from the start the dialog chose.
        assertEquals(3600000L, saved.getEndDatetime() - saved.getStartDatetime());
    }

    /** The back key on the date and time screen, like its header's back, keeps it open while the end is before the start. */
    @Test
    public void backKeyKeepsTheDateTimeScreenOpenWhileTheEndIsBeforeTheStart() {
        Calendar ten = day(2030, 5, 22);
        ten.set(Calendar.HOUR_OF_DAY, 10);
        Intent add = new Intent(app, InputSchedulesActivity.class).putExtra("extras_date_milis_key", ten.getTimeInMillis());
        ActivityController<InputSchedulesActivity> form = Robolectric.buildActivity(InputSchedulesActivity.class, add).setup();
        form.get().findViewById(R.id.input_schedule_datetime_end_area).performLongClick();
        // The extras are rewritten before the dialog is built: a timed 10:00 start and a 09:00
        // end, one hour before it, so the dialog opens already invalid.
        Intent toDialog = shadowOf(form.get()).getNextStartedActivityForResult().intent
                .putExtra("extras_all_day", false)
                .putExtra("extras_start_date_milis_key", ten.getTimeInMillis())
                .putExtra("extras_end_date_milis_key", ten.getTimeInMillis() - 3600000L);
        DateTimeDialogActivity dialog = Robolectric.buildActivity(DateTimeDialogActivity.class, toDialog).setup().get();

        // The back key is sent directly to onKeyDown, so the check covers the dialog's own key
        // handling.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!dialog.isFinishing());
        // The dialog stays open and shows the no-duration message, so an end before the start is
        // never returned to the form.
        assertEquals(app.getString(R.string.schedule_time_no_duration),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** After the date and time screen turns all day off, the form's all-day box is off, so its tap turns all day on. */
    @Test
    public void allDayBoxFollowsTheDateTimeScreen() {
        Calendar may23 = day(2030, 5, 23);
        Intent add = new Intent(app, InputSchedulesActivity.class).putExtra("extras_date_milis_key", may23.getTimeInMillis());
        ActivityController<InputSchedulesActivity> form = Robolectric.buildActivity(InputSchedulesActivity.class, add).setup();
        ((EditText) form.get().findViewById(R.id.input_schedule_subject)).setText("trip");
        form.get().findViewById(R.id.input_schedule_datetime_start_area).performLongClick();
        Intent toDialog = shadowOf(form.get()).getNextStartedActivityForResult().intent;
        DateTimeDialogActivity dialog = Robolectric.buildActivity(DateTimeDialogActivity.class, toDialog).setup().get();
        dialog.findViewById(R.id.input_schedule_date_all_day).performClick();
        dialog.findViewById(R.id.header_cancel_btn).performClick();
        // The form takes the all-day state from this result; its box is then off, so the tap below
        // turns all day on.
        shadowOf(form.get()).receiveResult(toDialog, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        form.get().findViewById(R.id.schedule_edit_allday_check_area).performClick();
        form.get().findViewById(R.id.header_dicide_btn).performClick();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(shadowOf(dialog).getResultIntent().getLongExtra("extras_start_date_milis_key", 0));
        Schedule saved = new MonthSchedulesFactory(app).getDailySchedule(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1,
                start.get(Calendar.DAY_OF_MONTH), Calendar.SUNDAY).valueAt(0);
        assertEquals("trip", saved.getSubject());
        assertTrue(saved.isAllDay());
    }
}
