// Stand-in for the Flurry analytics SDK (com.flurry.android; the served versions lack onStartSession(Context, String)
// and onEvent). Nothing is sent: it records the key, the sessions and the events it is given.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** The api key given to Builder.build, or null. */
    public static String apiKey;
    /** Sessions started and not yet ended. */
    public static int openSessions;
    /** Each event as "name" or "name{params}", in order. */
    public static final List<String> events = new ArrayList<String>();

    private FlurryAgent() {
    }

    /**
     * The key is ignored; Flurry starts its session with it.
     */
    public static void onStartSession(Context context, String key) {
        openSessions++;
    }

    public static void onEndSession(Context context) {
        openSessions--;
    }

    public static void onEvent(String eventName) {
        events.add(eventName);
    }

    public static void onEvent(String eventName, Map<String, String> parameters) {
        events.add(parameters == null ? eventName : eventName + new HashMap<String, String>(parameters));
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        onEvent(eventName, parameters);
    }

    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withPulseEnabled(boolean enabled) {
            return this;
        }

        /**
         * Only keeps the key. Every Builder option above is ignored, while Flurry's build starts
         * the SDK with them.
         */
        public void build(Context context, String key) {
            apiKey = key;
        }
    }
}
