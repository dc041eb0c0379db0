/*
 * Offers migration to another app from a finish screen and logs each step through
 * SmartSensorClient. When MigrationUtil reports no data, the positive button launches the target
 * app or its store page straight away. Otherwise it runs MigrationUtil's permission and overwrite
 * checks, then copies data before launching. onActivityResult handles the answers to request codes
 * 1230 and 1240: copying then launching, launching without copying, or opening this app's system
 * settings page.
 */
package com.privinex.coletto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.lib.SmartSensorEventManager;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.MigrationUtil;

public class MigrationRecommendActivity extends ThemeSettableActivity {

    @Override
    protected int contentViewId() {
        return R.layout.activity_finish_ad;
    }

    @Override
    protected void applyTheme() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every creation, so an activity recreated by the system logs the show event
        // again.
        SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.FINISH_AD_SHOW);
        findViewById(R.id.close_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.FINISH_AD_GO);
                // The no-data case skips copying entirely. In the other case && short-circuits:
                // the overwrite check runs only when the permission check returns false, copying
                // happens only when both return false, and the launch happens only when copy
                // reports success.
                if (MigrationUtil.isShowNoDataDialog(MigrationRecommendActivity.this)) {
                    MigrationUtil.launchAppPkgCalOrGooglePlay(
                            MigrationRecommendActivity.this,
                            "market://details?id=jp.co.weltalin.android.ycalendar&referrer=coletto_migration_finish_ad_no_data",
                            false);
                } else if (!MigrationUtil.showPermissionDialogIfNeeded(MigrationRecommendActivity.this) && !MigrationUtil.showOverwriteDialogIfNeeded(MigrationRecommendActivity.this, SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.FINISH_AD_ALREADY_DIALOG_SHOW)) {
                    if (MigrationUtil.copy(MigrationRecommendActivity.this)) {
                        MigrationUtil.launchAppPkgCalOrGooglePlay(
                                MigrationRecommendActivity.this,
                                "market://details?id=jp.co.weltalin.android.ycalendar&referrer=coletto_migration_interstitial",
                                false);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1230:
                // Result 1 copies and then launches with the overwrite referrer, and result 2
                // launches without copying. Any other result, such as RESULT_CANCELED, is only
                // passed to the superclass.
                if (resultCode == 1) {
                    SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.FINISH_AD_ALREADY_DIALOG_POSITIVE);
                    if (MigrationUtil.copy(this)) {
                        MigrationUtil.launchAppPkgCalOrGooglePlay(
                                this,
                                "market://details?id=jp.co.weltalin.android.ycalendar&referrer=coletto_migration_finish_ad_overwrite",
                                true);
                    }
                } else if (resultCode == 2){
                    SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.FINISH_AD_ALREADY_DIALOG_NEGATIVE);
                    MigrationUtil.launchAppPkgCalOrGooglePlay(
                            this,
                            "market://details?id=jp.co.weltalin.android.ycalendar&referrer=coletto_migration_finish_ad_no_overwrite",
                            true);
                }
                break;
            case 1240:
                if (resultCode == 1) {
                    SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.FINISH_AD_NOT_ALLOWED_DIALOG_ST);
                    // Only result 1 opens the system app-details screen, pointed at this package
                    // through a "package:" URI built from getPackageName(); other results for 1240
                    // do nothing.
                    Intent settingIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    settingIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(settingIntent);
                }
                break;
        }
    }

}
