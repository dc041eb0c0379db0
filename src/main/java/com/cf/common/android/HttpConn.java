/*
 * A process-wide singleton that makes one HttpURLConnection request per call and buffers the whole
 * answer in memory before the connection is closed. Failures do not throw: an IOException is
 * logged and comes back as code -1 with no body.
 */
package com.cf.common.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP(S) requests. requestSync blocks on the caller's thread and reads the whole body, so
 * callers run it off the main thread.
 */
public class HttpConn {
    private static final HttpConn instance = new HttpConn();

    public static HttpConn getInstance() {
        return instance;
    }

    /** Status code (-1 when no answer came) and, for a 2xx answer, the body. */
    public static class HttpConnResponse {
        private final int code;
        private final byte[] body;

        /**
         * body stays null for any non-2xx status, and that is how getInputStream signals there is
         * nothing to read.
         */
        HttpConnResponse(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        /** A fresh stream over the body, or null when the answer had none (error or no answer). */
        public InputStream getInputStream() {
            return body == null ? null : new ByteArrayInputStream(body);
        }
    }

    /**
     * @param method   HTTP method, e.g. "GET"
     * @param url      full URL
     * @param useCache whether the platform's HTTP cache may answer
     * @return never null
     */
    public HttpConnResponse requestSync(String method, String url, boolean useCache) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setUseCaches(useCache);
            // Both timeouts are in milliseconds, so connecting and each read may wait 15 seconds
            // before an IOException ends the call with -1.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            byte[] body = null;
            // The body is read only for 2xx. Other statuses return just their code, and their
            // error stream is never read.
            if (code >= 200 && code < 300) {
                InputStream in = conn.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    // The full body is copied into a byte array, so the finally block can
                    // disconnect while the caller still reads the body later through fresh
                    // streams.
                    body = out.toByteArray();
                } finally {
                    in.close();
                }
            }
            return new HttpConnResponse(code, body);
        } catch (IOException e) {
            e.printStackTrace();
            return new HttpConnResponse(-1, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
