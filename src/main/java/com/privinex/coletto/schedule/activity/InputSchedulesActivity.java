/*
 * Runs the screen that creates a new schedule, on top of a shared input base class. onCreate puts
 * the forms into create mode, and setupScheduleInfo seeds the schedule with an all-day, no-alarm,
 * non-repeating entry on the day passed in the intent, using the last calendar the user chose.
 * onResume logs a widget launch at most once for each instance. onSaveBtnClick records analytics,
 * refreshes the widget services, validates and saves the schedule, then remembers the chosen
 * calendar for the next creation. adjustRepeatEndDate must run before the save, because it
 * rewrites the repeat end date that gets stored.
 */
package com.privinex.coletto.schedule.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.schedule.google.GoogleEventsDao;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.widget.CalendarWidget4x1Service;
import com.privinex.coletto.widget.CalendarWidget4x2Service;
import com.privinex.coletto.widget.CalendarWidget4x4Service;
import com.privinex.coletto.widget.CalendarWidget4x4ServiceLight;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * スケジュール新規作成画面のActivity
 */
public class InputSchedulesActivity extends InputSchedulesCommonActivity {
	/** 同じアクティビティを使いまわしたときのログ重複防止用変数 */
	private boolean widgetEventLogged = false;

	/**
	 * コンストラクタ
	 */
	public InputSchedulesActivity() {
	}

	/**
	 * 画面生成時
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// editMode is inherited; false tells the shared base this screen creates a schedule rather
		// than editing one.
		editMode = false;

		// 画面表示時にキーボードを表示する
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// 簡易入力フォームと詳細入力フォームを初期化
		this.simpleFormItem.setValues();
		this.detailFormItem.setValues();
		// The detail form starts hidden (GONE), so only the simple form is visible when the screen
		// opens.
		this.detailFormItem.setVisiblity(View.GONE);

		// 保存ボタン類の表示制御
		this.navigateItem.setModeCreate();
		this.editDetailAreaItem.setMode(false);

		this.needsEndAdjust = true;
		// modified starts false so that Back closes the screen at once, without the confirm dialog
		// in onKeyDown.
		this.modified = false;


		logFirUtil.accessFir("schedule_dialog_show_new");


		// フォームに色をつける
		this.applyTheme();
	}

	@Override
	public void onResume() {
		// The flag is set after the first resume even when the launch was not from a widget, so
		// later resumes (for example, returning from another screen) never log again;
		// activateSource 1 logs the 4x4 event, 2 logs the 4x2 event, and any other value logs
		// nothing.
		super.onResume();

		// ウィジェットから起動された場合、かつログ未出力の場合はログを出力
		if (widgetEventLogged == false) {
			// ウィジェットから起動された場合の処理
			if (this.isActivateFromWidget()) {
				// サイズ別の処理
				if (this.activateSource == 1) {
					// 4x4ウィジェットからの起動時処理
					FlurryWrap.onEvent(
							"EVENT_WIDGET_ACTION_4x4_SCHEDULE_ADD");
				} else if (this.activateSource == 2) {
					// 4x2ウィジェットからの起動時処理
					FlurryWrap.onEvent(
							"EVENT_WIDGET_ACTION_4x2_SCHEDULE_ADD");
				}
			}
			widgetEventLogged = true;
		}
	}

	/**
	 * スケジュール情報の初期化
	 */
	@Override
	protected void setupScheduleInfo() {
		// New schedules default to all-day with the alarm off, and the alarm time is pre-filled
		// from settings for when the user turns the alarm on.
		this.schedule.setAllDayFlag(true);
		this.schedule.setAlarmFlag(false);
		this.schedule.setAlarmTime(settings.getAlarmTime());

		// intentに指定された日付が存在すれば、その日付を初期スケジュール日に指定する
		Calendar calendar = this.getCurrentDateFromExtra();
		// Start and end are set to the same start-of-day instant, so the initial entry covers one
		// day.
		DateUtil.setToFirstOfDay(calendar);
		this.schedule.setStartDatetime(calendar.getTimeInMillis());
		this.schedule.setEndDatetime(calendar.getTimeInMillis());

		// リピートなし
		this.schedule.setRepeatType(-1);

		// カレンダー登録のデフォルト値はコレットに

		// 読み込み
		long lastCalendarId = settings.load("schedule_last_select_calendar_id", 1);
		// Both keys default to 1 on first use, which leads to the default-calendar branch below.
		int lastSelectSrcId = settings.load("schedule_last_select_src_id", 1);

		// デフォルトカレンダー以外であれば設定するが、選択した瞬間に削除されたカレンダー等、
		// 存在しない時はデフォルトにする
		if (lastSelectSrcId == 1
				|| !settings.isDisplayCalendar(lastCalendarId)) {
			// Source 1 with calendar 1 is the fallback, used when the last source was already 1 or
			// the last calendar is no longer in the displayed set.
			this.schedule.setSrcType(1);
			this.schedule.setCalendarId(1l);
		} else {
			// Otherwise the last source and calendar are restored as the user left them, and
			// onSaveBtnClick saves them again.
			this.schedule.setSrcType(lastSelectSrcId);
			this.schedule.setCalendarId(lastCalendarId);
		}
	}

	private Calendar getCurrentDateFromExtra() {
		// intentに選択されている日付があれば、その日付をそのまま返す
		long beforeSelectedDateMilis = this.getIntent().getLongExtra(
				"extras_date_milis_key", -1L);
		// When the extra is missing, the default -1 is passed straight to setTimeInMillis and is
		// not replaced with the current time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(beforeSelectedDateMilis);
		return calendar;
	}

	@Override
	protected void onSaveBtnClick() {
		// The parent's save handling runs first; everything below builds on the schedule state it
		// leaves.
		super.onSaveBtnClick();

		// スケジュール作成回数を保存
		long scheduleAddCount = settings.load("schedule_add_count", 0l);
		// Pre-increment stores the new count: a stored 9 becomes 10, and 10 > 9 enables the review
		// path, so it starts from the tenth save.
		settings.save("schedule_add_count", ++scheduleAddCount);
		// 既定回数以上スケジュール作成されていた場合、レビューを許可
		if(scheduleAddCount > 9){
		    // 自動表示
		    if("1".equals(settings.load("function_review_dialog_show_type", "0"))){
			// レビュー表示許可
			RequestUtil.setReviewAvailable(InputSchedulesActivity.this,"review_schedule_add_status");
		    }
		}

		// Flurry アクセスポイント登録
		FlurryWrap.onEvent("EVENT_SCHEDULE_ADD");

		// Each event category also has a _NEW variant, sent only while DateUtil reports the first
		// day after install.
		if (DateUtil.isFirstDayAfterInstall(settings))
			FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_NEW");

		// Repeat codes map to labels: 20 DAY, 21 WEEK, 24 2_WEEK, 22 MONTH, 23 YEAR, 25 WEEKDAY;
		// any other code leaves the label empty.
		if (this.schedule.getRepeatType() != -1) {
			String frequency = "";
			if (this.schedule.getRepeatType() == 20) {
				frequency = "DAY";
			} else if (this.schedule.getRepeatType() == 21) {
				frequency = "WEEK";
			} else if (this.schedule.getRepeatType() == 24) {
				frequency = "2_WEEK";
			} else if (this.schedule.getRepeatType() == 22) {
				frequency = "MONTH";
			} else if (this.schedule.getRepeatType() == 23) {
				frequency = "YEAR";
			} else if (this.schedule.getRepeatType() == 25) {
				frequency = "WEEKDAY";
			}

			String limit = "";
			// Durations in months map to labels (1, 3, 6, 12, and -1 for FOREVER); other values
			// leave the label empty.
			if (this.schedule.getRepeatDurationMonth() == 1) {
				limit = "1_MONTH";
			} else if (this.schedule.getRepeatDurationMonth() == 3) {
				limit = "3_MONTH";
			} else if (this.schedule.getRepeatDurationMonth() == 6) {
				limit = "6_MONTH";
			} else if (this.schedule.getRepeatDurationMonth() == 12) {
				limit = "1_YEAR";
			} else if (this.schedule.getRepeatDurationMonth() == -1) {
				limit = "FOREVER";
			}

			HashMap<String, String> params = new HashMap<String, String>();
			// Empty labels are left out of the map, so an unknown code still sends the event, just
			// with fewer parameters.
			if (frequency != null && frequency.length() > 0)
				params.put("PARAM_FREQUENCY", frequency);

			if (limit != null && limit.length() > 0)
				params.put("PARAM_LIMIT", limit);

			FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_REPEAT", params);

			if (DateUtil.isFirstDayAfterInstall(settings))
				FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_REPEAT_NEW", params);
		}

		if (!this.schedule.isAllDay()) {
			FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_TIME");

			if (DateUtil.isFirstDayAfterInstall(settings))
				FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_TIME_NEW");
		}

		if (this.schedule.isAlarmEnabled()) {
			FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_ALARM");

			if (DateUtil.isFirstDayAfterInstall(settings))
				FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_ALARM_NEW");
		}

		// スケジュール追加ユーザー
		Calendar now = Calendar.getInstance();
		// The stored send times are in seconds, so they are multiplied by 1000 before being read
		// as milliseconds, and now is divided by 1000 before it is saved.
		PrefUtil prefUtil = new PrefUtil(InputSchedulesActivity.this);

		// When the new-user check passes, both the USER and NEW_USER events fire; otherwise the
		// regular user check decides whether USER alone fires.
		if (this.doSendFlurryNewUserEvent(now,
				DateUtil.getCalendar(settings.load(
						"initial_activate_date_unix", 0l) * 1000L),
				prefUtil.getFlogSendDateUser(
						"flurry_log_schedule_add_user") * 1000L, 0L)) {
			// ユーザーイベント送信
			FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_USER");
			// 新規ユーザーイベント送信
			FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_NEW_USER");
			// 前回送信日時セット
			prefUtil.setFlogSendDateUser(
					"flurry_log_schedule_add_user", now.getTimeInMillis() / 1000L);
		} else {

			if (this.doSendFlurryUserEvent(now,
					DateUtil.getCalendar(prefUtil.getFlogSendDateUser(
							"flurry_log_schedule_add_user") * 1000L), 0L)) {
				// ユーザーイベント送信
				FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_USER");
				// 前回送信日時セット
				prefUtil.setFlogSendDateUser(
						"flurry_log_schedule_add_user", now.getTimeInMillis() / 1000L);
			}
		}

		// The launch source in the intent chooses the save event: the 4x2 or 4x4 widget keys get
		// their own events, and any other value, including null, logs EVENT_SCHEDULE_SAVE.
		String from = this.getIntent().getStringExtra("extras_from_key");
		if ("extras_from_widget_4x2".equals(from)) {
			// 4x2ウィジェットからの起動時処理
			FlurryWrap.onEvent("EVENT_WIDGET_ACTION_4x2_SCHEDULE_ADD_SAVE");
		} else if ("extras_from_widget_4x4".equals(from)) {
			// 4x4ウィジェットからの起動時処理
			FlurryWrap.onEvent("EVENT_WIDGET_ACTION_4x4_SCHEDULE_ADD_SAVE");
		}else{
			FlurryWrap.onEvent("EVENT_SCHEDULE_SAVE");
		}

		// スケジュールが変更されたので4x4ウィジェットを更新・リセットする
		this.startService(new Intent(this, CalendarWidget4x4ServiceLight.class));
		Intent intent = new Intent(this, CalendarWidget4x4Service.class);
		intent.setAction("action_reset");
		startService(intent);
		// スケジュールが更新されたのでウィジェットに更新処理をかける
		// 4x2ウィジェット
		this.startService(new Intent(this, CalendarWidget4x2Service.class));
		// 4x1ウィジェット
		this.startService(new Intent(this, CalendarWidget4x1Service.class));

		// A status of 0 means the schedule passed validation; any other value skips the save and
		// keeps the screen open.
		int validationStatus = validateSchedule();

		// 保存処理
		if (validationStatus == 0) {
			adjustRepeatEndDate();
			scheduleEditor.save(this.schedule);


			logFirUtil.accessFir("schedule_add");
			// The saved start time is passed back in the result, and the screen finishes with
			// RESULT_OK.
			finishWithResult(Activity.RESULT_OK, this.schedule.getStartDatetime());
		}

		// This color step and the calendar settings below run after the validation block, whatever
		// its outcome.
		if(localCalendarId != -1){
			// 新規スケジュールにも同期カレンダーの色を適用しておく
			this.syncEventsColorDao.updateColor(this.schedule, localCalendarId, this.displayColor);
		}

		// ユーザーが指定したカレンダー情報を保存
		settings.save("schedule_last_select_calendar_id", this.schedule.getCalendarId());
		// These two keys are the ones setupScheduleInfo reads to preselect the calendar next time.
		settings.save("schedule_last_select_src_id", this.schedule.getSrcType());
	}

	/**
	 * ハードキー押下時処理。
	 * 保存せずに元の画面に戻る
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in three steps: close an open date/time picker first, then ask for
		// confirmation if the form was modified, and otherwise finish with RESULT_CANCELED and -1;
		// Back returns true, and all other keys return false without calling super.
		boolean superProcessed = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.isDateTimePickerShown()) {
				this.hideDateTimePicker();
			} else {
				if (this.modified) {
					this.showFinishConfirmDialog();
				} else {
					// 変更してない場合はそのまま戻る
					finishWithResult(Activity.RESULT_CANCELED, -1);
				}
			}
			superProcessed = true;
		}
		return superProcessed;
	}

	/**
	 * 画面の色付け処理
	 */
	@Override
	protected void applyTheme() {
		super.applyTheme();
	}

	/**
	 * 繰り返し終了日時の調整処理
	 */
	@Override
	protected void adjustRepeatEndDate() {
		// 終日以外の場合は、DBに登録する繰り返し終了日時をUTCベースにする
		if (!schedule.isAllDay() && this.schedule.getSrcType() == 2) {
			// For timed events with source type 2, the repeat end date is shifted by the raw
			// time-zone offset, unless GoogleEventsDao's calendar check for this id returns true.
			// For example, a +9h offset (32,400,000 ms) moves it 9 hours earlier. getRawOffset
			// ignores daylight saving time.
			if (!GoogleEventsDao.isDocomoCalendar(this, this.schedule.getCalendarId())) {
				this.schedule.setRepeatEndDate(this.schedule.getRepeatEndDate()
						- TimeZone.getDefault().getRawOffset());
			}
		}
	}

}
