/*
 * Runs once per process before other components start, so FlurryWrap.build and
 * SmartSensorClient.start happen first.
 */
package com.privinex.coletto;

import android.app.Application;

import com.privinex.coletto.lib.SmartSensorClient;

/**
 * Starts the analytics (Flurry and the sensor) once per process, before any screen, widget or service
 * reports to them.
 */
public class ColettoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		FlurryWrap.build(this);
		SmartSensorClient.start(this, this);
	}
}
