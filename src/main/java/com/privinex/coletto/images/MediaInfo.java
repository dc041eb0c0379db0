/*
 * Mutable holder for an image's orientation and media row id, both 0 by default.
 */
package com.privinex.coletto.images;

public class MediaInfo {

	/**
	 * orientation
	 */
	public int orientation;

	/**
	 * _ID
	 */
	public long id;
}
