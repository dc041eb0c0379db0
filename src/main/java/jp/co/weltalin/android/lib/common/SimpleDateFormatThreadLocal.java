/*
 * Gives each thread its own SimpleDateFormat for one fixed pattern, created on that thread's first
 * get() through initialValue.
 */
package jp.co.weltalin.android.lib.common;

import java.text.SimpleDateFormat;

final class SimpleDateFormatThreadLocal extends ThreadLocal {
    final String pattern;

    SimpleDateFormatThreadLocal(String pattern) {
        this.pattern = pattern;
    }

    protected SimpleDateFormat createFormat() {
        return new SimpleDateFormat(this.pattern);
    }

    @Override
    protected Object initialValue() {
        return createFormat();
    }
}
