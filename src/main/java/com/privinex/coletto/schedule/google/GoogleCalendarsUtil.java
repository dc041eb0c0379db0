/*
 * Makes calendar colours opaque by forcing the alpha byte to 0xFF, so 0x336699 becomes 0xFF336699.
 */
package com.privinex.coletto.schedule.google;

/**
 * Googleカレンダーの色を扱うユーティリティクラス
 */
public class GoogleCalendarsUtil {

	/**
	 * The provider may store a calendar colour as plain RGB; the alpha byte is set so it draws opaque.
	 */
	public static int filterCalColor(int color) {
		return 0xff000000 | color;
	}
}
