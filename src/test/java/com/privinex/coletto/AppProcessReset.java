/*
 * A JUnit rule: before records the default locale, and after puts it back, clears the two static
 * fields and calls close on Settings.getInstance and DB.getInstance for the test application.
 * Tests that use it may change these freely.
 */
package com.privinex.coletto;

import android.app.Application;

import com.privinex.coletto.db.DB;
import com.privinex.coletto.settings.ThemeSettableActivity;

import java.util.Locale;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Each Robolectric test is a new process for Android, but the app's process-wide state outlives it: the Settings
 * and DB singletons, the server XML, the running flag of the calendar screens and the default locale. This rule
 * ends that state after each test, as a new process would.
 */
public class AppProcessReset extends ExternalResource {

    private Locale locale;

    @Override
    protected void before() {
        // Saved per test, since tests such as BootActivityTest change the default with
        // Locale.setDefault.
        locale = Locale.getDefault();
    }

    @Override
    protected void after() {
        Locale.setDefault(locale);
        CalendarCommonActivity.isRunning = false;
        ThemeSettableActivity.serverXmlData = null;
        Application app = RuntimeEnvironment.getApplication();
        Settings.getInstance(app).close();
        DB.getInstance(app).close();
    }
}
