/*
 * Static cache of per-month schedule grids, keyed by months since January 1970 like the layer
 * caches. positionOrder drives eviction of the oldest month once twelve keys exist, and a
 * timestamp of the last clear lets callers judge the cache's age in minutes.
 */
package com.privinex.coletto.schedule.factory;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.privinex.coletto.schedule.Schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MonthScheduleCache {
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, SparseArray<SparseArray<Schedule>>> schedulesByPosition = new HashMap<Integer, SparseArray<SparseArray<Schedule>>>();
	private static ArrayList<Integer> positionOrder = new ArrayList<Integer>();
	private static long lastClearTimeMillis = 0;

	static SparseArray<SparseArray<Schedule>> get(int year, int month) {
		if (schedulesByPosition == null) {
			clear();
			return null;
		}
		int position = getPositionByYearMonth(year, month);
		int size = 0;
		if (schedulesByPosition != null) {
			size = schedulesByPosition.size();
		} else {
			return null;
		}
		// Same lookup rule as the layer caches: a value comes back only when the position is at
		// least the map size.
		if (position >= size) {
			try {
				return schedulesByPosition.get(position);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	static int getPositionByYearMonth(int year, int month) {
		return (12 * (year - 1970)) + month - 1;
	}
	
	/**
	 * Setting a month again neither removes its old key nor dedupes positionOrder, so the same
	 * position can appear in the list more than once.
	 */
	static void set(int year, int month, SparseArray<SparseArray<Schedule>> schedules) {
		if (schedulesByPosition == null) {
			clear();
		}
		if (schedulesByPosition != null) {
			schedulesByPosition.put(getPositionByYearMonth(year, month), schedules);
			if (positionOrder == null) {
				positionOrder = new ArrayList<Integer>();
			}
			positionOrder.add(getPositionByYearMonth(year, month));

			// Drop the oldest entry once 12 months are cached.
			if ((schedulesByPosition != null)&&(positionOrder != null)){
				// The evicted month keeps its key with a null value, so the map size stays at
				// twelve or more.
				if (schedulesByPosition.size() >= 12) {
					int index = positionOrder.size() - 12;
					if (!((index < 0) || (index >= schedulesByPosition.size())
						|| (index >= positionOrder.size()))) {
						int position = positionOrder.get(index);
						schedulesByPosition.put(position, null);
						positionOrder.remove(index);
					}
				}
			}
		}

	}
	
	@SuppressLint("UseSparseArrays")
	public static void clear(){
		schedulesByPosition = null;
		schedulesByPosition = new HashMap<Integer, SparseArray<SparseArray<Schedule>>>();
		// This stamp is what getAvailablePeriodMinutes measures from.
		lastClearTimeMillis = Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * With no stamp yet, it records the current time and returns 0. Later calls return whole
	 * minutes since the stamp, e.g. 150000 ms elapsed gives 2.
	 */
	public static int getAvailablePeriodMinutes() {
		if (lastClearTimeMillis == 0) {
			lastClearTimeMillis = Calendar.getInstance().getTimeInMillis();
			return 0;
		} else {
			long current = Calendar.getInstance().getTimeInMillis();
			long max = 1000 * 60; // (1 * 60 * 1000)
			return (int)((current - lastClearTimeMillis) / max);
		}
	}
	
}
