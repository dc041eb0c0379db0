// Stand-in for the analytics SDK's core (jp.co.weltalin.android.yssens.YSSensCore), the part that keeps the
// configuration, queues events and sends them to the SDK's log server. It sends nothing and records in `sent`, in
// order, "start <spaceId>", "batch <key>=<value>" and, on flush(), each queued event as
// "event <spaceId> <name> <its params with the batch params>".
package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class YSSensCore {

    private static final YSSensCore instance = new YSSensCore();

    /** What the SDK was given and sent, in order. */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    Context context;
    private volatile boolean started;
    private String spaceId;
    private final HashMap<String, String> batchParams = new HashMap<String, String>();
    private final List<String> queue = new ArrayList<String>();

    static YSSensCore getInstance() {
        return instance;
    }

    void start(Context activity, Properties config) {
        context = activity.getApplicationContext();
        spaceId = config.getProperty("CONFIG_KEY_APP_SPACEID");
        started = true;
        sent.add("start " + spaceId);
    }

    boolean isStarted() {
        return started;
    }

    boolean hasSpaceId() {
        return YSSensLogger.isNotEmpty(spaceId);
    }

    String getSpaceId() {
        return spaceId;
    }

    String getEnvironment() {
        return "production";
    }

    String getUserId() {
        return null;
    }

    synchronized boolean setBatchParam(String key, String value) {
        batchParams.put(key, value);
        sent.add("batch " + key + "=" + value);
        return true;
    }

    /** Queues the event with the batch parameters. */
    synchronized boolean sendEvent(YSSensEventKind.Type type, long spaceId, YSSensPageParams params,
            Object links, Object views, boolean immediately) {
        HashMap<String, String> all = new HashMap<String, String>(batchParams);
        all.putAll(params.params);
        queue.add("event " + spaceId + " " + params.params.get("_E") + " " + all);
        return true;
    }

    synchronized boolean flush() {
        sent.addAll(queue);
        queue.clear();
        return true;
    }
}
