/*
 * Turns broadcasts with one fixed action into analytics calls. onReceive reads the "eventName"
 * extra, maps each known name to an event key and a parameter map built by EventUtil, and passes
 * both to the subclass's sendSmartSensor. The PV name calls sendPvCount instead. A null intent, a
 * null or other action, a null eventName, or an unknown name does nothing, so subclasses only
 * decide how each event is sent.
 */
package jp.co.weltalin.android.yphoto.blt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import jp.co.weltalin.android.yphoto.blt.domain.analytics.EventUtil;

public abstract class BaseLogReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each nested null check ends silently, so a malformed broadcast is dropped rather than
        // failing in the receiver.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // This action string is the same one BltScanService.sendBroadCast sets, so this
                // receiver gets that service's outcome events.
                if ("jp.co.weltalin.android.yphoto.blt.intent.action.ACTION_YPHOTO_BLT".equals(action)) {
                    String eventName = intent.getStringExtra("eventName");
                    if (eventName != null) {
                        if("EVENT_NAME_NOTIFICATION_TODAY".equals(eventName)) {
                            // Four notification outcomes share the key "blt_ntc" and differ only
                            // in the string given to createNotificationDisplayParam: "today",
                            // "burst", "non" or "cancel".
                            sendSmartSensor(context, "blt_ntc", EventUtil.createNotificationDisplayParam("today"));
                        } else if("EVENT_NAME_NOTIFICATION_BURST".equals(eventName)) {
                            sendSmartSensor(context, "blt_ntc", EventUtil.createNotificationDisplayParam("burst"));
                        } else if("EVENT_NAME_DIALOG".equals(eventName)) {
                            // The dialog events read "eventType"; when that extra is absent, param
                            // is null and is passed to EventUtil unchecked.
                            String param = intent.getStringExtra("eventType");
                            sendSmartSensor(context, "blt_dsp", EventUtil.createDialogShowParam(param));
                        } else if("EVENT_NAME_CLOSE".equals(eventName)) {
                            String param = intent.getStringExtra("eventType");
                            sendSmartSensor(context, "blt_cls", EventUtil.createDialogCloseParam(param));
                        } else if("EVENT_NAME_GOOGLE_PLAY".equals(eventName)) {
                            String param = intent.getStringExtra("eventType");
                            sendSmartSensor(context, "blt_gpy", EventUtil.createDialogGoogleParam(param));
                        } else if("EVENT_NAME_NOTIFICATION_NON".equals(eventName)) {
                            sendSmartSensor(context, "blt_ntc", EventUtil.createNotificationDisplayParam("non"));
                        } else if("EVENT_NAME_NOTIFICATION_CANCEL".equals(eventName)) {
                            sendSmartSensor(context, "blt_ntc", EventUtil.createNotificationDisplayParam("cancel"));
                        } else if("EVENT_NAME_PV".equals(eventName)) {
                            sendPvCount(context);
                        }
                    }
                }
            }
        }
    }

    /**
     * SmartSensor送信
     * @param context
     * @param blt_event
     * @param paramMap
     */
    public abstract void sendSmartSensor(Context context, String blt_event, HashMap<String, String> paramMap);

    /**
     * PV送信
     * @param context
     */
    public abstract void sendPvCount(Context context);

}
