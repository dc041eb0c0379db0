/*
 * Base loader that caches its last result. onStartLoading redelivers cached data and loads again
 * only when there is none or the content changed. loadInBackground calls the subclass's
 * backgroundTask, and onReset cancels loading and drops the cache.
 */
package jp.co.weltalin.android.yphoto.blt.presentation.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class BaseAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

    private D data;
    private long createdTimeInMillis = 0L;
    private boolean shouldWait = false;
    private long minWaitTimeInMillis = 0L;

    public BaseAsyncTaskLoader(Context context) {
        super(context);
        createdTimeInMillis = System.currentTimeMillis();
    }

    @Override
    public void deliverResult(D data) {
        // Results arriving after a reset are dropped. While the loader is stopped, results are
        // cached but not delivered until the next start.
        if (isReset()) {
            return;
        }

        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }

        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }

    @Override
    public D loadInBackground() {
        data = backgroundTask();
        waitIfNeeded();
        return data;
    }

    /**
     * Returns at once unless shouldWait is set. Otherwise it sleeps until the target time has
     * passed since construction, 750 ms when no minimum is set, so a loader created 200 ms ago
     * sleeps 550 ms. An interrupt ends the wait early.
     */
    protected void waitIfNeeded() {
        if (!shouldWait) return;
        long endTime = System.currentTimeMillis();
        long deltaTime = endTime - createdTimeInMillis;
        long targetTime = minWaitTimeInMillis > 0L ? minWaitTimeInMillis : 750L;
        if (deltaTime < targetTime) {
            try {
                long wait = targetTime - deltaTime;
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    abstract public D backgroundTask();
}
