/*
 * Matches loader results to a task by identity: update asks the subclass's checkLoader, which
 * builds a CheckLoaderResult from the expected loader and the finished one, and only a match on
 * the same instance reaches innerUpdate.
 */
package jp.co.weltalin.android.yphoto.blt.presentation.task;

import java.util.ArrayList;

import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;
import jp.co.weltalin.android.yphoto.blt.presentation.loader.BltLoader;

/**
 * Receives a finished load and hands it to innerUpdate when it comes from the loader this task
 * is for.
 */
public abstract class BaseUpdateTask {

    public BaseUpdateTask() {
    }

    public abstract CheckLoaderResult checkLoader(BltLoader loader);

    public abstract void innerUpdate(ArrayList<PhotoEntry> list);

    public void update(ArrayList<PhotoEntry> list, BltLoader loader) {
        if (checkLoader(loader).matched) {
            innerUpdate(list);
        }
    }

    /**
     * Whether the finished loader is the one a task expects.
     */
    public static class CheckLoaderResult {
        final boolean matched;

        public CheckLoaderResult(BltLoader expected, BltLoader actual) {
            // This compares references, so a different loader of the same kind does not match.
            this.matched = expected == actual;
        }
    }
}
