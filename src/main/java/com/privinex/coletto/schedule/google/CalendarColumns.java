/*
 * Supplies the calendar-provider column names and access-level codes for the running platform. Two
 * fixed instances are built once, one with the API 14 and later names and one with older names,
 * and getColumns hands out the matching one. Callers read the public final fields to build
 * projections, selections and cursor lookups, so every calendar query in this package takes its
 * names from this one choice.
 */
package com.privinex.coletto.schedule.google;

import android.annotation.SuppressLint;
import android.os.Build;

public class CalendarColumns {
	@SuppressLint("NewApi")
	private static CalendarColumns modernColumns =
		new CalendarColumns("_id", "name", "calendar_displayName", "account_name",
				"account_type", "calendar_color", "calendar_access_level", "ownerAccount",
				"sync_events", 700, 600, 500,
				"LOCAL");

	private static CalendarColumns legacyColumns =
		new CalendarColumns("_id", "name", "displayName", "accountname",
				"_sync_account_type", "color", "access_level", "ownerAccount",
				"sync_events", 700, 600, 500,
				"LOCAL");

	/**
	 * Uses the same SDK_INT >= 14 test as the calendars URI helper, so column names and URI always
	 * come from the same platform generation.
	 */
	public static CalendarColumns getColumns() {
		return Build.VERSION.SDK_INT >= 14 ?  modernColumns : legacyColumns;
	}

	public final String idColumn;
	public final String nameColumn;
	public final String displayNameColumn;
	public final String accountNameColumn;
	public final String accountTypeColumn;
	public final String colorColumn;
	public final String accessLevelColumn;
	public final String ownerAccountColumn;
	public final String syncEventsColumn;

	/**
	 * Compared against the access level column. 700, 600 and 500 are identical in both instances,
	 * so only the column name differs between platforms.
	 */
	public final int accessOwner;
	public final int accessEditor;
	public final int accessContributor;

	public final String localAccountType;

	private CalendarColumns(String _id, String name, String calendarDisplayName, String accountName,
             String accountType, String calendarColor, String calendarAccessLevel, String ownerAccount,
             String syncEvents, int calAccessOwner, int calAccessEditor, int calAccessContributor,
             String accountTypeLocal) {
		idColumn = _id;
		nameColumn = name;
		displayNameColumn = calendarDisplayName;
		accountNameColumn = accountName;
		accountTypeColumn = accountType;
		colorColumn = calendarColor;
		accessLevelColumn = calendarAccessLevel;
		ownerAccountColumn = ownerAccount;
		syncEventsColumn = syncEvents;
		accessOwner = calAccessOwner;
		accessEditor = calAccessEditor;
		accessContributor = calAccessContributor;
		localAccountType = accountTypeLocal;
	}
}
