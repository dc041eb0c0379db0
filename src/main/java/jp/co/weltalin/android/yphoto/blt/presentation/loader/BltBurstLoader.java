/*
 * Loads, on the loader's background thread, the burst photo entries that BltScanModel returns for
 * a start and end time captured at construction.
 */
package jp.co.weltalin.android.yphoto.blt.presentation.loader;

import android.content.Context;

import java.util.List;

import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;
import jp.co.weltalin.android.yphoto.blt.presentation.model.BltScanModel;

public class BltBurstLoader extends BaseAsyncTaskLoader<List<PhotoEntry>> {

    private long startTimeInMillis;
    private long endTimeInMillis;

    public BltBurstLoader(Context context, long startTimeInMillis, long endTimeInMillis) {
        super(context);
        this.startTimeInMillis = startTimeInMillis;
        this.endTimeInMillis = endTimeInMillis;
    }

    @Override
    public List<PhotoEntry> backgroundTask() {
        // A new scan model is created for each load, bound to the application context that Loader
        // keeps.
        return new BltScanModel(getContext()).getBurstEntries(startTimeInMillis, endTimeInMillis);
    }
}
