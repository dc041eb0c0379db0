/*
 * A checked exception that carries an int code next to its message, so callers can branch on
 * getCode() instead of parsing text.
 */
package com.cf.common.android;

/**
 * Error of the common library, with a numeric code (e.g. 501 for an XML that does not parse).
 */
public class CommonException extends Exception {
    private final int code;

    public CommonException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
