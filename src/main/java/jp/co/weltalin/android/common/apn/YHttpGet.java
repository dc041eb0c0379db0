/*
 * Runs one GET and turns failures into null, logging IO errors and the IllegalArgumentException
 * that HttpGet throws for a malformed URL as separate cases.
 */
package jp.co.weltalin.android.common.apn;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;

/**
 * One GET through YSimpleHttpClient.
 */
public class YHttpGet {

    /** The response, or null when the request fails. */
    public HttpResponse get(String url) {
        try {
            return new YSimpleHttpClient().execute(new HttpGet(url));
        } catch (IOException e) {
            YAINUtils.error("GETに失敗しました: " + url);
        } catch (IllegalArgumentException e) {
            YAINUtils.error("URLが不正です: " + url);
        }
        // Reached only after one of the catches has run.
        return null;
    }
}
