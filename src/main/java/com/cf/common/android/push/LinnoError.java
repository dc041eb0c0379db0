/*
 * The checked error that Linno hands to a listener's onError; it holds only a message.
 */
package com.cf.common.android.push;

/**
 * A failed push platform request; it carries only the message.
 */
public class LinnoError extends Exception {

	public LinnoError(String message) {
		super(message);
	}
}
