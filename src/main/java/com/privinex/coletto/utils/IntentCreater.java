/*
 * Builds the Intent for each screen and dialog in the app through static methods, with no shared
 * state between them. Each method names the target activity, stores its arguments as extras under
 * fixed string keys, and for some targets sets launch flags. The extra keys and value types here
 * must match exactly what each target activity reads, so a key renamed on one side and not the
 * other silently delivers a default value. One method targets another app by explicit package and
 * class name rather than an activity of this app.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.privinex.coletto.BootActivity;
import com.privinex.coletto.InformDialogActivity;
import com.privinex.coletto.InformImageDialogActivity;
import com.privinex.coletto.MigrationCompleteDialogActivity;
import com.privinex.coletto.MigrationNoticeDialogActivity;
import com.privinex.coletto.PasswordLockActivity;
import com.privinex.coletto.WeatherInitDialogActivity;
import com.privinex.coletto.alarm.DailyReminderActivity;
import com.privinex.coletto.alarm.DailyWeatherActivity;
import com.privinex.coletto.alarm.ScheduleReminderActivity;
import com.privinex.coletto.howto.HowToActivity;
import com.privinex.coletto.howto.WidgetHowToActivity;
import com.privinex.coletto.images.DiaryImageViewerActivity;
import com.privinex.coletto.images.ImageListActivity;
import com.privinex.coletto.images.MediaManager;
import com.privinex.coletto.list.DiaryViewActivity;
import com.privinex.coletto.list.InputDiaryActivity;
import com.privinex.coletto.list.ListCalendarActivity;
import com.privinex.coletto.month.InputNoteActivity;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.schedule.activity.InputSchedulesActivity;
import com.privinex.coletto.schedule.activity.MultiLocaleCloseActivity;
import com.privinex.coletto.settings.AppsSettingActivity;
import com.privinex.coletto.settings.MigrationSettingActivity;
import com.privinex.coletto.settings.SettingsGridActivity;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.tutorial.TutorialViewPagerActivity;
import com.privinex.coletto.widget.ProxyActivity;

/**
 * Holds only static factories; every method returns a new Intent and never starts it.
 */
public class IntentCreater {
	
	public static Intent getDailyWeatherDialogIntent(Context context) {
		Intent intent = new Intent(context, DailyWeatherActivity.class);
		// NEW_TASK lets the intent be started from a non-activity context, and MULTIPLE_TASK with
		// it opens a separate task on each launch instead of reusing an existing one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}
	
	public static Intent getDailyReminderDialogIntent(Context context) {
		Intent intent = new Intent(context, DailyReminderActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}
	
	/**
	 * The two ids are easy to swap: itemId goes under the notification-id key and instanceId under
	 * the instance-id key, and both are stored as long.
	 */
	public static Intent getScheduleReminderDialogIntent(Context context, long itemId, long instanceId) {
		Intent intent = new Intent(context, ScheduleReminderActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.putExtra("extras_instance_id_key", instanceId);
		intent.putExtra("extras_notification_id_key", itemId);
		return intent;
	}
	
	/**
	 * Adds an int marker of 1 under the request-diary key on top of the plain list intent, so the
	 * list screen can tell this entry apart from getListCalendarActivityIntent.
	 */
	public static Intent getRequestDiaryIntentList(Context context) {
		Intent intent = new Intent(context, ListCalendarActivity.class);
    	intent.putExtra("intent_extra_request_diary", 1);
    	// CLEAR_TOP finishes any activities above an existing list screen in the task, so the user
    	// returns to it rather than stacking a second copy.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	return intent;
	}
	
	// マンスリーからリストへの遷移。
	public static Intent getListCalendarActivityIntent(Context context) {
		Intent intent = new Intent(context, ListCalendarActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	// リストからマンスリーカレンダーへの遷移
	public static Intent getMonthCalendarActivityIntent(Context context) {
		Intent intent = new Intent(context, MonthActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	return intent;
	}
	
	// リストからマンスリーカレンダーへの遷移(新規ユーザー用)
	public static Intent getMonthCalendarActivityIntent(Context context, boolean showObikaCampaignDialog) {
		Intent intent = new Intent(context, MonthActivity.class);
		intent.putExtra("intent_extra_is_new_user", showObikaCampaignDialog);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static Intent getSettingActivityIntent(Context context) {
    	Intent intent = new Intent(context, SettingsGridActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	return intent;
	}

	/**
	 * The int flag is stored under the widget proxy event key for the proxy activity to act on;
	 * NEW_TASK is needed because widget callers have no activity of their own.
	 */
	public static Intent getWidgetProxyIntent(Context context, int flag) {
		Intent intent = new Intent(context, ProxyActivity.class);
		intent.putExtra("intent_extra_key_widget_proxy_event", flag);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}
	
	/**
	 * Keys in this method mix two prefixes ("intent_extra_image_key_..." and
	 * "intent_extra_key_image_..."); the receiver must read each one exactly as written here.
	 */
	public static Intent getInformImageDialogIntent(Context context, String title, String left, String right, String top, int imageId, boolean showCloseButton) {
		Intent intent = new Intent(context, InformImageDialogActivity.class);
		intent.putExtra("intent_extra_image_key_inform_dialog_image_id", imageId);
		intent.putExtra("intent_extra_image_key_inform_dialog_show_btn_close", showCloseButton);
		intent.putExtra("intent_extra_key_inform_image_dialog_title", title);
		intent.putExtra("intent_extra_key_image_inform_dialog_btn_left", left);
		intent.putExtra("intent_extra_key_image_inform_dialog_btn_right", right);
		intent.putExtra("intent_extra_key_image_inform_dialog_btn_top", top);
        return intent;
	}
	
	/**
	 * Same extras as the overload above plus the content string; a receiver reading content gets
	 * null from the shorter overload.
	 */
	public static Intent getInformImageDialogIntent(Context context, String title, String content,String left, String right, String top, int imageId, boolean showCloseButton) {
		Intent intent = new Intent(context, InformImageDialogActivity.class);
		intent.putExtra("intent_extra_image_key_inform_dialog_image_id", imageId);
		intent.putExtra("intent_extra_image_key_inform_dialog_content", content);
		intent.putExtra("intent_extra_image_key_inform_dialog_show_btn_close", showCloseButton);
		intent.putExtra("intent_extra_key_inform_image_dialog_title", title);
		intent.putExtra("intent_extra_key_image_inform_dialog_btn_left", left);
		intent.putExtra("intent_extra_key_image_inform_dialog_btn_right", right);
		intent.putExtra("intent_extra_key_image_inform_dialog_btn_top", top);
		return intent;
	}
	
	/**
	 * Passes only a dialog type, so the dialog must build its texts from that type alone.
	 */
	public static Intent getInformDialogIntent(Context context, int dialogType) {
		Intent intent = new Intent(context, InformDialogActivity.class);
		intent.putExtra("intent_extra_key_inform_dialog_type", dialogType);
		return intent;
	}
	
	/**
	 * Type 101 is paired with both a positive and a negative button label; left maps to the
	 * positive key and right to the negative key.
	 */
	public static Intent getInformDialogIntent(Context context, String title, String message, String left, String right, boolean showCloseButton) {
		Intent intent = new Intent(context, InformDialogActivity.class);
		intent.putExtra("intent_extra_key_inform_dialog_type", 101);
		intent.putExtra("intent_extra_key_inform_dialog_title", title);
		intent.putExtra("intent_extra_key_inform_dialog_message", message);
		intent.putExtra("intent_extra_key_inform_dialog_btn_positive", left);
		intent.putExtra("intent_extra_key_inform_dialog_btn_negative", right);
		intent.putExtra("intent_extra_key_inform_dialog_show_btn_close", showCloseButton);
		return intent;
	}

	/**
	 * Type 102 carries a single button label under the positive key and no negative key at all.
	 */
	public static Intent getInformDialogIntent(Context context, String title, String message, String onlyBtn, boolean showCloseButton) {
		Intent intent = new Intent(context, InformDialogActivity.class);
		intent.putExtra("intent_extra_key_inform_dialog_type", 102);
		intent.putExtra("intent_extra_key_inform_dialog_title", title);
		intent.putExtra("intent_extra_key_inform_dialog_message", message);
		intent.putExtra("intent_extra_key_inform_dialog_btn_positive", onlyBtn);
		intent.putExtra("intent_extra_key_inform_dialog_show_btn_close", showCloseButton);
		return intent;
	}
	
	// ■ブートアクティビティ
	public static Intent getBootActivityIntent(Context context, boolean skipSplash) {
		Intent intent = new Intent(context, BootActivity.class);
		intent.putExtra("extras_skip_splash", skipSplash);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	/**
	 * Adds the activation source under the same key the other screens use, so the boot screen can
	 * tell where the launch came from.
	 */
	public static Intent getBootActivityIntent(Context context, boolean skipSplash, int extracSource) {
		Intent intent = new Intent(context, BootActivity.class);
		intent.putExtra("extras_skip_splash", skipSplash);
		intent.putExtra("intent_extra_activate_source", extracSource);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	// ■InputNoteActivity
	public static Intent getNoteActivity(Context context, int extrasActivateSource) {
		Intent intent = new Intent(context, InputNoteActivity.class);
		intent.putExtra("intent_extra_activate_source", extrasActivateSource);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}
	
	// ■InputSchedulesActivity
	public static Intent getScheduleAddActivity(Context context, int extrasActivateSource) {
		Intent intent = new Intent(context, InputSchedulesActivity.class); 
		intent.putExtra("intent_extra_activate_source", extrasActivateSource);
		return intent;
	}
	
	// ■AppsSettingActivity
	public static Intent getRecommendAppsActivity(Context context, int extrasActivateSource) {
		Intent intent = new Intent(context, AppsSettingActivity.class); 
		intent.putExtra("intent_extra_activate_source", extrasActivateSource);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}
	
	// ■InputDiaryActivity
	public static Intent getDiaryActivity(Context context, long dateTimeMillis, int extrasActivateSource) {
		Intent intent = new Intent(context, InputDiaryActivity.class); 
		intent.putExtra("extras_diary_date_millis_key", dateTimeMillis);
		intent.putExtra("intent_extra_activate_source", extrasActivateSource);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}
	
	/**
	 * Same extras as getDiaryActivity but no flags, so the diary input stays in the caller's task
	 * and back navigation returns to the caller.
	 */
	public static Intent getDiaryActivityOnSameTask(Context context, long dateTimeMillis, int extrasActivateSource) {
		Intent intent = new Intent(context, InputDiaryActivity.class); 
		intent.putExtra("extras_diary_date_millis_key", dateTimeMillis);
		intent.putExtra("intent_extra_activate_source", extrasActivateSource);
		return intent;
	}
	
	// ■DiaryViewActivity
	public static Intent getDiaryViewActivity(Context context, long dateTimeMillis, int extrasActivateSource) {
		Intent intent = new Intent(context, DiaryViewActivity.class); 
		intent.putExtra("extras_diary_date_millis_key", dateTimeMillis);
		intent.putExtra("intent_extra_activate_source", extrasActivateSource);
		return intent;
	}
	
	public static Intent getWeatherInitActivity(Context context, int extrasActivateSource) {
		Intent intent = new Intent(context, WeatherInitDialogActivity.class); 
		intent.putExtra("intent_extra_activate_source", extrasActivateSource);
		return intent;
	}
	
	// ■WeatherSettingsActivity 
	public static Intent getWeatherSettingsActivity(Context context, int extrasActivateSource) {
		Intent intent = new Intent(context, WeatherSettingsActivity.class);
		intent.putExtra("intent_extra_activate_source", extrasActivateSource);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}
	
	// ■PasswordLockActivity
	public static Intent getPasswordLockActivity(Context context) {
		return new Intent(context, PasswordLockActivity.class);
	}
	
	// ■how-to
	public static Intent getHowToIntent(Context context, int showPage, int showPageCount, int nextActivity) {
		Intent intent = new Intent(context, HowToActivity.class);
		intent.putExtra("show_page", showPage);
		intent.putExtra("page_count", showPageCount);
		intent.putExtra("next_class", nextActivity);
		return intent;
	}

	// ■widget  how-to management
	public static Intent getWidgetHowToIntent(Context context, int showPage, int showPageCount, int nextActivity) {
		Intent intent = new Intent(context, WidgetHowToActivity.class);
		intent.putExtra("show_page", showPage);
		intent.putExtra("page_count", showPageCount);
		intent.putExtra("next_class", nextActivity);
		return intent;
	}
	
	// ■widget  how-to management
	public static Intent getWidgetHowToIntent(Context context, int[] showPageArray, int nextActivity) {
		Intent intent = new Intent(context, WidgetHowToActivity.class);
		intent.putExtra("show_page_array", showPageArray);
		intent.putExtra("next_class", nextActivity);
		return intent;
	}

	// ■ tutorial
	public static Intent getTutorialIntent(Context context) {
		if(AppUtil.isLocalJPN()){
			return new Intent(context, TutorialViewPagerActivity.class);
		}else{
			return new Intent(context, TutorialViewPagerActivity.class);
		}
	}
	
	// ■ImageListActivity
	public static Intent getImageListIntent(Context context, long showDateMillis, int extracSource) {
		Intent intent = new Intent(context, ImageListActivity.class); 
		intent.putExtra("intent_extra_activate_source", extracSource);
		intent.putExtra("extras_date_milis_key", showDateMillis);
		return intent;
	}
	
	// ■DiaryImageViewerActivity
	public static Intent getDiaryImageViewerIntent(Context context, int extracSource) {
		Intent intent = new Intent(context, DiaryImageViewerActivity.class); 
		intent.putExtra("intent_extra_activate_source", extracSource);
		return intent;
	}
	
	// ■画像を他アプリに送るインテント作成
	public static Intent getDecopicIntent(Context context, String filePath, long date) {
		Uri imagePath = MediaManager.fileUri2contentUri(context, filePath);
		
		Intent it = new Intent();
		it.setAction(Intent.ACTION_SEND);
		it.setData(imagePath);
		it.putExtra("date_modified", date);
		it.putExtra("package_name", "com.privinex.calendar");
		// Targets a fixed activity in another package, so starting this intent throws
		// ActivityNotFoundException when that app is not installed.
		it.setClassName("com.privinex.decopic", "apps.android.dita.activity.MainActivity");
		return it;
	}
	
	/**
	 * 引継確認ダイアログ表示用インテント作成
	 * @param context
	 * @param title
	 * @param message
	 * @param positive
	 * @param negative
	 * @param type
	 * @return
	 */
	public static Intent getMigrationDialogIntent(Context context, String title, String message, String positive, String negative, int type) {
		Intent intent = new Intent(context, InformDialogActivity.class);
		intent.putExtra("intent_extra_key_inform_dialog_type", type);
		if (title != null) intent.putExtra("intent_extra_key_inform_dialog_title", title);
		intent.putExtra("intent_extra_key_inform_dialog_message", message);
		intent.putExtra("intent_extra_key_inform_dialog_btn_positive", positive);
		if (negative != null) intent.putExtra("intent_extra_key_inform_dialog_btn_negative", negative);
		intent.putExtra("intent_extra_key_inform_dialog_show_btn_close", false);
		intent.putExtra("intent_extra_key_inform_dialog_show_red_button", true);
		intent.putExtra("intent_extra_key_inform_dialog_message_size" , 16L);
        return intent;
	}
	
	/**
	 * 引継完了ダイアログ表示用インテント作成
	 * @param context
	 * @param title
	 * @param message
	 * @param positive
	 * @param negative
	 * @param type
	 * @param scheduleCount
	 * @param diaryCount
	 * @return
	 */
	public static Intent getMigrationCompleteDialogIntent(Context context, String title, String message, String positive, String negative, int type, int scheduleCount, int diaryCount) {
		Intent intent = new Intent(context, MigrationCompleteDialogActivity.class);
		intent.putExtra("intent_extra_key_inform_dialog_type", type);
		if (title != null) intent.putExtra("intent_extra_key_inform_dialog_title", title);
		intent.putExtra("intent_extra_key_inform_dialog_message", message);
		intent.putExtra("intent_extra_key_inform_dialog_btn_positive", positive);
		if (negative != null) intent.putExtra("intent_extra_key_inform_dialog_btn_negative", negative);
		intent.putExtra("intent_extra_key_migration_schedule_count", scheduleCount);
		intent.putExtra("intent_extra_key_migration_diary_count", diaryCount);
		intent.putExtra("intent_extra_key_inform_dialog_show_btn_close", false);
		intent.putExtra("intent_extra_key_inform_dialog_show_red_button", true);
		intent.putExtra("intent_extra_key_inform_dialog_message_size" , 16L);
        return intent;
	}
	
	/**
	 * テキスト引継告知ダイアログ表示用インテント作成 
	 * @param context
	 * @param positive
	 */
	public static Intent getMigrationTextDialogIntent(Context context, String positive) {
		// Each of the three notice intents sets a different boolean key to true on the same notice
		// activity; only this one also passes a button label.
		Intent intent = new Intent(context, MigrationNoticeDialogActivity.class);
		intent.putExtra("intent_extra_key_inform_dialog_text_only", true);
		intent.putExtra("intent_extra_key_inform_dialog_btn_positive", positive);
		return intent;
	}
	
	/**
	 * 画像引継告知ダイアログ表示用インテント作成
	 * @param context
	 */
	public static Intent getMigrationImageDialogIntent(Context context) {
		// Marks the normal notice variant; sets no flags and no texts.
		Intent intent = new Intent(context, MigrationNoticeDialogActivity.class);
		intent.putExtra("intent_extra_key_inform_dialog_normal", true);
		return intent;
	}
	
	/**
	 * 画像引継告知ダイアログ表示用インテント作成 （新規ユーザー）
	 * @param context
	 */
	public static Intent getMigrationNewUserDialogIntent(Context context) {
		// Marks the new-user notice variant with its own boolean key.
		Intent intent = new Intent(context, MigrationNoticeDialogActivity.class);
		intent.putExtra("intent_extra_key_inform_dialog_new", true);
		return intent;
	}
	
	/**
	 * 引継画面遷移用インテント作成 
	 * @param context
	 */
	public static Intent getMigrationIntent(Context context) {
		Intent intent = new Intent(context, MigrationSettingActivity.class);
		return intent;
	}

	
	/**
	 * 他言語から復帰直後の警告表示
	 * @param context
	 * @return
	 */
	public static Intent getMultiLocaleCloseDialogIntent(Context context) {
		Intent intent = new Intent(context, MultiLocaleCloseActivity.class);
    	return intent;
	}
}
