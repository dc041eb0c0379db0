/*
 * Plain holder with public fields for one calendar's id, name and color; colorIndex starts at -1.
 */
package com.privinex.coletto.schedule;

/**
 * カレンダー情報を保持するクラス
 *
 */
public class CalendarInfoHolder {
    public long calendarId;
    public String displayName;
    public int color;
    public int colorIndex = -1;
}
