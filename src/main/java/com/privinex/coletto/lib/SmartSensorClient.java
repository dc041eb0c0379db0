/*
 * Wraps the page-view and event calls of the YSSens analytics library behind static methods. Each
 * method except the two logEventFor methods first returns when LocaleUtil.isJapanese() is false.
 * start configures the shared YSmartSensor instance, and the session and widget methods forward
 * straight to YSSensAnalytics. The two logEventFor methods turn an enum constant into an event
 * name, key and value through SmartSensorEventManager. They then pass these to logEvent, which
 * sends one beacon.
 */
package com.privinex.coletto.lib;

import android.app.Application;
import android.content.Context;

import com.privinex.coletto.LocaleUtil;

import java.util.HashMap;
import java.util.Properties;

import jp.co.weltalin.android.yssens.YSSensAnalytics;
import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensPvRequest;
import jp.co.weltalin.android.yssens.YSSensPvRequestErrorInfo;
import jp.co.weltalin.android.yssens.YSSensPvRequestListener;
import jp.co.weltalin.android.yssens.YSmartSensor;

public class SmartSensorClient {

	private static final String TAG = SmartSensorClient.class.getSimpleName();

	/**
	 * Properties go into start, and the three batch parameters are set only after start has
	 * received them; service comes from the package name, opttype and status are fixed strings.
	 */
	public static void start(Context context, Application app) {
		// With a non-Japanese locale the method returns before touching the SDK, so nothing is
		// configured.
		if(!LocaleUtil.isJapanese()) return;
		
		DebugLog.d(TAG, "> start");
		YSmartSensor smartSensor = YSmartSensor.getInstance();
		Properties props = new Properties();
		props.setProperty("CONFIG_KEY_APP_SPACEID", "YOUR_APP_SPACE_ID");
		// Properties holds only strings, so the compression level is converted with
		// Integer.toString.
		props.setProperty("CONFIG_KEY_COMPRESSION", Integer.toString(9));
		smartSensor.start(context, props);
		smartSensor.setBatchParam("service", context.getPackageName());
		smartSensor.setBatchParam("opttype", "smartphone");
		smartSensor.setBatchParam("status", "logout");
	}
	
	public static void sessionActive(Context context) {
		if(!LocaleUtil.isJapanese()) return;
		
		YSSensAnalytics.sessionActive(context);
	}
	
	public static void sessionInactive(Context context) {
		if(!LocaleUtil.isJapanese()) return;
		
		YSSensAnalytics.sessionInactive(context);
	}
	
	public static void countWidgetUser(String providerName, int[] widgetIdList) {
		if(!LocaleUtil.isJapanese()) return;
		
		YSSensAnalytics.countWidgetUser(providerName, widgetIdList);
	}
	
	/**
	 * Sends one page-view request for the given space ID. The listener only writes the outcome to
	 * the debug log, so a failure never reaches the caller.
	 */
	public static void pvcount(Context context, String spaceId) {
		if(!LocaleUtil.isJapanese()) return;
		
		DebugLog.d(TAG, "> pvcount");
		YSSensPvRequest pvRequest = new YSSensPvRequest(context);
		pvRequest.setYSSensPvRequestListener(new YSSensPvRequestListener() {
			@Override
			public void requestSuccess() {
				DebugLog.d(TAG, "pvcount_success");
	        }
			@Override
	        public void requestFail(YSSensPvRequestErrorInfo errorInfo) {
				DebugLog.e(TAG, "pv count fail. status=" + errorInfo.getHttpStatusCode() 
						+ ",code=" + errorInfo.getErrorCode()
						+ ",msg=" + errorInfo.getErrorMessage());
			}
			@Override
			public void requestStart() {
			}
		});
		pvRequest.pvRequest(spaceId, null);
	}
	
	/**
	 * Event name is the enum's class name and value is the constant name, both lowercased; for
	 * example EXECUTE_COLETTO_MIGRATION.MENU_CLICK logs event execute_coletto_migration with
	 * exepoint=menu_click. Any exception is caught and logged, and no locale check is made here.
	 */
	@SuppressWarnings("rawtypes")
	public static void logEventForExecuteCount(Enum executeEnum) {
		try {
			String eventName = SmartSensorEventManager.getExecEventName(executeEnum);
			String eventKeyName = SmartSensorEventManager.getExecEventKey();
			String eventValue = SmartSensorEventManager.getExecEventValue(executeEnum);
			
			DebugLog.d(TAG, "> logEventForExecuteCount eventName=" + eventName 
					+ " & eventKeyName=" + eventKeyName + " & eventValue=" + eventValue);
			
			logEvent(eventName, eventKeyName, eventValue);
		} catch (Exception e) {
			DebugLog.e(TAG, "> logEventForExecuteCount Exception", e);
		}
	}

	/**
	 * The count becomes the value as a decimal string; for example
	 * NUMBER_EVENT.COLETTO_EXPORT_DIARY_DATA with 12 logs event
	 * number_event_coletto_export_diary_data with number=12.
	 */
	@SuppressWarnings("rawtypes")
	public static void logEventForNumberCount(Enum numberEnum, long count) {
		try {
			String eventName = SmartSensorEventManager.getNumberEventName(numberEnum);
			String eventKeyName = SmartSensorEventManager.getNumberEventKey();
			String eventValue = String.valueOf(count);
			
			DebugLog.d(TAG, "> logEventForNumberCount eventName=" + eventName 
					+ " & eventKeyName=" + eventKeyName + " & eventValue=" + eventValue);
			
			logEvent(eventName, eventKeyName, eventValue);
		} catch (Exception e) {
			DebugLog.e(TAG, "> logEventForNumberCount Exception", e);
		}
	}
	
	/**
	 * A new beaconer is created on each call and sends a map holding exactly one key-value pair.
	 */
	private static void logEvent(String eventName, String eventKeyName, String eventValue) {
		YSSensBeaconer beacon = new YSSensBeaconer(null, "", "YOUR_APP_SPACE_ID");
    	if(beacon != null) {
    		HashMap<String, String> params = new HashMap<String, String>();
    		params.put(eventKeyName, eventValue);
    		beacon.doEventBeacon(eventName, params);
    	}
	}
}
