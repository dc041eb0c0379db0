/*
 * Handles scheduled alarm broadcasts and dispatches on the "alarm_width" extra to notifications or
 * reminder dialogs. Most branches map straight to a notification call. Event reminders (types 1
 * and 7) consult "alarm_root_show_type" to pick between a notification, a dialog or both. The
 * daily reminder (type 4) runs on a background thread: it counts the target day's schedules and,
 * when there are none, fetches weather and waits for it by polling two instance fields that the
 * callback sets. The static setDailyReminder maps the reminder-type setting to an hour and arms
 * the next type-4 alarm for today if that time has not passed.
 */
package com.privinex.coletto.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.schedule.google.GoogleEventsConverter;
import com.privinex.coletto.schedule.google.GoogleInstancesDao;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.LogFirUtil;
import com.privinex.coletto.utils.NotificationUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Kept so the background thread of the daily reminder can start activities after onReceive has
     * returned.
     */
    private Context context;
    /**
     * Written by the weather callback and polled by the daily-reminder thread; both are reset
     * before each request.
     */
    private boolean weatherReceived = false;
    private WeatherData weatherData = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Bundle bundle = intent.getExtras();
        // Broadcasts without extras carry no type and are ignored.
        if (bundle == null) {
            return;
        }
        this.context = context;

        final String message = bundle.getString("message");
        final NotificationUtil notificationUtil = new NotificationUtil();
        
		final int type = bundle.getInt("alarm_width");
		
        final Settings settings = Settings.getInstance(context);
        // Default 2. In the branches below, 0 shows both notification and dialog, 1 only the
        // notification, 2 only the dialog, and 100 suppresses the remaining types.
        final int alarmRootShowType = settings.load("alarm_root_show_type", 2);
        
		// Server-driven local push; the event is logged only when showServerLocalPushNotification
		// reports it was shown.
		if (type == 13) {
            if (notificationUtil.showServerLocalPushNotification(context.getApplicationContext())) {
                LogFirUtil logFirUtil = new LogFirUtil(context);
                logFirUtil.accessFirWithLag("local_notification_server_show", 1, 600);
            }
			
		} else if (type == 14) {
            Log.d("AlarmReceiver", "updateDialog ALARM_WITH_UPDATE_NOTIFICATION");
            // The current version code is stored as soon as the update check passes, whether or
            // not the notification is actually shown.
            if (RequestUtil.doShowVersionUpdateNotification(context.getApplicationContext())) {
                PrefUtil prefUtil = new PrefUtil(context.getApplicationContext());
                prefUtil.save("update_notification_show_version", AppUtil.getAppVersionCode(context.getApplicationContext()));
                if (RequestUtil.doShowVersionUpdateNotificationOnSpecificVersion(context.getApplicationContext())) {
                    notificationUtil.showNotification(
                            context.getApplicationContext(),
                            type,
                            context.getResources().getString(R.string.update_notification_message));
                    LogFirUtil logFirUtil = new LogFirUtil(context);
                    logFirUtil.accessFirWithLag("local_notification_update_show", 1, 600);
				} else {
                    LogFirUtil logFirUtil = new LogFirUtil(context);
                    logFirUtil.accessFirWithLag("local_notification_update_do_not_show", 1, 600);
				}
            }
            
		} else if (
				type == 6
			||	type == 9
			||	type == 10
		) {
            // Types 6, 9 and 10 always show the function-request notification, regardless of
            // alarmRootShowType.
            NotificationUtil.showFuncRequestNotification(context, type, message);
            
		} else if (type == 12) {
            // Type 12 is shown only while the notification bar feature is off.
            if(!settings.load("notification_bar_is_use", false)) {
                NotificationUtil.showFuncRequestNotification(context, type, message);
            }
            
        } else if (type == 8
                || alarmRootShowType == 100) {
            // 表示しない
            
        } else if (type == 7) {
            // Google calendar reminders are on unless the setting has been explicitly turned off.
            if(!settings.load("alarm_root_google_calendar_alarm_is_use", true)) {
                return;
            }

            final long eventId = bundle.getLong("event_id", -1L);
            if (eventId != -1L) {
                final GoogleInstancesDao googleInstancesDao = new GoogleInstancesDao(context);
                final Cursor cursor = googleInstancesDao.getEventByEventId(eventId);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                            final Schedule schedule =
                                    GoogleEventsConverter.covertEventCursor2Schedule(context, cursor);
                            // All-day events are shifted by the raw offset of the event's zone, or
                            // the default zone when it has none; for a zone at UTC+9 that adds
                            // 32,400,000 ms to both start and end.
                            if (schedule.isAllDay()) {
                                final TimeZone timeZone = TimeZone.getDefault();
                                final String timeZoneId = schedule.getTimeZone();
                                if (timeZoneId != null && timeZoneId.length() > 0) {
                                    timeZone.setID(timeZoneId);
                                }
                                schedule.setStartDatetime(schedule.getStartDatetime() + timeZone.getRawOffset());
                                schedule.setEndDatetime(schedule.getEndDatetime() + timeZone.getRawOffset());
                            }

                            // Reminders for calendars the user has hidden are dropped silently.
                            if (settings.isDisplayCalendar(
                                    schedule.getCalendarId())) {
                                if(alarmRootShowType == 0 || alarmRootShowType == 1) {
                                    notificationUtil.showNotification(context, type, message);
                                }
                                if(alarmRootShowType == 0 || alarmRootShowType == 2) {
                                    showScheduleReminder(context, type, eventId);
                                }
                            }
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The cursor is closed on every path, including when conversion throws.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }
            
        } else if (type == 1) {
            final long eventId = bundle.getLong("event_id", -1L);
            // Type 1 requires an event id, unlike type 7 which silently skips a missing one.
            if (eventId == -1L) {
                throw new IllegalArgumentException("event id is not given");
            }
            
            if(alarmRootShowType == 0 || alarmRootShowType == 1) {
                notificationUtil.showNotification(context, type, message);
            }
            if(alarmRootShowType == 0 || alarmRootShowType == 2) {
                showScheduleReminder(context, type, eventId);
            }
            
        } else if (type == 4) { //毎日リマインダ
            // Runs off the receiver's thread because it reads schedules and may block for several
            // seconds waiting for weather.
            new Thread(
            		new Runnable() {
						@Override
						public void run() {
				            // The loop below sleeps 100 ms while the count is at most 50, so it
				            // waits up to 51 sleeps, about 5.1 seconds.
				            int int_weather_loop_count = 0;
				            int int_weather_loop_max = 50;
				            int int_weather_sleep_wait = 100;
							final int reminderType = settings.getReminderType();
	                        final int scheduleCount = getScheduleCount(context);
	                        // Reminder type 0 means the daily reminder is off, so nothing is
	                        // shown.
	                        if (reminderType != 0) {
	                            if(scheduleCount >= 1) {
	                                if (alarmRootShowType == 0 || alarmRootShowType == 1) {
	                                    notificationUtil.showNotification(
	                                    		context,
	                                    		type,
	                                            getReminderMessage(context, scheduleCount));
	                                }

	                                if (alarmRootShowType == 0 || alarmRootShowType == 2) {
                                        // Uses the stored context field rather than a parameter,
                                        // so it stays reachable from the thread.
                                        final Intent intent = IntentCreater.getDailyReminderDialogIntent(AlarmReceiver.this.context);
                                        AlarmReceiver.this.context.startActivity(intent);
	                                }
	                            } else {
									/**
									 * 予定が1件もない時の処理
									 */

	                                // 天気の通知
									String weatherCode = settings.load("weather_code", "");

									// Cleared first so a result from an earlier run cannot be
									// mistaken for this one.
									weatherReceived = false;
									weatherData = null;
									// 天気を利用する場合
									// かつ日本国内の場合
									// かつ天気コードがセットされている場合
									if (settings.load("weather_is_use", false)
											&& AppUtil.isLocalJPN()
											&&  (weatherCode != null && !weatherCode.equals(""))
  										) {

										// 天気情報取得のためのハンドラ
										Weather.IWeatherDataReceiver mWeatherHandler = new Weather.IWeatherDataReceiver() {

											@Override
											public void onGetWeatherDataList(WeatherData[] wd) {
												weatherReceived = true;
												// Only the first entry of a list result is kept.
												if (wd != null && wd.length > 0) {
													weatherData = wd[0];
												} else {
													weatherData = null;
												}
											}
											
											@Override
											public void onGetWeatherData(WeatherData data) {
												weatherReceived = true;
												weatherData = data;
											}
											
											@Override
											public void onError(WeatherException e) {
												// An error still ends the wait, with no data, so no
												// weather dialog appears.
												weatherReceived = true;
												weatherData = null;
											}
										};
										
										// 天気APIにアクセス
										Weather weather = new Weather(context);
										weather.setServerPath("calendar-apps.example", "weather/coletto/");

										weather.getWeatherData(
												weatherCode,
												mWeatherHandler,
												WeatherSettingsActivity.forecastCount,
												false
											);

										// 応答待ち
										while( !weatherReceived && int_weather_loop_count<=int_weather_loop_max ){
											try {
												// 応答待機
												Thread.sleep( int_weather_sleep_wait );
												// An interrupted sleep does not advance the count,
												// so interruptions lengthen the wait.
												int_weather_loop_count++;
											} catch( Exception e_wait ) {
												e_wait.printStackTrace();
											}
										}
										
										// 応答があり、天気データをセットできた場合には 天気情報を通知
										if (weatherReceived && weatherData != null) {
											
											// The weather dialog is shown only when data arrived
											// inside the wait window.
											Intent intent = IntentCreater.getDailyWeatherDialogIntent(AlarmReceiver.this.context);
											AlarmReceiver.this.context.startActivity(intent);
											
										}
									
	                                }
                                
	                            }
	                        }
						}
					}
            ).start();
			
        }
    }

    private void showScheduleReminder(
    		final Context context,
    		final long type,
    		final long eventId) {
        Intent i = IntentCreater.getScheduleReminderDialogIntent(context, type, eventId);
        // NEW_TASK is needed to start an activity from a receiver context; MULTIPLE_TASK lets
        // several reminder dialogs open side by side.
        i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Types 7 to 11 are the evening reminders (19:00–23:00 in setDailyReminder) and count the next
     * day; every other type refers to the same day.
     */
    public static boolean isTodayDailyReminder(final int reminderType) {
        return (reminderType != 7
            && reminderType != 8
            && reminderType != 9
            && reminderType != 10
            && reminderType != 11);
    }

    /**
     * Arms the next type-4 alarm under id -2 for today only; if the chosen time has already
     * passed, no alarm is set.
     */
    public static void setDailyReminder(final Context context) {
        final Settings settings = Settings.getInstance(context);
        int hour = -1;
        Log.d("AlarmReceiver", "appSetting.getReminderType()="+String.valueOf(settings.getReminderType()));
        // Types 1–6 map to 10:00 down to 05:00, and 7–11 map to 23:00 down to 19:00; 0 and unknown
        // values leave hour at -1 and schedule nothing.
        switch (settings.getReminderType()) {
            case 7:
                hour = 23;
                break;
            case 8:
                hour = 22;
                break;
            case 9:
                hour = 21;
                break;
            case 10:
                hour = 20;
                break;
            case 11:
                hour = 19;
                break;
            case 1:
                hour = 10;
                break;
            case 2:
                hour = 9;
                break;
            case 3:
                hour = 8;
                break;
            case 4:
                hour = 7;
                break;
            case 5:
                hour = 6;
                break;
            case 6:
                hour = 5;
                break;
            case 0:
            default:
                break;
        }

        if (hour != -1) {
            // 19:55〜20:04の間でランダムにスタートする
            int minutes = 0;
            // The random minute is one of 0–4 or 55–59; for example 57 moves the hour back to 19
            // (19:57), while 3 keeps 20 (20:03).
            if(hour == 20){
                minutes = getAlarmMinRandom();
                if(minutes<50){
                    hour = 20;
                }else{
                    hour = 19;
                }
                Log.d("AlarmReceiver", "AlarmReceiver#setDailyReminder() Settings.REMINDER_TYPE_Y8H hour="+hour);
                Log.d("AlarmReceiver", "AlarmReceiver#setDailyReminder() Settings.REMINDER_TYPE_Y8H min="+minutes);
            }

            // Uses today's date with the computed time and zeroed seconds and milliseconds.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // The comparison includes equality, so an alarm set for the current millisecond still
            // counts as ahead.
            if (new Date().getTime() <= calendar.getTimeInMillis()) {
                final ScheduleAlarmManager alarmManager = new ScheduleAlarmManager(context);
                // The fixed id -2 is cancelled first, so rescheduling replaces any earlier daily
                // alarm instead of stacking.
                alarmManager.cancel(-2);
                alarmManager.set(
                		-2,
                		calendar.getTime(),
                        "",
                        4);

            }
        }
    }

    /**
     * Counts schedules on the reminder's target day, which is today or tomorrow at local midnight,
     * leaving out an entry whose subject equals that day's holiday name.
     */
    private int getScheduleCount(final Context context) {
        int result = 0;

        final Settings settings = Settings.getInstance(context.getApplicationContext());
        final Calendar calendar = Calendar.getInstance();

        DateUtil.setToFirstOfDay(calendar);
        String holiday = "";
        int year;
        int month;
        int day;

        if(!isTodayDailyReminder(settings.getReminderType())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, while the factory receives a 1-based month.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DATE);

        final int startDayOfWeek = settings.getStartDayOfWeek();

        // 祝日リストから対象日が祝日かチェック
        if (settings.isHoliday(calendar.getTimeInMillis())) {
            holiday = settings.getHolidayName(calendar.getTimeInMillis());
            if (holiday == null) {
                holiday = "";
            }
        }
        final MonthSchedulesFactory factory = new MonthSchedulesFactory(context);
        final SparseArray<Schedule> schedules = factory.getDailySchedule(year, month, day, startDayOfWeek);

        if (schedules != null) {
            // With a holiday, only entries under keys 0 to size-1 are checked; without one the
            // whole size counts.
            if (!holiday.equals("")) { // 祝日リストの祝日が含まれる時
                for (int i = 0; i < schedules.size(); i++) {
                    if (schedules.get(i) != null) {
                        // 祝日リストの祝日を除いた予定をカウント
                        if (!holiday.equals(schedules.get(i).getSubject())) {
                            result ++;
                        }
                    }
                }
            } else {
                result = schedules.size();
            }
        }
        return result;
    }

    /**
     * The today or tomorrow message is chosen by the same reminder-type rule as getScheduleCount,
     * with the count filled into the string.
     */
    private String getReminderMessage(final Context context, final int scheduleCount) {
        final Settings settings = Settings.getInstance(context.getApplicationContext());

        return isTodayDailyReminder(settings.getReminderType())
            ? context.getString(R.string.daily_reminder_today_message, scheduleCount)
            : context.getString(R.string.daily_reminder_tommorow_message, scheduleCount);
    }
    
    /**
     * A coin flip picks the early group (0–4) or the late group (55–59), then a shuffle picks one
     * value, so each of the ten minutes is equally likely.
     */
    private static int getAlarmMinRandom(){
        Integer[] targetNumA = {0, 1, 2, 3, 4};
        Integer[] targetNumB = {55, 56, 57, 58, 59};
        Integer min = 0;
        Random rnd = new Random();
        boolean b = rnd.nextBoolean();
        if(b){
            List<Integer> numList = Arrays.asList(targetNumA);
            Collections.shuffle(numList);
            min = numList.get(0);
        }else{
            List<Integer> numList = Arrays.asList(targetNumB);
            Collections.shuffle(numList);
            min = numList.get(0);
        }
        return min;
    }

}
