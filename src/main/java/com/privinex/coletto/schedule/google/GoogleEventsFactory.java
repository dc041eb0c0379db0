/*
 * Builds the schedules to show for a time window from the event rows that GoogleEventsDao returns.
 * Each row is converted into a Schedule, and events that SyncUtil reports as deleted are dropped
 * and trigger a sync request. Non-repeating events pass through unchanged. Each repeating event is
 * replaced by child copies that keep the parent's duration and are placed on every date its rule
 * yields inside the window. The context given to the constructor is shared by the converter, the
 * sync checks and each GoogleRRule.
 */
package com.privinex.coletto.schedule.google;

import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.SyncUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class GoogleEventsFactory implements Cloneable {
	private Context context;
	private GoogleEventsDao eventsDao;

	public GoogleEventsFactory(Context pContext) {
		context = pContext;
		eventsDao = new GoogleEventsDao(context);
	}

	/**
	 * Can return null: getInstantiatedSchedules turns a null or empty array into null, so "no
	 * events" reaches callers as null rather than an empty array.
	 */
	public Schedule[] get(long pStartMSec, long pEndMSec){
		Cursor eventsCursor = eventsDao.getEventsByDate(pStartMSec, pEndMSec)	;
		Schedule[] schedules = cursor2Schedules(eventsCursor);
		schedules = getInstantiatedSchedules(schedules, pStartMSec, pEndMSec);
		return schedules;
	}

	/**
	 * Returns null only for a null cursor; otherwise it returns an array, possibly of length 0,
	 * and the cursor is always closed before returning.
	 */
	private Schedule[] cursor2Schedules(Cursor pCursor) {
		if(pCursor == null) return null;

		Schedule[] schedules = null;
		ArrayList<Schedule> tmpSchedules = null;

		try {
			final int COUNT = pCursor.getCount();
			tmpSchedules = new ArrayList<Schedule>();
			for(int i = 0; i < COUNT; i++){
				// Each pass advances one row from the cursor's starting position, so a fresh
				// cursor is read from row 0 through COUNT-1.
				pCursor.moveToNext();
				Schedule schedule = GoogleEventsConverter.covertEventCursor2Schedule(context, pCursor);
				if(schedule != null){
					// 一覧には表示しないが、SyncAdapter経由でのみアクセスされるデータは、同期時にDBから削除する。
					if(SyncUtil.isDesignatedEventDeleted(context, schedule.getEventId())){
						// requestSync is called once per deleted row, so several deleted rows in
						// one window cause several requests.
						SyncUtil.requestSync(context);
					} else {
						tmpSchedules.add(schedule);
					}
				}
			}

		} catch (Throwable t) {
			throw t;
		} finally {
			// Closing in finally releases the cursor even when conversion throws, and the rethrow
			// above still passes the failure up.
			if(pCursor != null && pCursor.isClosed() == false){
				pCursor.close();
			}

			try {
				if(tmpSchedules != null && tmpSchedules.size() > 0){
					schedules = new Schedule[tmpSchedules.size()];
					for(int i = 0; i < tmpSchedules.size(); i++){
						schedules[i] = tmpSchedules.get(i);
					}
				}
			} catch (Throwable t) { }
		}

        // When every row was filtered out or null, an empty array is returned, which keeps it
        // distinct from the null returned for a null cursor.
        if(tmpSchedules != null && tmpSchedules.size() > 0){
            schedules = new Schedule[tmpSchedules.size()];
			for(int i = 0; i < tmpSchedules.size(); i++){
				schedules[i] = tmpSchedules.get(i);
            }
        }else{
            schedules = new Schedule[0];
        }

		return schedules;
	}

	/**
	 * Repeating parents are not added themselves, only their generated children, and parent order
	 * is kept in the result. It returns null when the input is null or empty or when no schedule
	 * results.
	 */
	public Schedule[] getInstantiatedSchedules(Schedule[] pParentSchedules, long pStartMSec, long pEndMSec){
		Schedule[] schedules = null;
		if(pParentSchedules != null && pParentSchedules.length > 0){
			ArrayList<Schedule> tmpSchedules = new ArrayList<Schedule>();
			for(Schedule s : pParentSchedules){
				if(s.isRepeat() == false){
					// 繰り返しなし
					tmpSchedules.add(s);
				} else {
					addRepeatScheduleInstances(s, tmpSchedules, pStartMSec, pEndMSec);
				}
			}
			if(tmpSchedules != null && tmpSchedules.size() > 0){
				schedules = new Schedule[tmpSchedules.size()];
				for(int i = 0; i < tmpSchedules.size(); i++){
					schedules[i] = tmpSchedules.get(i);
				}
			}
		}
		return schedules;
	}

	/**
	 * Appends to the caller's list rather than returning one. It also overwrites pSchedule's
	 * repeat type, end date and count with values parsed from its RRule, and sets its month
	 * duration to 0.
	 */
	public void addRepeatScheduleInstances(Schedule pSchedule, ArrayList<Schedule> pRepeatInstances, long pStartMSec, long pEndMSec){

		if (pSchedule.isRepeat() == false) {
			return;
		}

		Calendar startDate = Calendar.getInstance();
		startDate.setTimeInMillis(pStartMSec);
		Calendar endDate = Calendar.getInstance();
		endDate.setTimeInMillis(pEndMSec);

		long[] repeatParams = GoogleRRuleUtil.getRepeatInfo(pSchedule
				.getRRule());
		// getRepeatInfo packs the result as [0] repeat type, [1] repeat end date, [2] repeat
		// count; the converter reads it the same way.
		pSchedule.setRepeatType((int) repeatParams[0]);
		pSchedule.setRepeatEndDate(repeatParams[1]);
		pSchedule.setRepeatCount((int) repeatParams[2]);
		pSchedule.setRepeatDurationMonth(0);

		long baseStartMSec = pSchedule.getStartDatetime();

		// 親の予定の長さを取得。
		long durationMSec = pSchedule.getEndDatetime() - pSchedule.getStartDatetime();

		// The rule receives the parent's length, e.g. 10:00 to 11:30 gives 5,400,000 ms, and every
		// child's end time is its start plus this same duration.
		GoogleRRule rRule = new GoogleRRule(context, pSchedule.getEventId(), pSchedule.getSyncId(), pSchedule
				.getRRule(), pSchedule.getStartDatetime(), durationMSec,
				pEndMSec);

		// 今の期間で生成される繰り返しがあるかチェック
		if (rRule.isRepeatDuringPeriod(startDate, endDate)) {

			// 生成ループの開始日
			Calendar baseDate = Calendar.getInstance();
			baseDate.setTimeInMillis(pSchedule.getStartDatetime());
			// 開始日がさかのぼる必要あり
			if (pSchedule.getStartDatetime() < startDate.getTimeInMillis()) {
				// When the parent began before the window, the loop start keeps the parent's time
				// of day but moves to the window's first date, e.g. a 09:00 parent from January
				// with a window starting 1 March begins at 1 March 09:00.
				baseDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
				baseDate.set(Calendar.MONTH, startDate.get(Calendar.MONTH));
				baseDate.set(Calendar.DAY_OF_MONTH, startDate
						.get(Calendar.DAY_OF_MONTH));
			}

			// 開始時刻を0分0秒にする
			DateUtil.setToFirstOfDay(startDate);

			// For yearly and monthly rules, the rule itself lists the matching start times from
			// baseDate to endDate, and one child is made per entry.
			if (rRule.isFreqYearly()) {
				long[] dateBox = rRule.getShowScheduleDateMillis(baseDate,
						endDate);
				if (dateBox != null) {
					int itemSize = dateBox.length;
					for (int j = 0; j < itemSize; j++) {
						addChild(pSchedule, durationMSec, dateBox[j], pRepeatInstances);
					}
				}
			} else if (rRule.isFreqMonthly()) {
				long[] dateBox = rRule.getShowScheduleDateMillis(baseDate,
						endDate);
				if (dateBox != null) {
					int itemSize = dateBox.length;
					for (int j = 0; j < itemSize; j++) {
						addChild(pSchedule, durationMSec, dateBox[j], pRepeatInstances);
					}
				}
			} else {
				// For other frequencies, a parent starting inside the window is added once
				// directly. The day walk then restarts on the day after the parent's date;
				// otherwise the walk starts on the window's first day at midnight.
				if (pSchedule.getStartDatetime() >= startDate
						.getTimeInMillis()
						&& pSchedule.getStartDatetime() < endDate
								.getTimeInMillis()) {
					baseDate.setTimeInMillis(pSchedule.getStartDatetime());
					startDate.setTimeInMillis(baseStartMSec);
					DateUtil.setToFirstOfDay(startDate);
					addChild(pSchedule, durationMSec, baseDate.getTimeInMillis(), pRepeatInstances);
					startDate.add(Calendar.DATE, 1);
					baseDate.add(Calendar.DATE, 1);
				}
				int count = 0;
				// Each day is tested with doShow, and at most 100 days are examined. startDate is
				// the midnight day key being tested, while baseDate carries the parent's time of
				// day into each child.
				while (startDate.getTimeInMillis() <= pEndMSec && count < 100) {
					if (rRule.doShow(startDate)) {
						addChild(pSchedule, durationMSec, baseDate.getTimeInMillis(), pRepeatInstances);
					}
					startDate.add(Calendar.DATE, 1);
					baseDate.add(Calendar.DATE, 1);
					count++;
				}
			}
		}
	}

	/**
	 * A child is a clone of the parent with shifted start and end. If cloning fails, the stack
	 * trace is printed and that child is skipped.
	 */
	private void addChild(Schedule pParentSchedule, long pParentScheduleDuration, long pChildStartDateMSec, ArrayList<Schedule> pRepeatInstances) {
		try {
			Schedule child = (Schedule) pParentSchedule.clone();
			child.setStartDatetime(pChildStartDateMSec);
			child.setEndDatetime(pChildStartDateMSec + pParentScheduleDuration);
			pRepeatInstances.add(child);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
}
