package scratch;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.ContentResolver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.calendar.CalendarProvider;
import com.privinex.coletto.schedule.google.*;
import com.privinex.coletto.schedule.CalendarInfoHolder;

@RunWith(RobolectricTestRunner.class)
public class ProviderScratch {
    @Test
    public void run() {
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarProvider.AUTHORITY);
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues c = new ContentValues();
        c.put("calendar_displayName", "Work"); c.put("calendar_color", 0x4986e7); c.put("calendar_access_level", 700); c.put("account_type", "com.google");
        System.out.println(r.insert(Uri.parse("content://com.android.calendar/calendars"), c));
        for (CalendarInfoHolder h : new GoogleCalendarsDao(RuntimeEnvironment.getApplication()).getEditableCalendar())
            System.out.println(h.calendarId + " " + h.displayName + " " + Integer.toHexString(h.color) + " " + h.colorIndex);
        ContentValues e = new ContentValues();
        e.put("calendar_id", 1); e.put("title", "weekly"); e.put("allDay", 0); e.put("dtstart", 1714262400000L + 3600000); e.put("duration", "P3600S");
        e.put("rrule", "FREQ=WEEKLY;BYDAY=SU;WKST=SU"); e.put("eventTimezone", "Asia/Tokyo"); e.put("hasAlarm", 0);
        Uri u = r.insert(Uri.parse("content://com.android.calendar/events"), e);
        System.out.println(u);
        Cursor q = r.query(Uri.parse("content://com.android.calendar/instances/when/1714262400000/1717286400000"), new String[]{"_id","event_id","begin","end","title","calendar_color"}, "calendar_id NOT IN (-1)", null, "begin");
        while (q.moveToNext()) System.out.println(q.getLong(1) + " " + new java.util.Date(q.getLong(2)) + " " + q.getString(4) + " " + q.getInt(5));
        Cursor ev = r.query(Uri.parse("content://com.android.calendar/events"), new String[0], "_id = ?", new String[]{"1"}, "");
        System.out.println(java.util.Arrays.toString(ev.getColumnNames()) + " " + ev.getCount());
        System.out.println(new ReminderManager(RuntimeEnvironment.getApplication()).getReminderTimeMins(1));
        new ReminderManager(RuntimeEnvironment.getApplication()).setRemindear(15, 1);
        System.out.println(new ReminderManager(RuntimeEnvironment.getApplication()).getReminderTimeMins(1));
        System.out.println(r.delete(Uri.parse("content://com.android.calendar/events/1"), null, null));
    }
}
