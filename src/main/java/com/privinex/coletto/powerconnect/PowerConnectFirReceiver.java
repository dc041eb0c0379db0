/*
 * Turns power-connect library broadcasts into analytics events. onReceive drops any action outside
 * the library's prefix and maps each of six known actions to a fixed label. It then logs
 * "powerconnect/<label>" through LogFirUtil, together with a type string read from the intent
 * extras. Any other action under the prefix is dropped without logging.
 */
package com.privinex.coletto.powerconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privinex.coletto.utils.LogFirUtil;

import java.util.Iterator;
import java.util.Set;

public class PowerConnectFirReceiver extends BroadcastReceiver {
    private static final String logTag = PowerConnectFirReceiver.class.getSimpleName();

    private LogFirUtil logFirUtil;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context == null || intent == null) { return; }

        String action = intent.getAction();
        // The prefix check runs first, so broadcasts from other sources never reach extras parsing
        // or logging.
        if(!action.startsWith("jp.co.weltalin.android.lib.powerconnect.")) { return; }

        String type = null;
        Bundle extras = intent.getExtras();
        // Each extra value is cast to String and overwrites type. With several extras, type ends
        // as whichever value the key set iterates last.
        Set<String> set = extras.keySet();
        Iterator iterator = set.iterator();
        while(iterator.hasNext()){
            type = (String) extras.get((String)iterator.next());
        }

        String statsDetail;
        if("jp.co.weltalin.android.lib.powerconnect.NotificationShow".equals(action)) {
            statsDetail = "notification_show";
        } else if("jp.co.weltalin.android.lib.powerconnect.NotificationTapped".equals(action)) {
            statsDetail = "notification_tap";
        } else if("jp.co.weltalin.android.lib.powerconnect.DialogShow".equals(action)) {
            statsDetail = "dialog_show";
        } else if("jp.co.weltalin.android.lib.powerconnect.DialogTappedPositive".equals(action)) {
            statsDetail = "dialog_positive_button_tap";
        } else if("jp.co.weltalin.android.lib.powerconnect.DialogTappedNegative".equals(action)) {
            statsDetail = "dialog_negative_button_tap";
        } else if("jp.co.weltalin.android.lib.powerconnect.DialogTappedNeutral".equals(action)) {
            statsDetail = "dialog_neutral_button_tap";
        } else { return; }

        // The logger field is reassigned on every broadcast, so no logger state carries between
        // calls.
        logFirUtil = new LogFirUtil(context);
        // For example, a DialogShow action logs "powerconnect/dialog_show" with the constant 3 and
        // the extracted type.
        logFirUtil.accessPowerConnectFir("powerconnect/" + statsDetail, 3, type);
    }
}
