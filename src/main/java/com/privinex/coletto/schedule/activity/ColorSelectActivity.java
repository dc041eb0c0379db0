/*
 * Color-only version of the picker: it hides the global calendar table and refuses edit mode when
 * opened without a source type extra.
 */
package com.privinex.coletto.schedule.activity;

import android.os.Bundle;

public class ColorSelectActivity extends ColorCalendarSelectBaseActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGlobalAreaVisiblityGone();
		if(selectedSrcType == -1 && editMode ){
			throw new IllegalArgumentException("extras is not given in EditMode. calendarId:" + selectedCalendarId + " , srcType:" + selectedSrcType);
		}
	}

}
