// Stand-in for the analytics SDK's beacon sender (jp.co.weltalin.android.yssens.YSSensBeaconSender), which sends
// start and event beacons to the SDK's beacon server. It sends nothing and records each beacon in `sent`:
// "start <package> <data>" or "event <spaceId> <name> <data>".
package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class YSSensBeaconSender {

    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private final String spaceId;

    YSSensBeaconSender(Context context, String siteId) {
        this(context, siteId, null);
    }

    YSSensBeaconSender(Context context, String siteId, String spaceId) {
        this.spaceId = spaceId;
    }

    static void startBeacon(Context context, String packageName, HashMap<String, String> data) {
        sent.add("start " + (packageName != null ? packageName : context.getPackageName()) + " " + data);
    }

    void sendEvent(String eventName, HashMap<String, String> data) {
        sent.add("event " + spaceId + " " + eventName + " " + data);
    }
}
