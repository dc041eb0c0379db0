/*
 * Builds the parameter maps attached to analytics events for notification display and for the
 * dialog's show, close and store actions. Each call returns a new mutable map keyed "typ" with the
 * given notification type, and the caller may add more entries.
 */
package jp.co.weltalin.android.yphoto.blt.domain.analytics;

import android.support.annotation.NonNull;

import java.util.HashMap;

public class EventUtil {

    @NonNull
    public static HashMap<String, String> createNotificationDisplayParam(@NonNull String typ) {
        HashMap<String, String> map = new HashMap<>();
        // typ Blt 通知タイプ
        map.put("typ", typ);
        return map;
    }

    @NonNull
    public static HashMap<String, String> createDialogShowParam(@NonNull String typ) {
        HashMap<String, String> map = new HashMap<>();
        // show 表示フラグ
        map.put("show", String.valueOf(true));
        // typ Blt 通知タイプ
        map.put("typ", typ);
        return map;
    }

    @NonNull
    public static HashMap<String, String> createDialogCloseParam(@NonNull String typ) {
        HashMap<String, String> map = new HashMap<>();
        // typ Blt 通知タイプ
        map.put("typ", typ);
        return map;
    }

    @NonNull
    public static HashMap<String, String> createDialogGoogleParam(@NonNull String typ) {
        HashMap<String, String> map = new HashMap<>();
        // typ Blt 通知タイプ
        map.put("typ", typ);
        return map;
    }
}
