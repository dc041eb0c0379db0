/*
 * Creates the LoaderManager callbacks for the dialog activity and delegates each one to BltLoader
 * by loader id. The id a loader is started with picks the constant that builds it. The same id,
 * read back from the finished loader, picks the update step.
 */
package jp.co.weltalin.android.yphoto.blt.presentation.loader;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.ArrayList;

import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;
import jp.co.weltalin.android.yphoto.blt.view.BltDialogActivity;

public class BltLoaderCallbackFactory {

    public static LoaderManager.LoaderCallbacks<ArrayList<PhotoEntry>> getEntryLoader(final BltDialogActivity activity) {
        return new LoaderManager.LoaderCallbacks<ArrayList<PhotoEntry>>() {

            @Override
            public Loader onCreateLoader(int id, Bundle bundle) {
                BltLoader loader = BltLoader.valueOf(id);
                return loader.createLoader(activity.getApplication(), bundle);
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<PhotoEntry>> loader, ArrayList<PhotoEntry> data) {
                int id = loader.getId();
                BltLoader bltLoader = BltLoader.valueOf(id);
                bltLoader.update(activity, data);
            }

            @Override
            public void onLoaderReset(Loader<ArrayList<PhotoEntry>> loader) {
            }
        };
    }
}
