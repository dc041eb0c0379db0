package com.privinex.coletto.schedule.local;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.privinex.coletto.db.LocalEventsDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * ローカルカレンダーのInstancesテーブルの代わりに
 * 指定した（年・月・日）の Cursor 取得するFactoryクラスです。
 *
 */
public class LocalInstancesFactory {

    private LocalEventsDao eventsDao;

    private LocalEventsConverter eventsConverter;

    private Context context;

    /**
     * コンストラクタ
     *
     * @param context　呼び出し元
     */
    public LocalInstancesFactory(Context context) {
        this.eventsDao = new LocalEventsDao(context);
        // The converter loads calendar colors in its constructor, so this factory shows colors as
        // they were when it was created.
        this.eventsConverter = new LocalEventsConverter(context);
        this.context = context;
    }

    /**
     * 指定した日付に該当するscheduleを取得する
     *
     * @param startMillis 開始日時(ミリ秒単位・例java.lang.System#currentTimeMillis())
     * @param endMillis   終了日時(ミリ秒単位)
     * @return 指定した日付に該当する予定の配列
     */
    public Schedule[] get(long startMillis, long endMillis) {
        // Events are split into timed single-day, all-day single-day and multi-day groups. Each
        // group combines one-off rows from the DAO with repeating rows expanded in memory. The
        // groups are merged in the order timed, all-day, multi-day.
        Schedule[] normalArray = this.getNormal(startMillis, endMillis);
        Schedule[] singleAllday = this.getSingleAllday(startMillis, endMillis);
        Schedule[] multiArray = this.getMulti(startMillis, endMillis);
        return ScheduleUtils.mergeScheduleArray(normalArray,
                ScheduleUtils.mergeScheduleArray(singleAllday, multiArray));
    }
    
    private Schedule[] getNormal(long startMillis, long endMillis) {
        Schedule[] singleNotRepeat = this.getNotRepeatNormalByDate(startMillis, endMillis);
        Schedule[] singleRepeat = this.getRepeatNormalByDate(startMillis, endMillis);
        //繰り返し予定と単発スケジュールをマージ
        Schedule[] list = ScheduleUtils.mergeScheduleArray(singleNotRepeat, singleRepeat);


        return list;
    }


    private Schedule[] getSingleAllday(long startMillis, long endMillis) {
        Schedule[] singleNotRepeat = this.getNotRepeatSingleAllday(startMillis, endMillis);
        Schedule[] singleRepeat = this.getRepeatSingleAllDay(startMillis, endMillis);
        //繰り返し予定と単発スケジュールをマージ
        Schedule[] list = ScheduleUtils.mergeScheduleArray(singleNotRepeat, singleRepeat);

        return list;
    }
    
    private Schedule[] getMulti(long startMillis, long endMillis) {
        Schedule[] multiNotRepeat = this.getNotRepeatMultiByDate(startMillis, endMillis);
        Schedule[] multiRepeat = this.getRepeatMultiByDate(startMillis, endMillis);
        //繰り返し予定と単発スケジュールをマージ
        Schedule[] list = ScheduleUtils.mergeScheduleArray(multiNotRepeat, multiRepeat);

        return list;
    }

    /**
     * 指定した日時に繰り返しのない単発で終日以外のスケジュールを取得する。
     *
     * @param startMillis 開始日時(ミリ秒単位・例java.lang.System#currentTimeMillis())
     * @param endMillis   終了日時(ミリ秒単位)
     * @return 指定日に該当する単発で非終日のスケジュールの配列
     */
    public Schedule[] getNotRepeatNormalByDate(long startMillis, long endMillis) {
        Cursor eventsCursor = this.eventsDao.getNotRepeatSingleNotAlldayByDate(startMillis, endMillis);
        return cursor2Schedules(eventsCursor);
    }

    /**
     * 指定した日時に繰り返しのない複数日の予定を取得する。
     *
     * @param startMillis 開始日時(ミリ秒単位・例java.lang.System#currentTimeMillis())
     * @param endMillis   終了日時(ミリ秒単位)
     * @return 指定日に該当する複数日の予定の配列
     */
    public Schedule[] getNotRepeatMultiByDate(long startMillis, long endMillis) {
        Cursor eventsCursor = this.eventsDao.getNotRepeatMultiByDate(startMillis, endMillis);
        return cursor2Schedules(eventsCursor);
    }

    /**
     * 指定した日時に繰り返しのない単発の終日スケジュールを取得する。
     *
     * @param startMillis 開始日時(ミリ秒単位・例java.lang.System#currentTimeMillis())
     * @param endMillis   終了日時(ミリ秒単位)
     * @return 指定日に該当する単発の終日スケジュールの配列
     */
    public Schedule[] getNotRepeatSingleAllday(long startMillis, long endMillis) {
        Cursor eventsCursor = this.eventsDao.getNotRepeatSingleAlldayByDate(startMillis, endMillis);
        return cursor2Schedules(eventsCursor);
    }

    /**
     * 指定した日時に繰り返しのある複数日の予定を取得する。
     *
     * @param startMillis 開始日時(ミリ秒単位・例java.lang.System#currentTimeMillis())
     * @param endMillis   終了日時(ミリ秒単位)
     * @return 指定日に該当する複数日の予定の配列
     */
    public Schedule[] getRepeatMultiByDate(long startMillis, long endMillis) {
        Cursor eventsCursor = this.eventsDao.getRepeatMultiByDate(startMillis, endMillis);
        return getRepeat(eventsCursor, startMillis, endMillis);
    }

    /**
     * 指定した日時に繰り返しのある単発の終日の予定を取得する。
     *
     * @param startMillis 開始日時(ミリ秒単位・例java.lang.System#currentTimeMillis())
     * @param endMillis   終了日時(ミリ秒単位)
     * @return 指定日に該当する単発の終日の予定の配列
     */
    public Schedule[] getRepeatSingleAllDay(long startMillis, long endMillis) {
        Cursor eventsCursor = this.eventsDao.getRepeatSingleAlldayByDate(startMillis, endMillis);
        return getRepeat(eventsCursor, startMillis, endMillis);
    }

    /**
     * 指定した日時に繰り返しのある単発で非終日の予定を取得する。
     *
     * @param startMillis 開始日時(ミリ秒単位・例java.lang.System#currentTimeMillis())
     * @param endMillis   終了日時(ミリ秒単位)
     * @return 指定日に該当する単発で非終日の予定の配列
     */
    public Schedule[] getRepeatNormalByDate(long startMillis, long endMillis) {
        Cursor eventsCursor = this.eventsDao.getRepeatSingleNotAlldayByDate(startMillis, endMillis);
        return getRepeat(eventsCursor, startMillis, endMillis);

    }

    /**
     * 指定したCursorが指すEventsテーブルのデータをScheduleオブジェクトのarrayに変換する。
     *
     * @param eventsCursor 呼び出し元のローカルカレンダのEventsテーブル
     * @return Scheduleクラスのarray
     */
    private Schedule[] cursor2Schedules(Cursor eventsCursor) {
        // Returns null, not an empty array, when the DAO cursor is null. Callers pass the result
        // straight into mergeScheduleArray.
        Schedule[] array = null;
        if (eventsCursor != null) {
            // The array is sized from getCount() and filled by advancing one row per slot.
            int count = eventsCursor.getCount();
            Schedule[] ret = new Schedule[count];
            try {
                for (int i = 0; i < count; i++) {
                    eventsCursor.moveToNext();
                    ret[i] = this.eventsConverter.covertEventCursor2Schedule(eventsCursor);
                }
                array = ret;
            } finally {
                // The cursor is closed here even if conversion throws, so the caller must not
                // reuse it.
                if (eventsCursor != null && !eventsCursor.isClosed()) {
                    eventsCursor.close();
                }
            }
        }
        return array;
    }

    /**
     * 繰り返し年サポート
     * 仕様は以下の通りとする。
     * <p/>
     * 表示期間内の部分をすべて網羅するような繰り返し配列を作る。ただし、繰り返し設定時の
     * はじめのオリジナルスケジュールを飛び越えることはできない。
     * つまり　繰り返し有無の設定をチェックして、設定日後のみ配列に格納する
     *
     * @param scheduleStartMillis     表示期間の開始日時
     * @param yearCycleStartMillis    オリジナルスケジュールの開始日時（繰り返しの開始）
     * @param inPeriodScheduleEndDate 表示期間内での繰り返しの終了日時
     * @param originalSchedule        オリジナルスケジュール
     * @param scheduleDuration        スケジュールの期間
     * @param dst                     繰り返し配列
     */
    public void addYearlyRepeat(long scheduleStartMillis,
                                long yearCycleStartMillis,
                                long inPeriodScheduleEndDate,
                                Schedule originalSchedule,
                                long scheduleDuration,
                                ArrayList<Schedule> dst
    ) {
        Calendar dateInthisFragment = Calendar.getInstance();//表示期間の開始日
        dateInthisFragment.setTimeInMillis(scheduleStartMillis);
        int yearInthisFragment = dateInthisFragment.get(Calendar.YEAR);//表示期間の年


        // Keeps the original month, day and time of day and moves only the year to the display
        // year. It then steps one year at a time up to the inclusive end.
        Calendar cycleCalendar = Calendar.getInstance();
        cycleCalendar.setTimeInMillis(yearCycleStartMillis);
        //繰り返しカレンダーを表示期間の年に合わせる
        cycleCalendar.set(Calendar.YEAR, yearInthisFragment);

        while (cycleCalendar.getTimeInMillis() <= inPeriodScheduleEndDate) {
            long cycleStartTime = cycleCalendar.getTimeInMillis();
            // An occurrence is kept if it starts at or after the original start, and starts at or
            // after the display start or still runs at it.
            if (yearCycleStartMillis <= cycleStartTime && (scheduleStartMillis <= cycleStartTime
                    || scheduleStartMillis < cycleStartTime + scheduleDuration)) {
                //childScheduleを取得して配列に格納する
                addChild(originalSchedule, scheduleDuration, cycleStartTime, dst);
            }
            cycleCalendar.add(Calendar.YEAR, 1);
        }

    }

    /**
     * 繰り返し月サポート
     * 仕様は以下の通りとする。
     * <p/>
     * 表示期間内の部分をすべて網羅するような繰り返し配列を作る。ただし、繰り返し設定時の
     * はじめのオリジナルスケジュールを飛び越えることはできない。
     * つまり　繰り返し有無の設定をチェックして、設定日後のみ配列に格納する
     *
     * @param scheduleStartMillis     表示期間の開始日時
     * @param monthCycleStartMillis   オリジナルスケジュールの開始日時（繰り返しの開始）
     * @param inPeriodScheduleEndDate 表示期間内での繰り返しの終了日時
     * @param originalSchedule        オリジナルスケジュール
     * @param scheduleDuration        スケジュールの期間
     * @param dst                     繰り返し配列
     */
    public void addMonthlyRepeat(
            long scheduleStartMillis,
            long monthCycleStartMillis,
            long inPeriodScheduleEndDate,
            Schedule originalSchedule,
            long scheduleDuration,
            ArrayList<Schedule> dst
    ) {
        Calendar dateInthisFragment = Calendar.getInstance();//表示期間の開始日
        dateInthisFragment.setTimeInMillis(scheduleStartMillis);
        int monthInthisFragment = dateInthisFragment.get(Calendar.MONTH);//表示期間の月
        int yearInthisFragment = dateInthisFragment.get(Calendar.YEAR);//表示期間の年

        // Keeps the original day of month and time of day and moves only year and month to those
        // of the display start. Each month is counted from the original, so a month without its
        // day (the 31st in a 30-day month) is skipped and the later ones keep the day. The same
        // start/display filter as the yearly case follows.
        Calendar cycleCalendar = Calendar.getInstance();
        cycleCalendar.setTimeInMillis(monthCycleStartMillis);
        int dayOfMonth = cycleCalendar.get(Calendar.DAY_OF_MONTH);
        //繰り返しカレンダーを表示期間の年月に合わせる
        int monthCount = (yearInthisFragment - cycleCalendar.get(Calendar.YEAR)) * 12
                + monthInthisFragment - cycleCalendar.get(Calendar.MONTH);
        cycleCalendar.add(Calendar.MONTH, monthCount);
        while (cycleCalendar.getTimeInMillis() <= inPeriodScheduleEndDate) {
            if (cycleCalendar.get(Calendar.DAY_OF_MONTH) == dayOfMonth
                    && monthCycleStartMillis <= cycleCalendar.getTimeInMillis()
                    && (scheduleStartMillis <= cycleCalendar.getTimeInMillis()
                    || scheduleStartMillis < cycleCalendar.getTimeInMillis() + scheduleDuration)) {
                //childScheduleを取得して配列に格納する
                addChild(originalSchedule, scheduleDuration, cycleCalendar.getTimeInMillis(), dst);
            }
            cycleCalendar.setTimeInMillis(monthCycleStartMillis);
            cycleCalendar.add(Calendar.MONTH, ++monthCount);
        }


    }

    /**
     * ２週間に１回繰り返しをサポートする。
     *
     * @param scheduleStartMillis     表示期間の開始日時
     * @param weekCycleStartMillis    オリジナルスケジュールの開始日時（繰り返しの開始）
     * @param inPeriodScheduleEndDate 表示期間内での繰り返しの終了日時
     * @param originalSchedule        オリジナルスケジュール
     * @param scheduleDuration        スケジュールの期間
     * @param dst                     繰り返し配列
     */
    public void addBieeeklyRepeat(
            long scheduleStartMillis,
            long weekCycleStartMillis,
            long inPeriodScheduleEndDate,
            Schedule originalSchedule,
            long scheduleDuration,
            ArrayList<Schedule> dst
    ) {
        long realStartMillis;//実質は繰り返しの開始時刻
        if (weekCycleStartMillis <= scheduleStartMillis) {
            //2週間単位の経過数から開始時刻を割り出す
            int roundCount = (int) ((scheduleStartMillis - weekCycleStartMillis) / (7 * DateUtils.DAY_IN_MILLIS * 2L));
            // roundCount is the number of whole 14-day periods from the original start to the
            // display start. Expansion begins roundCount * 2 weeks after the original, at the last
            // occurrence at or before the display start, as in the weekly case. For example, an
            // original on day 0 and a display start on day 20 give roundCount 1, so expansion
            // starts on day 14; a display start on day 14 itself starts it there too.
            Calendar realStartCalender = Calendar.getInstance();
            realStartCalender.setTimeInMillis(weekCycleStartMillis);
            realStartCalender.add(Calendar.WEEK_OF_YEAR, roundCount * 2);
            realStartMillis = realStartCalender.getTimeInMillis();
        } else {
            // When the original starts after the display start, expansion begins at the original
            // itself.
            realStartMillis = weekCycleStartMillis;//オリジナルの繰り返し設定における比較開始部分
        }
        Calendar cycleCalendar = Calendar.getInstance();
        cycleCalendar.setTimeInMillis(realStartMillis);
        // Adding WEEK_OF_YEAR steps whole calendar weeks, so wall-clock time is kept across
        // daylight-saving changes in the default zone.
        addRepeatInstances(cycleCalendar, inPeriodScheduleEndDate, Calendar.WEEK_OF_YEAR, 2, originalSchedule, scheduleDuration, dst);
    }

    /**
     * 毎週繰り返し（１週に１回）
     *
     * @param scheduleStartMillis     表示期間の開始日時
     * @param weekCycleStartMillis    オリジナルスケジュールの開始日時（繰り返しの開始）
     * @param inPeriodScheduleEndDate 表示期間内での繰り返しの終了日時
     * @param originalSchedule        オリジナルスケジュール
     * @param scheduleDuration        スケジュールの期間
     * @param dst                     繰り返し配列
     */
    public void addWeeklyRepeat(
            long scheduleStartMillis,
            long weekCycleStartMillis,
            long inPeriodScheduleEndDate,
            Schedule originalSchedule,
            long scheduleDuration,
            ArrayList<Schedule> dst
    ) {
        long realStartMillis;//実質は繰り返しの開始時刻
        if (weekCycleStartMillis <= scheduleStartMillis) {
            //経過週数から開始時刻を割り出す
            int roundCount = (int) ((scheduleStartMillis - weekCycleStartMillis) / (7 * DateUtils.DAY_IN_MILLIS));
            // roundCount is the number of whole weeks from the original start to the display
            // start, and expansion begins that many weeks after the original plus 1 ms. For
            // example, an original on day 0 at 10:00 and a display start on day 10 at 00:00 give
            // roundCount 1, so expansion begins on day 7 at 10:00:00.001.
            Calendar realStartCalender = Calendar.getInstance();
            realStartCalender.setTimeInMillis(weekCycleStartMillis + 1);//1ミリ秒ずらしてから週数を加算する
            realStartCalender.add(Calendar.WEEK_OF_YEAR, roundCount);
            realStartMillis = realStartCalender.getTimeInMillis();
        } else {
            realStartMillis = weekCycleStartMillis;//オリジナルの繰り返し設定における比較開始部分
        }
        Calendar cycleCalendar = Calendar.getInstance();
        cycleCalendar.setTimeInMillis(realStartMillis);
        addRepeatInstances(cycleCalendar, inPeriodScheduleEndDate, Calendar.WEEK_OF_YEAR, 1, originalSchedule, scheduleDuration, dst);

    }

    /**
     * 毎日繰り返し
     *
     * @param scheduleStartMillis     表示期間の開始日時
     * @param dayCycleStartMillis     オリジナルスケジュールの開始日時（繰り返しの開始）
     * @param inPeriodScheduleEndDate 表示期間内での繰り返しの終了日時
     * @param originalSchedule        オリジナルスケジュール
     * @param scheduleDuration        スケジュールの期間
     * @param dst                     繰り返し配列
     */
    public void addDailyRepeat(
            long scheduleStartMillis,
            long dayCycleStartMillis,
            long inPeriodScheduleEndDate,
            Schedule originalSchedule,
            long scheduleDuration,
            ArrayList<Schedule> dst
    ) {
        long realStartMillis;//実質は繰り返しの開始時刻
        if (dayCycleStartMillis <= scheduleStartMillis) {
            // count is the number of whole 24-hour spans from the original start to the display
            // start, and expansion begins count days after the original, at the last occurrence
            // at or before the display start. For example, an original on day 0 at 10:00 and a
            // display start on day 3 at 00:00 give count 2, so the first child is on day 2 at
            // 10:00 (it ends before the display and is not shown) and the next on day 3 at 10:00.
            // An original at 00:00 gives count 3 and a first child on day 3 at 00:00.
            int count = (int) ((scheduleStartMillis - dayCycleStartMillis) / DateUtils.DAY_IN_MILLIS);
            Calendar realStartCalendar = Calendar.getInstance();
            realStartCalendar.setTimeInMillis(dayCycleStartMillis);
            realStartCalendar.add(Calendar.DAY_OF_MONTH, count);
            realStartMillis = realStartCalendar.getTimeInMillis();
        } else {
            realStartMillis = dayCycleStartMillis;
        }
        Calendar cycleCalendar = Calendar.getInstance();
        cycleCalendar.setTimeInMillis(realStartMillis);
        addRepeatInstances(cycleCalendar, inPeriodScheduleEndDate, Calendar.DATE, 1, originalSchedule, scheduleDuration, dst);

    }

    /**
     * 平日のみ繰り返し
     *
     * @param scheduleStartMillis     表示期間の開始日時
     * @param dayCycleStartMillis     オリジナルスケジュールの開始日時（繰り返しの開始）
     * @param inPeriodScheduleEndDate 表示期間内での繰り返しの終了日時
     * @param originalSchedule        オリジナルスケジュール
     * @param scheduleDuration        スケジュールの期間
     * @param dst                     繰り返し配列
     */
    public void addWeekdayRepeat(
            long scheduleStartMillis,
            long dayCycleStartMillis,
            long inPeriodScheduleEndDate,
            Schedule originalSchedule,
            long scheduleDuration,
            ArrayList<Schedule> dst
    ) {
        long realStartMillis;//実質は繰り返しの開始時刻
        if (dayCycleStartMillis <= scheduleStartMillis) {
            // The base here is count - 1 days, because the loop below adds a day before its first
            // check, so the first candidate is the last occurrence at or before the display start,
            // as in the daily case. For example, an original on day 0 at 00:00 and a display
            // start on day 3 at 00:00 give base day 2 and first candidate day 3 at 00:00.
            int count = (int) ((scheduleStartMillis - dayCycleStartMillis) / DateUtils.DAY_IN_MILLIS);
            Calendar realStartCalendar = Calendar.getInstance();
            realStartCalendar.setTimeInMillis(dayCycleStartMillis);
            realStartCalendar.add(Calendar.DAY_OF_MONTH, count - 1);
            realStartMillis = realStartCalendar.getTimeInMillis();
        } else {
            realStartMillis = dayCycleStartMillis;
            // Only the weekday expansion adds the original itself. The other expansions add a
            // clone at the original start instead. The original is added without a weekday check.
            dst.add(originalSchedule);//開始日が表示期間の開始より後の場合はオリジナルを先頭に追加
        }
        Calendar cycleCalendar = Calendar.getInstance();
        cycleCalendar.setTimeInMillis(realStartMillis);
        //繰り返しで決まった日数分並べる。土日は繰り返し配列に入れない
        cycleCalendar.add(Calendar.DATE, 1);
        while (cycleCalendar.getTimeInMillis() <= inPeriodScheduleEndDate) {
            // Saturday and Sunday are judged in the default time zone. Both branches advance one
            // day, so the loop always passes the inclusive end.
            if (cycleCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && cycleCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                addChild(originalSchedule, scheduleDuration, cycleCalendar.getTimeInMillis(), dst);
                cycleCalendar.add(Calendar.DATE, 1);
            } else {
                cycleCalendar.add(Calendar.DATE, 1);
            }
        }
    }


    /**
     * 繰り返し設定を表す内部カレンダーを繰り返し配列に足す
     *
     * @param dateInthisFragment      最初の子スケジュールの日付
     * @param inPeriodScheduleEndDate 表示期間内での繰り返しの終了日時
     * @param cycleKey                サイクルの種類Calendar.WEEK_OF_YEAR
     * @param cycleValue              サイクルの数
     * @param originalSchedule        オリジナルスケジュール
     * @param scheduleDuration        スケジュールの期間
     * @param dst                     繰り返し配列
     */
    private void addRepeatInstances(
            Calendar dateInthisFragment,
            long inPeriodScheduleEndDate,
            int cycleKey,
            int cycleValue,
            Schedule originalSchedule,
            long scheduleDuration,
            ArrayList<Schedule> dst) {
        // This works on a copy, so the caller's calendar is not moved. The first child starts
        // exactly at dateInthisFragment.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInthisFragment.getTimeInMillis());
        while (calendar.getTimeInMillis() <= inPeriodScheduleEndDate) {
            // 終了日時まで一定間隔で子スケジュールを追加する
            addChild(originalSchedule, scheduleDuration, calendar.getTimeInMillis(), dst);
            calendar.add(cycleKey, cycleValue);

        }
    }

    /**
     * 配列に子供スケジュールを追加する
     *
     * @param originalSchedule        オリジナルスケジュール
     * @param scheduleDuration        スケジュールの期間
     * @param childStartDateMillis    子供開始日時
     * @param dst                     繰り返し配列
     */
    private void addChild(Schedule originalSchedule, long scheduleDuration, long childStartDateMillis, ArrayList<Schedule> dst) {
        // Each child is a clone with only start and end changed, so the duration is kept: a 9:00
        // start with a 2-hour duration ends at 11:00. A failed clone drops that child silently.
        Schedule tmp = null;
        try {
            tmp = originalSchedule.clone();
            tmp.setStartDatetime(childStartDateMillis);
            tmp.setEndDatetime(childStartDateMillis + scheduleDuration);
            dst.add(tmp);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cursurで指定した繰り返し情報全てを繰り返しに設定をもとに親子の繰り返し構造を持たせる
     *
     * @param eventsCursor 繰り返しのあるEventsテーブルのCursor
     * @param startMillis  開始日時(ミリ秒単位)
     * @param endMillis    終了日時(ミリ秒単位)
     * @return 繰り返しを展開したScheduleの配列
     */
    private Schedule[] getRepeat(Cursor eventsCursor, long startMillis, long endMillis) {
        // Returns null when the cursor is null, otherwise an array that may be empty. Only the
        // expanded occurrences are returned, not the row as read.
        Schedule[] array = null;
        ArrayList<Schedule> ret = new ArrayList<Schedule>();
        if (eventsCursor != null) {
            try {
                while (eventsCursor.moveToNext()) {
                    Schedule originalSchedule = this.eventsConverter.covertEventCursor2Schedule(eventsCursor);
                    long scheduleDuration = originalSchedule.getEndDatetime() - originalSchedule.getStartDatetime();

                    int recurFrequency = originalSchedule.getRRuleFreq();//繰り返し頻度
                    int recurInterval = originalSchedule.getRRuleInterval();
                    String recurByDay = originalSchedule.getRRuleByDay();
                    long scheduleEndDate = originalSchedule.getRRuleUntil();//繰り返しの終了日（無期限の場合は-1)
                    long scheduleStartMillis = originalSchedule.getStartDatetime();
                    // An until of -1 means no end. That value, and any until past the display end,
                    // is clamped to endMillis, so expansion never runs past the display period.
                    if (scheduleEndDate > endMillis || scheduleEndDate == -1) {
                        scheduleEndDate = endMillis;
                    }

                    // These branches use the same order as LocalRRuleUtil.getRepeatInfo, so the
                    // expansion matches the event's repeat type. recurInterval matters only in the
                    // weekly case.
                    switch (recurFrequency) {
                        //日毎繰り返し 毎日
                        case 1:
                            //繰り返しインターバルは考えない
                            addDailyRepeat(startMillis, scheduleStartMillis, scheduleEndDate, originalSchedule, scheduleDuration, ret);
                            break;
                        case 2:
                            // 平日のみ毎週の場合は
                            if (recurByDay.equals("MO,TU,WE,TH,FR")) {
                                addWeekdayRepeat(startMillis, scheduleStartMillis, scheduleEndDate, originalSchedule, scheduleDuration, ret);
                            } else if (recurInterval == 1) {
                                addBieeeklyRepeat(startMillis, scheduleStartMillis, scheduleEndDate, originalSchedule, scheduleDuration, ret);
                            } else {
                                addWeeklyRepeat(startMillis, scheduleStartMillis, scheduleEndDate, originalSchedule, scheduleDuration, ret);
                            }
                            break;
                        case 3:
                            addMonthlyRepeat(startMillis, scheduleStartMillis, scheduleEndDate, originalSchedule, scheduleDuration, ret);
                            break;
                        case 4:
                            //繰り返し年サポート
                            addYearlyRepeat(startMillis, scheduleStartMillis, scheduleEndDate, originalSchedule, scheduleDuration, ret);
                        // Case 4 falls into default, which only breaks, so it ends the same as
                        // with its own break.
                        default:
                            break;
                    }
                }
            } finally {
                // The cursor is closed even if conversion or expansion throws.
                if (eventsCursor != null && !eventsCursor.isClosed()) {
                    eventsCursor.close();
                }
            }
            array = new Schedule[ret.size()];
            for (int i = 0; i < ret.size(); i++) {
                array[i] = ret.get(i);
            }

        }
        return array;
    }

}
