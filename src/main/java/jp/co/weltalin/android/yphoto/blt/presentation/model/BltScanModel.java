/*
 * Every media-store query goes through query(), which maps each row to a PhotoEntry holding the
 * content Uri and the DATE_TAKEN millis. Anniversary photos come from one query, filtered by month
 * and day in Java. Bursts come from one oldest-first pass that splits the timeline at gaps over
 * burstGapInMillis and rejects runs that are too short or that overlap a logged range. Callers
 * record a burst they show through insertBltBurstLog, so the next scan skips it.
 */
package jp.co.weltalin.android.yphoto.blt.presentation.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.weltalin.android.yphoto.blt.domain.BltBurstLogDBHelper;
import jp.co.weltalin.android.yphoto.blt.domain.util.DateUtil;
import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;

/**
 * Finds photos in the media store: those of one day in earlier years, and bursts, runs of photos
 * taken close together. Shown bursts are logged in BltBurstLogDBHelper and not offered again.
 */
public class BltScanModel {

    private static final Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String dateTaken = MediaStore.Images.ImageColumns.DATE_TAKEN;
    /**
     * query() reads the cursor by position, so _ID must stay first and DATE_TAKEN second.
     */
    private static final String[] projection = {MediaStore.Images.ImageColumns._ID, dateTaken};

    /** a burst has at least this many photos ... */
    private static final int burstMinCount = 5;
    /** ... each taken at most this long after the one before */
    private static final long burstGapInMillis = 30 * 60 * 1000L;

    private final Context context;

    public BltScanModel(Context context) {
        this.context = context;
    }

    /**
     * Photos taken on calendar's month and day in earlier years, newest first.
     */
    public ArrayList<PhotoEntry> getTodayEntries(Calendar calendar) {
        // The calendar is cloned so the caller's time is kept; the original still supplies the
        // month and day to match.
        Calendar firstOfDay = (Calendar) calendar.clone();
        DateUtil.setToFirstOfDay(firstOfDay);
        ArrayList<PhotoEntry> entries = new ArrayList<>();
        Calendar taken = Calendar.getInstance();
        // firstOfDay bounds the query from above, so photos from that point on are left out, and
        // every earlier year comes back in one query; the month and day test then runs per row in
        // the default time zone.
        for (PhotoEntry entry : query(dateTaken + " < ?", new String[]{String.valueOf(firstOfDay.getTimeInMillis())}, dateTaken + " DESC")) {
            taken.setTimeInMillis(entry.getModifiedTime());
            // For March 5, a photo from March 5 two years ago matches, while photos from Feb 29
            // match only when calendar is itself on a Feb 29.
            if (taken.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                    && taken.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Photos taken from startTimeInMillis to endTimeInMillis, both included, oldest first.
     */
    public ArrayList<PhotoEntry> getBurstEntries(long startTimeInMillis, long endTimeInMillis) {
        // Both bounds are inclusive, so a burst's first and last taken times return all of its
        // photos again.
        return query(dateTaken + " >= ? AND " + dateTaken + " <= ?",
                new String[]{String.valueOf(startTimeInMillis), String.valueOf(endTimeInMillis)}, dateTaken + " ASC");
    }

    /**
     * The oldest burst not logged yet, oldest photo first, or null when there is none.
     */
    public ArrayList<PhotoEntry> getNextBurstEntries() {
        List<long[]> logged = readBurstLogs();
        ArrayList<PhotoEntry> burst = new ArrayList<>();
        for (PhotoEntry entry : query(null, null, dateTaken + " ASC")) {
            // A gap of more than 30 minutes closes the current run: photos at 10:00, 10:20 and
            // 10:45 stay together, while one at 11:20 starts a new run because 35 minutes have
            // passed.
            if (!burst.isEmpty() && entry.getModifiedTime() - burst.get(burst.size() - 1).getModifiedTime() > burstGapInMillis) {
                if (isNewBurst(burst, logged)) {
                    return burst;
                }
                // A rejected run is dropped, and the photo that broke it starts the next run.
                burst = new ArrayList<>();
            }
            burst.add(entry);
        }
        // The last run has no gap after it, so it is checked after the loop; an empty library
        // leaves an empty run, which fails the size test and gives null.
        return isNewBurst(burst, logged) ? burst : null;
    }

    public void insertBltBurstLog(long startTimeInMillis, long endTimeInMillis, long burstTimeInMillis) {
        BltBurstLogDBHelper.getInstance(context).insertBurstLog(startTimeInMillis, endTimeInMillis, burstTimeInMillis);
    }

    private boolean isNewBurst(List<PhotoEntry> burst, List<long[]> logged) {
        // A run of fewer than 5 photos is never a burst, whatever the log holds.
        if (burst.size() < burstMinCount) {
            return false;
        }
        long start = burst.get(0).getModifiedTime();
        long end = burst.get(burst.size() - 1).getModifiedTime();
        for (long[] log : logged) {
            // Two closed ranges overlap when each starts no later than the other ends: a run from
            // 10:00 to 10:40 and a log from 10:30 to 11:00 overlap, and even partial overlap
            // rejects the run.
            if (log[0] <= end && start <= log[1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * {start, end} of every logged burst.
     */
    private List<long[]> readBurstLogs() {
        List<long[]> logs = new ArrayList<>();
        SQLiteDatabase db = BltBurstLogDBHelper.getInstance(context).getReadableDatabase();
        // Columns are read by position, so timeColumns must list start first and end second.
        Cursor cursor = db.query("blt_burst_log", BltBurstLogDBHelper.timeColumns, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                logs.add(new long[]{cursor.getLong(0), cursor.getLong(1)});
            }
        } finally {
            cursor.close();
        }
        return logs;
    }

    private ArrayList<PhotoEntry> query(String selection, String[] selectionArgs, String sortOrder) {
        ArrayList<PhotoEntry> entries = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(mediaUri, projection, selection, selectionArgs, sortOrder);
        // ContentResolver.query may return null, for example when the provider is unavailable, and
        // that gives an empty list.
        if (cursor == null) {
            return entries;
        }
        try {
            while (cursor.moveToNext()) {
                entries.add(new PhotoEntry(ContentUris.withAppendedId(mediaUri, cursor.getLong(0)), cursor.getLong(1)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }
}
