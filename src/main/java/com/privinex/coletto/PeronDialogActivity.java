package com.privinex.coletto;

import android.content.Intent;
import android.os.Bundle;

import com.privinex.coletto.settings.ThemeSettableActivity;

import jp.co.weltalin.android.common.apn.YAINInductionDialog;

/**
 * ペロンのダイアログを表示するActivity。
 * ダイアログが閉じられたら、または表示できなければ終了する。
 */

public class PeronDialogActivity extends ThemeSettableActivity {

	/**
	 * このActivity開始直後のインテント（onNewIntentする場合はそのインテント）
	 * ここにセットされていれば開始する。
	 */
	public static Intent pendingIntent = null;

	/**
	 * Show runs from onCreate only after the lock settings are applied. When no intent is pending,
	 * the start intent is shown; without a promotion in it the activity finishes at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//ロック画面オンデマンドは不要とする。
		setLockOnDemand(false);
		//ロック画面ニーズを満たす。
		setLockNeeds(true);
		
		if (null == pendingIntent) {
			pendingIntent = getIntent();
		}
		showPeron();
	}

	@Override
	protected int contentViewId() {
		return -1;
	}

	@Override
	protected void applyTheme() {
		// 何もしない。
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent replaces any pending one before the dialog is shown.
		pendingIntent = intent;
		showPeron();
	}
	
	private void showPeron() {
		
		if (null == pendingIntent) {
			// 表示するインテントがない。
			finish();
		} else {
			// Peronを開始するために、それが可能か、可能ならば開始する。
			boolean started = YAINInductionDialog.doShow(pendingIntent, PeronDialogActivity.this, new YAINInductionDialog.OnClickListener() {
				
				@Override
				public void onPositive() {
					finish();
				}
				
				@Override
				public void onNegative() {
					finish();
				}
				
				@Override
				public void onCancel() {
					finish();
				}
			});
			// Clearing the intent right after doShow means a later onCreate or onNewIntent with no
			// new intent finishes instead of showing the same dialog again.
			pendingIntent = null;
			
			// When doShow returns false, no dialog listener will call finish, so the activity must
			// finish here.
			if (!started) {
				finish();
			}
		}
	}
		
	public static void setPeronIntent(Intent pendingIntent){
		PeronDialogActivity.pendingIntent = pendingIntent;
	}

}
