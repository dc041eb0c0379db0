/*
 * Calendar selection screen built on ColorCalendarSelectBaseActivity. It hides the local area
 * section and refuses edit mode when no source type was given.
 */
package com.privinex.coletto.schedule.activity;

import android.os.Bundle;

/**
 * カレンダー（リスト）選択画面
 *
 */
public class CalendarSelectActivity extends ColorCalendarSelectBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 地域カレンダーは表示しない
		setLocalAreaVisiblityGone();
		
		// 編集モードでsrcTypeが与えられていない場合エラー
		if(selectedSrcType == -1 && editMode){
			// The check runs after super.onCreate, and the exception propagates out of onCreate.
			throw new IllegalArgumentException("extras is not given in EditMode. calendarId:" 
					+ selectedCalendarId + " , srcType:" + selectedSrcType);
		}
	}
	
}
