/*
 * Meant for finally blocks: swallowing the close failure keeps it from replacing an exception that
 * is already in flight, so callers get no signal when closing fails.
 */
package jp.co.weltalin.android.lib.common;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams in finally blocks: null is skipped and a failing close is ignored.
 */
public final class YCloseableUtils {

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }
}
