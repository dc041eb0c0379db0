/*
 * Re-arms alarms and restarts app services when the device finishes booting or the app is updated.
 * For ACTION_PACKAGE_REPLACED with at least one light 4x4 widget placed, it first writes the
 * widget's background settings back. For boot or update it then starts AlarmResetService, the
 * notification service and the version-update check. Finally it records the version code when the
 * notification bar is in use after an update, and under narrow version conditions stops the dummy
 * notification receiver and service.
 */
package com.privinex.coletto.alarm;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.Settings;
import com.privinex.coletto.notification.DummyNotificationService;
import com.privinex.coletto.notification.NotificationService;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.widget.CalendarWidget4x4ProviderLight;

/**
 * アラームセットサービスを起動するためのレシーバ
 */
public class AlarmResetReceiver extends BroadcastReceiver {

    public AlarmResetReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Both stores are used below: pref holds the dummy-notification keys and s holds the
        // widget and notification-bar settings.
        PrefUtil pref = new PrefUtil(context);
        Settings s = Settings.getInstance(context);

        //ライト4x4ウィジェットが配置されている場合、背景色の設定を読み込んで再保存しておく
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            final ComponentName provider4x4_light = new ComponentName(context.getApplicationContext(), CalendarWidget4x4ProviderLight.class);
            final int[] appWidgetIds = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(provider4x4_light);
            // Only when at least one light 4x4 widget is placed. The stored values are written
            // back unchanged. When no value is stored, the widget's own defaults -1 (white) and 102
            // (alpha) get saved, so both keys hold an explicit value afterwards.
            if (null != appWidgetIds && appWidgetIds.length > 0) {

                final int bg_4x4_light_c = s.load("widget_4x4_light_background_color", -1);
                final int bg_4x4_alpha_light = s.load("widget_4x4_light_background_color_alpha", 102);

                s.save("widget_4x4_light_background_color", bg_4x4_light_c);
                s.save("widget_4x4_light_background_color_alpha", bg_4x4_alpha_light);

            }
        }

        // Any other action skips this block; AlarmResetService then re-sets local alarms and runs
        // the batch task on its own worker thread.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            Intent startServiceIntent = new Intent();
            startServiceIntent.setClass(context, AlarmResetService.class);
            context.startService(startServiceIntent);

            //通知サービスの起動
            NotificationService.startNotificationService(context, "action_start_service");


            //マーケットバージョンアップよるバーション情報の更新確認
            RequestUtil.setVersionUpdateNotification(context.getApplicationContext());

        }

        // Read for every action because both blocks below test it; it defaults to false when never
        // saved.
        boolean isNotificationBarUsed = s.load("notification_bar_is_use", false);
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action) && isNotificationBarUsed) {
            // Stored only on an update, never on boot, so the key holds the version code of the
            // latest update that found the notification bar enabled.
            pref.save("dummy_notification_bar_func_last_use_ver", AppUtil.getAppVersionCode(context));
        }

        // The outer try catches anything the checks or unregisterReceiver throw, such as
        // unregistering a receiver that is not registered, so broadcast handling ends with only a
        // logged trace.
        try {
            // Besides the conditions in the comment below, the first-installed version must also
            // be under 44.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                //バージョン44で通知バー未使用かつタッチ履歴がある場合、ダミー通知のレシーバとサービスを停止する
                if (!isNotificationBarUsed && AppUtil.getAppVersionCode(context) == 44 && s.getInitVersion() < 44 && pref.loadLong("dummy_notification_bar_touch_unix", 0) != 0) {
                    // stopService has its own try, so a failure there is only logged after the
                    // receiver has already been unregistered.
                    context.getApplicationContext().unregisterReceiver(DummyNotificationService.dummyReciever);
                    try {
                        context.stopService(new Intent(context, DummyNotificationService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
