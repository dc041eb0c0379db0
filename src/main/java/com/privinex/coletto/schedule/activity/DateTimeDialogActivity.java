/*
 * Lets the user pick the start and end of a schedule, seeded from the launching Intent's extras
 * and returned as result extras under the same keys. Two Calendar fields hold the range, and the
 * start and end areas choose which of them the pickers show and edit. The date and time picker
 * listeners write into that Calendar; a change to the start also shifts the end by the old
 * duration. The all-day icon switches between the date picker and the time picker and resets
 * default hours. On back, the range is validated: the activity either finishes with RESULT_OK or
 * shows a dialog and stays open.
 */
package com.privinex.coletto.schedule.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.DialogUtil;
import com.privinex.coletto.view.YLoopDatePicker;
import com.privinex.coletto.view.YLoopTimePicker;

import java.util.Calendar;
import java.util.HashMap;

public class DateTimeDialogActivity extends SchedulesCommonActivity {

	// View参照
	private YLoopDatePicker datePicker;
	private YLoopTimePicker timePicker;
	private RelativeLayout startArea;
	private RelativeLayout endArea;
	private TextView startText;
	private TextView endText;
	private ImageView allDayIcon;

	// 編集状態を管理する変数
	private boolean isStartEditing = true;
	/**
	 * Field copy of the all-day state, toggled by the icon and read through isAllday(). It decides
	 * which picker is visible, how the texts are formatted and how validation treats a negative
	 * duration.
	 */
	private boolean isAllDay = false;

	// データ格納用Calendarクラス
	private Calendar startCalendar;
	/**
	 * Both Calendars come from the Intent's millisecond extras, and an absent extra gives -1. When
	 * the default-datetime flag is set, setDefaultTime replaces only the start's hour and minute,
	 * keeping its date, and derives the end from it.
	 */
	private Calendar endCalendar;
	private static final int grayColor = Color.parseColor("#696969");
	// 編集中の領域のカラー
	private static final int wheatColor = Color.parseColor("#40f5deb3");

	@Override
	protected int contentViewId() {
		return R.layout.activity_schedule_datetime_picker;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupHeaderDesign(R.string.schedule_datetime_title, false);

		datePicker = (YLoopDatePicker) findViewById(R.id.input_schedule_date_picker);
		timePicker = (YLoopTimePicker) findViewById(R.id.input_schedule_time_picker);
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();

		startArea = (RelativeLayout) findViewById(R.id.input_schedule_datetime_start_area);
		endArea = (RelativeLayout) findViewById(R.id.input_schedule_datetime_end_area);
		startText = (TextView) findViewById(R.id.input_schedule_datetime_start);
		endText = (TextView) findViewById(R.id.input_schedule_datetime_end);
		startArea.setOnClickListener(areaClickListener);
		endArea.setOnClickListener(areaClickListener);
		allDayIcon = (ImageView) findViewById(R.id.input_schedule_date_all_day);

		// Intentの取得
		Intent intent = getIntent();
		long startDatetimeMilis = intent.getLongExtra("extras_start_date_milis_key", -1);
		long endDatetimeMilis = intent.getLongExtra("extras_end_date_milis_key", -1);
		boolean isAllday = intent.getBooleanExtra("extras_all_day", false);
		// Defaults to true, so unless the caller passes false, the passed times get the next-hour
		// default and all-day is forced off.
		boolean isDefaultDatetime = intent.getBooleanExtra("extras_default_datetime_key", true);
		// Selects which side is highlighted and loaded into the pickers first; an absent extra
		// means the end side.
		isStartEditing = intent.getBooleanExtra("extras_date_time_start", false);

		startCalendar.setTimeInMillis(startDatetimeMilis);
		endCalendar.setTimeInMillis(endDatetimeMilis);

		// 初期値が設定されていない場合はデフォルト値を設定する・初回利用時用のデフォルト値は終日OFF
		if (isDefaultDatetime) {
			setDefaultTime();
			isAllday = false;
		}

		datePicker.setOnDateChangedListener(dateChangedListener);
		timePicker.setOnTimeChangedListener(datetimeChangedListener);

		// The local all-day flag is copied into the field only after the default check, so a
		// default launch always opens with all-day off.
		setChecked(isAllday);
		isAllDay = isAllday;

		allDayIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker and the texts are refreshed before the hour defaults below are
				// applied. setDefaultTime redraws again, but setAlldayDefaultTime does not; its
				// hour change is not visible because all-day texts and the date picker show no
				// time.
				isAllDay = !isAllDay;
				setChecked(isAllDay);
				togglePicker(isAllDay);
				updatePicker();
				updateDateText();

				HashMap<String, String> params = new HashMap<String, String>();
				if (!isAllDay) {
					// Turning all-day off puts the next-hour default on the start's date and a
					// one-hour end, replacing the previous times.
					params.put("EVENT_SCHEDULE_TIME_ALLDAY_PARAM", "OFF");
					setDefaultTime();
				} else {
					params.put("EVENT_SCHEDULE_TIME_ALLDAY_PARAM", "ON");
					// Turning it on sets both Calendars to the current hour, keeping their dates
					// and minutes.
					setAlldayDefaultTime();
				}
				FlurryWrap.onEvent("EVENT_SCHEDULE_TIME_ALLDAY", params);

			}
		});

		// Initial render: highlight the edited side, write both texts, load the pickers from the
		// edited Calendar, then show the picker that matches the all-day state.
		setEditMode(isStartEditing);
		updateDateText();
		updatePicker();
		togglePicker(isAllday);

		applyTheme();
	}

	@Override
	protected void onBackBtnClick() {
		// Duration in ms; a negative value means the end lies before the start.
		long milis = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
		// 日時が不正な場合はダイアログを表示する。
		if (isDatetimeValid(milis, isAllday())) {
			// Only a range accepted by isDatetimeValid is handed back; otherwise the dialog keeps
			// the user here to correct it.
			finishWithResult(RESULT_OK);
		} else {
			showNoDurationDialog();
		}
	}

	/** 終日ON/OFFのアイコン表示設定 */
	private void setChecked(boolean isChecked) {
		if (isChecked) {
			allDayIcon.setImageResource(R.drawable.schedule_setting_time_touch);
		} else {
			allDayIcon.setImageResource(R.drawable.schedule_setting_time_default);
		}
	}

	/** 終日ON/OF時のPicker表示/非表示を切り替える。 */
	private void togglePicker(boolean isChecked) {

		// The time picker is fed a full millisecond value and its listener returns a whole
		// Calendar, so in timed mode it carries the date as well.
		if (isChecked) {
			datePicker.setVisibility(View.VISIBLE);
			timePicker.setVisibility(View.GONE);
		} else {
			datePicker.setVisibility(View.GONE);
			timePicker.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 開始日、終了日の編集ボタンクリック時の処理
	 * 
	 * @param isStart
	 *            編集モードを開始の編集モードに切り替える場合はtrue、編集モードを終了の編集モードに切り替える場合はfalse。
	 */
	private void setEditMode(boolean isStart) {
		// Only the colours change here; callers set isStartEditing themselves.
		if (isStart) {
			startArea.setBackgroundColor(wheatColor);
			endArea.setBackgroundColor(Defines.colorTransparentWhite);
		} else {
			endArea.setBackgroundColor(wheatColor);
			startArea.setBackgroundColor(Defines.colorTransparentWhite);
		}
	}

	/** 開始日、終了日のTextViewを更新する。 */
	private void updateDateText() {

		// All-day mode shows each date through createYMDEStr. Timed mode formats the full
		// millisecond value through createDatetimeStr.
		if (isAllday()) {
			startText.setText(DateUtil.createYMDEStr(startCalendar));
			endText.setText(DateUtil.createYMDEStr(endCalendar));
		} else {
			startText.setText(DateUtil.createDatetimeStr(startCalendar.getTimeInMillis(), true, false));
			endText.setText(DateUtil.createDatetimeStr(endCalendar.getTimeInMillis(), true, false));
		}
	}

	/** Pickerの表示を更新する。 */
	private void updatePicker() {

		// Both pickers are updated whichever one is visible, so toggling all-day or switching
		// sides always shows the current Calendar value. The month is passed 0-based, as Calendar
		// stores it.
		if (isStartEditing) {
			// 開始日の編集中
			datePicker.updateDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
					startCalendar.get(Calendar.DAY_OF_MONTH));
			timePicker.updateDatetime(startCalendar.getTimeInMillis());
		} else {
			// 終了日の編集中
			datePicker.updateDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
					endCalendar.get(Calendar.DAY_OF_MONTH));
			timePicker.updateDatetime(endCalendar.getTimeInMillis());
		}
	}

	/** OnDateChangedListenerの登録 */
	private DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// A new start date keeps the duration. For example, with start 10:00 and end 12:00 on
			// the 1st, moving the start to the 5th sets the end to start plus 7,200,000 ms, which
			// is 12:00 on the 5th. A new end date moves only the end, which can put it before the
			// start; onBackBtnClick catches that.
			if (isStartEditing) {
				long milis = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
				// Only year, month and day are replaced, so the time of day is kept.
				startCalendar.set(Calendar.YEAR, year);
				startCalendar.set(Calendar.MONTH, monthOfYear);
				startCalendar.set(Calendar.DATE, dayOfMonth);
				endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + milis);
			} else {
				endCalendar.set(Calendar.YEAR, year);
				endCalendar.set(Calendar.MONTH, monthOfYear);
				endCalendar.set(Calendar.DATE, dayOfMonth);
			}
			updateDateText();
		}
	};

	/** OnTimeChangedListenerの登録 */
	private YLoopTimePicker.OnDatetimeChangedListener datetimeChangedListener = new YLoopTimePicker.OnDatetimeChangedListener() {

		@Override
		public void onDatetimeChanged(Calendar datetime) {
			if (isStartEditing) {
				datetime.getTimeZone();
				// The duration has to be measured before startCalendar is overwritten; measured
				// afterwards, the end would not move with the start.
				long milis = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
				long aftermilis = datetime.getTimeInMillis();
				startCalendar.setTimeInMillis(aftermilis);
				endCalendar.setTimeInMillis(milis + startCalendar.getTimeInMillis());
			} else {
				// A new end is taken as given, even if it falls before the start.
				endCalendar.setTimeInMillis(datetime.getTimeInMillis());
			}
			updateDateText();
		}

	};

	private View.OnClickListener areaClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ids other than the two areas leave isStartEditing unchanged. The highlight, texts
			// and pickers are then refreshed from the selected Calendar.
			switch (v.getId()) {
			case R.id.input_schedule_datetime_start_area:
				isStartEditing = true;
				break;
			case R.id.input_schedule_datetime_end_area:
				isStartEditing = false;
				break;

			}
			setEditMode(isStartEditing);
			updateDateText();
			updatePicker();
		}
	};

	/** 終日フラグを取得する。 */
	private boolean isAllday() {
		return isAllDay;
	}

	/**
	 * 終日の場合は開始日>終了日、または開始日=終了日かつ０時ではない場合。 終日でない場合は開始時刻 > 終了時刻の場合に不正と判断する。
	 */
	private boolean isDatetimeValid(long milis, boolean isAllday) {
		// Any non-negative duration passes, zero included, and a negative timed range always
		// fails. A negative all-day range passes only when both Calendars share DAY_OF_YEAR and
		// the gap is under 86,400,000 ms. For example, start 15:00 and end 09:00 on the same date
		// gives -21,600,000 and is accepted.
		boolean valid = true;
		if (milis >= 0) {
			valid = true;
		} else if (isAllday) {
			if ((startCalendar.get(Calendar.DAY_OF_YEAR) == endCalendar.get(Calendar.DAY_OF_YEAR))
					&& (Math.abs(milis) < 1000 * 60 * 60 * 24)) {
				valid = true;
			} else {
				valid = false;
			}
		} else {
			valid = false;
		}
		return valid;
	}

	/** 終日のデフォルト値をセットする。 */
	private void setAlldayDefaultTime() {
		// 現在時間の時を取得
		Calendar calendar = Calendar.getInstance();
		// Only HOUR_OF_DAY is written: minutes, seconds and dates of both Calendars stay as they
		// were, and nothing is redrawn.
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		startCalendar.set(Calendar.HOUR_OF_DAY, currentHour);
		endCalendar.set(Calendar.HOUR_OF_DAY, currentHour);
	}

	/** 開始時刻・終了時刻のデフォルト値をセットする。 */
	private void setDefaultTime() {
		// 開始時刻は現在時刻から1時間後以降の更新日時とする。
		Calendar calendar = Calendar.getInstance();
		// At hour 23 the start becomes 0:00 on the day after its own date: at 23:40 the range is
		// 00:00 to 01:00 the next day. At 14:20 it is 15:00 to 16:00. Seconds and milliseconds are
		// not reset.
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		if (currentHour == 23) {
			startCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startCalendar.add(Calendar.DAY_OF_YEAR, 1);
		} else {
			startCalendar.set(Calendar.HOUR_OF_DAY, currentHour + 1);
		}
		startCalendar.set(Calendar.MINUTE, 0);
		// 初期値を設定
		endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
		// The end is copied from the finished start, so it inherits any day rollover, and is then
		// moved 60 minutes later.
		endCalendar.add(Calendar.MINUTE, 60);

		// Redraws here, so callers of setDefaultTime need no refresh of their own.
		updatePicker();
		updateDateText();
	}

	/** 日時に不正な値が設定されている場合に表示するダイアログ */
	private void showNoDurationDialog() {
		// The button listener does nothing, so closing the dialog leaves the range unchanged for
		// further editing.
		DialogUtil.buildMessageDialog(this, R.string.schedule_time_no_duration,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// なにもしない。
					}
				}).show();
	}

	/** 変更内容を引き継いで画面遷移する。 */
	private void finishWithResult(int resultCode) {
		// The result uses the same extra keys that onCreate read.
		boolean allDay = isAllday();

		Intent intent = new Intent();

		intent.putExtra("extras_start_date_milis_key", startCalendar.getTimeInMillis());
		intent.putExtra("extras_end_date_milis_key", endCalendar.getTimeInMillis());
		intent.putExtra("extras_all_day", allDay);

		setResult(resultCode, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through the same validation as the header back button and is
		// reported as handled, so the default finish never runs.
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackBtnClick();
			ret = true;
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
	}

}
