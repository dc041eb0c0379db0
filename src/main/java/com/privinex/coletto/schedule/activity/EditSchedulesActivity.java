/*
 * Edits a stored schedule. The overridden setupScheduleInfo looks the schedule up by event id and
 * source type among the daily schedules of its start date, or in history by id. It then loads
 * reminder minutes and keeps a clone as originalSchedule. Saving validates the form and, when the
 * original repeats, asks whether to change one occurrence or the future ones; deleting asks a
 * plain yes/no or a repeat-scope question. Each update and each non-history delete first calls
 * adjustRepeatEndDate, then scheduleEditor. It finishes through onSchedulesUpdated or
 * onSchedulesDeleted, which toast on failure and return a start time.
 */
package com.privinex.coletto.schedule.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.alarm.AlarmUtil;
import com.privinex.coletto.db.HistoryEventsDao;
import com.privinex.coletto.db.LocalReminderDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.factory.HistoryScheduleFactory;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.schedule.google.GoogleEventsDao;
import com.privinex.coletto.schedule.google.ReminderManager;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.DialogUtil;
import com.privinex.coletto.utils.ToastUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 予定編集画面のActivity。
 * 
 */
public class EditSchedulesActivity extends InputSchedulesCommonActivity {

	private Handler mainHandler;
	/**
	 * Read from the Intent before super.onCreate and again in onResume. It selects the history
	 * lookup in setupScheduleInfo, hides the decide button and routes delete to the history
	 * dialog.
	 */
	boolean isHistory;
	/**
	 * Makes the open event fire once per activity instance, although onResume runs on every return
	 * to the screen.
	 */
	private boolean hasSentOpenEvent = false;
	/**
	 * Clone taken after the load-time adjustments. Update and delete calls pass it to
	 * scheduleEditor as the stored version, and adjustRepeatEndDate compares against it.
	 */
	private Schedule originalSchedule;
	/**
	 * Snapshots taken in onCreate, so onSaveBtnClick can tell whether the alarm or timed mode was
	 * newly switched on.
	 */
	boolean wasAlarmEnabled;
	boolean wasAllDay;
	/**
	 * Source type at load time, given to updateNoRepeatSchedule; the schedule's own type may
	 * differ by save time, a case that adjustRepeatEndDate also handles.
	 */
	int originalSrcType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		isHistory = getIntent().getBooleanExtra("extras_is_history", false);
		super.onCreate(savedInstanceState);

		Looper mainLooper = Looper.getMainLooper();
		mainHandler = new Handler(mainLooper);

		editMode = true;
		resultPending = true;
		if (isHistory) {
			View dicideBtnView = this.findViewById(R.id.header_dicide_btn);
			dicideBtnView.setVisibility(View.GONE);
		}

		// The colour mapping is keyed by calendar id and event id. The copy in savedCalendarId
		// lets onSchedulesUpdated see whether the user cleared it.
		localCalendarId = syncEventsColorDao.getColorID(schedule.getCalendarId(), schedule.getEventId());
		savedCalendarId = localCalendarId;
		hideKeyboard();

		editDetailAreaItem.setMode(true);

		// タイトル編集可能かを判定
		if (schedule.getSrcType() == 1) {
			// Type 1 is always editable and confirms before discarding changes. For type 2 the
			// calendar's editability decides both, and a non-editable calendar switches the
			// navigation item to read-only. Other types keep the inherited value.
			confirmOnExit = true;
		} else if (schedule.getSrcType() == 2) {
			confirmOnExit = googleCalendarsDao.isEditable((int) schedule.getCalendarId());
			if (!confirmOnExit) {
				navigateItem.setModeUneditable();
			}
		}

		simpleFormItem.setValues();
		detailFormItem.setValues();
		// needsEndAdjust stays true only for all-day schedules; timed ones clear both adjustment
		// flags.
		needsEndAdjust = true;

		if (!schedule.isAllDay()) {
			needsEndAdjust = false;
			timeNeedsHourAdjust = false;
		}

		wasAlarmEnabled = schedule.isAlarmEnabled();
		wasAllDay = schedule.isAllDay();
		// Reset after the forms are filled, so the back key treats the schedule as just loaded as
		// unmodified.
		modified = false;

		originalSrcType = schedule.getSrcType();
		logFirUtil.accessFir("schedule_dialog_show_edit");

		applyTheme();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag and the hidden decide button are applied again on every resume.
		isHistory = getIntent().getBooleanExtra("extras_is_history", false);
		if (isHistory) {
			View dicideBtnView = this.findViewById(R.id.header_dicide_btn);
			dicideBtnView.setVisibility(View.GONE);
		}
		if (!hasSentOpenEvent) {
			FlurryWrap.onEvent("EVENT_SCHEDULE_EDIT_OPEN");
			hasSentOpenEvent = true;
		}
	}

	@Override
	protected void setupScheduleInfo() {
		// 編集の処理
		Intent intent = getIntent();
		// All three extras default to -1. For a non-history schedule, any missing one returns at
		// once, before any lookup or clone.
		long id = intent.getLongExtra("extras_event_id_key", -1);
		long milis = intent.getLongExtra("extras_start_date_milis_key", -1);
		int srcType = intent.getIntExtra("extras_src_type_key", -1);

		if (!isHistory) {
			if (id == -1 || milis == -1 || srcType == -1) {
				return;
			}

			MonthSchedulesFactory factory = new MonthSchedulesFactory(this);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(milis);
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is 0-based, so adding 1 passes a 1-based month; March gives 3.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			// Without settings the week-start day is unknown, so the lookup is abandoned.
			if (settings == null) {
				return;
			}
			SparseArray<Schedule> array = factory
					.getDailySchedule(year, month, day, settings.getStartDayOfWeek());
			if (array == null) {
				return;
			}
			// Takes the first entry whose event id and source type both match the extras.
			for (int i = 0; i < array.size(); i++) {
				Schedule schedule2 = array.get(array.keyAt(i));
				if (schedule2 != null) {
					if (schedule2.getEventId() == id && srcType == schedule2.getSrcType()) {
						schedule = schedule2;
						break;
					}
				}
			}
			// With no match, schedule becomes a new blank Schedule, and the reminder, repeat and
			// end adjustments and the clone are skipped, so originalSchedule stays null.
			if (schedule == null) {
				// 見つからなかった場合
				schedule = new Schedule(this);
				return;
			}
			// アラームデータ取得のハンドリング。alldayアラームtype変数に変換
			if (srcType == 1) {
				// Type 1 reads minutes from LocalReminderDao. All-day events map them to
				// alldayAlarmType; timed events store milliseconds in both the alarmTime field and
				// the schedule, so 15 minutes becomes 900,000. The product is computed as long
				// before the int cast.
				if (schedule.isAlarmEnabled()) {
					LocalReminderDao dao = new LocalReminderDao(this);
					if (schedule.isAllDay()) {
						int minutes = dao.getReminderMinutesOfLocalEvent(id);
						alldayAlarmType = AlarmUtil.alarmTimeMin2AlldayAlarmType(minutes);
					} else {
						int minutes = dao.getReminderMinutesOfLocalEvent(id);
						alarmTime = (int) (minutes * 60000L);
						schedule.setAlarmTime((int) (minutes * 60000L));
					}
				}

			} else if (srcType == 2) {
				// Type 2 reads minutes through ReminderManager and always stores the millisecond
				// value on the schedule; all-day events also get alldayAlarmType.
				if (schedule.isAlarmEnabled()) {
					ReminderManager manager = new ReminderManager(this);
					int minutes = manager.getReminderTimeMins(schedule.getEventId());
					schedule.setAlarmTime((int) (minutes * 60000L));
					if (schedule.isAllDay()) {
						alldayAlarmType = AlarmUtil.alarmTimeMin2AlldayAlarmType(minutes);
					}
				}
			} else {
				// Any source type other than 1 or 2 stops loading with IllegalArgumentException.
				throw new IllegalArgumentException("invalid src type. values:" + srcType);
			}

			// 繰り返しがある場合は-100を期限設定として使う
			if (schedule.isRepeat()) {
				// Set before the clone, so originalSchedule carries the same marker.
				schedule.setRepeatDurationMonth(-100);
			}

			// 終日の場合は終了時間から１日分減らす
			if (schedule.isAllDay()) {
				// 86,400,000 ms is one day, so an all-day end at midnight on the 2nd is shown as
				// midnight on the 1st.
				long endDatetime = schedule.getEndDatetime() - 86400000L;
				schedule.setEndDatetime(endDatetime);
			}

		} else {
			HistoryScheduleFactory historyFactory = new HistoryScheduleFactory(this);
			// History entries are fetched by id alone; the start-time and source-type extras play
			// no part.
			schedule = historyFactory.getById(id);
		}

		// 原本保存。
		try {
			if (schedule != null) {
				// Taken after every load-time adjustment above. If CloneNotSupportedException is
				// thrown, originalSchedule stays null, and saving then skips the repeat dialog.
				originalSchedule = schedule.clone();
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveBtnClick() {
		// The parent handler runs first. Events are then recorded for schedules that newly became
		// timed or gained an alarm, with an extra event on the first day after install.
		super.onSaveBtnClick();
		FlurryWrap.onEvent("EVENT_SCHEDULE_SAVE");
		if (wasAllDay && !schedule.isAllDay()) {
			FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_TIME");
			if (DateUtil.isFirstDayAfterInstall(settings)) {
				FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_TIME_NEW");
			}
		}

		if (!wasAlarmEnabled && schedule.isAlarmEnabled()) {
			FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_ALARM");
			if (DateUtil.isFirstDayAfterInstall(settings)) {
				FlurryWrap.onEvent("EVENT_SCHEDULE_ADD_ALARM_NEW");
			}
		}

		// Zero from validateSchedule means no error; any other value stops the save here.
		int error = validateSchedule();

		if (error == 0) {
			// 繰り返しの予定の場合はダイアログを表示する。
			if (originalSchedule != null && originalSchedule.isRepeat()) {
				// The check uses originalSchedule, so a schedule that repeated before editing
				// always gets the single-or-future choice, even if the edit turned repeating off.
				DialogUtil.buildRepeatScheduleUpdateDialog(this, repeatUpdateListener).show();
			} else {
				updateSchedule();
			}
		}
	}

	@Override
	protected void onDeleteBtnClick() {
		// History entries are deleted only on the positive button. Other schedules check
		// repetition on the edited schedule. A repeating one gets a dialog whose negative button
		// deletes this and future occurrences and whose neutral button deletes only this one; any
		// other button does nothing.
		if (isHistory) {
			DialogUtil.buildYesNoDialog(this, R.string.edit_history_delete, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						deleteHistory();
						break;

					}

				}
			}).show();
		} else {
			FlurryWrap.onEvent("EVENT_SCHEDULE_DELETE");
			// 繰り返しの場合は削除タイプを聞く。それ以外は通常の確認ダイアログ
			if (!schedule.isRepeat()) {
				DialogUtil.buildYesNoDialog(this, R.string.edit_schedule_delete,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									deleteSchedule();
									break;

								}

							}
						}).show();
			} else {
				DialogUtil.buildRepeatScheduleDeleteDialog(this, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							deleteFetureScheduleOfRepeat();
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							deleteSingleOfRepeatSchedule();
							break;
						}
					}
				}).show();
			}
		}

	}

	/**
	 * A failure still finishes the activity after the toast. A colour mapping present at load and
	 * cleared since is deleted; one set now is written with displayColor; with none before or now,
	 * nothing changes. Without a schedule the result is code 101 with -1.
	 */
	private void onSchedulesUpdated(boolean succeeded) {
		if (!succeeded) {
			ToastUtil.show(this, R.string.error_schedule_edit);
		}

		if (schedule != null) {
			// もし、localCalIDに変化あった場合は色消す
			if (savedCalendarId != -1 && localCalendarId == -1) {
				syncEventsColorDao.deleteColor(schedule);
			} else if (localCalendarId != -1) {
				syncEventsColorDao.updateColor(schedule, localCalendarId, displayColor);
			}

			finishWithResult(Activity.RESULT_OK, schedule.getStartDatetime());
		} else {
			finishWithResult(101, -1);
		}
	}

	/**
	 * The original start time is returned, since the edited schedule may have been changed before
	 * the delete.
	 */
	private void onSchedulesDeleted(boolean succeeded) {
		if (!succeeded) {
			ToastUtil.show(this, R.string.error_schedule_edit);
		}

		if (originalSchedule != null) {
			finishWithResult(Activity.RESULT_OK, originalSchedule.getStartDatetime());
		} else {
			finishWithResult(101, -1);
		}
	}

	private void updateSchedule() {
		adjustRepeatEndDate();
		// The load-time source type is passed along with the edited schedule.
		boolean status = scheduleEditor.updateNoRepeatSchedule(schedule, originalSrcType);
		onSchedulesUpdated(status);
	}

	private void updateSingleOfRepeatSchedule() {
		adjustRepeatEndDate();
		scheduleEditor.updateSingleOfRepeatSchedule(originalSchedule, schedule);
		onSchedulesUpdated(true);
	}

	private void updateFutureOfRepeatSchedule() {
		adjustRepeatEndDate();
		scheduleEditor.updateFutureOfRepeatSchedule(originalSchedule, schedule);
		onSchedulesUpdated(true);
	}

	private void deleteHistory() {
		try {
			HistoryEventsDao dao = new HistoryEventsDao(this);
			// An exception is only printed; onSchedulesDeleted is then not reached, so the
			// activity stays open.
			boolean status = dao.deleteEvent(originalSchedule.getEventId());
			onSchedulesDeleted(status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteSchedule() {
		adjustRepeatEndDate();
		boolean status = scheduleEditor.delete(originalSchedule);
		onSchedulesDeleted(status);
	}

	private void deleteFetureScheduleOfRepeat() {
		adjustRepeatEndDate();
		boolean status = scheduleEditor.deleteFetureScheduleOfRepeat(originalSchedule);
		onSchedulesDeleted(status);
	}

	private void deleteSingleOfRepeatSchedule() {
		adjustRepeatEndDate();
		boolean status = scheduleEditor.deleteSingleOfRepeatSchedule(originalSchedule);
		onSchedulesDeleted(status);
	}

	/**
	 * Neutral updates only this occurrence and negative updates this and the future ones, the same
	 * roles as in the delete dialog. Any other button does nothing.
	 */
	private DialogInterface.OnClickListener repeatUpdateListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				updateSingleOfRepeatSchedule();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				updateFutureOfRepeatSchedule();
				break;
			}
		}
	};

	/**
	 * Back first closes an open date-time picker. Otherwise a modified schedule with confirmOnExit
	 * shows the confirm dialog, and every other case finishes with RESULT_CANCELED and -1. Other
	 * keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 期間指定のピッカーが表示されている場合は閉じるだけで、
			// アクティビティを終わらせない
			if (isDateTimePickerShown()) {
				hideDateTimePicker();
			} else {
				boolean confirmDialog = false;
				if (modified) {
					if (confirmOnExit) {
						showFinishConfirmDialog();
						confirmDialog = true;
					}
				}
				if (!confirmDialog) {
					finishWithResult(Activity.RESULT_CANCELED, -1);
				}
			}
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
	}

	/**
	 * Shifts the repeat end date by the default zone's raw offset, which excludes daylight saving.
	 * The shift applies when the edit moves the schedule into or out of the group of timed type-2
	 * schedules whose calendar isDocomoCalendar rejects. Moving into that group subtracts the
	 * offset and moving out adds it. Nothing changes when the old and new schedules fall on the
	 * same side, or when either is null.
	 */
	@Override
	protected void adjustRepeatEndDate() {
		if (originalSchedule == null || schedule == null) {
			return;
		}
		// With a raw offset of +9 hours, 32,400,000 ms is subtracted here or added below.
		if (!schedule.isAllDay() && schedule.getSrcType() == 2
				&& !GoogleEventsDao.isDocomoCalendar(this, schedule.getCalendarId())) {
			// 自分が時間指定のgoogleカレンダーで、元が終日or自分と異なる種別or元はdocomoカレンダーの場合
			if (originalSchedule.isAllDay()
					|| originalSchedule.getSrcType() != schedule.getSrcType()
					|| GoogleEventsDao.isDocomoCalendar(this, originalSchedule.getCalendarId())) {
				schedule.setRepeatEndDate(schedule.getRepeatEndDate()
						- TimeZone.getDefault().getRawOffset());
			}
		} else if (!originalSchedule.isAllDay()
				&& originalSchedule.getSrcType() == 2
				&& !GoogleEventsDao.isDocomoCalendar(this, originalSchedule.getCalendarId())) {
			// 元が時間指定のgoogleカレンダーで、自分は終日or google以外or docomoカレンダーに変更した場合
			if (schedule.isAllDay()
					|| schedule.getSrcType() != 2
					|| GoogleEventsDao.isDocomoCalendar(this, schedule.getCalendarId())) {
				schedule.setRepeatEndDate(schedule.getRepeatEndDate()
						+ TimeZone.getDefault().getRawOffset());
			}
		}
	}

}
