/*
 * Keeps per-month LinearLayout arrays in a static map keyed by months since January 1970.
 * positionOrder records the order in which months were set, so the oldest can be dropped once
 * twelve keys exist.
 */
package com.privinex.coletto.schedule.factory;

import android.annotation.SuppressLint;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class MonthDateCellLayerCache {
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, LinearLayout[]> layersByPosition = new HashMap<Integer, LinearLayout[]>();
	private static ArrayList<Integer> positionOrder = new ArrayList<Integer>();

	/**
	 * Returns the stored value only when the position is at least the map's entry count;
	 * otherwise, and for months nulled by eviction, it returns null.
	 */
	public static LinearLayout[] get(int year, int month) {
		if (layersByPosition == null) {
			clear();
			return null;
		}
		int position = getPositionByYearMonth(year, month);
		int size = 0;
		if (layersByPosition != null) {
			size = layersByPosition.size();
		} else {
			return null;
		}
		if (position >= size) {
			try {
				return layersByPosition.get(position);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	static int getPositionByYearMonth(int year, int month) {
		// Month is 1-based: year 2024, month 3 gives 12*54 + 2 = 650.
		return (12 * (year - 1970)) + month - 1;
	}
	
	public static void set(int year, int month, LinearLayout[] view) {
		if (layersByPosition == null) {
			clear();
		}
		if (layersByPosition != null) {
			int position = getPositionByYearMonth(year, month);
			if (layersByPosition.containsKey(position)) {
				layersByPosition.remove(position);
			}
			layersByPosition.put(position, view);
			if (positionOrder == null) {
				positionOrder = new ArrayList<Integer>();
			}
			if (positionOrder.contains(position)) {
				int index = positionOrder.indexOf(position);
				if (index != -1) {
					positionOrder.remove(index);
				}
			}
			positionOrder.add(position);

			// Drop the oldest entry once 12 months are cached.
			if ((layersByPosition != null)&&(positionOrder != null)){
				// Eviction nulls the value but keeps the key, so the map size never drops; after
				// twelve distinct months, for example, the first one is nulled and eleven views
				// remain.
				if (layersByPosition.size() >= 12) {
					int index = positionOrder.size() - 12;
					if (!((index < 0) || (index >= layersByPosition.size())
						|| (index >= positionOrder.size()))) {
						int oldPosition = positionOrder.get(index);
						layersByPosition.put(oldPosition, null);
						positionOrder.remove(index);
					}
				}
			}
		}

	}
	
	@SuppressLint("UseSparseArrays")
	public static void clear(){
		layersByPosition = null;
		layersByPosition = new HashMap<Integer, LinearLayout[]>();
	}
	
}
