/*
 * Re-arms reminders for stored local events on a background worker thread, then runs the batch
 * task. onHandleIntent calls resetLocalAlarms first. That method queries future non-repeating
 * events with alarms relative to the current time, converts each cursor row to a Schedule and
 * passes it to ScheduleEditor.setLocalReminder. Only after that does
 * BatchTaskReceiver.exeBatchTask run.
 */
package com.privinex.coletto.alarm;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import com.privinex.coletto.batch.BatchTaskReceiver;
import com.privinex.coletto.db.LocalEventsDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleEditor;
import com.privinex.coletto.schedule.local.LocalEventsConverter;

import java.util.Date;

/**
 * 起動時にアラームをセットするためのサービス
 */
public class AlarmResetService extends IntentService {

    public AlarmResetService(String name) {
        super(name);
    }

    /**
     * The no-argument constructor names the worker thread; the system needs it to create the
     * service from an Intent.
     */
    public AlarmResetService() {
        super("AlarmResetService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // アラームをセット
        resetLocalAlarms();

        // バッチ処理実行
        BatchTaskReceiver receiver = new BatchTaskReceiver();
        // Runs after every alarm is reset, within the same worker call.
        receiver.exeBatchTask(this);

    }

    /**
     * ローカルアラームをセットする
     */
    private void resetLocalAlarms() {

        // 未来のアラーム付き（繰り返しなし）予定を取得
        LocalEventsDao dao = new LocalEventsDao(this);

        Cursor cur = dao.getFutureAlarmNotRepeatSchedule(new Date().getTime());
        ScheduleEditor editor = new ScheduleEditor(this);

        // A null cursor means no reminders are set; the cursor is closed only after every row has
        // been processed.
        if (cur != null) {

            while (cur.moveToNext()) {
                LocalEventsConverter converter = new LocalEventsConverter(this);
                Schedule s = converter.covertEventCursor2Schedule(cur);

                // 予定に対してアラームをセット
                editor.setLocalReminder(s);
            }

            if (!cur.isClosed()) {
                cur.close();
            }

        }
    }

}
