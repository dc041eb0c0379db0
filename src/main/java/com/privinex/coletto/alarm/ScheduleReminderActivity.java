/*
 * Shows the reminder dialog for one calendar event when its alarm fires and plays the ringtone.
 * The dialog carries the event's color, time and subject, plus memo and location when present.
 * onCreate reads the instance id, notification id and source type from the Intent, loads the event
 * from synced or local storage (each path falling back to the other), picks the long or short
 * layout, then binds the shared views. Lock-screen window flags are added in onResume and cleared
 * in onPause; the ringtone is stopped in onPause unless the screen was off at resume, and always
 * in onDestroy. The open button saves a settings flag and launches BootActivity.
 */
package com.privinex.coletto.alarm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.coletto.BootActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.LocalEventsDao;
import com.privinex.coletto.db.LocalReminderDao;
import com.privinex.coletto.db.SyncEventsColorDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.google.GoogleEventsConverter;
import com.privinex.coletto.schedule.google.GoogleInstancesDao;
import com.privinex.coletto.schedule.local.LocalEventsConverter;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.RingtoneUtil;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class ScheduleReminderActivity extends ThemeSettableActivity {

	/**
	 * Resolves the reminder record for non-synced notifications.
	 */
	private LocalReminderDao localReminderDao;
	/**
	 * Supplies the stored color used as the event tint in setCommonLayout.
	 */
	private SyncEventsColorDao syncEventsColorDao;
	private Ringtone ringtone = null;
	/**
	 * Sampled in onResume; when true, onPause leaves the ringtone playing.
	 */
	private boolean isScreenOff = false;
	/**
	 * Creation time in epoch milliseconds for the ten-second "immediately" tap log.
	 */
	private long createdTimeMillis;
	
	@Override
	protected void onStart() {
		this.lockOnDemand = false;
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		this.lockOnDemand = false;
		super.onStop();
	}
	
	@Override
	protected int contentViewId() {
		return R.layout.activity_schedule_reminder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.createdTimeMillis = Calendar.getInstance().getTimeInMillis();
		
		// テーマを取得
		applyTheme();

		setLockNeeds(false);
		setLockOnDemand(false);
		
		this.localReminderDao = new LocalReminderDao(this);
		this.syncEventsColorDao = new SyncEventsColorDao(this);

		final Intent intent = getIntent();
		// A missing instance id defaults to -1 and aborts with IllegalArgumentException. A missing
		// notification id defaults to 1, which selects the non-synced path.
		long srcId = intent.getLongExtra("extras_instance_id_key", -1);
		long notificationId = intent.getLongExtra("extras_notification_id_key", 1L);
		int srcType = intent.getIntExtra("extras_src_type_key", 0);
		
		if(srcId == -1){
			throw new IllegalArgumentException("event id is not given");
		} 
		
		// 予定を取得
		Schedule schedule = null;
		// Notification id 7 marks a synced event: the synced instances are tried first, then local
		// events, and an exception from either lookup is printed and treated as not found.
		if( notificationId == 7L ){
			// 同期用通知
			try{
				schedule = this.getGoogleSchedule(srcId);
				if(schedule == null){
					// 取得できなかった場合はローカルからも探す
					schedule = this.getLocalSchedule(srcId);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			if(schedule == null){
				// 取得できなかった場合は何もなし
				finish();
				return;
			}
			
			// The long or short layout is chosen before setCommonLayout, because setShortLayout
			// replaces the content view and setCommonLayout must bind views in whichever layout is
			// current.
			if(schedule.hasMemo() || schedule.hasLocation()){
				// メモか場所がある
				this.setLongLayout(schedule);
			}
			else{
				// 短い
				this.setShortLayout();
			}

			this.setCommonLayout(schedule);
		}
		else{
			// 非同期用通知
			LocalReminderDao.LocalReminder localReminder = this.localReminderDao.getReminderInfo(srcId, srcType);
			// Only a reminder whose srcId is 0 is loaded, local first and then synced; for any
			// other value no layout is bound, yet the log and ringtone below still run.
			if(localReminder.srcId == 0){
				try{
					// ローカル
					schedule = this.getLocalSchedule(localReminder.eventId);
					if(schedule == null){
						// 取得できなかった場合はGoogleからも探す
						schedule = this.getGoogleSchedule(localReminder.eventId);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				if(schedule == null){
					// 取得できなかった場合は何もなし
					finish();
					return;
				}
				
				if(schedule.hasMemo() || schedule.hasLocation()){
					// メモか場所がある
					this.setLongLayout(schedule);
				}
				else{
					// 短い
					this.setShortLayout();
				}

				this.setCommonLayout(schedule);
			}
		}

		// Reached after a successful load and also on the non-loading branch; only the early
		// returns above skip logging and ringing.
		this.logFirUtil.accessFir("alarm_show");

		this.ringtone = RingtoneUtil.getRingtone(this);
		RingtoneUtil.ringStart(this, this.ringtone, true, false);
	}
	
	@Override
	protected void onResume() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	if (pm != null) {
    		// Read before super.onResume and before FLAG_TURN_SCREEN_ON is added.
    		this.isScreenOff = !pm.isScreenOn();
    	}
    	
		super.onResume();
		// スクリーンロックを消す
		Window win = getWindow();
		win.addFlags(
				  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
    
    @Override
	protected void onPause() {
		if(!this.isScreenOff)
		{
			// スクリーンオフで起動した場合以外は着信音を止める
			RingtoneUtil.ringStop(this.ringtone);
		}
		super.onPause();
		Window win = getWindow();
		win.clearFlags(
				  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

    @Override
    protected void onDestroy() {
    	// Always stops the ringtone, including when onPause left it playing.
    	RingtoneUtil.ringStop(this.ringtone);
    	super.onDestroy();
    }

	/**
	 * Returns the first matching local event converted to a Schedule, or null when the cursor is
	 * empty; the cursor is closed on every path.
	 */
	private Schedule getLocalSchedule(long scheduleId){
		Schedule schedule = null;
		LocalEventsDao localEventsDao = new LocalEventsDao(this);
		Cursor cursor = localEventsDao.getByEventId(scheduleId);
		
		try{
			if(cursor.moveToNext()){
				schedule = new LocalEventsConverter(this).covertEventCursor2Schedule(cursor);
			}
		}finally {
			if(!cursor.isClosed()){
				cursor.close();
			}
		}
		
		return schedule;
	}
	
	private Schedule getGoogleSchedule(long scheduleId){
		Schedule res = null;

		// A null cursor or an empty result returns null; conversion errors are printed and also
		// leave null, and the cursor is closed in finally.
		Cursor cursor = (new GoogleInstancesDao(this)).getEventByEventId(scheduleId);
		if(cursor != null){
			try{
				if(cursor.getCount() > 0 && cursor.moveToFirst()){
					res = GoogleEventsConverter.covertEventCursor2Schedule(this, cursor);
					
					if(res.isAllDay()){
						// all day予定の場合はローカルタイムに対応する
						TimeZone systemTz = TimeZone.getDefault();
						String tz = res.getTimeZone();		
						if(tz != null && tz.length() > 0){
							systemTz.setID(tz);
						}
						
						// All-day times are shifted by the raw offset of the event's time zone, or
						// of the device's zone when none is set; e.g. a +9:00 zone adds 32,400,000
						// ms. getRawOffset ignores daylight saving.
						res.setStartDatetime(res.getStartDatetime() + systemTz.getRawOffset());
						res.setEndDatetime(res.getEndDatetime() + systemTz.getRawOffset());
						
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}
			}
		}
		
		return res;
	}

	private void setCommonLayout(Schedule schedule){
		// 予定色
		int mColor=syncEventsColorDao.getColor(schedule.getCalendarId(),schedule.getEventId());
		mColor = schedule.getColor(mColor);
		ImageView reminderIndex=(ImageView) findViewById(R.id.reminder_index);
		reminderIndex.setColorFilter(mColor);

		String[] mHHmm = ScheduleDisplayUtil.createDatetimeStr(this, schedule,schedule.getStartDatetime(),DateUtil.is24HourFormat(this));
		// When the third string is empty the text is "first ~ second"; otherwise the third string
		// is shown alone.
		String str = mHHmm[2].equals("") ? mHHmm[0] + " ~ " + mHHmm[1] : mHHmm[2];
				
		TextView subjectTextView = (TextView) findViewById(R.id.schedule_subject);
		subjectTextView.setText(str + "  " + schedule.getSubject());

		ImageView imageView = (ImageView) findViewById(R.id.push_button_open);
		imageView.setOnClickListener(buttonClickListener);
		
		imageView = (ImageView) findViewById(R.id.push_button_close);
		imageView.setOnClickListener(buttonClickListener);
	}
	
	private void setShortLayout(){
		// Replaces the whole view tree, so the themed background must be applied again to the new
		// push_background.
		this.setContentView(R.layout.activity_schedule_reminder_short);

		// テーマを取得
		applyTheme();
	}
	
	/**
	 * Only called when the event has a memo or a location, so at most one of the two rows is
	 * hidden here.
	 */
	private void setLongLayout(Schedule schedule){
		TextView memoTextView=(TextView) findViewById(R.id.schedule_memo);
        TextView locationTextView=(TextView) findViewById(R.id.schedule_location);

        ImageView memoIcon=(ImageView) findViewById(R.id.memo_icon);
        ImageView mapIcon=(ImageView) findViewById(R.id.map_icon);
        
		// schedule_memo
		if(schedule.hasMemo()){
			// メモあり
			memoTextView.setText(schedule.getMemo());
			
			// memo_icon
			memoIcon.setImageResource(R.drawable.list_icon_memo_01);
		}
		else{
			// メモなし

			// schedule_layout_memo
			((LinearLayout)findViewById(R.id.schedule_layout_memo)).setVisibility(View.GONE);
			
			// memo_icon
			memoIcon.setVisibility(View.GONE);

			// 位置情報の表示領域を広げて2行で表示する
			LinearLayout ler = (LinearLayout)findViewById(R.id.schedule_layout_location);
			// With the memo row hidden, the location row fills the parent with a 15 dp left and 10
			// dp top margin converted to pixels; at density 2.0 that is 30 px and 20 px, and the
			// location text wraps over two lines.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			float scale = getResources().getDisplayMetrics().density;
			lp.setMargins((int)(15 * scale), (int)(10 * scale), 0, 0);
			ler.setLayoutParams(lp);
			locationTextView.setSingleLine(false);
			locationTextView.setLines(2);
		}

		// schedule_location
		if(schedule.hasLocation()){
			// 位置情報あり
			locationTextView.setText(schedule.getLocation());

			// map_icon
			mapIcon.setImageResource(R.drawable.list_icon_map_01);
		}
		else{
			// 位置情報なし
			
			// schedule_layout_location
			((LinearLayout)findViewById(R.id.schedule_layout_location)).setVisibility(View.GONE);
			
			// map_icon
			mapIcon.setVisibility(View.GONE);
			
			// メモの表示領域を広げて2行で表示する
			LinearLayout ler = (LinearLayout)findViewById(R.id.schedule_layout_memo);
			// Mirrors the memo case: the memo row takes the freed space and shows two lines.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			float scale = getResources().getDisplayMetrics().density;
			lp.setMargins((int)(15 * scale), (int)(10 * scale), 0, 0);
			ler.setLayoutParams(lp);
			memoTextView.setSingleLine(false);
			memoTextView.setLines(2);
		}
	}

	/**
	 * 選択された時の処理
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.push_button_open:		// 開くボタンがクリックされた
				logFirUtil.accessFir("alarm_tap_yes");
				long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
				if(currentTimeMillis > createdTimeMillis)
				{
					// Ten-second window: a tap 4,000 ms after creation logs the extra
					// "immediately" event, a tap at 15,000 ms does not.
					if(createdTimeMillis + 10000 >= currentTimeMillis)
					{
						logFirUtil.accessFir("alarm_tap_yes_immediately");
					}
				}
				// 開く
				getWindow().clearFlags(
						  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				
				// リマインダーをタップしたことをわすれないようにしておく
				Settings.getInstance(ScheduleReminderActivity.this).save("EVENT_ALARM_DIALOG_SCHEDULE", true);
				
				Intent intent = new Intent(getApplicationContext(), BootActivity.class);
				// BootActivity opens in a new task, and finish() then closes this dialog.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				finish();

				break;
			case R.id.push_button_close:	// 閉じるボタンがクリックされた
				logFirUtil.accessFir("alarm_tap_no");
				finish();
				break;
			}
		}
	};

	@Override
	protected void applyTheme() {
		// Called from onCreate and again from setShortLayout after the content view is swapped.
		findViewById(R.id.push_background).setBackgroundResource(theme.backgroundResId);
		findViewById(R.id.push_background).invalidate();
	}
}
