/*
 * Writes Schedule objects to one of two event stores chosen by srcType: value 1 goes through
 * localEventsDao with local reminders, and value 2 goes through googleInstancesDao with reminders
 * from reminderManager. Each create path first stores the event, copies the new event id into the
 * Schedule, and only then sets reminders and alarms, because reminders and alarm cancellation are
 * keyed on that id. Updates of repeating events reuse these pieces: delete the series from an
 * occurrence onward, save a one-off or replacement schedule, and re-save the rest of the series
 * from its next occurrence. Most paths end by starting NotificationService with
 * action_set_schedule.
 */
package com.privinex.coletto.schedule;

import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.Settings;
import com.privinex.coletto.alarm.ScheduleAlarmManager;
import com.privinex.coletto.db.HistoryDao;
import com.privinex.coletto.db.HistoryEventsDao;
import com.privinex.coletto.db.LocalEventsDao;
import com.privinex.coletto.db.LocalReminderDao;
import com.privinex.coletto.db.SyncEventsColorDao;
import com.privinex.coletto.notification.NotificationService;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.schedule.factory.HistoryScheduleFactory;
import com.privinex.coletto.schedule.google.GoogleInstancesDao;
import com.privinex.coletto.schedule.google.GoogleRRule;
import com.privinex.coletto.schedule.google.ReminderManager;
import com.privinex.coletto.utils.DateUtil;

import java.util.Calendar;

/**
 * スケジュールの編集を行う
 *
 */
public class ScheduleEditor {

    private HistoryDao historyDao;
    private ScheduleAlarmManager alarmManager;
    private LocalReminderDao localReminderDao;
    private GoogleInstancesDao googleInstancesDao;
    private ReminderManager reminderManager;
    private LocalEventsDao localEventsDao;
    private HistoryEventsDao historyEventsDao;
    private SyncEventsColorDao syncEventsColorDao;
    private Context context;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public ScheduleEditor(Context context) {
        // Builds every DAO and manager from the same context, which is also kept for the settings,
        // notification and rule-expansion calls.
        historyDao = new HistoryDao(context);
        alarmManager = new ScheduleAlarmManager(context);
        googleInstancesDao = new GoogleInstancesDao(context);
        localReminderDao = new LocalReminderDao(context);
        reminderManager = new ReminderManager(context);
        localEventsDao = new LocalEventsDao(context);
        historyEventsDao = new HistoryEventsDao(context);
        syncEventsColorDao = new SyncEventsColorDao(context);
        this.context = context;
    }

    /**
     * スケジュールの保存を行う
     *
     * @param schedule         保存させたいスケジュール
     * @param isRegistHistroy 入力履歴にも登録させるか
     */
    public boolean save(Schedule schedule, boolean isRegistHistroy) {

        // Returns false only when creating the event fails: an exception for srcType 1, or a
        // negative id for srcType 2. For any other srcType no event is created, yet the history
        // row is still inserted and true is returned. A failure in historyEventsDao is only
        // logged, so the schedule stays saved.
        if (schedule.getSrcType() == 1) {
            try {
                long eventId = localEventsDao.createEvent(schedule);
                schedule.setEventId(eventId);

                // Runs after setEventId because the reminder row and the alarm are keyed on the
                // new event id.
                this.setLocalReminder(schedule);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (schedule.getSrcType() == 2) {
            long eventId = googleInstancesDao.createEvent(schedule);

            // A negative id means creation failed; the schedule keeps its old id and no history is
            // written.
            if (eventId < 0) {
                return false;
            }

            schedule.setEventId(eventId);
            this.setGoogleCalReminders(schedule);
        }

        historyDao.insert(schedule);

        if (isRegistHistroy) {
            // HistoryScheduleFactory is cleared before each history write, both here and in
            // saveFromHistory.
            HistoryScheduleFactory.clear();
            try {
                historyEventsDao.createEvent(schedule);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        NotificationService.startNotificationService(context,
                "action_set_schedule");

        return true;
    }

    /**
     * スケジュールの保存を行う
     *
     * @param schedule 保存させたいスケジュール
     */
    public boolean save(Schedule schedule) {
        // Saves the schedule and records it as input history; the update paths call save(schedule,
        // false) to skip the history record.
        return this.save(schedule, true);
    }

    /**
     * 履歴からスケジュールの保存を行う
     *
     * @param schedule 保存させたいスケジュール
     * @param srcEventId  履歴元のイベントID
     */
    public boolean saveFromHistory(Schedule schedule, long srcEventId) {

        // Creates the event the same way as save, but instead of inserting into historyDao it
        // refreshes the update date of the history entry the schedule came from, then counts
        // inputs made from history.
        if (schedule.getSrcType() == 1) {
            try {
                long eventId = localEventsDao.createEvent(schedule);
                schedule.setEventId(eventId);

                this.setLocalReminder(schedule);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (schedule.getSrcType() == 2) {
            long eventId = googleInstancesDao.createEvent(schedule);

            if (eventId < 0) {
                return false;
            }

            schedule.setEventId(eventId);
            this.setGoogleCalReminders(schedule);
        }

        try {
            // The clone gets srcEventId so that updateUpdateDate targets the history entry, while
            // schedule keeps the id of the event just created.
            Schedule hisSchedule = schedule.clone();
            hisSchedule.setEventId(srcEventId);
            historyEventsDao.updateUpdateDate(hisSchedule);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        HistoryScheduleFactory.clear();

        // 履歴からの入力回数に応じてレビュー表示を有効化
        Settings settings = Settings.getInstance(context);
        // The stored counter grows by one on each call; once it reaches 3 (a stored 2 becomes 3),
        // the review status is set on this call and on every later one.
        long count = settings.load(
                "history_schedule_input_count", 0L) + 1;
        settings.save("history_schedule_input_count", count);
        if (count >= 3) {
            RequestUtil.setReviewAvailable(context,
                    "review_history_schedule_add_status");
        }

        NotificationService.startNotificationService(context,
                "action_set_schedule");

        return true;
    }

    /**
     * 繰り返しでないスケジュールの更新を行う
     *
     * @param schedule        修正対象のスケジュール
     * @param srcScheduleSrcType 修正前スケジュールの登録元種別
     */
    public boolean updateNoRepeatSchedule(Schedule schedule,
                                          int srcScheduleSrcType) {

        // Always returns true. When srcType changed, the event is deleted from the old store using
        // the schedule's current event id, then created in the new store without history, which
        // gives it a new event id. With the same srcType, local events are updated in place, while
        // srcType 2 events are deleted and re-created, but only if they still exist.
        if (srcScheduleSrcType != schedule.getSrcType()) {
            this.delete(schedule, srcScheduleSrcType);
            this.save(schedule, false);
        } else {
            if (schedule.getSrcType() == 1) {
                localEventsDao.updateEvent(schedule);
                this.updateLocalReminders(schedule);
            } else if (schedule.getSrcType() == 2) {
                if (googleInstancesDao.isEventExist(schedule.getEventId())) {
                    this.delete(schedule, srcScheduleSrcType);
                    this.save(schedule, false);
                }
            }
        }

        NotificationService.startNotificationService(context,
                "action_set_schedule");

        return true;
    }

    /**
     * 繰り返し設定のスケジュールで「この予定のみ」で更新が行われます。
     *
     * @param srcSchedule 元の繰り返しスケジュール
     * @param dstSchedule 新しいスケジュール（削除のみの場合はnull）
     */
    public boolean updateSingleOfRepeatSchedule(Schedule srcSchedule,
                                                Schedule dstSchedule) {

        // Splits a series around one occurrence: removes the series from srcSchedule onward, saves
        // dstSchedule as a one-off event if given, then re-saves srcSchedule starting at its next
        // occurrence. Returns false only when the first deletion fails; srcSchedule is changed in
        // place.
        boolean isSucceeded = this.deleteFetureScheduleOfRepeat(srcSchedule);

        if (!isSucceeded) {
            return false;
        }

        if (dstSchedule != null) {
            // Both resets are needed: setRepeatType(-1) zeroes rRuleFreq, which ends isRepeat for
            // srcType 1, while srcType 2 also needs the rRule string cleared.
            dstSchedule.setRepeatType(-1);
            dstSchedule.setRRule("");
            this.save(dstSchedule, false);
        }

        int color = -1;
        long colorId = -1L;

        Calendar newRepeatStartCal = Calendar.getInstance();
        newRepeatStartCal.setTimeInMillis(srcSchedule.getStartDatetime());
        if (srcSchedule.getSrcType() == 1) {

            // Advances the start by one repeat unit; for example, a daily 10:00 occurrence moves
            // to 10:00 the next day. Codes outside 20 to 25 leave the start unchanged.
            switch (srcSchedule.getRepeatType()) {
                case 20: // 毎日
                    newRepeatStartCal.add(Calendar.DATE, 1);
                    break;
                case 21: // 毎週
                    newRepeatStartCal.add(Calendar.DATE, 7);
                    break;
                case 22: // 毎月
                    newRepeatStartCal.add(Calendar.MONTH, 1);
                    break;
                case 23: // 毎年
                    newRepeatStartCal.add(Calendar.YEAR, 1);
                    break;
                case 24: // 隔週
                    newRepeatStartCal.add(Calendar.DATE, 14);
                    break;
                case 25: // 平日

                    // Steps forward one day at a time until it reaches Monday to Friday, taking at
                    // most 7 steps, so a Friday occurrence moves to Monday after 3 steps.
                    for (int i = 0; i < 7; i++) {
                        newRepeatStartCal.add(Calendar.DATE, 1);
                        if (newRepeatStartCal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
                                && newRepeatStartCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            break;
                        }
                    }

                    break;

                default:
                    break;
            }
        } else {
            // The rule is expanded using the original start and duration to list the occurrences.
            GoogleRRule gRRule = new GoogleRRule(context,
                    srcSchedule.getEventId(), srcSchedule.getSyncId(),
                    srcSchedule.getRRule(),
                    srcSchedule.getStartDatetime(),
                    srcSchedule.getEndDatetime()
                            - srcSchedule.getStartDatetime(), 0L);

            Calendar targetStartCalendar = Calendar.getInstance();
            // Searching from 1 ms after the start leaves out the occurrence at that exact instant;
            // without a repeat end date the search window runs 100 years ahead.
            targetStartCalendar.setTimeInMillis(srcSchedule.getStartDatetime() + 1l);

            Calendar targetEndCalendar = Calendar.getInstance();
            if (srcSchedule.getRepeatEndDate() != -1) {
                targetEndCalendar.setTimeInMillis(srcSchedule.getRepeatEndDate());
            } else {
                targetEndCalendar.setTimeInMillis(targetStartCalendar.getTimeInMillis());
                targetEndCalendar.add(Calendar.YEAR, 100);
            }

            long[] tmpMillis = gRRule.getShowScheduleDateMillis(targetStartCalendar, targetEndCalendar);

            // 次の実行予定がなかったら追加しない
            if (tmpMillis == null || tmpMillis.length < 1) {
                newRepeatStartCal = null;
            } else {

                // The date comes from the first listed occurrence, while the time of day is copied
                // from targetStartCalendar, which is the original start plus 1 ms.
                newRepeatStartCal.setTimeInMillis(tmpMillis[0]);

                int beforeHourOfDay = targetStartCalendar.get(Calendar.HOUR_OF_DAY);
                int beforeMinute = targetStartCalendar.get(Calendar.MINUTE);
                int beforeSecond = targetStartCalendar.get(Calendar.SECOND);
                int beforeMillisecond = targetStartCalendar.get(Calendar.MILLISECOND);

                newRepeatStartCal.set(Calendar.HOUR_OF_DAY, beforeHourOfDay);
                newRepeatStartCal.set(Calendar.MINUTE, beforeMinute);
                newRepeatStartCal.set(Calendar.SECOND, beforeSecond);
                newRepeatStartCal.set(Calendar.MILLISECOND, beforeMillisecond);

                Calendar compareTo = Calendar.getInstance();
                compareTo.setTimeInMillis(newRepeatStartCal.getTimeInMillis());

                // If that occurrence still falls on the original date, the second listed
                // occurrence is used instead, or none when fewer than two exist.
                if (DateUtil.isSameDate(compareTo,
                        DateUtil.getCalendar(srcSchedule.getStartDatetime()))) {
                    // 元の予定と同じ日の場合は次の配列のデータを使う
                    if (tmpMillis == null || tmpMillis.length < 2) {
                        newRepeatStartCal = null;
                    } else {
                        newRepeatStartCal.setTimeInMillis(tmpMillis[1]);

                        beforeHourOfDay = targetStartCalendar.get(Calendar.HOUR_OF_DAY);
                        beforeMinute = targetStartCalendar.get(Calendar.MINUTE);
                        beforeSecond = targetStartCalendar.get(Calendar.SECOND);
                        beforeMillisecond = targetStartCalendar.get(Calendar.MILLISECOND);

                        newRepeatStartCal.set(Calendar.HOUR_OF_DAY, beforeHourOfDay);
                        newRepeatStartCal.set(Calendar.MINUTE, beforeMinute);
                        newRepeatStartCal.set(Calendar.SECOND, beforeSecond);
                        newRepeatStartCal.set(Calendar.MILLISECOND, beforeMillisecond);
                    }
                }
            }

            // Color and color id are looked up by the old calendar and event id before save
            // assigns a new event id; they are applied again afterwards when color is not -1.
            color = syncEventsColorDao.getColor(srcSchedule.getCalendarId(),
                    srcSchedule.getEventId());
            colorId = syncEventsColorDao.getColorID(
                    srcSchedule.getCalendarId(), srcSchedule.getEventId());
        }

        // Re-saves only when a next start exists and falls before the repeat end date, or when
        // there is no end date. The duration is kept, so a 10:00 to 11:00 event moved one day
        // still ends at 11:00. save(srcSchedule) also records history and sets a new event id.
        if (newRepeatStartCal != null
                && (srcSchedule.getRepeatEndDate() == -1 || srcSchedule
                .getRepeatEndDate() > newRepeatStartCal.getTimeInMillis())) {
            long durationMillis = srcSchedule.getEndDatetime()
                    - srcSchedule.getStartDatetime();
            srcSchedule.setStartDatetime(newRepeatStartCal);
            srcSchedule.setEndDatetime(durationMillis
                    + newRepeatStartCal.getTimeInMillis());

            this.save(srcSchedule);

            if (srcSchedule.getSrcType() != 1 && color != -1) {
                syncEventsColorDao.updateColor(srcSchedule, colorId, color);
            }
        }

        return true;
    }

    /**
     * 繰り返しのスケジュールでこの予定以降を更新させたい場合はこちらを使用します
     *
     * @param srcSchedule 元の繰り返しスケジュール
     * @param dstSchedule 新しいスケジュール
     */
    public boolean updateFutureOfRepeatSchedule(Schedule srcSchedule,
                                                Schedule dstSchedule) {

        // Removes the series from srcSchedule onward and saves dstSchedule without history. A
        // srcType 2 series is handled only when its event still exists; otherwise nothing is saved
        // and true is still returned. Exceptions are caught only when both schedules have the same
        // srcType.
        if (srcSchedule.getSrcType() != dstSchedule.getSrcType()) {

            // When the srcType changed, any srcType other than 1 is handled like srcType 2.
            if (srcSchedule.getSrcType() == 1) {
                localEventsDao.deleteFutureReatInstance(context, srcSchedule);
                this.save(dstSchedule, false);
            } else if (googleInstancesDao
                    .isEventExist(srcSchedule.getEventId())) {
                googleInstancesDao.deleteFutureReatInstance(context,
                        srcSchedule);
                this.save(dstSchedule, false);
            }

        } else {

            if (srcSchedule.getSrcType() == 1) {

                try {
                    localEventsDao
                            .deleteFutureReatInstance(context, srcSchedule);
                    this.save(dstSchedule, false);
                    // Returns before the notification call below; save has already started that
                    // service.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            } else if (srcSchedule.getSrcType() == 2) {

                if (googleInstancesDao
                        .isEventExist(srcSchedule.getEventId())) {
                    try {
                        googleInstancesDao.deleteFutureReatInstance(context,
                                srcSchedule);
                        this.save(dstSchedule, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                }

            }

        }

        NotificationService.startNotificationService(context,
                "action_set_schedule");

        return true;
    }

    /**
     * スケジュールの削除を行う
     *
     * @param schedule 削除させたいスケジュール
     * @param srcType スケジュールの登録元種別
     */
    public boolean delete(Schedule schedule, int srcType) {

        // srcType is passed separately so a caller can delete from the store the schedule belonged
        // to before. Returns false for null input or a failed deletion; an unknown srcType, or a
        // srcType 2 event that no longer exists, deletes nothing and still returns true.
        if (schedule != null) {
            if (srcType == 1) {

                try {
                    localEventsDao.deleteEvent(schedule.getEventId());
                    // Reminders are removed after the event, keyed on the same event id.
                    this.unsetLocalReminders(schedule);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            } else if (srcType == 2) {
                if (googleInstancesDao.isEventExist(schedule.getEventId())) {

                    try {
                        googleInstancesDao.deleteEvent(schedule.getEventId());
                        this.unsetGoogleCalReminders(schedule);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                }
            }

            NotificationService.startNotificationService(context,
                    "action_set_schedule");

            return true;

        } else {
            return false;
        }
    }

    /**
     * スケジュールの削除を行う
     *
     * @param schedule 削除させたいスケジュール
     */
    public boolean delete(Schedule schedule) {
        // Uses the schedule's own srcType; the notification service is started again here after
        // the inner delete has already started it.
        if (schedule == null) {
            return false;
        }

        boolean result = this.delete(schedule, schedule.getSrcType());

        NotificationService.startNotificationService(context,
                "action_set_schedule");

        return result;
    }

    /**
     * Checks that the series' event exists before deleting from this occurrence onward, and
     * returns false if it does not. A srcType other than 1 or 2 changes nothing and returns true.
     */
    public boolean deleteFetureScheduleOfRepeat(Schedule schedule) {

        if (schedule.getSrcType() == 1) {
            Cursor cursor = localEventsDao
                    .getByEventId(schedule.getEventId());
            // The cursor is closed before the branch, so it is released whether or not a row was
            // found.
            boolean isFound = cursor != null && cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }
            if (!isFound) {
                return false;
            } else {
                localEventsDao.deleteFutureReatInstance(context, schedule);
            }

        } else if (schedule.getSrcType() == 2) {
            if (!googleInstancesDao.isEventExist(schedule.getEventId())) {
                return false;
            } else {

                try {
                    googleInstancesDao.deleteFutureReatInstance(context,
                            schedule);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        NotificationService.startNotificationService(context,
                "action_set_schedule");

        return true;

    }

    /**
     * 繰り返し設定されたスケジュールの単体のスケジュールのみ削除する
     *
     * @param schedule 削除対象のスケジュール
     */
    public boolean deleteSingleOfRepeatSchedule(Schedule schedule) {
        // Passing null as the new schedule splits the series without adding a one-off event.
        return this.updateSingleOfRepeatSchedule(schedule, null);
    }

    /**
     * スケジュール変更に伴って、リマインダーのスケジュールを変更する
     *
     * @param schedule 変更対象のスケジュール
     */
    private void updateLocalReminders(Schedule schedule) {

        // Removing first clears any reminder left from the previous alarm time; a new one is set
        // only if the alarm is still enabled.
        if (schedule.isAlarmEnabled()) {
            this.unsetLocalReminders(schedule);
            this.setLocalReminder(schedule);
        } else {
            this.unsetLocalReminders(schedule);
        }
    }

    /**
     * スケジュールのidに対して、リマインダーを作成する
     *
     * @param schedule スケジュールと通知時刻
     */
    public void setLocalReminder(Schedule schedule) {

        // Does nothing when the alarm is off. alarmTime is treated as milliseconds and truncated
        // to whole minutes, so 900000 becomes 15 and 90000 becomes 1; 0 and -1 are passed on
        // unchanged.
        if (schedule.isAlarmEnabled()) {
            // 時間をミリ秒から分に
            int minute = 0;
            if (schedule.getAlarmTime() != 0
                    && schedule.getAlarmTime() != -1) {
                minute = (int) (schedule.getAlarmTime() / (1000 * 60));
            } else {
                minute = schedule.getAlarmTime();
            }

            localReminderDao.setReminderOfLocalEvent(schedule.getEventId(),
                    minute);

            // Sets the device alarm with type 1; unsetLocalReminders cancels it by event id alone.
            alarmManager.set(schedule, 1);
        }
    }

    /**
     * ローカルのリマインダーを削除する
     *
     * @param schedule 削除対象のスケジュール
     */
    private void unsetLocalReminders(Schedule schedule) {
        long eventId = schedule.getEventId();
        // The long event id is cast to int for the alarm call.
        alarmManager.cancel((int) eventId);
        localReminderDao.deleteReminderOfLocalEvent(eventId);
    }

    /**
     * 連携しているGoogleカレンダーにリマインダーのスケジュールを作成する
     *
     * @param schedule 作成したいスケジュール
     */
    private void setGoogleCalReminders(Schedule schedule) {

        // Converts the alarm time the same way as setLocalReminder, then sets a reminder through
        // reminderManager and an alarm with type 7, which unsetGoogleCalReminders cancels with the
        // same type.
        if (schedule.isAlarmEnabled()) {
            long eventId = schedule.getEventId();

            // 時間をミリ秒から分に
            int minute = 0;
            if (schedule.getAlarmTime() != 0
                    && schedule.getAlarmTime() != -1) {
                minute = (int) (schedule.getAlarmTime() / (1000 * 60));
            } else {
                minute = schedule.getAlarmTime();
            }
            reminderManager.setRemindear(minute, eventId);

            alarmManager.set(schedule, 7);
        }
    }

    /**
     * 連携しているGoogleカレンダーのリマインダーを削除する
     *
     * @param schedule 削除対象のスケジュール
     */
    private void unsetGoogleCalReminders(Schedule schedule) {
        // Removes the reminder and the type 7 alarm for the schedule's current event id.
        long eventId = schedule.getEventId();
        reminderManager.unsetRemindear(eventId);
        alarmManager.cancel((int) eventId, 7);
    }

}
