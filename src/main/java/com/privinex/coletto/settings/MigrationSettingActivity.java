/*
 * Hosts a button that runs a data migration through MigrationUtil, and acts on the results of the
 * dialogs that flow brings up. A click logs an export count, then runs three MigrationUtil checks
 * in order; any of them may show a dialog and return true, which ends the click, and migration
 * runs at once only when none does. Dialog answers come back through onActivityResult under fixed
 * request codes, where they are logged and turned into the next step.
 */
package com.privinex.coletto.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.privinex.coletto.R;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.lib.SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION;
import com.privinex.coletto.utils.MigrationUtil;

public class MigrationSettingActivity extends SettingsSubActivity {

    private View takeOverButton = null;

    @Override
    protected int contentViewId() {
        return R.layout.activity_settings_migration;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        takeOverButton = findViewById(R.id.button_take_over);
        takeOverButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SmartSensorClient.logEventForExecuteCount(EXECUTE_COLETTO_MIGRATION.MIGRATION_SETTING_EXPORT);
                // Order matters: the no-data check runs first and the overwrite check last, so a
                // user with no data never sees the permission prompt.
                if (MigrationUtil.showNoDataDialogIfNeeded(MigrationSettingActivity.this)) {
                    // データが一件もない
                } else if (MigrationUtil.showPermissionDialogIfNeeded(MigrationSettingActivity.this)) {
                    // 権限がない
                } else if (MigrationUtil.showOverwriteDialogIfNeeded(MigrationSettingActivity.this, EXECUTE_COLETTO_MIGRATION.ALREADY_DIALOG_SHOW)) {
                    // 上書き確認ダイアログを表示した
                } else {
                    MigrationUtil.migration(MigrationSettingActivity.this);
                }
            }
        });

        applyTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, which includes returning from the dialogs and the system
        // settings screen, so it counts displays rather than openings.
        SmartSensorClient.logEventForExecuteCount(EXECUTE_COLETTO_MIGRATION.MIGRATION_SETTING_SHOW);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are literal numbers that must match those the dialogs were started with;
        // any request or result code not checked below is ignored.
        switch (requestCode) {
            case 1270:
                if (resultCode == 1) {
                    // 新アプリダウンロードする。
                    SmartSensorClient.logEventForExecuteCount(EXECUTE_COLETTO_MIGRATION.NO_DATA_DIALOG_GO);
                    MigrationUtil.launchAppPkgCalOrGooglePlay(this, "market://details?id=jp.co.weltalin.android.ycalendar&referrer=coletto_migration_no_data", false);
                }
                break;

            case 1240:
                if (resultCode == 1) {
                    // 設定画面に行く
                    SmartSensorClient.logEventForExecuteCount(EXECUTE_COLETTO_MIGRATION.NOT_ALLOWED_DIALOG_ST);
                    Intent intentSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package-scheme Uri with this app's name opens this app's own details
                    // page in system settings.
                    intentSettings.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intentSettings);

                }
                break;

            case 1230:
                if (resultCode == 1) {
                    // インストール済みダイアログで上書きが選ばれた
                    SmartSensorClient.logEventForExecuteCount(EXECUTE_COLETTO_MIGRATION.ALREADY_DIALOG_POSITIVE);
                    MigrationUtil.migration(this);
                } else if (resultCode == 2) {
                    SmartSensorClient.logEventForExecuteCount(EXECUTE_COLETTO_MIGRATION.ALREADY_DIALOG_NEGATIVE);
                    MigrationUtil.launchAppPkgCalOrGooglePlay(this, "market://details?id=jp.co.weltalin.android.ycalendar&referrer=coletto_migration_overwrite", true);
                }
                break;

            case 1220:
                // 終了ダイアログの処理
                if (resultCode == 1) {
                    // 開くが押された
                    SmartSensorClient.logEventForExecuteCount(EXECUTE_COLETTO_MIGRATION.EXPORT_COMPLETE_START_DIALOG_GO);
                    MigrationUtil.launchAppPkgCal(this);
                }
                break;

            case 1210:
                // 終了ダイアログの処理
                if (resultCode == 1) {
                    // 新機能 Get はこちら
                    SmartSensorClient.logEventForExecuteCount(EXECUTE_COLETTO_MIGRATION.EXPORT_COMPLETE_INSTALL_DIALOG_GO);
                    MigrationUtil.launchGooglePlay(this);
                }
                break;

            // Same action as 1210, but it logs a separate event so the two completion dialogs are
            // counted apart.
            case 1211:
                // 終了ダイアログの処理
                if (resultCode == 1) {
                    // 新機能 Get はこちら
                    SmartSensorClient.logEventForExecuteCount(EXECUTE_COLETTO_MIGRATION.EXPORT_COMPLETE_UPDATE_DIALOG_GO);
                    MigrationUtil.launchGooglePlay(this);
                }
                break;
            default:
                break;
        }
    }
}
