/*
 * Declares the enums whose constants name analytics events, and maps them to event strings for
 * SmartSensorClient. Class simple names and constant names are lowercased with Locale.ENGLISH.
 * Execute events share the key exepoint with the constant as value, while number events fold the
 * constant into the name and use the key number.
 */
package com.privinex.coletto.lib;

import com.google.android.gms.common.annotation.KeepName;

import java.util.Locale;

public class SmartSensorEventManager {

	/**
	 * The class name and each constant name become logged strings at runtime, so renaming either
	 * changes the events sent.
	 */
	@KeepName
	public enum EXECUTE_COLETTO_MIGRATION{
		// migration dialog
		// 雛形
		START_DIALOG_SHOW, START_DIALOG_MIGRATION,

		// 雛形（4.1以降端末の場合）
		START_U41_DIALOG_SHOW,

		// 各経路からの遷移
		// ここから
		MIGRATION_SETTING_SHOW, MIGRATION_SETTING_EXPORT, MENU_CLICK,

		// エラーダイアログ系
		NOT_ALLOWED_DIALOG_SHOW, NOT_ALLOWED_DIALOG_ST,
		NO_DATA_DIALOG_SHOW, NO_DATA_DIALOG_GO,
		ALREADY_DIALOG_SHOW, ALREADY_DIALOG_POSITIVE, ALREADY_DIALOG_NEGATIVE,
		ERROR_DIALOG_SHOW,

		// エクスポート完了ダイアログ系
		EXPORT_COMPLETE_INSTALL_DIALOG_SHOW, EXPORT_COMPLETE_INSTALL_DIALOG_GO,
		EXPORT_COMPLETE_START_DIALOG_SHOW, EXPORT_COMPLETE_START_DIALOG_GO,
		EXPORT_COMPLETE_UPDATE_DIALOG_SHOW, EXPORT_COMPLETE_UPDATE_DIALOG_GO,
				
		// エクスポート完了
		// ここまで
		// 移行先インストール系
		// ここから
		EXPORT_DONE,

		// インストール画面系
		NEW_USER_INSTALL_DIALOG_SHOW, NEW_USER_INSTALL_DIALOG_U41_SHOW, NEW_USER_INSTALL_DIALOG_GO,
		UPDATE_USER_INSTALL_DIALOG_SHOW, UPDATE_USER_INSTALL_DIALOG_GO,
		
		// 広告系
		// 進入広告系
		ADD_SCHEDULE_DIALOG_SHOW, ADD_SCHEDULE_DIALOG_GO,
		FINISH_AD_SHOW, FINISH_AD_GO,
		DUMMY_SCHEDULE_SHOW, DUMMY_SCHEDULE_GO,
		FINISH_AD_ALREADY_DIALOG_SHOW, FINISH_AD_ALREADY_DIALOG_POSITIVE, FINISH_AD_ALREADY_DIALOG_NEGATIVE,
		FINISH_AD_NOT_ALLOWED_DIALOG_ST,
				
		// 通知系
		UPDATE_NOTIFICATION_SHOW, UPDATE_NOTIFICATION_GO,
				
		// 設定広告系
		SETTINGS_BANNER_SHOW, SETTINGS_BANNER_GO, SETTINGS_BANNER_CLOSE_GO,
		RIBBON_SHOW, RIBBON_GO,
	}
	
	/**
	 * Each constant here labels a count; the count itself is supplied by the caller as the event
	 * value.
	 */
	@KeepName
	public enum NUMBER_EVENT{
		COLETTO_EXPORT_SCHEDULE_DATA,	// こ〜れっとから連れ出す予定数
		COLETTO_EXPORT_DIARY_DATA,		// こ〜れっとから連れ出す日記数
	}

	/**
	 * All constants of one enum share one event name, for example any EXECUTE_COLETTO_MIGRATION
	 * constant gives execute_coletto_migration.
	 */
	public static String getExecEventName(Enum execEnum) {
		String className = execEnum.getClass().getSimpleName();
		// Locale.ENGLISH keeps the lowercasing the same whatever the device language is, for
		// example under Turkish casing rules.
		return className.toLowerCase(Locale.ENGLISH);
	}
	
	public static String getExecEventKey() {
		return "exepoint";
	}
	
	public static String getExecEventValue(Enum execEnum) {
		return execEnum.toString().toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Joins class and constant with an underscore, e.g. number_event_coletto_export_schedule_data.
	 */
	public static String getNumberEventName(Enum numberEnum) {
		String eventName = numberEnum.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
		String eventValue = numberEnum.toString().toLowerCase(Locale.ENGLISH);
		return (eventName + "_" + eventValue);
	}
	
	public static String getNumberEventKey() {
		return "number";
	}
}
