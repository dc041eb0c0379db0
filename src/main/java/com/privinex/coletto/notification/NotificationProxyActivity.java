/*
 * Acts as an invisible pass-through for notification taps: it records which notification launched
 * it, then hands off to the app's boot activity and finishes at once. The start code is saved to
 * Settings, as -1 when the extra is missing. Code 501 also saves the tap time in whole seconds,
 * and NOTIFICATION_SRC is forwarded unchanged.
 */
package com.privinex.coletto.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.Settings;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.IntentCreater;

import java.util.Calendar;

public class NotificationProxyActivity extends ThemeSettableActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setLockNeeds(false);
		setLockOnDemand(false);
		
		Intent intent = getIntent();
		int search_notification = intent.getIntExtra("app_start_notification", -1);
		
		try{
			Settings settings = Settings.getInstance(this);
			settings.save("app_start_notification", search_notification);
			
			// ダミーのタッチイベントがNotificationBarから送られた際に、その時刻(秒)を保存する.
			if(search_notification == 501){
				PrefUtil prefUtil = new PrefUtil(this);
				Calendar cal = Calendar.getInstance();
				// Dividing milliseconds by 1000 truncates to whole seconds, e.g. 12,345 ms is
				// saved as 12.
				long unix_time = cal.getTimeInMillis()/1000;
				prefUtil.save("dummy_notification_bar_touch_unix", unix_time);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// A failure while saving is only printed, so the hand-off below still happens.
		Intent intent_chg = IntentCreater.getBootActivityIntent(this, false);
		if(intent_chg!=null) {
			intent_chg.putExtra("NOTIFICATION_SRC", getIntent().getIntExtra("NOTIFICATION_SRC", -1));
			startActivity(intent_chg);
		}
		
		finish();
	}
	
	@Override
	protected void applyTheme(){
		
	}
	
	@Override
	protected int contentViewId(){
		return -1;
	}
	
}
