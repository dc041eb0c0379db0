/*
 * Builds the schedules of one month grid as a SparseArray from day offset, counted from the grid's
 * first cell, to a SparseArray from row slot to Schedule. It merges holidays from Settings with
 * local and Google schedules and caches the result in MonthScheduleCache. The synchronous get
 * computes on the caller's thread. The listener get runs the same steps on a CustomThread named
 * with a "year/month" key, and static maps of threads, listeners and keys let callers asking for
 * the same month join one load. Between stages each load checks the kill and sleep flags that
 * waitUnneedThread, clearCache and startNewThread set on its thread, and startMostPriorThread
 * picks which paused load resumes. Holidays take slot 0 of their day before addItem fills the
 * other slots, and a multi-day schedule keeps one slot on every day it covers.
 */
package com.privinex.coletto.schedule.factory;

import android.content.Context;
import android.util.SparseArray;

import com.privinex.coletto.Settings;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleUtils;
import com.privinex.coletto.schedule.google.GoogleFactory;
import com.privinex.coletto.schedule.local.LocalInstancesFactory;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonthSchedulesFactory {
  private Settings settings;
  private GoogleFactory googleFactory;
  private LocalInstancesFactory localFactory;
  /**
   * Outer key is the day offset from firstDateMillis (0 to days - 1), inner key the row slot;
   * loads on this factory reassign it under the factory lock before filling it.
   */
  private SparseArray<SparseArray<Schedule>> monthSchedules;
  /**
   * Day offset to holiday name, written by addHoliday; addItem reads it to skip an all-day
   * schedule that repeats the holiday of its day.
   */
  private SparseArray<String> holidayNames;
  /**
   * Start of the first grid day in milliseconds, -1 until a load sets it; addItem and addMultiDays
   * count day offsets from it.
   */
  private long firstDateMillis = -1;
  private Context context;
  private SparseArray<String> dayTitles;

  // The load threads and the callers' thread change these at the same time.
  private final static ConcurrentHashMap<String, ArrayList<OnGetMonthScheduleListener>> listenersByKey = new ConcurrentHashMap<String, ArrayList<OnGetMonthScheduleListener>>();
  /**
   * At most one load thread per key; waitUnneedThread and clearCache set the sleep and kill flags
   * through this map, and each load re-reads its entry at every checkpoint.
   */
  private final static ConcurrentHashMap<String, CustomThread> threadsByKey = new ConcurrentHashMap<String, CustomThread>();
  /**
   * Keys in start order; getMostPriorThread scans from the end, so the newest registered load is
   * the fallback choice.
   */
  private final static CopyOnWriteArrayList<String> threadKeys = new CopyOnWriteArrayList<String>();
  /**
   * Only when both are non-negative does getMostPriorThread prefer this month, then the next, then
   * the previous.
   */
  private static int currentYear = -1;
  private static int currentMonth = -1;

  public MonthSchedulesFactory(Context context) {
    settings = Settings.getInstance(context);
    googleFactory = new GoogleFactory(context);
    localFactory = new LocalInstancesFactory(context);
    holidayNames = new SparseArray<String>();
    dayTitles = new SparseArray<String>();
    this.context = context;
  }

  /**
   * A cached month is answered at once on the caller's thread; otherwise the listener joins a
   * registered load for the key or a new load starts.
   */
  public void get(final int year, final int month, final OnGetMonthScheduleListener listener) {
    SparseArray<SparseArray<Schedule>> schedulesOfMonth = MonthScheduleCache.get(year, month);
    if (schedulesOfMonth == null) {
      final String key = getListenerMapKey(year, month);
      final ArrayList<OnGetMonthScheduleListener> listeners = listenersByKey.get(key);
      CustomThread thread = threadsByKey.get(key);
      // A load counts as joinable only after its run has created the listener list in stage 1 and
      // its thread is still registered.
      boolean isActiveThreadAvailable = (listeners != null && thread != null);
      if (isActiveThreadAvailable) {
        // This is the same list object the load reads in stage 8, so the added listener is
        // answered there.
        listeners.add(listener);
        listenersByKey.remove(key);
        listenersByKey.put(key, listeners);
        // With the thread gone from the map, that load's later checkpoints read null, so doKill
        // returns false and sleepThread returns at once: it runs on without pausing.
        threadsByKey.remove(key);
      } else {
        startNewThread(new CustomThread(new Runnable() {
          
          // The synchronized modifier locks this anonymous Runnable, not the factory; the factory
          // fields are guarded by the explicit blocks in stages 4 and 6.
          @Override
          public synchronized void run() {
            // 1
            CustomThread t = threadsByKey.get(key);
            if (t != null) {
              t.setStartStatus(true);
            }

            // Until this list exists, a second get for the same key finds no list and cannot join
            // this load.
            ArrayList<OnGetMonthScheduleListener> listeners = listenersByKey
                .get(key);
            if (listeners != null) {
              listeners.add(listener);
            } else {
              listeners = new ArrayList<OnGetMonthScheduleListener>();
              listeners.add(listener);
              listenersByKey.put(key, listeners);
            }
            // Each stage ends with this checkpoint: a kill flag drops the key from all three maps
            // and hands the turn to the next prior load, otherwise the load waits while its sleep
            // flag is set.
            if (doKill(t, key)) {
              threadKeys.remove(key);
              threadsByKey.remove(key);
              listenersByKey.remove(key);
              startMostPriorThread();
              return;
            } else {
              // 500 ms is the timed wait per loop in sleepThread; the flag is re-checked after
              // each wait.
              sleepThread(t, 500);
            }
            
            // 2
            Calendar firstDate = DateUtil.createFirstDateOfCalendar(year, month, settings.getStartDayOfWeek());
            // The grid spans whole weeks, so a month shown in 5 week rows gives 35 days.
            int days = DateUtil.getCalendarWeekCount(year, month, settings.getStartDayOfWeek()) * 7;
            CustomThread t2 = threadsByKey.get(key);
            if (doKill(t2, key)) {
              threadKeys.remove(key);
              threadsByKey.remove(key);
              listenersByKey.remove(key);
              startMostPriorThread();
              return;
            } else {
              sleepThread(t2, 500);
            }
            
            // 3
            DateUtil.setToFirstOfDay(firstDate);
            // end is the exclusive end of the query window, firstDate plus days, e.g. 35 days
            // after midnight of the first cell.
            Calendar end = (Calendar) firstDate.clone();
            end.add(Calendar.DAY_OF_MONTH, days);
            // Working state of this load; stages 4 and 6 copy it into the instance fields read by
            // addHoliday, addItem and addDay while holding the factory lock.
            long loadFirstDateMillis = firstDate.getTimeInMillis();
            SparseArray<SparseArray<Schedule>> loadSchedules = new SparseArray<SparseArray<Schedule>>();
            CustomThread t3 = threadsByKey.get(key);
            if (doKill(t3, key)) {
              threadKeys.remove(key);
              threadsByKey.remove(key);
              listenersByKey.remove(key);
              startMostPriorThread();
              return;
            } else {
              sleepThread(t3, 500);
            }
            
            // 4
            synchronized (MonthSchedulesFactory.this) {
              firstDateMillis = loadFirstDateMillis;
              monthSchedules = loadSchedules;
              addHoliday(firstDate, days);
            }
            CustomThread t4 = threadsByKey.get(key);
            if (doKill(t4, key)) {
              threadKeys.remove(key);
              threadsByKey.remove(key);
              listenersByKey.remove(key);
              startMostPriorThread();
              return;
            } else {
              sleepThread(t4, 500);
            }
            // 5
            Schedule[] schedules = getAllSchedule(firstDate, end);
            CustomThread t5 = threadsByKey.get(key);
            if (doKill(t5, key)) {
              threadKeys.remove(key);
              threadsByKey.remove(key);
              listenersByKey.remove(key);
              startMostPriorThread();
              return;
            } else {
              sleepThread(t5, 500);
            }
            // 6
            synchronized (MonthSchedulesFactory.this) {
              // Set again because another load may have replaced the shared fields while stage 5
              // ran unlocked.
              firstDateMillis = loadFirstDateMillis;
              monthSchedules = loadSchedules;
              addItem(schedules, days);
            }
            CustomThread t6 = threadsByKey.get(key);
            if (doKill(t6, key)) {
              threadKeys.remove(key);
              threadsByKey.remove(key);
              listenersByKey.remove(key);
              startMostPriorThread();
              return;
            } else {
              sleepThread(t6, 500);
            }
            // 7
            // clearCache renames the loads it stops, and such a load may have read the schedules
            // before the change that cleared the cache: a new load answers its listeners instead.
            if (!key.equals(Thread.currentThread().getName())) {
              get(year, month, null);
              return;
            }
            // Cached before listeners run, so a listener that calls get for the same month is
            // answered from the cache.
            MonthScheduleCache.set(year, month, loadSchedules);
            CustomThread t7 = threadsByKey.get(key);
            if (doKill(t7, key)) {
              threadKeys.remove(key);
              threadsByKey.remove(key);
              listenersByKey.remove(key);
              startMostPriorThread();
              return;
            } else {
              sleepThread(t7, 500);
            }
            // 8
            ArrayList<OnGetMonthScheduleListener> listeners2 = listenersByKey
                .get(key);
            if (listeners2 != null) {
              for (int i = 0; i < listeners2.size(); i++) {
                // Listeners run on this load thread, not on the thread that called get.
                OnGetMonthScheduleListener listener = listeners2.get(i);
                if (listener != null) {
                    listener.onLoadFinish(loadSchedules);
                }
              }
            }
            listenersByKey.remove(key);
            
            // 9
            String latestKey = getListenerMapKey(year, month);
            if (threadsByKey.containsKey(latestKey)) {
              threadsByKey.remove(key);
              threadKeys.remove(key);
            }

            // 10
            startMostPriorThread();
          }
          
        }), key);
      }
    } else if (listener != null) {
      listener.onLoadFinish(schedulesOfMonth);
      String latestKey = getListenerMapKey(year, month);
      if (threadsByKey.containsKey(latestKey)) {
        threadsByKey.remove(latestKey);
        threadKeys.remove(latestKey);
      }
    }
  }

  /**
   * スレッド生成
   * 
   * @param t
   * @param key
   */
  private static boolean startNewThread(CustomThread t, String key) {
    if (t == null) {
      return false;
    }
    t.setName(key);
    t.start();
    if (isActiveThreadAvailable()) {
      t.setSleepFlag(true);
    }
    if (threadsByKey != null) {
      threadsByKey.put(key, t);
    }
    if (threadKeys != null) {
      threadKeys.add(key);
    }
    return true;
  }

  /**
   * True when any registered load has its running status set; sleepThread clears that status while
   * a load waits, so paused loads do not count.
   */
  private static boolean isActiveThreadAvailable() {
    if (threadsByKey == null || threadKeys == null) {
      return false;
    }
    for (int i = 0; i < threadKeys.size(); i++) {
      String k = threadKeys.get(i);
      CustomThread t = threadsByKey.get(k);
      if (t != null && t.isRunning()) {
        return true;
      }
    }
    return false;
  }

  /**
   * No notify is sent; the chosen load sees the cleared flag when its timed wait in sleepThread
   * ends, within one period.
   */
  private static boolean startMostPriorThread() {
    CustomThread t = getMostPriorThread();
    if (t != null) {
      t.setSleepFlag(false);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Order of choice: the month in currentYear/currentMonth, then the next month, then the previous
   * month, then the most recently added key that still has a thread.
   */
  private static CustomThread getMostPriorThread() {
    if (threadsByKey == null || threadKeys == null || threadsByKey.isEmpty()
        || threadKeys.isEmpty()) {
      return null;
    }
    if (currentMonth >= 0 && currentYear >= 0) {
      // 現在の表示月
      String key = getListenerMapKey(currentYear, currentMonth);
      CustomThread t1 = threadsByKey.get(key);
      if (t1 != null) {
        return t1;
      }
      // 次の月
      String nextKey = getListenerMapKey(currentYear, currentMonth+1);
      CustomThread t2 = threadsByKey.get(nextKey);
      if (t2 != null) {
        return t2;
      }
      // 前の月
      String befKey = getListenerMapKey(currentYear, currentMonth-1);
      CustomThread t3= threadsByKey.get(befKey);
      if (t3 != null) {
        return t3;
      }
      // 最後の月
      for (int i = threadKeys.size() - 1; i >= 0; i--) {
        String k = threadKeys.get(i);
        CustomThread t = threadsByKey.get(k);
        if (t != null) {
          return t;
        }
      }
      return null;
    } else {
      // 最後の月
      for (int i = threadKeys.size() - 1; i >= 0; i--) {
        // Other threads remove keys from the copy-on-write list between size() and get(i), so the
        // index can run past the end.
        try {
          String k = threadKeys.get(i);
          CustomThread t = threadsByKey.get(k);
          if (t != null) {
            return t;
          }
        } catch (IndexOutOfBoundsException e) {
          e.printStackTrace();
        }
      }
      return null;
    }
  }

  /**
   * Holds t's monitor while looping. On the first pass it lets startMostPriorThread clear the flag
   * of the prior load, which may be this one. Sleep status is set and running status cleared while
   * waiting, so isActiveThreadAvailable skips this load, and both are restored on exit. An
   * interrupt is printed and the loop goes on.
   */
  private void sleepThread(CustomThread t, long period) {
    if (t == null) {
      return;
    }
    boolean firstSleep = true;
    synchronized (t) {
      while (t != null && t.isSleepNeeded()) {
        if (firstSleep) {
          startMostPriorThread();
          firstSleep = false;
        }
        t.setSleepStatus(true);
        t.setRunningStatus(false);
        try {
          t.wait(period);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      t.setSleepStatus(false);
      t.setRunningStatus(true);
    }
  }

  /**
   * Reads the kill flag under t's lock; a null thread, one no longer registered for the key, is
   * never stopped by its checkpoints.
   */
  private boolean doKill(CustomThread t, String key) {
    if (t == null) {
      return false;
    }
    boolean isKill = false;
    synchronized (t) {
      if (t != null) {
        if (t.isKillNeeded()) {
          isKill = true;
        } else {
          isKill = false;
        }
      }
    }
    return isKill;
  }

  /**
   * Keeps the month given and its two neighbours, with neighbours paused through the sleep flag.
   * Every other load leaves threadKeys and gets the kill flag with sleep cleared, so it wakes and
   * stops at its next checkpoint. Killed loads stay in threadsByKey until that checkpoint removes
   * them. month + 1 and month - 1 wrap across years through getListenerMapKey.
   */
  public static void waitUnneedThread(int year, int month) {
    if (threadKeys == null) {
      return;
    }
    String key = getListenerMapKey(year, month);
    String nextKey = getListenerMapKey(year, month + 1);
    String prevKey = getListenerMapKey(year, month - 1);

    for (int i = 0; i < threadKeys.size(); i++) {
      String k = threadKeys.get(i);
      if (k != null) {
        if (k.equals(key)) {
          CustomThread t = threadsByKey.get(k);
          if (t != null) {
            synchronized (t) {
              t.setKillFlag(false);
              threadsByKey.remove(k);
              // Puts back the same thread object under the same key.
              threadsByKey.put(k, t);
            }
          }
        } else if (k.equals(prevKey) || k.equals(nextKey)) {
          CustomThread t = threadsByKey.get(k);
          if (t != null) {
            synchronized (t) {
              t.setSleepFlag(true);
              t.setKillFlag(false);
              threadsByKey.remove(k);
              threadsByKey.put(k, t);
            }
          }
        } else {
          CustomThread t = threadsByKey.get(k);
          if (t != null) {
            threadKeys.remove(i);
            // 削除した分だけインデックスを戻す
            i--;
            synchronized (t) {
              t.setSleepFlag(false);
              t.setKillFlag(true);
              threadsByKey.remove(k);
              threadsByKey.put(k, t);
            }
          }
        }
      }
    }
  }

  /**
   * Runs every step on the caller's thread and writes the result to MonthScheduleCache, so later
   * calls for the month are answered from the cache.
   */
  public SparseArray<SparseArray<Schedule>> get(int year, int month) {
    SparseArray<SparseArray<Schedule>> schedulesOfMonth = MonthScheduleCache
        .get(year, month);
    if (schedulesOfMonth == null) {
      Calendar firstDate = DateUtil.createFirstDateOfCalendar(year, month, settings.getStartDayOfWeek());
      int days = DateUtil.getCalendarWeekCount(year, month, settings.getStartDayOfWeek()) * 7;
  
      schedulesOfMonth = get(firstDate, days);
      MonthScheduleCache.set(year, month, schedulesOfMonth);
    }
    return schedulesOfMonth;
  }

  public void getDailySchedule(int year, int month, final int day,
      final int startDayOfWeek, final OnGetDailyScheduleListener listener) {
    final SparseArray<SparseArray<Schedule>> schedulesOfMonth = MonthScheduleCache
        .get(year, month);
    if (schedulesOfMonth != null) {
      Calendar targetDate = Calendar.getInstance();
      // Calendar months are 0-based while month here is 1-based.
      targetDate.set(year, month - 1, day);
      Calendar firstDate = DateUtil.createFirstDateOfCalendar(year, month,
          startDayOfWeek);

      // The day offset inside the grid, e.g. when the grid starts 3 days before the 1st, day 1 has
      // offset 3.
      int dateDiff = DateUtil.getDateDiff(firstDate.getTimeInMillis(),
          targetDate.getTimeInMillis());

      SparseArray<Schedule> schedulesOfDay = schedulesOfMonth.get(dateDiff);
      // The listener receives null when no entry exists for that offset.
      listener.onLoadFinish(schedulesOfDay);
    } else {
      get(year, month, new OnGetMonthScheduleListener() {
        @Override
        public void onLoadFinish(SparseArray<SparseArray<Schedule>> result) {
          Calendar targetDate = Calendar.getInstance();
          targetDate.set(year, month - 1, day);
          Calendar firstDate = DateUtil.createFirstDateOfCalendar(year, month,
              startDayOfWeek);

          int dateDiff = DateUtil.getDateDiff(firstDate.getTimeInMillis(),
              targetDate.getTimeInMillis());

          SparseArray<Schedule> schedulesOfDay = result.get(dateDiff);
          listener.onLoadFinish(schedulesOfDay);
        }
      });
    }
  }

  /**
   * Blocks the caller while the month is built on a cache miss.
   */
  public SparseArray<Schedule> getDailySchedule(int year, int month, int day,
      int startDayOfWeek) {
    SparseArray<SparseArray<Schedule>> schedulesOfMonth = get(year, month);
    Calendar targetDate = Calendar.getInstance();
    targetDate.set(year, month - 1, day);
    Calendar firstDate = DateUtil.createFirstDateOfCalendar(year, month,
        startDayOfWeek);

    int dateDiff = DateUtil.getDateDiff(firstDate.getTimeInMillis(),
        targetDate.getTimeInMillis());

    SparseArray<Schedule> schedulesOfDay = schedulesOfMonth.get(dateDiff);
    return schedulesOfDay;
  }

  /**
   * Empties the three caches, then flags each registered load to wake and stop at its next
   * checkpoint. Each load is renamed so stage 7 of a load still running does not fill the cache.
   * listenersByKey is left as is.
   */
  public static void clearCache() {
    MonthScheduleCache.clear();
    MonthScheduleLayerCache.clear();
    MonthDateCellLayerCache.clear();
    if (threadsByKey != null && threadKeys != null) {
      for (int i = 0; i < threadKeys.size(); i++) {
        String k = threadKeys.get(i);
        if (k != null) {
          CustomThread t = threadsByKey.get(k);
          if (t != null) {
            t.setSleepFlag(false);
            t.setKillFlag(true);
            // The "old" prefix keeps the thread name from matching a key of a new load for the
            // same month, and tells the load that it was stopped before it fills the cache.
            t.setName("old" + k);
            threadsByKey.remove(k);
          }
          threadKeys.remove(k);
          // 削除した分だけインデックスを戻す
          i--;
        }
      }
    }
    if (threadsByKey != null) {
      // Both maps are emptied, so a following get starts a new load for any month.
      threadsByKey.clear();
    }
    if (threadKeys != null) {
      threadKeys.clear();
    }
  }
  
  /**
   * Clears everything when period is at most MonthScheduleCache.getAvailablePeriodMinutes(); a
   * larger period leaves the caches as they are.
   */
  public static void clearExpiredCache(int period) {
    if (period <= MonthScheduleCache.getAvailablePeriodMinutes()) {
      clearCache();
    }
  }

  /**
   * Same steps as a background load, but it writes the instance fields directly. Holidays go first
   * so they hold slot 0 before addItem places the other schedules.
   */
  private SparseArray<SparseArray<Schedule>> get(Calendar firstDate, int days) {
    DateUtil.setToFirstOfDay(firstDate);
    Calendar end = (Calendar) firstDate.clone();
    end.add(Calendar.DAY_OF_MONTH, days);
    firstDateMillis = firstDate.getTimeInMillis();
    monthSchedules = new SparseArray<SparseArray<Schedule>>();

    addHoliday(firstDate, days);

    Schedule[] schedules = getAllSchedule(firstDate, end);
    addItem(schedules, days);

    return monthSchedules;
  }
  
  /**
   * ローカルDBとGoogleカレンダーから取得した予定情報を合成配列にして返す
   * @param startDate
   * @param endDate
   * @return
   */
  private Schedule[] getAllSchedule(Calendar startDate, Calendar endDate) {
    Schedule[] localArray = localFactory.get(startDate.getTimeInMillis(), endDate.getTimeInMillis());
    Schedule[] googleArray = googleFactory.get(startDate.getTimeInMillis(), endDate.getTimeInMillis());
    // Local and Google results are merged by ScheduleUtils into one array for addItem.
    Schedule[] all = ScheduleUtils.mergeScheduleArray(localArray, googleArray);
    return all;
  }

  private void addHoliday(Calendar firstDate, int days) {
    int holidayType = settings.load("schedule_holiday_show_type", 0);
    if (holidayType == 1) {
      // 祝日を表示しない設定の場合は祝日名をクリアして終了
      holidayNames.clear();
      return;
    }
    // Walks the grid one day at a time; i is the day offset used as the key in monthSchedules and
    // holidayNames.
    Calendar target = (Calendar) firstDate.clone();
    for (int i = 0; i < days; i++) {
      if (settings.isHoliday(target.getTimeInMillis())) {
        String holidayName = settings.getHolidayName(target.getTimeInMillis());
        Schedule holiday = new Schedule(context);
        holiday.setSubject(holidayName);
        holiday.setAllDayFlag(true);
        holiday.setStartDatetime(target.getTimeInMillis());
        // A holiday spans 86,400,000 ms, 24 hours from the day's start.
        holiday.setEndDatetime(target.getTimeInMillis() + 86400000L);
        holiday.setColor(Defines.colorDeepPink);
        // Slot 0 is written directly and replaces anything already there.
        addDay(i, 0, holiday);
        holidayNames.put(i, holidayName);
      }
      target.add(Calendar.DAY_OF_MONTH, 1);
    }
  }

  /**
   * First slot holding no schedule, counted from 0. E.g. with slots 0 and 1 filled, the result is
   * 2. Null placeholders from putNullInEmptyIndex count as free.
   */
  private int getMinScheduleIndexOfEmpty(int targetDateIndex) {
    SparseArray<Schedule> schedules = monthSchedules.get(targetDateIndex);
    if (schedules == null) {
      return 0;
    }
    int minIndex = 0;
    for (; schedules.get(minIndex) != null; minIndex++) {
    }
    return minIndex;
  }

  /**
   * Scans from start but is bounded by the number of stored entries, placeholders included. E.g.
   * start 0 with slots 0 and 1 filled and size 2 gives 2, while a free slot 0 gives 0. The result
   * is never below start.
   */
  private int getMinScheduleIndexOfEmpty(int targetDateIndex, int start) {
    SparseArray<Schedule> schedules = monthSchedules.get(targetDateIndex);
    if (schedules == null) {
      return start;
    }
    int minIndex = start;
    for (int index = start; index < schedules.size(); index++) {
      if (schedules.get(minIndex) == null) {
        break;
      }
      minIndex = index + 1;
    }
    return minIndex;
  }

  /**
   * Skips null schedules and those ending before the grid starts.
   */
  private void addItem(Schedule[] schedules, int days) {
    if (schedules == null) {
      return;
    }
    String title;
    for (int i = 0; i < schedules.length; i++) {
      Schedule schedule = schedules[i];
      if (schedule == null || schedule.getEndDatetime() < firstDateMillis) {
        continue;
      }
      // A schedule starting before the grid gets offset -1 so the placement code treats it as
      // carried over.
      int dateIndex = DateUtil.getDateDiff(firstDateMillis, schedule.getStartDatetime());
      if (schedule.getStartDatetime() < firstDateMillis) {
        dateIndex = -1;
      }
      if (!schedule.isMultiDays()) {
        if (schedule.isAllDay()) {
          title = schedule.getSubject();
          // A single-day all-day schedule named like the holiday of its day is skipped, since
          // addHoliday already placed it; holidayNames.get(-1) returns null.
          if (title != null && title.equals(holidayNames.get(dateIndex))) {
            continue;
          }
        }
        addDay(dateIndex, schedule);
      } else {
        addMultiDays(dateIndex, schedule, days);
      }
    }
  }

  /**
   * Places a single-day schedule in the first free slot of its day and returns that slot, or -1
   * when nothing is placed.
   */
  private int addDay(int dateIndex, Schedule schedule) {
    if (schedule == null) return -1;
    int scheduleDuration;
    int duration = DateUtil.getDateDiff(schedule.getStartDatetime(), schedule.getEndDatetime());
    if (schedule.isAllDay()) {
      // An all-day schedule counts the plain day difference, a timed one adds 1, e.g. a timed
      // schedule starting and ending on one day gives 0 + 1 = 1.
      scheduleDuration = duration;
    } else {
      scheduleDuration = duration + 1;
    }
    
    // With dateIndex -1, a duration of 1 gives -1 + 1 = 0, which is not below zero, so the check
    // passes.
    if (dateIndex < 0 && (dateIndex + scheduleDuration) < 0) {
      // 先月以前のスケジュールは配置無し
      return -1;
    }

    int minDateIndexOfEmpty = getMinScheduleIndexOfEmpty(dateIndex);

    SparseArray<Schedule> schedules = monthSchedules.get(dateIndex);
    if (schedules == null) {
      monthSchedules.put(dateIndex, new SparseArray<Schedule>());
      schedules = monthSchedules.get(dateIndex);
    }
    try {
      schedules.put(minDateIndexOfEmpty, schedule);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    return minDateIndexOfEmpty;
  }

  /**
   * Writes the schedule into the given slot, replacing any schedule there; negative offsets and a
   * missing monthSchedules return -1.
   */
  private int addDay(int dateIndex, int index, Schedule schedule) {
    if (schedule == null) {
      return -1;
    }
    if (monthSchedules == null) {
      return -1;
    }
    if (dateIndex < 0) {
      // 先月以前のスケジュールは配置無し
      return -1;
    }

    SparseArray<Schedule> schedules = monthSchedules.get(dateIndex);
    if (schedules == null) {
      monthSchedules.put(dateIndex, new SparseArray<Schedule>());
      schedules = monthSchedules.get(dateIndex);
    }
    if (schedules != null) {
      schedules.put(index, schedule);
    } else {
      return -1;
    }
    return index;
  }

  /**
   * A multi-day schedule takes one slot on every grid day it covers so it can be drawn as one bar.
   */
  private void addMultiDays(int startDateIndex, Schedule schedule, int days) {
    if (schedule == null) {
      return;
    }
    Calendar firstDate = Calendar.getInstance();
    firstDate.setTimeInMillis(firstDateMillis);
    // Day count of the schedule, measured relative to the grid start.
    int duration = DateUtil.getScheduleDurationDay(schedule, firstDate);
    int index;

    if (startDateIndex >= 0) {
      // Picks a slot free on each of the duration days from the start day.
      index = getMultiDayScheduleIndex(schedule, startDateIndex, duration);
      int start = startDateIndex;

      addDay(start, index, schedule);
      putNullInEmptyIndex(start, index);

      for (int i = 1; i < duration; i++) {
        start++;

        // Days past the grid end, offset days or more, are not placed.
        if (start < days) {
          addDay(start, index, schedule);
          putNullInEmptyIndex(start, index);
        } else {
          break;
        }
      }
    } else {
      index = 0;
      if (duration <= 0) return;
      
      // Started before the grid: the highest slot found for any start day 0 to duration - 1 is
      // used, so the bar keeps one slot from day 0 on.
      for (int i=0; i<duration; i++) {
        int si = getMultiDayScheduleIndex(schedule, i, duration);
        if (si > index) {
          index = si; 
        }
      }
      
      for (int i = 0; i < duration; i++) {
        if (i >= days) {
          break;
        } else {
          addDay(i, index, schedule);
          putNullInEmptyIndex(i, index);
        }
      }
    }
  }

  /**
   * Stores explicit nulls in the free slots below index. get still returns null for them, but they
   * raise the day's size(), which bounds the scan in getMinScheduleIndexOfEmpty(int, int).
   */
  private void putNullInEmptyIndex(int startDateIndex, int index) {
    SparseArray<Schedule> schedules = monthSchedules.get(startDateIndex);
    if (schedules == null) {
      monthSchedules.put(startDateIndex, new SparseArray<Schedule>());
      schedules = monthSchedules.get(startDateIndex);
    }
    for (int i = 0; i < index; i++) {
      if (schedules.get(i) == null) {
        schedules.put(i, null);
      }
    }
  }

  /**
   * Starts with the first free slot of the first day and checks the following days for that slot.
   * When a day has it taken, the scan restarts from the first day with the higher slot, so the
   * slot only grows until it is free on all target days.
   */
  private int getMultiDayScheduleIndex(Schedule schedule, int startDateIndex, int target) {
    int start = startDateIndex;
    int index = getMinScheduleIndexOfEmpty(startDateIndex);

    for (int i = 1; i <= target; i++) {
      int minIndex = getMinScheduleIndexOfEmpty(start, index);
      if (minIndex <= index) {
        start++;
        index = minIndex;
      } else {
        // MUST: 最初からやり直し
        i = 0;
        index = minIndex;
        start = startDateIndex;
      }
    }
    return index;
  }

  /**
   * Queries Google directly for the same grid window, without the cache; returns 0 when the
   * factory gives null.
   */
  public int getGoogleSchedulesNum(int year, int month) {
    Calendar firstDate = DateUtil.createFirstDateOfCalendar(year, month, settings.getStartDayOfWeek());
    int days = DateUtil.getCalendarWeekCount(year, month, settings.getStartDayOfWeek()) * 7;

    DateUtil.setToFirstOfDay(firstDate);
    Calendar end = (Calendar) firstDate.clone();
    end.add(Calendar.DAY_OF_MONTH, days);
    Schedule[] gSchedules = googleFactory.get(firstDate.getTimeInMillis(), end.getTimeInMillis());
    int num = 0;
    if (gSchedules != null) {
        num += gSchedules.length;
    }
    return num;
  }

  /**
   * Called on the load thread after a background load, or on the caller's thread when the month is
   * cached.
   */
  public interface OnGetMonthScheduleListener extends EventListener {
    public void onLoadFinish(SparseArray<SparseArray<Schedule>> monthSchedules);
  }

  public interface OnGetDailyScheduleListener extends EventListener {
    public void onLoadFinish(SparseArray<Schedule> dailySchedules);
  }

  /**
   * Wraps a month that is one step out of range: month 13 of year y gives "y+1/1", month 0 gives
   * "y-1/12". Any month 0 or below maps to December of the previous year.
   */
  private static String getListenerMapKey(int year, int month) {
    int keyMonth;
    int keyYear;
    if (month <= 0) {
      keyMonth = 12;
      keyYear = year-1;
    } else if (month > 12){
      keyMonth = 1;
      keyYear = year+1;
    } else {
      keyMonth=month;
      keyYear=year;
    }

    return keyYear + "/" + keyMonth;
  }

}
