/*
 * Sends a smart-sensor event as a beacon with the given code and custom fields, and ignores
 * page-view counts.
 */
package com.privinex.coletto.receiver;

import android.content.Context;

import java.util.HashMap;

import jp.co.weltalin.android.yphoto.blt.receiver.BaseLogReceiver;
import jp.co.weltalin.android.yssens.YSSensBeaconer;

/**
 * ログ受信機能
 * 
 */
public class BltLogReceiver extends BaseLogReceiver {

    @Override
    public void sendSmartSensor(Context context, String code, HashMap<String, String> customMap) {
        try {
            YSSensBeaconer ysSensBeaconer = new YSSensBeaconer(context, "", "YOUR_SPACE_ID");
            ysSensBeaconer.doEventBeacon(code, customMap);
        } catch (Exception e) {
            // Any failure creating or sending the beacon is only printed, so the caller never sees
            // it.
            e.printStackTrace();
        }
    }

    @Override
    public void sendPvCount(Context context) {
        // 何もしない。
    }


}
