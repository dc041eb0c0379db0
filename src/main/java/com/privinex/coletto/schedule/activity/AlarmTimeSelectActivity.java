/*
 * Lets the user pick an alarm setting for a schedule from a grid of radio-style items, three per
 * row, and returns the choice. onCreate checks whether the schedule is all-day and builds exactly
 * one table: AlldayAlarmTable over allDayAlarmTypes, or NotAlldayAlarmTable over the millisecond
 * offsets in notAllDayAlarmMillis. Each table inflates its items into schedule_alarm_table and
 * tags every check image with "img_" plus the entry's index. updateChoiceCheck looks those tags up
 * to redraw the marks. A tap logs a FlurryWrap event when the value changes, stores the value and
 * refreshes the marks. The Back key and the header back button both finish with RESULT_OK and the
 * chosen value as an extra.
 */
package com.privinex.coletto.schedule.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.utils.DisplayUtil;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.util.HashMap;

/**
 * アラーム時刻の項目選択用画面
 *
 */
public class AlarmTimeSelectActivity extends SchedulesCommonActivity {

	/** 非終日予定時の選択可能なアラーム時刻のミリ秒->配列 */
	public static final int[] notAllDayAlarmMillis = {
		-1,
		0,
		300000,
		600000,
		1200000,
		1800000,
		3600000,
		7200000,
		10800000,
		21600000,
		86400000,
		};//-1、定刻、５分前、１０分前、２０分前、30分前、1時間前、2時間前、3時間前、6時間前、1日前

	/** 終日予定時の選択可能なアラーム種別 */
	public static final int[] allDayAlarmTypes = {
		0,
		19,
		20,
		21,
		22,
		23,
		5,
		6,
		7,
		8,
		9,
		10,
		};//0、前日19〜23時、当日5〜10時

	/** アラーム有りのアイテムチェック画像のid用タグ接頭辞*/
	private String checkImageTagPrefix = "img_";
	/**
	 * Decides which of the two tables exists. The other stays null, and finishWithResult reads
	 * only the matching one.
	 */
	private boolean isAllDay = false;
	private LayoutInflater layoutInflater;

	private AlldayAlarmTable alldayAlarmTable;
	private NotAlldayAlarmTable notAlldayAlarmTable;

	/**
	 * Parsed once and used for the divider lines drawn between groups of rows.
	 */
	private final int dividerColor = Color.parseColor("#e6e6e6");

	@Override
	protected int contentViewId() {
		return R.layout.activity_schedule_alarm_time;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setupHeaderDesign(R.string.schedule_alarm_time, false);

		Intent intent = getIntent();
		// If the extra is absent this is false, so the timed-alarm table is shown.
		isAllDay = intent.getBooleanExtra("extras_is_allday_key",false);
		if(isAllDay){
			// If the extra is missing the default -1 matches no entry of allDayAlarmTypes, so no
			// item is checked until one is tapped.
			int alarmType = intent.getIntExtra("extras_allday_alarm_type",-1);
			alldayAlarmTable = new AlldayAlarmTable(alarmType);
		}else{
			// The default is the first entry, -1, so that item starts out checked when no value is
			// passed.
			int alarmTime = intent.getIntExtra("extras_alarm_time_key",notAllDayAlarmMillis[0]);
			notAlldayAlarmTable = new NotAlldayAlarmTable(alarmTime);
		}

		applyTheme();
	}

	/**
	 * バック（Done）ボタンクリック時
	 */
	@Override
	protected void onBackBtnClick() {
		finishWithResult(RESULT_OK);
	}

	private int getTextSizeDp(){
		final int dp = 11;
		int displayWidth = DisplayUtil.getDisplayWDp(getWindowManager());
		// Wide screens get larger text. Example: 360 dp gives 13 dp text, and 320 dp gives 11 dp.
		return (displayWidth >= 350) ? 13 : dp;
	}

	private void finishWithResult(int result){
		Intent intent = new Intent();
		if(isAllDay){
			// The extra keys are the same ones onCreate reads, so a value passes back under the
			// name it came in with.
			intent.putExtra("extras_allday_alarm_type",alldayAlarmTable.getAlarmType());
		}else{
			intent.putExtra("extras_alarm_time_key",notAlldayAlarmTable.getAlarmTime());
		}
		setResult(result,intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back returns RESULT_OK with the current selection rather than cancelling. The
				// method still returns false here.
				finishWithResult(RESULT_OK);
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
	}
	/** 終日予定用アラームテーブル */
	private class AlldayAlarmTable{

		public AlldayAlarmTable(int alarmType){
			selectedAlarmType = alarmType;

			// setup must run before updateChoiceCheck, because updateChoiceCheck finds the tagged
			// check images that setup creates.
			setup();
			updateChoiceCheck();
		}

		/**
		 * The field initializer runs before the constructor body, so the value assigned in the
		 * constructor is the one kept.
		 */
		private int selectedAlarmType = 0;

		public int getAlarmType(){return this.selectedAlarmType;}

		private void setup(){
			TableLayout alarmsTable = (TableLayout)findViewById(R.id.schedule_alarm_table);
			// There is no loop increment; i advances inside once per cell. The 12 types fill
			// exactly 4 rows of 3.
			for (int i = 0; i < allDayAlarmTypes.length;) {
				final TableRow alarmTimeRow = new TableRow(AlarmTimeSelectActivity.this);
				//横3列
				for (int j = 0; j < 3; j++) {
					// Final so the click listener below can capture this item's value.
					final int alarmType;
					RelativeLayout repeatTableItem = (RelativeLayout)layoutInflater.inflate(R.layout.schedule_repeat_radio_select_item, null);
					TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					if (i < allDayAlarmTypes.length) {//wrap_content
						alarmType = allDayAlarmTypes[i];
						TextView alarmText = (TextView)repeatTableItem.findViewById(R.id.repeat_text);
						alarmText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSizeDp());
						ImageView checkImage = (ImageView)repeatTableItem.findViewById(R.id.repeat_check_img);
						// The index tag is what updateChoiceCheck looks up later, so it must match
						// positions in allDayAlarmTypes.
						checkImage.setTag(checkImageTagPrefix + i);

						alarmText.setText(ScheduleDisplayUtil.getAlldayAlartTimeStr(AlarmTimeSelectActivity.this, allDayAlarmTypes[i]));
						repeatTableItem.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								HashMap<String, String> activityParams = new HashMap<String, String>();
								// Analytics are logged only on a real change, but the selection
								// and check marks are refreshed on every tap.
								if(selectedAlarmType != alarmType){
									//アラームが変更された場合解析記録
									switch (alarmType) {
									case 19:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "PREV_DAY_H19");
										break;
									case 20:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "PREV_DAY_H20");
										break;
									case 21:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "PREV_DAY_H21");
										break;
									case 22:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "PREV_DAY_H22");
										break;
									case 23:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "PREV_DAY_H23");
										break;
									case 5:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "SAME_DAY_H5");
										break;
									case 6:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "SAME_DAY_H6");
										break;
									case 7:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "SAME_DAY_H7");
										break;
									case 8:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "SAME_DAY_H8");
										break;
									case 9:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "SAME_DAY_H9");
										break;
									case 10:
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "SAME_DAY_H10");
										break;
									default:
										// Type 0, the first choice, falls through to here and is
										// logged as NONE.
										activityParams.put("EVENT_SCHEDULE_ALARM_ALLDAY_PARAM", "NONE");
										break;
									}
									//終日予定のアラーム時刻変更time解析
									FlurryWrap.onEvent("EVENT_SCHEDULE_ALARM_ALLDAY",activityParams);
								}
								//アラーム時刻を更新
								selectedAlarmType = alarmType;
								updateChoiceCheck();
							}});
						params.weight = 1;
						alarmTimeRow.addView(repeatTableItem,params);
						i++;
						if(j==2){
							//ここで本体に追加する。
							alarmsTable.addView(alarmTimeRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
							// Reaching 6 after a full row means the first six types (0 and 19 to
							// 23) are done, so a divider separates them from types 5 to 10.
							if(i==6){
								View divider = new View(AlarmTimeSelectActivity.this);
								divider.setBackgroundColor(dividerColor);
								// The height is one dp converted to pixels and rounded. Example:
								// density 1.5 gives (int)2.0, so 2 px.
								alarmsTable.addView(divider,new TableRow.LayoutParams(LayoutParams.FILL_PARENT, (int) (1 * getResources().getDisplayMetrics().density + 0.5f)));
							}
						}
					}else{
						// Once the types run out, blank filler views keep the last row three
						// columns wide. With 12 types this branch is not reached.
						i++;//iはずれるが、外側のfor文の範囲チェックでチェックされるため問題なし
						params.weight = 1;
						View divider = new View(AlarmTimeSelectActivity.this);
						alarmTimeRow.addView(divider,new TableRow.LayoutParams(LayoutParams.FILL_PARENT, (int) (1 * getResources().getDisplayMetrics().density + 0.5f)));
						if(j==2){
							//ここで本体に追加する。
							alarmsTable.addView(alarmTimeRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						}
					}
				}
			}
		}
		/**
		 * アラーム時間のアイテムのチェックマークを更新します。
		 */
		private void updateChoiceCheck(){
			TableLayout alarmsTable = (TableLayout)findViewById(R.id.schedule_alarm_table);
			for (int i = 0; i < allDayAlarmTypes.length; i++) {
				final int alarmType = allDayAlarmTypes[i]; //アラーム種別 
				ImageView checkImage = (ImageView)alarmsTable.findViewWithTag(checkImageTagPrefix + i);
				// Matching is by value, so only items equal to the stored type show the selected
				// image.
				if(selectedAlarmType == alarmType){
					checkImage.setImageResource(R.drawable.schedule_button_radio_touch);
				}else{
					checkImage.setImageResource(R.drawable.schedule_button_radio_default);
				}
			}
		}

	}

	/**
	 * 非終日予定用アラームテーブル
	 *
	 */
	private class NotAlldayAlarmTable{
		public NotAlldayAlarmTable(int alarmTime){
			selectedAlarmMillis = alarmTime;

			setup();
			updateChoiceCheck();
		}

		/** 選択されたアラーム時刻（ミリ秒） */
		private int selectedAlarmMillis = -1;

		public int getAlarmTime(){
			return selectedAlarmMillis;
		}

		private void setup(){
			//表のInflate
			TableLayout alarmsTable = (TableLayout)findViewById(R.id.schedule_alarm_table);
			final float scale = getResources().getDisplayMetrics().density;
			//1dp分の高さ
			TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, (int) (1 * scale + 0.5f));
			// The 11 offsets lay out as rows of 3, 3, 3 and 2 plus a blank, then the last offset
			// alone with two blanks; i only advances when a real item is added.
			for (int i = 0; i < notAllDayAlarmMillis.length;) {
				final TableRow alarmTimeRow = new TableRow(AlarmTimeSelectActivity.this);
				//横3列
				for (int j = 0; j < 3; j++) {
					// Final so the click listener can capture this item's offset.
					final int alarmMillis;
					RelativeLayout repeatTableItem = (RelativeLayout)layoutInflater.inflate(R.layout.schedule_repeat_radio_select_item, null);
					TableRow.LayoutParams params1 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					if (i < notAllDayAlarmMillis.length) {//wrap_content
						alarmMillis = notAllDayAlarmMillis[i];
						TextView alarmText = (TextView)repeatTableItem.findViewById(R.id.repeat_text);
						alarmText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSizeDp());
						ImageView checkImage = (ImageView)repeatTableItem.findViewById(R.id.repeat_check_img);
						checkImage.setTag(checkImageTagPrefix + i);

						alarmText.setText(ScheduleDisplayUtil.getAlartTimeStr(AlarmTimeSelectActivity.this, notAllDayAlarmMillis[i]));
						repeatTableItem.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								// Only a change is logged. -1 reaches the default case and is
								// logged as NONE.
								if(selectedAlarmMillis != alarmMillis){
									//アラームが変更された場合解析記録
									HashMap<String, String> activityParams = new HashMap<String, String>();
									switch (alarmMillis) {
									case 0:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "JUST");
										break;
									case 300000:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "M5_BEFORE");
										break;
									case 600000:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "M10_BEFORE");
										break;
									case 1200000:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "M20_BEFORE");
										break;
									case 1800000:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "M30_BEFORE");
										break;
									case 3600000:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "H1_BEFORE");
										break;
									case 7200000:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "H2_BEFORE");
										break;
									case 10800000:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "H3_BEFORE");
										break;
									case 21600000:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "H6_BEFORE");
										break;
									case 86400000:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "PREV_DAY");
										break;
									default:
										activityParams.put("EVENT_SCHEDULE_ALARM_EDIT_PARAM", "NONE");
										break;
									}
									FlurryWrap.onEvent("EVENT_SCHEDULE_ALARM_EDIT",activityParams);
								}
								//アラーム時刻を更新
								selectedAlarmMillis = alarmMillis;
								updateChoiceCheck();
							}});
						// At index 10, the last offset, columns 1 and 2 get blank views without
						// advancing i, so that offset starts its own row below.
						if (i == 10 && (j == 1 || j == 2)) {
							View divider = new View(AlarmTimeSelectActivity.this);
							alarmTimeRow.addView(divider, params);
						} else {
							params1.weight = 1f;
							alarmTimeRow.addView(repeatTableItem,params1);
							i++;
						}
						if(j==2){
							//ここで本体に追加する。
							alarmsTable.addView(alarmTimeRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
							// Rows ending at i==6 and i==10 get a divider line. This sets items 0
							// to 5 apart from 6 to 9, and those from the last offset.
							if(i==6 || i==10){
								//区切り線を追加
								View divider = new View(AlarmTimeSelectActivity.this);
								divider.setBackgroundColor(dividerColor);
								alarmsTable.addView(divider,params);
							}
						}
					}else{
						// After the last offset, the rest of its row is padded with blank views
						// and i keeps running past the end, which stops the outer loop.
						i++;//iはずれるが、外側のfor文の範囲チェックでチェックされるため問題なし
						params1.weight = 1f;
						View divider = new View(AlarmTimeSelectActivity.this);
						alarmTimeRow.addView(divider,params);
						if(j==2){
							//ここで本体に追加する。
							alarmsTable.addView(alarmTimeRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						}
					}
				}
			}
		}
		/**
		 * アラーム時間のアイテムのチェックマークを更新します。
		 */
		private void updateChoiceCheck(){
			TableLayout alarmsTable = (TableLayout)findViewById(R.id.schedule_alarm_table);
			for (int i = 0; i < notAllDayAlarmMillis.length; i++) {
				final int alarmMillis = notAllDayAlarmMillis[i]; //値（ミリ秒）
				ImageView checkImage = (ImageView)alarmsTable.findViewWithTag(checkImageTagPrefix + i);
				// The image is chosen by comparing values, so the entry equal to the stored offset
				// shows the selected radio image.
				if(selectedAlarmMillis == alarmMillis){
					checkImage.setImageResource(R.drawable.schedule_button_radio_touch);
				}else{
					checkImage.setImageResource(R.drawable.schedule_button_radio_default);
				}
			}
		}
	}


}
