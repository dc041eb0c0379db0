/*
 * Contract for each loader kind: build the AsyncTaskLoader from the given bundle, then hand the
 * loaded photo entries to the matching update step of the dialog activity.
 */
package jp.co.weltalin.android.yphoto.blt.presentation.loader;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;
import jp.co.weltalin.android.yphoto.blt.view.BltDialogActivity;

public interface BaseBltLoader {
    BaseAsyncTaskLoader createLoader(Application application, Bundle bundle);
    void update(BltDialogActivity activity, ArrayList<PhotoEntry> entries);
}
