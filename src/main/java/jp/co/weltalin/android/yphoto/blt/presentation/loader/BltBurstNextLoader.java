/*
 * Background loader that asks a new BltScanModel for the next burst entries. It passes no
 * parameters, so the choice of entries rests entirely with the scan model.
 */
package jp.co.weltalin.android.yphoto.blt.presentation.loader;

import android.content.Context;

import java.util.List;

import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;
import jp.co.weltalin.android.yphoto.blt.presentation.model.BltScanModel;

public class BltBurstNextLoader extends BaseAsyncTaskLoader<List<PhotoEntry>> {

    public BltBurstNextLoader(Context context) {
        super(context);
    }

    @Override
    public List<PhotoEntry> backgroundTask() {
        return new BltScanModel(getContext()).getNextBurstEntries();
    }
}
