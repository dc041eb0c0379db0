package com.cf.common.android;

/**
 * Checked exception, so any method that throws it forces callers to catch or declare it.
 */
public class Base64DecoderException extends Exception {

    /**
     * Constructs an {@code Base64DecoderException} with {@code null}
     * as its error detail message.
     */
    public Base64DecoderException() {
        super();
    }

    /**
     * Constructs an {@code Base64DecoderException} with the specified detail message.
     *
     * @param detailMessage
     *            The detail message for this exception.
     */
    public Base64DecoderException(String detailMessage) {
        super(detailMessage);
    }
}
