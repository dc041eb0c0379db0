/*
 * Wraps the platform's Base64 decoder with its DEFAULT flag and turns the IllegalArgumentException
 * it throws on bad input into the checked Base64DecoderException, keeping the message.
 */
package com.cf.common.android;

/**
 * Base64 with the standard alphabet (line breaks are ignored).
 */
public class Base64 {
    private Base64() {
    }

    public static byte[] decode(byte[] source) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
