/*
 * Each download method fetches and parses the JSON again and then stores one value for its getter.
 * Calling a getter before its download gives the defaults, false or null, and reading both values
 * costs two requests.
 */
package jp.co.weltalin.android.yphoto.blt.presentation.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The photo-memories settings JSON: {"notification-flag": true, "package-list": ["pkg", ...]}.
 * A failed download leaves the flag false and the list null, so nothing is notified.
 */
public class NotificationJsonModel {

    private final String url;
    private boolean notificationFlag = false;
    private ArrayList<String> packageList = null;

    public NotificationJsonModel(Context context, String url) {
        this.url = url;
    }

    public void downloadNotificationFlag() {
        JSONObject json = download();
        // A missing key or a failed download gives false.
        notificationFlag = json != null && json.optBoolean("notification-flag", false);
    }

    public boolean getNotificationFlag() {
        return notificationFlag;
    }

    public void downloadPackageList() {
        JSONObject json = download();
        JSONArray array = (json == null) ? null : json.optJSONArray("package-list");
        // When the array is absent, the earlier list is kept, so a failed refresh leaves the
        // previous result in place.
        if (array != null) {
            packageList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Elements that are not strings are added in their text form.
                packageList.add(array.optString(i));
            }
        }
    }

    public ArrayList<String> getPackageList() {
        return packageList;
    }

    private JSONObject download() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 5 seconds and each read up to 60; going over either limit
            // throws, and the result is null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            // Any status other than 200 is handled like a failed download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            // The body is decoded only once it is complete, so UTF-8 characters split across reads
            // stay intact; invalid JSON throws and gives null.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
