/*
 * Keeps two time-based limits backed by Unix seconds stored in preferences. requestSync asks the
 * calendar content provider for an expedited manual sync. The first request in a process always
 * syncs; later ones sync only when more than 30 seconds have passed since the stored last request.
 * A static list remembers deleted event ids, so isDesignatedEventDeleted reports them until more
 * than 30 minutes pass after the latest deletion. When an id is added after a gap of more than 10
 * minutes, the list is cleared first.
 */
package com.privinex.coletto.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.schedule.google.GoogleCalendarsDao;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 同期リクエストの制限と削除済み予定のキャッシュを扱うユーティリティクラス
 *
 */
public class SyncUtil {
	/**
	 * Holds only in memory, so the list is empty again after a process restart.
	 */
	private static ArrayList<Long> deletedEventIds = new ArrayList<Long>();

	private static final long NEXT_SYNC_SEC = 30;
	private static final long NEXT_EVENT_DELETE_SYNC_SEC = 30 * 60;
	private static final String key_sync_last_delete_unix = "sync_last_delete_unix";
	private static final String key_sync_last_request_unix = "sync_last_request_unix";

	private static long lastUpdateMillis = 0L;
	
	private static long lastRequestMillis = 0L;

	private static final long noUpdateMarker = -1;

	public static void setLastDeleteScheduleCache(Context context, long eventId){
		if(deletedEventIds == null) deletedEventIds = new ArrayList<Long>();

		// 前回の削除から10分を超えている場合はキャッシュをクリアする
		if(getMinutesSinceLastUpdate(context.getApplicationContext(), key_sync_last_delete_unix) > 10){
			deletedEventIds.clear();
		}
		// The timestamp is refreshed on every add, so the expiry window counts from the latest
		// deletion, not the first.
		setLastUpdateUnix(context.getApplicationContext(), key_sync_last_delete_unix);

		deletedEventIds.add(eventId);
	}

	public static boolean isDesignatedEventDeleted(Context context, long eventId){
		if(deletedEventIds == null || deletedEventIds.isEmpty()) return false;

		// NEXT_EVENT_DELETE_SYNC_SEC/60 is 30, so after a gap of 31 whole minutes the list is
		// cleared and false is returned, even for an id that was listed.
		if(getMinutesSinceLastUpdate(context.getApplicationContext(), key_sync_last_delete_unix) > (NEXT_EVENT_DELETE_SYNC_SEC/60) ){
			deletedEventIds.clear();
		}else if(deletedEventIds.contains(eventId)){
			return true;
		}

		return false;
	}

	public static void requestSync(Context context){
		boolean sync = false;

		// lastRequestMillis is 0 only before the first request in this process, so that request
		// syncs without looking at the stored time.
		if(lastRequestMillis == 0L){
			// 初回リクエスト時はsync

			sync = true;
		}else{
			// Reloaded from preferences in seconds and scaled to milliseconds, so the stored value
			// replaces the one in memory.
			lastRequestMillis = new PrefUtil(context.getApplicationContext()).loadLong(key_sync_last_request_unix, 0L)*(long)1000;

			long nowTime = Calendar.getInstance().getTimeInMillis();
			// abs makes a clock set backwards count as elapsed time too; after integer division,
			// at least 31,000 ms must pass, so exactly 30 seconds does not sync.
			long diff = Math.abs( nowTime - lastRequestMillis );

			if(diff > 0L && ( diff/(long)1000 > NEXT_SYNC_SEC) ){
					sync = true;
			}
		}

		if(sync){
			Bundle extras = new Bundle();

			extras.putBoolean( ContentResolver.SYNC_EXTRAS_EXPEDITED, true );
// このフラグがtrueの場合は、同期設定が無視されます。
			extras.putBoolean( ContentResolver.SYNC_EXTRAS_MANUAL, true );

			// A null account requests a sync for every account under the calendar provider's
			// authority.
			ContentResolver.requestSync(
					null,
					GoogleCalendarsDao.getCalendarsUri().getAuthority(),
					extras );

			PrefUtil p = new PrefUtil(context.getApplicationContext());
			lastRequestMillis = Calendar.getInstance().getTimeInMillis();
			p.save(key_sync_last_request_unix, lastRequestMillis/(long)1000);

		}
	}


	private static boolean setLastUpdateUnix(Context context, String key_last_update_unix){
		PrefUtil p = new PrefUtil(context);
		lastUpdateMillis = Calendar.getInstance().getTimeInMillis();

		return p.save(key_last_update_unix, lastUpdateMillis/(long)1000);
	}

	private static int getMinutesSinceLastUpdate(Context context, String key_last_update_unix){
		// -1 marks that nothing was stored, so later calls report 0 minutes without reading
		// preferences again, until setLastUpdateUnix replaces it with the current time.
		if(lastUpdateMillis == noUpdateMarker) return 0;

		if(lastUpdateMillis == 0L){
			PrefUtil p = new PrefUtil(context);
			try {
				lastUpdateMillis = p.loadLong(key_last_update_unix, 0L)*(long)1000;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(lastUpdateMillis == 0L){
				lastUpdateMillis = noUpdateMarker; // 以降の読み込みを省くため、未更新の目印を設定する
				return 0;
			}

		}

		long nowTime = Calendar.getInstance().getTimeInMillis();
		// Whole minutes are truncated, so a gap of 10 min 59 s gives 10, which does not exceed the
		// 10-minute limit in setLastDeleteScheduleCache.
		long diff = Math.abs( nowTime - lastUpdateMillis );

		// 最終更新からの経過分数
		return diff == 0L ? 0 : (int)(diff/(long)(60*1000));

	}
}
