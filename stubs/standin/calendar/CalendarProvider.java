// Stand-in for the phone's calendar provider (authority com.android.calendar), which holds the Google calendars:
// calendars, events, instances (repeating events expanded over the asked window) and reminders, answering the
// queries, inserts, updates and deletes the app makes, over an in-memory SQLite database. The start example and
// the tests register it with Robolectric.buildContentProvider(CalendarProvider.class).create(AUTHORITY).
package standin.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, INSTANCES = 5,
            REMINDERS = 6, REMINDER_ID = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "reminders/#", REMINDER_ID);
    }

    private static final long DAY = 86400000L;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " calendar_displayName TEXT, account_name TEXT, account_type TEXT, calendar_color INTEGER,"
                + " calendar_access_level INTEGER DEFAULT 700, ownerAccount TEXT, sync_events INTEGER DEFAULT 1,"
                + " visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, allDay INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER,"
                + " duration TEXT, rrule TEXT, rdate TEXT, exdate TEXT, exrule TEXT, hasAlarm INTEGER DEFAULT 0,"
                + " eventTimezone TEXT, eventStatus INTEGER DEFAULT 0, _sync_id TEXT, original_id INTEGER,"
                + " original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, eventColor INTEGER,"
                + " deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER)");
        db.execSQL("CREATE VIEW events_view AS SELECT events.*, calendars.calendar_color AS calendar_color,"
                + " calendars.account_type AS account_type, calendars.calendar_displayName AS calendar_displayName"
                + " FROM events LEFT JOIN calendars ON events.calendar_id = calendars._id");
        db.execSQL("CREATE VIEW instances_view AS SELECT instances._id AS _id, instances.event_id AS event_id,"
                + " instances.begin AS begin, instances.end AS end, instances.startDay AS startDay,"
                + " instances.endDay AS endDay, e.calendar_id AS calendar_id, e.title AS title,"
                + " e.description AS description, e.eventLocation AS eventLocation, e.allDay AS allDay,"
                + " e.hasAlarm AS hasAlarm, e.rrule AS rrule, e.rdate AS rdate, e.exdate AS exdate, e.exrule AS exrule,"
                + " e.originalAllDay AS originalAllDay, e.originalInstanceTime AS originalInstanceTime,"
                + " e.duration AS duration, e.eventColor AS eventColor, e.eventTimezone AS eventTimezone,"
                + " e.calendar_color AS calendar_color, e.deleted AS deleted"
                + " FROM instances JOIN events_view e ON instances.event_id = e._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case CALENDAR_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
            case CALENDARS:
                qb.setTables("calendars");
                break;
            case EVENT_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
            case EVENTS:
                qb.setTables("events_view");
                break;
            case INSTANCES:
                List<String> segments = uri.getPathSegments();
                expandInstances(Long.parseLong(segments.get(2)), Long.parseLong(segments.get(3)));
                qb.setTables("instances_view");
                break;
            case REMINDER_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
            case REMINDERS:
                qb.setTables("reminders");
                break;
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Rows go in with whatever values they hold, because this stub checks no required columns.
        // Android's calendar provider rejects an event insert that lacks dtstart.
        long id = db.insertOrThrow(table, null, values);
        if ("reminders".equals(table)) {
            db.execSQL("UPDATE events SET hasAlarm = 1 WHERE _id = ?", new Object[] {values.getAsLong("event_id")});
        }
        return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String where = where(uri, selection);
        // This stub removes an event row at once, together with its reminders. When an app rather
        // than a sync adapter deletes an event, Android's calendar provider only sets deleted = 1
        // and keeps the row until the sync adapter removes it.
        if ("events".equals(table)) {
            db.delete("reminders", "event_id IN (SELECT _id FROM events" + (where == null ? "" : " WHERE " + where)
                    + ")", selectionArgs);
        }
        return db.delete(table, where, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every uri. Android's calendar provider answers with MIME types
        // for its event, instance and reminder uris.
        return null;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS: case CALENDAR_ID: return "calendars";
            case EVENTS: case EVENT_ID: return "events";
            case REMINDERS: case REMINDER_ID: return "reminders";
            default: throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match != CALENDAR_ID && match != EVENT_ID && match != REMINDER_ID) {
            return selection == null || selection.isEmpty() ? null : selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    /** Fills the instances table with every occurrence of every event that overlaps [begin, end]. */
    private void expandInstances(long begin, long end) {
        db.delete("instances", null, null);
        Cursor c = db.query("events", new String[] {"_id", "dtstart", "dtend", "duration", "rrule", "allDay",
                "eventTimezone"}, "deleted != 1", null, null, null, null);
        try {
            while (c.moveToNext()) {
                long start = c.getLong(1);
                boolean allDay = c.getInt(5) == 1;
                TimeZone tz = allDay || c.isNull(6) ? TimeZone.getTimeZone(allDay ? "UTC" : TimeZone.getDefault().getID())
                        : TimeZone.getTimeZone(c.getString(6));
                long length = c.isNull(2) ? parseDuration(c.getString(3)) : c.getLong(2) - start;
                // Only rrule is expanded here. Rdate, exdate and exrule are not applied, and an
                // exception event (original_id) does not replace the instance it changes.
                // Android's calendar provider applies all of these when it builds instances.
                List<Long> starts = c.isNull(4) || c.getString(4).isEmpty()
                        ? java.util.Collections.singletonList(start)
                        : expand(c.getString(4), start, tz, end);
                for (long s : starts) {
                    long e = s + length;
                    if (s < end && (e > begin || (e == s && s >= begin))) {
                        ContentValues cv = new ContentValues();
                        cv.put("event_id", c.getLong(0));
                        cv.put("begin", s);
                        cv.put("end", e);
                        cv.put("startDay", julianDay(s, tz));
                        cv.put("endDay", julianDay(allDay ? e - 1 : e, tz));
                        db.insert("instances", null, cv);
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    private static int julianDay(long millis, TimeZone tz) {
        return (int) Math.floorDiv(millis + tz.getOffset(millis), DAY) + 2440588;
    }

    /** RFC 2445 durations as the app writes them: P<n>D, P<n>S, and the P..W..DT..H..M..S forms. */
    static long parseDuration(String duration) {
        if (duration == null) {
            return 0;
        }
        Matcher m = Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?(?:(\\d+)S)?")
                .matcher(duration);
        if (!m.matches()) {
            return 0;
        }
        long[] unit = {0, 7 * DAY, DAY, 3600000L, 60000L, 1000L, 1000L};
        long ms = 0;
        for (int i = 2; i <= 7; i++) {
            if (m.group(i) != null) {
                ms += Long.parseLong(m.group(i)) * unit[i - 1];
            }
        }
        return "-".equals(m.group(1)) ? -ms : ms;
    }

    private static final String[] WEEKDAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * Occurrence starts of an RRULE (FREQ DAILY, WEEKLY, MONTHLY or YEARLY; INTERVAL, COUNT, UNTIL, BYDAY with an
     * optional ordinal for MONTHLY, WKST) from dtstart up to windowEnd, computed in the event's time zone.
     */
    static List<Long> expand(String rrule, long dtstart, TimeZone tz, long windowEnd) {
        // Rule parts other than those listed in the comment above are dropped here, such as
        // BYMONTHDAY, BYMONTH and BYSETPOS. Android's recurrence expansion honours them.
        Map<String, String> rule = new HashMap<String, String>();
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                rule.put(part.substring(0, eq).trim().toUpperCase(), part.substring(eq + 1).trim());
            }
        }
        String freq = rule.get("FREQ");
        int interval = rule.containsKey("INTERVAL") ? Integer.parseInt(rule.get("INTERVAL")) : 1;
        int count = rule.containsKey("COUNT") ? Integer.parseInt(rule.get("COUNT")) : -1;
        long until = rule.containsKey("UNTIL") ? parseUntil(rule.get("UNTIL"), tz) : Long.MAX_VALUE;
        String[] byDay = rule.containsKey("BYDAY") ? rule.get("BYDAY").split(",") : new String[0];
        int weekStart = rule.containsKey("WKST") ? indexOfDay(rule.get("WKST")) + 1 : Calendar.MONDAY;

        Calendar base = Calendar.getInstance(tz);
        base.setTimeInMillis(dtstart);
        List<Long> out = new ArrayList<Long>();
        int made = 0;
        for (int period = 0; period < 100000; period++) {
            Calendar p = (Calendar) base.clone();
            List<Long> candidates = new ArrayList<Long>();
            if ("DAILY".equals(freq)) {
                p.add(Calendar.DATE, period * interval);
                if (byDay.length == 0 || matchesDay(byDay, p.get(Calendar.DAY_OF_WEEK))) {
                    candidates.add(p.getTimeInMillis());
                }
            } else if ("WEEKLY".equals(freq)) {
                p.add(Calendar.DATE, -((p.get(Calendar.DAY_OF_WEEK) - weekStart + 7) % 7));
                p.add(Calendar.DATE, period * interval * 7);
                for (int d = 0; d < 7; d++) {
                    Calendar day = (Calendar) p.clone();
                    day.add(Calendar.DATE, d);
                    int dow = day.get(Calendar.DAY_OF_WEEK);
                    if (byDay.length == 0 ? dow == base.get(Calendar.DAY_OF_WEEK) : matchesDay(byDay, dow)) {
                        candidates.add(day.getTimeInMillis());
                    }
                }
            } else if ("MONTHLY".equals(freq)) {
                p.set(Calendar.DAY_OF_MONTH, 1);
                p.add(Calendar.MONTH, period * interval);
                if (byDay.length == 0) {
                    if (base.get(Calendar.DAY_OF_MONTH) <= p.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        p.set(Calendar.DAY_OF_MONTH, base.get(Calendar.DAY_OF_MONTH));
                        candidates.add(p.getTimeInMillis());
                    }
                } else {
                    int last = p.getActualMaximum(Calendar.DAY_OF_MONTH);
                    for (int d = 1; d <= last; d++) {
                        p.set(Calendar.DAY_OF_MONTH, d);
                        if (matchesMonthDay(byDay, p.get(Calendar.DAY_OF_WEEK), (d - 1) / 7 + 1, (last - d) / 7 + 1)) {
                            candidates.add(p.getTimeInMillis());
                        }
                    }
                }
            } else if ("YEARLY".equals(freq)) {
                p.add(Calendar.YEAR, period * interval);
                if (p.get(Calendar.DAY_OF_MONTH) == base.get(Calendar.DAY_OF_MONTH)) {
                    candidates.add(p.getTimeInMillis());
                }
            } else {
                out.add(dtstart);
                return out;
            }
            for (long s : candidates) {
                if (s < dtstart) {
                    continue;
                }
                if (s > until || s > windowEnd || (count >= 0 && made >= count)) {
                    return out;
                }
                out.add(s);
                made++;
            }
        }
        return out;
    }

    private static int indexOfDay(String day) {
        for (int i = 0; i < WEEKDAYS.length; i++) {
            if (day.endsWith(WEEKDAYS[i])) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matchesDay(String[] byDay, int dayOfWeek) {
        for (String d : byDay) {
            if (indexOfDay(d) + 1 == dayOfWeek) {
                return true;
            }
        }
        return false;
    }

    /** BYDAY entries like MO, 2TU or -1FR within a month. */
    private static boolean matchesMonthDay(String[] byDay, int dayOfWeek, int nth, int nthFromEnd) {
        for (String d : byDay) {
            if (indexOfDay(d) + 1 != dayOfWeek) {
                continue;
            }
            String ordinal = d.substring(0, d.length() - 2);
            if (ordinal.isEmpty() || ordinal.equals("+") || Integer.parseInt(ordinal.replace("+", "")) == nth
                    || Integer.parseInt(ordinal.replace("+", "")) == -nthFromEnd) {
                return true;
            }
        }
        return false;
    }

    private static long parseUntil(String until, TimeZone tz) {
        try {
            SimpleDateFormat f;
            if (until.endsWith("Z")) {
                f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                f = new SimpleDateFormat(until.contains("T") ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd");
                f.setTimeZone(tz);
            }
            long t = f.parse(until).getTime();
            return until.contains("T") ? t : t + DAY - 1;
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }
}
