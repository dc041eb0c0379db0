/*
 * Offers eleven alarm time choices, one per entry of alarmIntervals, and records the tapped one
 * through settingsStore.setAlarmTime. Each AlarmItem binds its row's button, label and check image
 * in its constructor. Its resetView compares settingsStore.getAlarmTime with the item's value and
 * shows the check only on an exact match. resetViews rebuilds all items and refreshes them on
 * create, on resume and after each tap.
 */
package com.privinex.coletto.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.R;

public class AlarmSettingActivity extends SettingsSubActivity {

	/**
	 * アラームインターバルの時間設定（ミリ秒）
	 * -1は「なし」。
	 */
	public static final int alarmIntervals[] = {-1, 0, 300000, 600000, 1200000, 1800000, 3600000, 7200000, 10800000, 21600000, 86400000};
	
	
	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_alarm;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    resetViews();

	    applyTheme();		
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resetViews();
	}	

	private AlarmItem[] items(){
		
		// Rows take alarmIntervals in index order, so each label pairs with a millisecond value.
		// Index 2 is 300000 ms = 5 min for the 5m row, index 6 is 3600000 ms = 1 h, and index 10
		// is 86400000 ms = 24 h. -1 marks the none row and 0 marks the 0m row.
		return new AlarmItem[]{
				new AlarmItem(R.id.settings_alarm_none, getString(R.string.settings_alarm_none), alarmIntervals[0]),
				new AlarmItem(R.id.settings_alarm_0m, getString(R.string.settings_alarm_0m), alarmIntervals[1]),
				new AlarmItem(R.id.settings_alarm_5m, getString(R.string.settings_alarm_5m), alarmIntervals[2]),
				new AlarmItem(R.id.settings_alarm_10m, getString(R.string.settings_alarm_10m), alarmIntervals[3]),
				new AlarmItem(R.id.settings_alarm_20m, getString(R.string.settings_alarm_20m), alarmIntervals[4]),
				new AlarmItem(R.id.settings_alarm_30m, getString(R.string.settings_alarm_30m), alarmIntervals[5]),				
				new AlarmItem(R.id.settings_alarm_1h, getString(R.string.settings_alarm_1h), alarmIntervals[6]),
				new AlarmItem(R.id.settings_alarm_2h, getString(R.string.settings_alarm_2h), alarmIntervals[7]),
				new AlarmItem(R.id.settings_alarm_3h, getString(R.string.settings_alarm_3h), alarmIntervals[8]),
				new AlarmItem(R.id.settings_alarm_6h, getString(R.string.settings_alarm_6h), alarmIntervals[9]),
				new AlarmItem(R.id.settings_alarm_1d, getString(R.string.settings_alarm_1d), alarmIntervals[10]),
		};
	}
	
	/**
	 * New AlarmItem objects are built on every call, binding each row again before its check is
	 * updated.
	 */
	private void resetViews(){
		AlarmItem[] items = items();
		
		for(AlarmItem item:items){
			item.resetView();
		}
	}
	
	private class AlarmItem{
		public final int viewId;
		public final int alarmTime;
		
		public AlarmItem(int viewId, String label, final int alarmTime){
			this.viewId = viewId;
			this.alarmTime = alarmTime;
			findViewById(viewId).findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// resetView uses exact equality, so a stored value that is not in
					// alarmIntervals leaves every row unchecked.
					settingsStore.setAlarmTime(alarmTime);
					resetViews();
				}
			});
			((TextView)findViewById(viewId).findViewById(R.id.settings_button_label)).setText(label);
			
			((ImageView)findViewById(viewId).findViewById(R.id.settings_button_img)).setImageResource(R.drawable.settings_check);
		}
		
		public void resetView(){
			int current = settingsStore.getAlarmTime();
			if(current == alarmTime){
				((ImageView)findViewById(this.viewId).findViewById(R.id.settings_button_img)).setVisibility(View.VISIBLE);
			}else{
				((ImageView)findViewById(this.viewId).findViewById(R.id.settings_button_img)).setVisibility(View.INVISIBLE);
			}
		}
		
		
	}
}
