/*
 * Lets the user set two alarm options on one screen: how an alarm is shown (notification is type
 * 1, dialog is type 2) and whether the Google Calendar alarm is used. Each option row is wrapped
 * in an item object. Its constructor wires the row's button, label and check image, and its
 * resetView shows the check only when the stored value equals the row's own value. resetViews
 * rebuilds both item arrays and refreshes them. It runs on create, on every resume and after every
 * click, so the checks always follow what the store holds.
 */
package com.privinex.coletto.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.R;

public class AlarmRootSettingActivity extends SettingsSubActivity {

	
	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_alarm_root;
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

	private AlarmTypeItem[] items(){
		
		return new AlarmTypeItem[]{
				new AlarmTypeItem(R.id.settings_alarm_root_show_type_notification, getString(R.string.settings_alarm_root_alarm_type_notification), 1),
				new AlarmTypeItem(R.id.settings_alarm_root_show_type_dialog, getString(R.string.settings_alarm_root_alarm_type_dialog), 2),
		};
	}

	private GoogleCalendarAlarmYesNoItem[] googleCalendarAlarmItems(){
		
		return new GoogleCalendarAlarmYesNoItem[]{
				new GoogleCalendarAlarmYesNoItem(R.id.settings_alarm_root_alarm_google_calendar_on, getString(R.string.settings_alarm_root_google_alarm_on), true),
				new GoogleCalendarAlarmYesNoItem(R.id.settings_alarm_root_alarm_google_calendar_off, getString(R.string.settings_alarm_root_google_alarm_off), false),
		};
	}
	
	/**
	 * Each call builds fresh item objects, so listeners, labels and check images are applied to
	 * the same views again before their visibility is updated.
	 */
	private void resetViews(){
		AlarmTypeItem[] items = items();
		
		for(AlarmTypeItem item:items){
			item.resetView();
		}
		GoogleCalendarAlarmYesNoItem[] googleCalendarItems = googleCalendarAlarmItems();
		
		for(GoogleCalendarAlarmYesNoItem item:googleCalendarItems){
			item.resetView();
		}
	}
	
	private class AlarmTypeItem{
		public final int viewId;
		public final int alarmType;
		
		public AlarmTypeItem(int viewId, String label, final int alamType){
			this.viewId = viewId;
			this.alarmType = alamType;
			findViewById(viewId).findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Saves this row's type and then redraws both groups, so within this group
					// only the clicked row keeps its check.
					settingsStore.save("alarm_root_show_type", alarmType);
					resetViews();
				}
			});
			((TextView)findViewById(viewId).findViewById(R.id.settings_button_label)).setText(label);
			
			((ImageView)findViewById(viewId).findViewById(R.id.settings_button_img)).setImageResource(R.drawable.settings_check);
		}
		
		public void resetView(){
			// 2 is passed as the default, and with that value the dialog row (type 2) is the one
			// shown as checked.
			int current = settingsStore.load("alarm_root_show_type", 2);
			// INVISIBLE rather than GONE keeps the check image's space in the row, so the label
			// does not shift when the selection changes.
			if(current == alarmType){
				((ImageView)findViewById(this.viewId).findViewById(R.id.settings_button_img)).setVisibility(View.VISIBLE);
			}else{
				((ImageView)findViewById(this.viewId).findViewById(R.id.settings_button_img)).setVisibility(View.INVISIBLE);
			}
		}
		
		
	}
	
private class GoogleCalendarAlarmYesNoItem{
		
		public final int viewId;
		public final boolean isYes;
		
		public GoogleCalendarAlarmYesNoItem(int viewId, String label, final boolean isYes){
			this.viewId = viewId;
			this.isYes = isYes;
			findViewById(viewId).findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					settingsStore.save("alarm_root_google_calendar_alarm_is_use", isYes);
					resetViews();
				}
			});
			((TextView)findViewById(viewId).findViewById(R.id.settings_button_label)).setText(label);
			
			((ImageView)findViewById(viewId).findViewById(R.id.settings_button_img)).setImageResource(R.drawable.settings_check);
		}
		
		public void resetView(){
			// true is passed as the default, and it matches the "on" row.
			boolean current = settingsStore.load("alarm_root_google_calendar_alarm_is_use", true);
			if(current == isYes){
				((ImageView)findViewById(this.viewId).findViewById(R.id.settings_button_img)).setVisibility(View.VISIBLE);
			}else{
				((ImageView)findViewById(this.viewId).findViewById(R.id.settings_button_img)).setVisibility(View.INVISIBLE);
			}
		}
		
		
	}
}
