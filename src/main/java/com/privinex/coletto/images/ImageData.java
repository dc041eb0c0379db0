/*
 * Immutable record of one photo: its path, its capture time, and the start of its capture day,
 * both times in epoch milliseconds. isTakenOnTheDay compares day starts by exact equality, so both
 * values must come from the same computation.
 */
package com.privinex.coletto.images;

public class ImageData {
	private final long dateTakenMillis;
	private final long firstOfDayMillis;
	private final String imagePath;
	public ImageData(long dateTakenMillis, long firstOfDayMillis, String imagePath) {
		this.dateTakenMillis = dateTakenMillis;
		this.firstOfDayMillis = firstOfDayMillis;
		this.imagePath = imagePath;
	}
	
	public boolean isTakenOnTheDay(long firstOfDayMillis) {
		return this.firstOfDayMillis == firstOfDayMillis;
	}
	public String getImagePath() {
		return imagePath;
	}
	public long getFirstOfDayMillis() {
		return firstOfDayMillis;
	}
	public long getDateTakenMillis() {
		return dateTakenMillis;
	}
}
