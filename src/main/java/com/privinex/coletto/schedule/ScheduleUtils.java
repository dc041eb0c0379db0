/*
 * Merges and sorts schedule arrays by a rank of multi-day, then all-day, then timed, and then by
 * start time. mergeScheduleArray copies both arrays into a new one and sorts it ascending. When
 * either argument is null it returns the other argument itself, unsorted. sortDescStartTime sorts
 * the given array in place in the reverse order. Exceptions from sorting are printed and not
 * rethrown.
 */
package com.privinex.coletto.schedule;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 予定に関連するユーティリティクラス
 */
public class ScheduleUtils {

	/**
	 * schedule配列をマージ→startDateTimeにてソート
	 */
	public static Schedule[] mergeScheduleArray(final Schedule[] schedulesArray, final Schedule[] addedArray){
		Schedule[] result = null;
		if (schedulesArray != null && addedArray != null) {
			// The inputs are never modified; only this new combined array is sorted.
			result = new Schedule[schedulesArray.length + addedArray.length];
			System.arraycopy(schedulesArray, 0, result, 0, schedulesArray.length);
			System.arraycopy(addedArray, 0, result, schedulesArray.length, addedArray.length);
			// 複数日>終日>時間指定 の順にstartTimeの昇順でソート
			try {
				Arrays.sort(result, new ScheduleComparatorAscStartTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(schedulesArray == null && addedArray == null){
			result = null;
		}else if(schedulesArray == null && addedArray != null){
			// The same reference is returned without sorting, so the caller gets the input's
			// original order.
			result = addedArray;
		}else{
			//schedulesArray!=null && addedArray == null
			result = schedulesArray;
		}

		return result;
	}

	public static Schedule[] sortDescStartTime(final Schedule[] schedulesArray){
		try {
			// A null array makes Arrays.sort throw NullPointerException, which the catch below
			// swallows, so null is returned.
			Arrays.sort(schedulesArray, new ScheduleComparatorDescStartTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schedulesArray;
	}

	private static class ScheduleComparatorDescStartTime implements Comparator<Schedule> {
		@Override
		public int compare(Schedule s1, Schedule s2) {
			// Each schedule gets a rank: 1 for multi-day, 2 for all-day, 3 for timed; isMultiDays
			// wins when both flags are set.
			int result = 1;
			int s1Type = 3; // 時間指定
			int s2Type = 3; // 時間指定

			if(s1.isMultiDays()){
				s1Type = 1;
			}else if (s1.isAllDay()) {
				s1Type = 2;
			}

			if(s2.isMultiDays()){
				s2Type = 1;
			}else if (s2.isAllDay()) {
				s2Type = 2;
			}

			//タイプが違う場合には、タイプで決める
			if(s1Type != s2Type){
				if(s1Type < s2Type){
					// A lower rank sorts later, so timed schedules come first. Example: s1
					// multi-day (1) against s2 timed (3) gives 1, placing s1 after s2.
					result = 1;
				}else if(s1Type > s2Type){
					result = -1;
				}
				return result;//タイプが違えば、ここでreturn
			}

			//タイプが同じ場合、startTimeで決める
			//降順にするので、比較の値を入れ替える
			final long timeDiff = -(s1.getStartDatetime() - s2.getStartDatetime());
			if(timeDiff > 0){
				result = 1;
			}else if(timeDiff == 0){
				result = 0;
			}else{
				result = -1;
			}

			return result;
		}
	}

	/**
	 * 複数日>終日>時間指定 の順にstartDatetimeの昇順ソートするComparator
	 *
	 */
	private static class ScheduleComparatorAscStartTime implements Comparator<Schedule> {
		@Override
		public int compare(Schedule s1, Schedule s2) {
			int result = 1;
			int s1Type = 3; // 時間指定
			int s2Type = 3; // 時間指定

			if (s1.isMultiDays()) {
				s1Type = 1;
			} else if (s1.isAllDay()) {
				s1Type = 2;
			}

			if (s2.isMultiDays()) {
				s2Type = 1;
			} else if (s2.isAllDay()) {
				s2Type = 2;
			}

			// タイプが違う場合には、タイプで決める
			if (s1Type != s2Type) {
				if (s1Type < s2Type) {
					// A lower rank sorts first, so multi-day schedules lead, then all-day, then
					// timed.
					result = -1;
				} else if (s1Type > s2Type) {
					result = 1;
				}
				return result;// タイプが違えば、ここでreturn
			}

			// タイプが同じ場合、startTimeで決める
			final long timeDiff = s1.getStartDatetime() - s2.getStartDatetime();
			if (timeDiff > 0) {
				result = 1;
			} else if (timeDiff == 0) {
				result = 0;
			} else {
				result = -1;
			}

			return result;
		}
	}

}
