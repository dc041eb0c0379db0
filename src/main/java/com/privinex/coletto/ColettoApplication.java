package com.privinex.coletto;

import android.app.Application;

import com.privinex.coletto.lib.SmartSensorClient;

/**
 * Starts the analytics sensor once per process, before any screen, widget or service reports to it.
 */
public class ColettoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SmartSensorClient.start(this, this);
	}
}
