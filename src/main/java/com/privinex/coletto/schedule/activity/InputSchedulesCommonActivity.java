/*
 * Drives a schedule edit form that subclasses complete by filling `schedule` in setupScheduleInfo
 * and by overriding the save, delete and repeat-end hooks. The `schedule` object is the one shared
 * model. setSchedule copies typed text and alarm settings from the views into it, and the
 * setValues methods of SimpleFormItem and DetailFormItem copy it back into the views. The inline
 * date and time pickers write straight into `schedule` through their listeners. Alarm, repeat,
 * date-time, color and calendar sub-screens are started for a result, and onActivityResult applies
 * each answer by request code (1, 2, 5, 7, 8) and then refreshes the form. The inner item classes
 * each wire one area of the layout and reach the activity's fields directly.
 */
package com.privinex.coletto.schedule.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.alarm.AlarmUtil;
import com.privinex.coletto.db.HistoryDao;
import com.privinex.coletto.db.LocalCalendarsDao;
import com.privinex.coletto.db.SyncEventsColorDao;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.schedule.CalendarInfoHolder;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleEditor;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.schedule.google.GoogleCalendarsDao;
import com.privinex.coletto.utils.CustomScroll;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.DialogUtil;
import com.privinex.coletto.utils.EditTextUtil;
import com.privinex.coletto.utils.ScheduleDisplayUtil;
import com.privinex.coletto.view.DetectableSoftKeyRelativeLayout;
import com.privinex.coletto.view.YLoopDatePicker;
import com.privinex.coletto.view.YLoopTimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 主にInputScheduleActivityの共通処理をまとめたクラスです。
 */
public abstract class InputSchedulesCommonActivity extends SchedulesCommonActivity {
    /**
     * Looked up by source id to resolve event colors; built in onCreate after setupScheduleInfo
     * has run.
     */
    protected SyncEventsColorDao syncEventsColorDao;
    /**
     * Set by text watchers and by every onActivityResult call; together with confirmOnExit it
     * decides whether Cancel asks for confirmation before finishing.
     */
    protected boolean modified = false;

    /**
     * Created in onCreate for subclasses; nothing in this class calls it.
     */
    protected ScheduleEditor scheduleEditor;

    /**
     * Passed to the color and calendar selection screens as the edit-mode extra.
     */
    protected boolean editMode = false;
    /**
     * When true, the next switch to timed mode or the next end-time edit recomputes the end as one
     * hour after the start; any picker change or date-time dialog result clears it.
     */
    protected boolean needsEndAdjust = false;
    /**
     * Subclasses can turn this off so Cancel finishes at once even when `modified` is set.
     */
    protected boolean confirmOnExit = true;
    protected long savedCalendarId;
    /**
     * All-day alarm choice, where 0 means no alarm; setSchedule turns a non-zero value into a
     * concrete alarm time through AlarmUtil.
     */
    protected int alldayAlarmType = 0;
    /**
     * Alarm offset used for timed events, where a negative value (the sub-screen answers -1) means
     * no alarm; it is kept apart from `schedule` so the value survives round trips through all-day
     * mode.
     */
    protected int alarmTime = 0;
    protected int repeatType = -1;
    /**
     * Color last resolved by SimpleFormItem.setupColors, or -1 when no calendar row was found.
     */
    protected int displayColor;
    /**
     * Calendar picked on the color screen for a schedule whose source type is not 1; -1 means
     * none, and setupColors then falls back to the schedule's own calendar.
     */
    protected long localCalendarId;

    /**
     * Root layout that reports soft keyboard show and hide events, which drive the subject
     * suggestions and close the inline picker.
     */
    protected DetectableSoftKeyRelativeLayout softKeyLayout;

    /** 編集画面の予測候補表示関連 */
    protected HistoryDao historyDao;

    /**
     * True while the subject field was the last of subject and location to gain focus; the
     * keyboard listener reads it to decide whether to show suggestions.
     */
    private boolean subjectFocused = false;

    /**
     * Created after simpleFormItem in onCreate because its show() reads simpleFormItem's subject
     * field.
     */
    public SubjectAssist subjectAssist;

    protected GoogleCalendarsDao googleCalendarsDao;

    protected LocalCalendarsDao localCalendarsDao;

    protected Schedule schedule;

    protected SimpleFormItem simpleFormItem;

    protected DetailFormItem detailFormItem;

    protected NavigateItem navigateItem;

    protected EditDetailAreaItem editDetailAreaItem;

    protected EditText locationEdit;

    protected EditText memoEdit;

    protected Button repeatSetButton;

    protected Button alarmSetButton;

    /**
     * True while the start time still needs to snap to the next full hour, which applies when the
     * schedule opened as all-day; the first switch to timed mode or the first start edit clears
     * it.
     */
    protected boolean timeNeedsHourAdjust = true;

    /**
     * Chooses which end of the range the inline pickers edit: true writes the start and carries
     * the end along, false writes only the end.
     */
    private boolean editingStartTime = false;

    private YLoopDatePicker datePicker;

    private YLoopTimePicker timePicker;

    protected boolean resultPending = false;

    /**
     * Read once in onCreate and passed to every date-time string built for the form.
     */
    private boolean is24HourFormat = true;

    /**
     * Local copy of the all-day checkbox state, flipped on each tap and overwritten by a date-time
     * dialog result.
     */
    private boolean allDay;

    private View alldayCheckArea;

    private ImageView alldayCheckImage;

    @Override
    protected int contentViewId() {
        return R.layout.activity_schedules;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        is24HourFormat = DateUtil.is24HourFormat(getApplicationContext());

        setupHeaderDesign(R.string.schedule_edit_title, true);

        softKeyLayout = (DetectableSoftKeyRelativeLayout) findViewById(R.id.input_schedule_whole_area);

        googleCalendarsDao = new GoogleCalendarsDao(getApplicationContext());
        scheduleEditor = new ScheduleEditor(getApplicationContext());
        historyDao = new HistoryDao(getApplicationContext());
        localCalendarsDao = new LocalCalendarsDao(getApplicationContext());

        schedule = new Schedule(getApplicationContext());
        setupScheduleInfo();

        syncEventsColorDao = new SyncEventsColorDao(this);
        localCalendarId = -1;
        savedCalendarId = -1;
        displayColor = -1;
        repeatType = schedule.getRepeatType();

        // Order matters: SimpleFormItem grabs the subject view and sets alarmSetButton, and
        // DetailFormItem sets locationEdit, memoEdit and repeatSetButton, all before
        // updateCheckState at the end of onCreate calls their setValues.
        simpleFormItem = new SimpleFormItem();
        detailFormItem = new DetailFormItem();
        navigateItem = new NavigateItem();
        editDetailAreaItem = new EditDetailAreaItem();
        subjectAssist = new SubjectAssist();

        // ソフトキーボードの表示検知
        softKeyLayout.setOnSoftKeyShownListener(softKeyListener);

        // タイトル入力で予測候補表示
        EditText subjectText = (EditText) findViewById(R.id.input_schedule_subject);
        if (subjectText != null) {
            // Only records focus and shows suggestions when the keyboard is already up; if the
            // keyboard appears later, softKeyListener does the showing based on subjectFocused.
            subjectText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        subjectFocused = true;

                        if (softKeyLayout.isSoftKeyShown()) {
                            subjectAssist.show();
                        }
                    }
                }
            });
        }

        // 場所入力で予測候補を隠す
        EditText locationText = (EditText) findViewById(R.id.input_schedule_location);
        if (locationText != null) {
            // Moving focus to location clears subjectFocused so that a later keyboard show does
            // not bring the suggestions back.
            locationText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        logFirUtil.accessFir("schedule_dialog_tap_location");

                        subjectFocused = false;

                        if (softKeyLayout.isSoftKeyShown()) {
                            subjectAssist.hide();
                        }
                    }
                }
            });
        }

        // for memo scroll (in ScrollView)
        EditText et = (EditText) findViewById(R.id.input_schedule_memo);
        // Lets the memo field scroll its own text inside the enclosing scroll view: the parent is
        // told not to intercept touches until the finger lifts.
        et.setOnTouchListener(new View.OnTouchListener() {

            // Setting on Touch Listener for handling the touch inside
            // ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Disallow the touch request for parent scroll on touch of
                    // child view
                    if (v.getId() == R.id.input_schedule_memo) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                // Returning false leaves the event to the EditText, so cursor placement and
                // selection still work.
                return false;
            }
        });

        datePicker = (YLoopDatePicker) findViewById(R.id.input_schedule_date_picker);
        timePicker = (YLoopTimePicker) findViewById(R.id.input_schedule_time_picker);
        datePicker.setOnDateChangedListener(dateChangedListener);
        timePicker.setOnTimeChangedListener(timeChangedListener);

        // An all-day schedule takes its timed alarm default from settings, because switching it to
        // timed mode needs a minute offset it does not carry; a timed schedule keeps its own alarm
        // time.
        allDay = schedule.isAllDay();
        if (allDay) {
            timeNeedsHourAdjust = true;
            alarmTime = settings.getAlarmTime();
        } else {
            timeNeedsHourAdjust = false;
            alarmTime = schedule.getAlarmTime();
        }

        /* 終日チェック */
        alldayCheckArea = findViewById(R.id.schedule_edit_allday_check_area);
        alldayCheckImage = (ImageView) findViewById(R.id.schedule_edit_allday_check_image);
        // setSchedule runs first because updateCheckState ends with setValues, which rewrites the
        // subject, location and memo fields from `schedule`; without it, text typed since the last
        // sync would be lost.
        alldayCheckArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSchedule();
                allDay = !allDay;
                updateCheckState(allDay);
                if (allDay) {
                    logFirUtil.accessFir("schedule_dialog_tap_allday", "on");
                } else {
                    logFirUtil.accessFir("schedule_dialog_tap_allday", "off");
                }
            }
        });
        // The first call fills every form view from the loaded schedule and sets the checkbox
        // image; for a timed schedule with both adjust flags false it leaves the times as loaded.
        updateCheckState(allDay);

        View endDeleteView = findViewById(R.id.input_schedule_datetime_end_delete);
        if (endDeleteView != null) {
            endDeleteView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Making the end equal to the start yields a zero-length range, which
                    // createEndDatetimeString shows as the empty time or date placeholder.
                    schedule.setEndDatetime(schedule.getStartDatetime());
                    simpleFormItem.setDatetime();
                    hideDateTimePicker();
                    simpleFormItem.clearTimeEditMode();
                }
            });
        }

        findViewById(R.id.input_schedule_location).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logFirUtil.accessFir("schedule_dialog_tap_location");
            }
        });

        findViewById(R.id.input_schedule_memo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logFirUtil.accessFir("schedule_dialog_tap_memo");
            }
        });

        applyTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected String getYSSensBeaconerSpaceID() {
        return "YOUR_SPACE_ID";
    }

    /**
     * Applies an all-day toggle to `schedule`, redraws the checkbox, re-derives the alarm flag for
     * the new mode, reopens the picker in the matching mode if it is showing, and refreshes both
     * forms.
     */
    protected void updateCheckState(boolean isAllday) {
        if (!isAllday) { // allDayをfalseに
            // The times are only rewritten when a pending adjust flag asks for it; otherwise a
            // plain switch to timed mode keeps the stored hours.
            if (timeNeedsHourAdjust || needsEndAdjust) {
                Calendar cal = Calendar.getInstance();
                // The new start hour is one past the current clock hour, capped at 23, and is
                // applied to the start's own date. For example, at 14:20 the start becomes 15:mm
                // and the end 16:mm, with minutes kept from each stored value; at 23:40 the hour
                // caps at 23 and the end becomes 23:55.
                int hour = cal.get(Calendar.HOUR_OF_DAY) + 1;
                if (hour >= 24) {
                    hour = 23;
                }

                cal.setTimeInMillis(schedule.getStartDatetime());
                cal.set(Calendar.HOUR_OF_DAY, hour);
                schedule.setStartDatetime(cal);

                Calendar endTime = Calendar.getInstance();
                endTime.setTimeInMillis(schedule.getEndDatetime());
                if (hour == 23) {
                    endTime.set(Calendar.HOUR_OF_DAY, 23);
                    endTime.set(Calendar.MINUTE, 55);
                    schedule.setEndDatetime(endTime.getTimeInMillis());
                } else {
                    endTime.set(Calendar.HOUR_OF_DAY, hour + 1);
                    schedule.setEndDatetime(endTime.getTimeInMillis());
                }

                timeNeedsHourAdjust = false;
                needsEndAdjust = false;
            }
        } else { // allDayをtrueに
            // Both ends are reset to the start of their day through DateUtil and then given back
            // their original hour, so the dates and hours are kept while anything DateUtil clears
            // below the hour stays cleared.
            Calendar st = Calendar.getInstance();
            st.setTimeInMillis(schedule.getStartDatetime());
            int startHour = st.get(Calendar.HOUR_OF_DAY);
            Calendar et = Calendar.getInstance();
            et.setTimeInMillis(schedule.getEndDatetime());
            int endHour = et.get(Calendar.HOUR_OF_DAY);

            DateUtil.setToFirstOfDay(st);
            DateUtil.setToFirstOfDay(et);
            st.set(Calendar.HOUR_OF_DAY, startHour);
            et.set(Calendar.HOUR_OF_DAY, endHour);
            schedule.setStartDatetime(st.getTimeInMillis());
            schedule.setEndDatetime(et.getTimeInMillis());
        }

        schedule.setAllDayFlag(isAllday);
        if (isAllday) {
            alldayCheckImage.setImageResource(R.drawable.simple_checkbox_select);
        } else {
            alldayCheckImage.setImageResource(R.drawable.simple_checkbox_not_select);
        }

        if (!isAllday) {
            // A timed alarm is on exactly when alarmTime is not negative; for example -1 turns it
            // off and 0 turns it on.
            final int at = alarmTime;
            if (at >= 0) {
                schedule.setAlarmFlag(true);
            } else {
                schedule.setAlarmFlag(false);
            }
            schedule.setAlarmTime(at);
        } else {
            if (alldayAlarmType == 0) {
                schedule.setAlarmFlag(false);
            } else {
                schedule.setAlarmFlag(true);
            }
        }

        // The picker is redrawn only if it is already open, so it changes between date-only and
        // time mode without opening itself.
        if (findViewById(R.id.input_schedule_date_time_picker_backlayer).getVisibility() == View.VISIBLE) {
            showDateTimePicker(isAllday);
        }
        simpleFormItem.setValues();
        detailFormItem.setValues();
    }

    /**
     * ソフトキーボード表示時処理です。
     */
    private DetectableSoftKeyRelativeLayout.OnSoftKeyShownListener softKeyListener = new DetectableSoftKeyRelativeLayout.OnSoftKeyShownListener() {
        public void onSoftKeyShown() {
            hideDateTimePicker();

            if (subjectFocused) {
                subjectAssist.show();
            } else {
                subjectAssist.hide();
            }

        }

        public void onSoftKeyHide() {
            subjectAssist.hide();
        }
    };

    /**
     * ソフトキーボードを隠します
     */
    protected void hideKeyboard() {
        // The subject field's window token is used only to identify this window to the input
        // method manager.
        EditText subjectText = (EditText) findViewById(R.id.input_schedule_subject);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(subjectText.getWindowToken(), 0);
    }

    /**
     * バリデーションエラー時のToast表示です
     * 
     * @param mesResId
     */
    protected void showValidateErrorToast(int mesResId) {
        Toast toast = Toast.makeText(getApplicationContext(), mesResId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * スケジュールの入力内容を検証します
     * 
     * @return 問題なしの場合は0、表題なしは20、日時不正は10
     */
    protected int validateSchedule() {
        // Subject is checked before the date range, so a schedule failing both reports 20 and
        // shows only the subject toast.
        if (!schedule.hasSubject()) {
            showValidateErrorToast(R.string.schedule_invalid_subject_no);
            return 20;
        }

        if (!schedule.isDatetimeValid()) {
            showValidateErrorToast(R.string.schedule_invalid_datetime_no_duration);
            return 10;
        }

        return 0;

    }

    /**
     * Shows up to the recent subjects returned by historyDao.select(10) as a row of buttons above
     * the keyboard; tapping one fills the subject and calendar and hides the row.
     */
    private class SubjectAssist {

        private LinearLayout suggestLayout;
        private boolean hasSuggestions = false;

        public SubjectAssist() {
            suggestLayout = (LinearLayout) findViewById(R.id.input_schedule_subject_suggest);

            // The cursor is always closed in the finally block, including when reading a row
            // throws.
            Cursor cursor = historyDao.select(10);
            try {
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        String subject = cursor.getString(cursor.getColumnIndex("subject"));
                        int calendarId = cursor.getInt(cursor.getColumnIndex("calendar_id"));
                        addSuggestView(subject, calendarId);

                        hasSuggestions = true;
                    }
                } else {
                    suggestLayout.setVisibility(View.GONE);
                    hasSuggestions = false;
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Each suggestion is a button tagged with its calendar id and followed by a separator one
         * density-scaled pixel wide, for example 3 px on a density-3 screen.
         */
        private void addSuggestView(String suggest, int calendarId) {
            Button view = new Button(getApplicationContext());
            view.setText(suggest);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            view.setTextColor(Color.parseColor("#696969"));
            view.setBackgroundColor(Color.parseColor("#ffffff"));
            view.setTag(calendarId);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String subject = ((Button) v).getText().toString();
                    schedule.setSubject(subject);
                    // The captured calendarId parameter, not the tag, is what gets applied to the
                    // schedule on tap.
                    schedule.setCalendarId(calendarId);
                    // Only the simple form is refreshed, which redraws the subject, date-time,
                    // alarm, color and calendar views from the updated schedule.
                    simpleFormItem.setValues();

                    logFirUtil.accessFir("schedule_dialog_tap_history");

                    hide();
                }
            });
            suggestLayout.addView(view);

            // 区切り
            int barWidth = Math.round(1 * getApplicationContext().getResources().getDisplayMetrics().density);
            View bar = new View(getApplicationContext());
            bar.setBackgroundColor(Color.parseColor("#696969"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(barWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            suggestLayout.addView(bar, lp);
        }

        public void hide() {
            suggestLayout.setVisibility(View.GONE);
        }

        /**
         * Suggestions appear only when there are any and the subject field is empty; the 100 ms
         * delay, and the repeated keyboard check inside it, keep the row from showing if the
         * keyboard has already closed by then.
         */
        public void show() {
            if (hasSuggestions && simpleFormItem.subjectEdit.getText().toString().isEmpty()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (softKeyLayout.isSoftKeyShown()) {
                            suggestLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Wires the header Cancel and Decide buttons and the Delete area to one shared click listener.
     */
    protected class NavigateItem {
        public ImageView cancelButton;
        public ImageView decideButton;
        public RelativeLayout deleteLayout;

        public NavigateItem() {
            cancelButton = (ImageView) findViewById(R.id.header_cancel_btn);
            decideButton = (ImageView) findViewById(R.id.header_dicide_btn);
            deleteLayout = (RelativeLayout) findViewById(R.id.input_schedule_delete);

            decideButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);
            deleteLayout.setOnClickListener(clickListener);
        }

        /** スケジュール編集モードの設定 */
        public void setModeUneditable() {
            decideButton.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
        }

        public void setModeCreate() {
            deleteLayout.setVisibility(View.GONE);
        }

        protected final View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.header_dicide_btn:
                    onSaveBtnClick();

                    break;
                case R.id.header_cancel_btn:
                    logFirUtil.accessFir("schedule_dialog_tap_back");
                    // Cancel without edits finishes with modDate -1, which makes finishWithResult
                    // skip clearing the month cache.
                    if (modified && confirmOnExit) {
                        showFinishConfirmDialog();
                    } else {
                        finishWithResult(RESULT_CANCELED, -1);
                    }

                    break;
                case R.id.input_schedule_delete:
                    logFirUtil.accessFir("schedule_dialog_tap_delete");
                    onDeleteBtnClick();
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * 編集画面の詳細入力部分を定義。
     */
    protected class DetailFormItem {
        private ViewGroup detailForm;

        public DetailFormItem() {

            // 詳細部分のViewGroupを取得（編集画面の詳細ボタンを押した後のレイアウト）
            detailForm = (ViewGroup) findViewById(R.id.input_schedule_detail_form);

            repeatSetButton = (Button) findViewById(R.id.input_schedule_repeat_set_btn);

            setupLocationEdit();
            setupMemoEdit();

            repeatSetButton.setOnClickListener(repeatClickListener);
        }

        /** 表示切り替え設定 */
        public void toggleVisiblity() {
            if (detailForm.getVisibility() == View.VISIBLE) {
                detailForm.setVisibility(View.GONE);
            } else if (View.GONE == detailForm.getVisibility()) {
                detailForm.setVisibility(View.VISIBLE);
                detailForm.invalidate();
            }
        }

        /** 表示設定 */
        public void setVisiblity(int visiblity) {
            detailForm.setVisibility(visiblity);
        }

        /** 表示状態の確認 */
        public boolean isVisible() {
            return detailForm.getVisibility() == View.VISIBLE;
        }

        /** 詳細設定の値を反映 */
        public void setValues() {
            locationEdit.setText(schedule.getLocation());
            memoEdit.setText(schedule.getMemo());

            setRepeatType();
        }

        /**
         * スケジュールの繰り返し設定を画面に反映させます。
         */
        public void setRepeatType() {
            String repeatTypeStr = ScheduleDisplayUtil.getRepeatTypeStr(getApplicationContext(),
                    schedule.getRepeatType());
            repeatSetButton.setText(repeatTypeStr);
        }

        /**
         * ロケーション取得
         */
        public String getLocation() {
            return locationEdit.getText().toString();
        }

        /** メモ取得 */
        protected String getMemo() {
            return memoEdit.getText().toString();
        }

        private void setupLocationEdit() {
            locationEdit = (EditText) findViewById(R.id.input_schedule_location);
            EditTextUtil.allowEmoji(locationEdit);
            // Marks the form modified only when the change inserted characters and the text
            // differs from the stored location; deleting characters alone does not set the flag.
            locationEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (count != 0) {
                        if (!s.equals(schedule.getLocation())) {
                            modified = true;
                        }
                    }
                }

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
        }

        private void setupMemoEdit() {
            memoEdit = (EditText) findViewById(R.id.input_schedule_memo);
            EditTextUtil.allowEmoji(memoEdit);
            // Same rule as the location watcher: only insertions that differ from the stored memo
            // mark the form modified.
            memoEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (count != 0) {
                        if (!s.equals(schedule.getMemo())) {
                            modified = true;
                        }
                    }
                }

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
        }

        /**
         * Opens the repeat selection screen as request 2 with the current repeat type, duration in
         * months and start time; onActivityResult writes the answer back into `schedule`.
         */
        private final View.OnClickListener repeatClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // ソフトキーボードを隠す
                hideKeyboard();

                // 日時設定を隠す
                hideDateTimePicker();

                switch (v.getId()) {
                case R.id.input_schedule_repeat_set_btn:
                    logFirUtil.accessFir("schedule_dialog_tap_repeat");
                    FlurryWrap.onEvent("EVENT_SCHEDULE_REPEAT");

                    // 繰り返し追加画面を開く
                    Intent selectIntent = new Intent(getApplicationContext(), RepeatSelectActivity.class);
                    selectIntent.putExtra("extras_repeat_type_key", schedule.getRepeatType());
                    selectIntent.putExtra("extras_repeat_duration_month_key",
                            schedule.getRepeatDurationMonth());
                    selectIntent.putExtra("extras_start_date_milis_key", schedule.getStartDatetime());
                    startActivityForResult(selectIntent, 2);
                    break;
                }
            }
        };
    }

    /**
     * Wires the detail open/close control and keeps its icon and label in step with the detail
     * form's visibility.
     */
    class EditDetailAreaItem {
        LinearLayout detailArea;
        ImageView detailButton;
        TextView detailText;

        public EditDetailAreaItem() {
            detailArea = (LinearLayout) findViewById(R.id.edit_detail_area);
            detailButton = (ImageView) findViewById(R.id.edit_detail_btn);
            detailText = (TextView) findViewById(R.id.edit_detail_text);

            detailArea.setOnClickListener(toggleClickListener);

            applyTheme();
        }

        private View.OnClickListener toggleClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The analytics label is chosen from the state before toggling, so opening logs
                // "detail_open".
                if (detailFormItem.isVisible()) {
                    logFirUtil.accessFir("schedule_dialog_tap_detail_close");
                } else {
                    logFirUtil.accessFir("schedule_dialog_tap_detail_open");
                }

                detailFormItem.toggleVisiblity();

                // setMode runs after the toggle so the icon and label match the new state.
                setMode(detailFormItem.isVisible());

                hideKeyboard();
                hideDateTimePicker();
            }
        };

        public void setMode(boolean detail) {
            if (detail) {
                detailButton.setImageResource(R.drawable.schedule_setting_close_touch);
                detailText.setText(R.string.schedule_detail_close);
            } else {
                detailButton.setImageResource(R.drawable.schedule_setting_close_default);
                detailText.setText(R.string.schedule_detail_open);
            }
        }

        private void applyTheme() {
        }
    }

    /**
     * Wires the always-visible part of the form: subject, start and end times, alarm, color and
     * calendar.
     */
    protected class SimpleFormItem {

        private EditText subjectEdit;
        private LinearLayout datetimeLayout;
        private RelativeLayout colorLayout;
        private RelativeLayout calendarLayout;

        public SimpleFormItem() {
            setupSubjectEdit();

            datetimeLayout = (LinearLayout) findViewById(R.id.input_schedule_datetime);
            alarmSetButton = (Button) findViewById(R.id.alarm_set_btn);
            colorLayout = (RelativeLayout) findViewById(R.id.input_schedule_color);
            calendarLayout = (RelativeLayout) findViewById(R.id.input_schedule_calendar);

            alarmSetButton.setOnClickListener(clickListener);
            datetimeLayout.findViewById(R.id.input_schedule_datetime_start_area).setOnClickListener(clickListener);
            datetimeLayout.findViewById(R.id.input_schedule_datetime_end_area).setOnClickListener(clickListener);
            datetimeLayout.findViewById(R.id.input_schedule_datetime_start_area).setOnLongClickListener(dateTimeDialogListener);
            datetimeLayout.findViewById(R.id.input_schedule_datetime_end_area).setOnLongClickListener(dateTimeDialogListener);
            colorLayout.setOnClickListener(clickListener);
            calendarLayout.setOnClickListener(clickListener);

            PrefUtil prefUtil = new PrefUtil(InputSchedulesCommonActivity.this);
            int colorLastShownVersion = prefUtil.load("color_last_shown_version", -1);
            // The color "new" mark shows only when no color_last_shown_version below 1 has been
            // replaced (the default when absent is -1) and the settings' init version is at most
            // 70.
            if ((colorLastShownVersion < 1 && settings.getInitVersion() <= 70)) {
                colorLayout.findViewById(R.id.input_schedule_color_new_mark).setVisibility(View.VISIBLE);
            } else {
                colorLayout.findViewById(R.id.input_schedule_color_new_mark).setVisibility(View.GONE);
            }

        }

        /**
         * Refreshes every simple-form view from `schedule`; the subject cursor is moved to the end
         * so typing continues after the restored text.
         */
        public void setValues() {
            subjectEdit.setText(schedule.getSubject());
            EditTextUtil.setCursorEnd(subjectEdit);

            setDatetime();

            updateAlartTimeBtn();

            setupColors();

            setupCalendars();
        }

        /**
         * Both branches write the same views; the 12- or 24-hour choice is made inside the string
         * builders through is24HourFormat.
         */
        private void setDatetime() {
            if (is24HourFormat) {
                ((TextView) datetimeLayout.findViewById(R.id.input_schedule_datetime_start))
                        .setText(createStartDatetimeString());
                ((TextView) datetimeLayout.findViewById(R.id.input_schedule_datetime_end))
                        .setText(createEndDatetimeString());
            } else {
                ((TextView) datetimeLayout.findViewById(R.id.input_schedule_datetime_start))
                        .setText(createStartDatetimeString());
                ((TextView) datetimeLayout.findViewById(R.id.input_schedule_datetime_end))
                        .setText(createEndDatetimeString());
            }
        }

        /**
         * 日時変更モード (開始または終了が選ばれた状態)を設定します。
         * 
         * @param editingStartTime
         */
        public void setTimeEditMode(boolean editingStartTime) {

            View startView = findViewById(R.id.input_schedule_datetime_start_area);
            View endView = findViewById(R.id.input_schedule_datetime_end_area);

            if (editingStartTime) {
                if (null != startView) {
                    startView.setBackgroundColor(Defines.COLOR_TIME_AREA_EDITING);
                }
                if (null != endView) {
                    endView.setBackgroundColor(Defines.COLOR_TIME_AREA_DEFAULT);
                }
            } else {
                if (null != startView) {
                    startView.setBackgroundColor(Defines.COLOR_TIME_AREA_DEFAULT);
                }
                if (null != endView) {
                    endView.setBackgroundColor(Defines.COLOR_TIME_AREA_EDITING);
                }
            }
        }

        public void clearTimeEditMode() {
            View startView = findViewById(R.id.input_schedule_datetime_start_area);
            View endView = findViewById(R.id.input_schedule_datetime_end_area);
            if (null != startView) {
                startView.setBackgroundColor(Defines.COLOR_TIME_AREA_DEFAULT);
            }
            if (null != endView) {
                endView.setBackgroundColor(Defines.COLOR_TIME_AREA_DEFAULT);
            }
        }

        /**
         * Labels the alarm button from the activity's alldayAlarmType or alarmTime fields rather
         * than from `schedule`, so those fields must already hold the current choice.
         */
        public void updateAlartTimeBtn() {
            if (schedule.isAllDay()) {
                String alldayAlartTimeStr = ScheduleDisplayUtil.getAlldayAlartTimeStr(getApplicationContext(),
                        alldayAlarmType);
                alarmSetButton.setText(alldayAlartTimeStr);
            } else {
                String alartTimeStr = ScheduleDisplayUtil.getAlartTimeStr(getApplicationContext(), alarmTime);
                alarmSetButton.setText(alartTimeStr);
            }
        }

        public String getSubject() {
            return subjectEdit.getText().toString();
        }

        /**
         * A long press on the start or the end opens the date and time screen instead of the inline
         * picker; its result comes back as request 5.
         */
        final View.OnLongClickListener dateTimeDialogListener = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                hideKeyboard();
                hideDateTimePicker();
                // Syncs typed text into `schedule` first, because the result handler for request 5
                // calls setValues and would otherwise reset the fields.
                setSchedule();
                Intent intent = new Intent(getApplicationContext(), DateTimeDialogActivity.class);
                intent.putExtra("extras_start_date_milis_key", schedule.getStartDatetime());
                intent.putExtra("extras_end_date_milis_key", schedule.getEndDatetime());
                intent.putExtra("extras_all_day", schedule.isAllDay());
                intent.putExtra("extras_default_datetime_key", false);
                intent.putExtra("extras_date_time_start", v.getId() == R.id.input_schedule_datetime_start_area);
                startActivityForResult(intent, 5);
                return true;
            }
        };

        final View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // ソフトキーボードを隠す
                hideKeyboard();

                // 日時設定を一旦隠す
                boolean alreadyShown = isDateTimePickerShown();
                hideDateTimePicker();
                clearTimeEditMode();

                Intent intent;
                switch (v.getId()) {
                case R.id.input_schedule_datetime_start_area:
                    // 日時選択
                    logFirUtil.accessFir("schedule_dialog_tap_time", "start");
                    FlurryWrap.onEvent("EVENT_SCHEDULE_TIME");

                    setSchedule();
                    // A second tap on the start while it is being edited leaves the picker closed;
                    // the highlight has already been cleared above.
                    if (alreadyShown && editingStartTime) {
                        break;
                    }

                    editingStartTime = true;

                    showDateTimePicker(schedule.isAllDay());
                    simpleFormItem.setTimeEditMode(true);

                    break;
                case R.id.input_schedule_datetime_end_area:
                    // 日時選択
                    logFirUtil.accessFir("schedule_dialog_tap_time", "end");
                    FlurryWrap.onEvent("EVENT_SCHEDULE_TIME");

                    setSchedule();
                    if (alreadyShown && !editingStartTime) {
                        break;
                    }

                    editingStartTime = false;
                    showDateTimePicker(schedule.isAllDay());
                    simpleFormItem.setTimeEditMode(false);

                    break;
                case R.id.alarm_set_btn:
                    logFirUtil.accessFir("schedule_dialog_tap_alarm");
                    FlurryWrap.onEvent("EVENT_SCHEDULE_ALARM");

                    // Each sub-screen launch syncs the form into `schedule` first because its
                    // result handler ends with setValues.
                    setSchedule();
                    intent = new Intent(getApplicationContext(), AlarmTimeSelectActivity.class);
                    intent.putExtra("extras_is_allday_key", schedule.isAllDay());
                    if (schedule.isAllDay()) {
                        intent.putExtra("extras_allday_alarm_type", alldayAlarmType);
                    } else {
                        intent.putExtra("extras_alarm_time_key", schedule.getAlarmTime());
                    }
                    startActivityForResult(intent, 1);

                    break;
                case R.id.input_schedule_color:
                    logFirUtil.accessFir("schedule_dialog_tap_color");
                    FlurryWrap.onEvent("EVENT_SCHEDULE_COLOR");

                    setSchedule();

                    intent = new Intent(getApplicationContext(), ColorSelectActivity.class);
                    // For source type 1 the chosen color belongs to the schedule's own calendar;
                    // for other sources the screen gets localCalendarId with source type 1, and
                    // the result is kept in localCalendarId instead of changing the schedule's
                    // calendar.
                    if (schedule.getSrcType() == 1) {
                        intent.putExtra("extras_calendar_id_key", schedule.getCalendarId());
                        intent.putExtra("extras_src_type_key", schedule.getSrcType());
                    } else {
                        intent.putExtra("extras_calendar_id_key", localCalendarId);
                        intent.putExtra("extras_src_type_key", 1);
                    }
                    intent.putExtra("extras_is_edit_mode_key", editMode);
                    startActivityForResult(intent, 7);

                    break;
                case R.id.input_schedule_calendar:
                    logFirUtil.accessFir("schedule_dialog_tap_calendar");
                    FlurryWrap.onEvent("EVENT_SCHEDULE_CALENDAR");

                    setSchedule();

                    intent = new Intent(getApplicationContext(), CalendarSelectActivity.class);
                    // A source type 1 schedule passes 0 as the current calendar id; others pass
                    // their own id. Source type 2 is always sent to the calendar screen.
                    if (schedule.getSrcType() == 1) {
                        intent.putExtra("extras_calendar_id_key", 0L);
                    } else {
                        intent.putExtra("extras_calendar_id_key", schedule.getCalendarId());
                    }
                    intent.putExtra("extras_src_type_key", 2);
                    intent.putExtra("extras_is_edit_mode_key", editMode);
                    startActivityForResult(intent, 8);

                    break;
                }
            }
        };

        /**
         * Source type 1 hides the color swatch and shows the in-app label; other sources look up
         * the calendar by id, and if the lookup returns null the previous title and color stay on
         * screen.
         */
        private void setupCalendars() {
            // カレンダー表示更新
            TextView calendarTitle = (TextView) findViewById(R.id.input_schedule_calendar_name);
            ImageView calendarColor = (ImageView) findViewById(R.id.input_schedule_calendar_color);

            if (schedule != null) {
                if (schedule.getSrcType() == 1) {
                    calendarColor.setVisibility(View.GONE);
                    calendarTitle.setText(getString(R.string.inapp));
                } else {
                    calendarColor.setVisibility(View.VISIBLE);
                    CalendarInfoHolder holder = googleCalendarsDao.getCalendarById(schedule.getCalendarId());
                    if (holder != null) {
                        calendarColor.setColorFilter(holder.color);
                        calendarTitle.setText(holder.displayName);
                    }
                }
            }
        }

        /**
         * Resolves the color name and value from one of three places: the local calendar row for
         * source type 1, the locally chosen calendar when localCalendarId is set, or else the
         * Google calendar entry. When nothing is found, the name stays empty and the color stays
         * -1.
         */
        private void setupColors() {
            // 色を元に色名表示
            TextView colorNameText = (TextView) findViewById(R.id.input_schedule_color_name);

            String colorName = "";
            int color = -1;
            if (schedule.getSrcType() == 1) {
                Cursor cur = localCalendarsDao.getCalendarById(schedule.getCalendarId());
                try {
                    if (cur != null && cur.moveToNext()) {
                        colorName = localCalendarsDao.getCalendarName(cur);
                        color = localCalendarsDao.getCalendarColor(cur);
                    }
                } finally {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                }
            } else {
                if (localCalendarId != -1) {
                    Cursor cur = localCalendarsDao.getCalendarById(localCalendarId);
                    try {
                        if (cur != null && cur.moveToNext()) {
                            colorName = localCalendarsDao.getCalendarName(cur);
                            color = localCalendarsDao.getCalendarColor(cur);
                        }
                    } finally {
                        if (cur != null && !cur.isClosed()) {
                            cur.close();
                        }
                    }
                } else {
                    CalendarInfoHolder holder = googleCalendarsDao.getCalendarById(schedule.getCalendarId());
                    if (holder != null) {
                        colorName = holder.displayName;
                        color = holder.color;
                    }
                }
            }
            colorNameText.setText(ScheduleDisplayUtil.validateCalendarName(getApplicationContext(), colorName));

            // The rounded background uses a 2 dp radius on every corner, for example 6 px at
            // density 3, and is filled with the resolved color.
            int radius = (int) Math.round(2 * getApplicationContext().getResources().getDisplayMetrics().density);
            float[] outerR = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
            ShapeDrawable sh = new ShapeDrawable(new RoundRectShape(outerR, null, null));
            sh.setBounds(1, 1, 1, 1);
            sh.getPaint().setColor(color);
            colorNameText.setBackgroundDrawable(sh);
            // Keeps the resolved color on the activity so subclasses can read what the form shows.
            displayColor = color;
        }

        /**
         * 表題入力部分の設定。
         * 
         * 表題欄の状態に応じて表題の候補を表示・非表示にします。
         */
        private void setupSubjectEdit() {
            subjectEdit = (EditText) findViewById(R.id.input_schedule_subject);
            subjectEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    logFirUtil.accessFir("schedule_dialog_tap_title");
                }
            });
            EditTextUtil.allowEmoji(subjectEdit);
            subjectEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Enter key events are consumed in both directions so they never reach the
                    // field, and the suggestion row is hidden on key-up; any other editor action
                    // returns false and gets default handling.
                    if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            subjectAssist.hide();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            subjectEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        subjectAssist.hide();
                    } else {
                        String subject = subjectEdit.getText().toString();
                        if (subject.isEmpty()) {
                            subjectAssist.show();
                        }
                    }
                }
            });

            subjectEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A change that inserts no characters is a deletion; show() then displays
                    // suggestions only if the field has become empty. Any insertion hides them and
                    // marks the form modified when the text differs from the stored subject.
                    if (count == 0) {
                        subjectAssist.show();
                    } else {
                        subjectAssist.hide();
                        if (!s.equals(schedule.getSubject())) {
                            modified = true;
                        }
                    }
                }

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
        }
    }

    /**
     * Any modDate other than -1 clears the shared month schedule cache and asks the month screen
     * to redraw before the result is returned. The value is also sent back under
     * extras_schedule_date_key.
     */
    protected void finishWithResult(int resultCode, long modDate) {
        if (modDate != -1) {
            MonthSchedulesFactory.clearCache();
            MonthActivity.requestInvalidate();
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("extras_schedule_date_key", modDate);
        setResult(resultCode, resultIntent);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // `modified` is set before the result code is checked, so returning from any sub-screen,
        // even canceled, makes Cancel ask for confirmation.
        modified = true;

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
        case 1:
            if (data == null) {
                break;
            }

            // All-day mode stores the type (0 means no alarm) and leaves the alarm time to
            // setSchedule; timed mode stores the offset both in `schedule` and in the alarmTime
            // field, with -1 meaning no alarm.
            if (schedule.isAllDay()) {
                alldayAlarmType = data.getIntExtra("extras_allday_alarm_type", 0);
                if (alldayAlarmType != 0) {
                    schedule.setAlarmFlag(true);
                } else {
                    schedule.setAlarmFlag(false);
                }
            } else {
                int alarmTime = data.getIntExtra("extras_alarm_time_key", -1);
                schedule.setAlarmTime(alarmTime);
                this.alarmTime = alarmTime;

                if (alarmTime == -1) {
                    schedule.setAlarmFlag(false);
                } else {
                    schedule.setAlarmFlag(true);
                }
            }
            simpleFormItem.setValues();

            break;
        case 2:
            if (data == null) {
                break;
            }

            int repeatType = data.getIntExtra("extras_repeat_type_key", -1);
            // A missing duration defaults to -100, which setSchedule treats as "leave the repeat
            // end date unchanged".
            int durationMonth = data.getIntExtra("extras_repeat_duration_month_key", -100);
            schedule.setRepeatType(repeatType);
            schedule.setRepeatDurationMonth(durationMonth);

            detailFormItem.setRepeatType();
            break;
        case 5:
            if (data == null) {
                break;
            }

            long startDate = data.getLongExtra("extras_start_date_milis_key", -1);
            long endDate = data.getLongExtra("extras_end_date_milis_key", -1);
            boolean allDay = data.getBooleanExtra("extras_all_day", false);

            // The change check only decides whether the time-select analytics event fires; the
            // returned values are applied either way below.
            boolean is_eventmodify = false;
            if (allDay != schedule.isAllDay()) {
                is_eventmodify = true;
            }
            if (schedule.getStartDatetime() != startDate) {
                is_eventmodify = true;
            }
            if (schedule.getEndDatetime() != endDate) {
                is_eventmodify = true;
            }
            if (is_eventmodify) {
                FlurryWrap.onEvent("EVENT_SCHEDULE_TIME_SELECT");
            }

            // 時刻選択ダイアログから戻った場合のみ、allDay設定の反映を可能にする
            if (!allDay && schedule.isAllDay()) {
                int time = settings.getAlarmTime();
                if (time >= 0) {
                    schedule.setAlarmFlag(true);
                } else {
                    schedule.setAlarmFlag(false);
                }
                schedule.setAlarmTime(time);
            } else if (allDay && !schedule.isAllDay()) {
                schedule.setAlarmFlag(false);
                alldayAlarmType = 0;
            }

            schedule.setStartDatetime(startDate);
            schedule.setEndDatetime(endDate);
            schedule.setAllDayFlag(allDay);
            // The activity's allDay copy is updated too, so the next checkbox tap flips from the
            // dialog's state rather than the old one.
            this.allDay = allDay;
            alldayCheckImage.setImageResource(allDay ? R.drawable.simple_checkbox_select
                    : R.drawable.simple_checkbox_not_select);

            simpleFormItem.setValues();
            detailFormItem.setValues();
            // Clearing the flag keeps the next end-time edit from overwriting the range the dialog
            // just set.
            needsEndAdjust = false;
            break;
        case 7:
            if (data == null) {
                break;
            }

            long calId = data.getLongExtra("extras_calendar_id_key", -1L);
            int srcType = data.getIntExtra("extras_src_type_key", -1);
            // Both values at -1 mean the screen returned without a choice, and nothing is changed.
            if (srcType == -1 && calId == -1) {
                break;
            }

            if (schedule.getSrcType() == 1) {
                schedule.setCalendarId(calId);
                schedule.setSrcType(srcType);
                localCalendarId = -1;
            } else {
                localCalendarId = calId;
            }

            simpleFormItem.setValues();

            break;
        case 8:
            if (data == null) {
                break;
            }

            calId = data.getLongExtra("extras_calendar_id_key", -1L);
            srcType = data.getIntExtra("extras_src_type_key", -1);
            if (srcType == -1 && calId == -1) {
                break;
            }

            // Picking a calendar resets any color-screen choice, so setupColors goes back to the
            // newly chosen calendar.
            localCalendarId = -1;
            schedule.setSrcType(srcType);
            schedule.setCalendarId(calId);

            simpleFormItem.setValues();

            break;
        default:
            break;
        }
    }

    /**
     * Copies the trimmed subject, location and memo into `schedule`, turns the all-day alarm type
     * into a concrete alarm time, and fills in the repeat end date when the repeat end is defined
     * by a month count.
     */
    protected void setSchedule() {
        String subject = simpleFormItem.getSubject().trim();
        schedule.setSubject(subject);

        String location = detailFormItem.getLocation().trim();
        schedule.setLocation(location);

        String memo = detailFormItem.getMemo().trim();
        schedule.setMemo(memo);

        // 終日の場合
        if (schedule.isAllDay()) {
            if (alldayAlarmType == 0) {
                schedule.setAlarmFlag(false);
            } else {
                schedule.setAlarmFlag(true);
                // AlarmUtil converts the all-day type into an alarm time for this schedule; a
                // result of 0 is stored, but with the alarm flag off.
                int alarmTime = AlarmUtil.alldayAlarm2alarmTimeMillis(schedule, alldayAlarmType);
                // アラーム時刻が0の場合はアラームなしとする
                if (alarmTime == 0) {
                    schedule.setAlarmFlag(false);
                }
                schedule.setAlarmTime(alarmTime);
            }
        }

        // Only repeat end definition 30 is derived here. A duration of -1 stores an end date of
        // -1, -100 keeps the existing end date, and any other value computes the end from the
        // start date.
        if (schedule.isRepeat() && schedule.getRepeatEndDefinition() == 30) {
            final int durationMonth = schedule.getRepeatDurationMonth();

            switch (durationMonth) {
            case -1:
                schedule.setRepeatEndDate(-1);
                break;
            case -100:
                break;
            default:
                schedule.setRepeatEndDate(createRepeatEndDatetime(schedule));
                break;
            }
        }
    }

    /**
     * Takes the start's local year, month and day, builds UTC midnight from them with a 1-based
     * month, adds the duration in months, and shifts by the raw time zone offset to reach local
     * midnight. Subtracting 1 ms gives the last moment of the day before. For example, a start on
     * the 10th with a 3-month duration ends at 23:59:59.999 local time on the 9th, three months
     * later.
     */
    public long createRepeatEndDatetime(Schedule schedule) {
        DateUtil.getUTCCalendar();
        Calendar test = Calendar.getInstance();
        test.setTimeInMillis(schedule.getStartDatetime());
        final Calendar startDate = DateUtil.getUTCCalendar(test.get(Calendar.YEAR), test.get(Calendar.MONTH) + 1,
                test.get(Calendar.DATE));
        startDate.add(Calendar.MONTH, schedule.getRepeatDurationMonth());
        startDate.add(Calendar.MILLISECOND, -TimeZone.getDefault().getRawOffset());

        return startDate.getTimeInMillis() - 1;
    }

    /**
     * 指定日から繰り返しの終了日時を返します。
     */
    public static long createRepeatEndDate(int year, int month, int date, boolean isAllDay) {
        DateUtil.getUTCCalendar();
        final Calendar startDate = DateUtil.getUTCCalendar(year, month, date);
        if (!isAllDay) {
            startDate.add(Calendar.MILLISECOND, -TimeZone.getDefault().getRawOffset());
        }

        return startDate.getTimeInMillis() - 1;
    }

    /**
     * 繰り返しの終了日を調整する
     */
    protected abstract void adjustRepeatEndDate();

    /**
     * All-day starts show only the date. Timed starts include the year only when it differs from
     * the current year.
     */
    private String createStartDatetimeString() {
        if (schedule.isAllDay()) {
            return DateUtil.createYMDEStr(schedule.getStartDatetime());
        }

        Calendar target = Calendar.getInstance();
        int y1 = target.get(Calendar.YEAR);
        target.setTimeInMillis(schedule.getStartDatetime()); // 選択した日時へ
        int y2 = target.get(Calendar.YEAR);
        if (y1 == y2) {
            return DateUtil.createDatetimeStr(schedule.getStartDatetime(), false, is24HourFormat);
        } else {
            return DateUtil.createDatetimeStr(schedule.getStartDatetime(), true, is24HourFormat);
        }
    }

    private String createEndDatetimeString() {
        if (schedule.isAllDay()) {
            Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(schedule.getStartDatetime());
            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(schedule.getEndDatetime());

            // A single-day all-day event shows the empty date placeholder instead of repeating the
            // start date.
            if (!schedule.isMultiDays() || DateUtil.isSameDate(startDate, endDate)) {
                return getString(R.string.empty_value_date);
            } else {
                return DateUtil.createYMDEStr(schedule.getEndDatetime());
            }
        } else {
            // A zero-length timed range shows the empty time placeholder, which is the state the
            // end-delete button creates.
            if (schedule.getStartDatetime() == schedule.getEndDatetime()) {
                return getString(R.string.empty_value_time);
            } else {
                Calendar target = Calendar.getInstance();
                int y1 = target.get(Calendar.YEAR);
                target.setTimeInMillis(schedule.getEndDatetime()); // 選択した日時へ
                int y2 = target.get(Calendar.YEAR);
                if (y1 == y2) {
                    return DateUtil.createDatetimeStr(schedule.getEndDatetime(), false, is24HourFormat);
                } else {
                    return DateUtil.createDatetimeStr(schedule.getEndDatetime(), true, is24HourFormat);
                }
            }
        }
    }

    /**
     * When the start is edited, the duration is kept: with a 10:00 to 11:30 range, moving the
     * start to 13:00 moves the end to 14:30. When the end is edited, only the end changes. Either
     * way the picker is then updated with the value it reported.
     */
    private YLoopTimePicker.OnDatetimeChangedListener timeChangedListener = new YLoopTimePicker.OnDatetimeChangedListener() {

        @Override
        public void onDatetimeChanged(Calendar datetime) {
            needsEndAdjust = false;
            if (editingStartTime) {
                long diff = schedule.getEndDatetime() - schedule.getStartDatetime();
                long startMillis = datetime.getTimeInMillis();
                schedule.setStartDatetime(startMillis);
                schedule.setEndDatetime(diff + startMillis);
            } else {
                schedule.setEndDatetime(datetime.getTimeInMillis());
            }

            simpleFormItem.setDatetime();
            timePicker.updateDatetime(datetime.getTimeInMillis());
        }
    };

    /**
     * Date-only counterpart of the time listener. Editing the start replaces its year, month and
     * day, keeps its time, and shifts the end by the same amount; editing the end replaces only
     * the end's date and keeps its time.
     */
    private DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            needsEndAdjust = false;
            if (editingStartTime) {
                long diff = schedule.getEndDatetime() - schedule.getStartDatetime();
                Calendar tmpCal = Calendar.getInstance();
                tmpCal.setTimeInMillis(schedule.getStartDatetime());
                tmpCal.set(Calendar.YEAR, year);
                tmpCal.set(Calendar.MONTH, monthOfYear);
                tmpCal.set(Calendar.DATE, dayOfMonth);
                schedule.setStartDatetime(tmpCal);

                Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(diff + tmpCal.getTimeInMillis());
                schedule.setEndDatetime(endCal.getTimeInMillis());
            } else {
                Calendar tmpCal = Calendar.getInstance();
                tmpCal.setTimeInMillis(schedule.getEndDatetime());
                tmpCal.set(Calendar.YEAR, year);
                tmpCal.set(Calendar.MONTH, monthOfYear);
                tmpCal.set(Calendar.DATE, dayOfMonth);
                schedule.setEndDatetime(tmpCal.getTimeInMillis());
            }

            simpleFormItem.setDatetime();
        }
    };

    /**
     * Base save step: syncs the form into `schedule` and records memo and location use. Subclasses
     * extend it to validate and store the schedule.
     */
    protected void onSaveBtnClick() {

        logFirUtil.accessFir("schedule_dialog_tap_save");
        setSchedule();

        if (detailFormItem.getMemo().length() > 0) {
            FlurryWrap.onEvent("EVENT_SCHEDULE_MEMO");
        }
        if (detailFormItem.getLocation().length() > 0) {
            FlurryWrap.onEvent("EVENT_SCHEDULE_PLACE");
        }
    }

    protected void onDeleteBtnClick() {

    }

    /**
     * Only the positive button finishes, as canceled with modDate -1; any other button just closes
     * the dialog.
     */
    protected void showFinishConfirmDialog() {
        DialogUtil.buildYesNoDialog(this, R.string.edit_schedule_cancel_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            finishWithResult(RESULT_CANCELED, -1);
                            break;
                        default:
                            break;
                        }
                    }
                }).show();
    }

    /**
     * Called from onCreate before any form item exists; it must load or initialise `schedule`.
     */
    abstract protected void setupScheduleInfo();

    /**
     * The picker counts as shown when its back layer is visible; the date and time pickers live
     * inside that layer.
     */
    protected boolean isDateTimePickerShown() {
        return findViewById(R.id.input_schedule_date_time_picker_backlayer).getVisibility() == View.VISIBLE;
    }

    /**
     * Turns off scrolling of the main form while the picker is open, and makes a tap on the root
     * layout close the picker.
     */
    private void showDateTimePicker(boolean isAllday) {
        ((CustomScroll) findViewById(R.id.input_schedule_main)).setScrollingEnabled(false);
        findViewById(R.id.input_schedule_date_time_picker_backlayer).setVisibility(View.VISIBLE);

        // DateTimePickerの背景をクリックしたら非表示に
        softKeyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDateTimePicker();
            }
        });

        Calendar c = Calendar.getInstance();
        if (editingStartTime) {
            // For a start edit, a timed schedule still waiting for its hour adjustment has its
            // start moved once to the next full hour (capped at 23) on its own date before the
            // picker opens.
            if (!isAllday && timeNeedsHourAdjust) {
                int hour = c.get(Calendar.HOUR_OF_DAY) + 1;
                if (hour >= 24) {
                    hour = 23;
                }

                c.setTimeInMillis(schedule.getStartDatetime());
                c.set(Calendar.HOUR_OF_DAY, hour);
                schedule.setStartDatetime(c);

                timeNeedsHourAdjust = false;
            }

            c.setTimeInMillis(schedule.getStartDatetime());
        } else {

            // For an end edit, a pending adjustment or a zero-length range resets the end to one
            // hour after the start. When the start hour is 23 the end becomes 23:55 on the end's
            // own date instead, which keeps it from crossing midnight; for example a 23:10 start
            // gives a 23:55 end.
            if (needsEndAdjust || schedule.getStartDatetime() == schedule.getEndDatetime()) {

                Calendar endTime = Calendar.getInstance();
                endTime.setTimeInMillis(schedule.getEndDatetime());
                Calendar startTime = Calendar.getInstance();
                startTime.setTimeInMillis(schedule.getStartDatetime());

                if (startTime.get(Calendar.HOUR_OF_DAY) == 23) {
                    endTime.set(Calendar.HOUR_OF_DAY, 23);
                    endTime.set(Calendar.MINUTE, 55);
                    schedule.setEndDatetime(endTime.getTimeInMillis());
                } else {
                    schedule.setEndDatetime(schedule.getStartDatetime() + DateUtil.hoursToMilliseconds(1));
                }

                needsEndAdjust = false;
                simpleFormItem.setDatetime();
            }

            c.setTimeInMillis(schedule.getEndDatetime());
        }

        // All-day mode shows only the date picker and timed mode only the time picker, each set to
        // the end being edited.
        if (isAllday) {
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
            datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        } else {
            datePicker.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
            timePicker.updateDatetime(c.getTimeInMillis());
        }
    }

    /**
     * Undoes showDateTimePicker: scrolling is turned back on, the layer is hidden, and both ends
     * lose their editing highlight.
     */
    protected void hideDateTimePicker() {
        ((CustomScroll) findViewById(R.id.input_schedule_main)).setScrollingEnabled(true);
        findViewById(R.id.input_schedule_date_time_picker_backlayer).setVisibility(View.GONE);
        simpleFormItem.clearTimeEditMode();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
    }

}
