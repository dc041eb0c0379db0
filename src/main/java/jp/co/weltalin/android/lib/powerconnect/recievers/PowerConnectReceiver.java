/*
 * Receives the power-connected broadcast and the custom notification-tap action; it triggers the
 * campaign notification check on the first and opens the campaign dialog activity on the second.
 * PowerConnectManager is initialized on every receive before either branch runs.
 */
package jp.co.weltalin.android.lib.powerconnect.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import jp.co.weltalin.android.lib.powerconnect.Const;
import jp.co.weltalin.android.lib.powerconnect.PowerConnectManager;
import jp.co.weltalin.android.lib.powerconnect.activity.PowerConnectDialogActivity;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectData;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectHelper;

public class PowerConnectReceiver extends BroadcastReceiver {
    private static final String logTag = PowerConnectReceiver.class.getSimpleName();

    /**
     * 充電開始.
     * @param context Context
     */
    private void onPowerConnected(Context context) {
        PowerConnectHelper.showPowerConnectNotification(context, "power_connect");
    }

    /**
     * 通知を押した場合のダイアログActivityを起動する.
     *
     * @param context Context
     * @param intent Intent
     */
    private void startDialogActivity(Context context, Intent intent) {
        // Activityを開始
        if (intent.hasExtra("key_campaign_data")) {
            // The extra is the same campaign that PowerConnectHelper.showNotification put on the
            // tap intent.
            PowerConnectData campaignData = (PowerConnectData) intent.getSerializableExtra("key_campaign_data");
            if (Const.isDebug()) {
                Log.d(logTag, "Uri:" + campaignData.notification.url);
            }
            Intent it = new Intent(context, PowerConnectDialogActivity.class);
            it.putExtra("key_campaign_data", campaignData);
            // Required because the activity is started from a receiver context, not an activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
            // 通知を押すイベントを送信
            PowerConnectManager.getInstance().sendBroadcastNotificationTapped(campaignData.id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (Const.isDebug()) {
            Log.d(logTag, "action:" + action);
        }
        // Runs on every accepted broadcast because both branches end up calling
        // PowerConnectManager.getInstance.
        PowerConnectManager.init(context);

        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            onPowerConnected(context);
        } else if ("jp.co.weltalin.android.lib.powerconnect.ACTION_POWER_CONNECT_SHOW".equals(action)) {
            startDialogActivity(context, intent);
        }
    }
}
