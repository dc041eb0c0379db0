/*
 * Returns a per-thread SimpleDateFormat for a pattern, keeping one thread-local holder per pattern
 * string in a shared map whose entries are never removed.
 */
package jp.co.weltalin.android.lib.common;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public final class YSimpleDateFormatUtils {
    private static HashMap cache = new HashMap();

    /**
     * The lock covers only finding or creating the holder; get() runs outside it because each
     * thread receives its own formatter instance.
     */
    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        ThreadLocal cachedFormat;
        synchronized (cache) {
            cachedFormat = (ThreadLocal) cache.get(pattern);
            if (cachedFormat == null) {
                cachedFormat = new SimpleDateFormatThreadLocal(pattern);
                cache.put(pattern, cachedFormat);
            }
        }
        return (SimpleDateFormat) cachedFormat.get();
    }
}
