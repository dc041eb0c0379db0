/*
 * Background loader that passes the selected time, as a Calendar in the default time zone, to
 * BltScanModel.getTodayEntries.
 */
package jp.co.weltalin.android.yphoto.blt.presentation.loader;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;
import jp.co.weltalin.android.yphoto.blt.presentation.model.BltScanModel;

public class BltTodayLoader extends BaseAsyncTaskLoader<List<PhotoEntry>> {

    /**
     * Set once in the constructor and reused by every load, so a reload queries the same date.
     */
    private Calendar calendar = Calendar.getInstance();

    public BltTodayLoader(Context context, long selectDateTimeInMillis) {
        super(context);
        calendar.setTimeInMillis(selectDateTimeInMillis);
    }

    @Override
    public List<PhotoEntry> backgroundTask() {
        return new BltScanModel(getContext()).getTodayEntries(calendar);
    }
}
