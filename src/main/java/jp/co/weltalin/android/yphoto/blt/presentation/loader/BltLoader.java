/*
 * Lists the three loader kinds used by the dialog activity, each bound to a numeric LoaderManager
 * id. Each constant creates its loader from the bundle and later routes the loaded entries to its
 * own update task in BltDialogActivity. BltLoaderCallbackFactory connects the two steps by
 * resolving the id with valueOf(int).
 */
package jp.co.weltalin.android.yphoto.blt.presentation.loader;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;
import jp.co.weltalin.android.yphoto.blt.view.BltDialogActivity;

public enum BltLoader implements BaseBltLoader {
    LD_BLT_TODAY(0) {
        @Override
        public BaseAsyncTaskLoader createLoader(Application application, Bundle bundle) {
            // A missing key makes getLong return 0, so the caller must put the time under exactly
            // this key.
            long selectDateTimeInMillis = bundle.getLong("selectDateTimeInMillis");
            return new BltTodayLoader(application, selectDateTimeInMillis);
        }

        @Override
        public void update(BltDialogActivity activity, ArrayList<PhotoEntry> data) {
            // requireNonNull fails at once with NullPointerException if the activity is null.
            BltDialogActivity.NewBltTodayUpdateTask updateTask = new BltDialogActivity.NewBltTodayUpdateTask(Objects.requireNonNull(activity));
            updateTask.update(data, LD_BLT_TODAY);
        }
    },
    LD_BLT_BURST(1) {
        @Override
        public BaseAsyncTaskLoader createLoader(Application application, Bundle bundle) {
            // Both keys must match the caller's bundle exactly; a missing one reads as 0.
            long startTimeInMillis = bundle.getLong("startInMillis");
            long endTimeInMillis = bundle.getLong("endTimeInMillis");
            return new BltBurstLoader(application, startTimeInMillis, endTimeInMillis);
        }

        @Override
        public void update(BltDialogActivity activity, ArrayList<PhotoEntry> data) {
            BltDialogActivity.NewBltBurstUpdateTask updateTask = new BltDialogActivity.NewBltBurstUpdateTask(Objects.requireNonNull(activity));
            updateTask.update(data, LD_BLT_BURST);
        }
    },
    LD_BLT_BURST_NEXT(2) {
        @Override
        public BaseAsyncTaskLoader createLoader(Application application, Bundle bundle) {
            return new BltBurstNextLoader(application);
        }

        @Override
        public void update(BltDialogActivity activity, ArrayList<PhotoEntry> data) {
            BltDialogActivity.NewBltBurstNextUpdateTask updateTask = new BltDialogActivity.NewBltBurstNextUpdateTask(Objects.requireNonNull(activity));
            updateTask.update(data, LD_BLT_BURST_NEXT);
        }
    };

    public final int id;

    BltLoader(int id) {
        this.id = id;
    }

    /**
     * Searches the ids linearly and throws AssertionError for an id with no constant. This int
     * overload is separate from the enum's generated valueOf(String).
     */
    public static BltLoader valueOf(int i) {
        for (BltLoader loader : BltLoader.values()) {
            if (i == loader.id) {
                return loader;
            }
        }
        throw new AssertionError();
    }
}
