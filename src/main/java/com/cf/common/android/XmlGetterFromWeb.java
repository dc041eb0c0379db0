/*
 * Subclasses supply the URL, the file name and the parse step. getXmlDataAsync runs fetch, save
 * and parse on one new thread and posts exactly one callback through a main-looper Handler. The
 * download is written to the file before parsing, so parsing always reads from disk. A later call
 * with update false reuses that file without the network.
 */
package com.cf.common.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches an XML file over HTTP on a worker thread, saves it under files/getFileName(), parses it
 * with parseXmlData and reports to the receiver on the main thread.
 */
public abstract class XmlGetterFromWeb {

    /** Callbacks of getXmlDataAsync, all on the main thread. */
    public interface XmlDataReceiver {
        public void onSaveDataError();

        /** The server gave no 200 answer: its status, or -1 when none came. */
        public void onGetDataError(int responseCode);

        public void onParseData(XmlData data);

        public void onParseDataError();
    }

    protected abstract String getHttpUrl();

    protected abstract String getFileName();

    protected abstract XmlData parseXmlData(XmlPullParser parser);

    /**
     * @param update true fetches from the server; false uses the saved file when there is one
     */
    public void getXmlDataAsync(final Context context, final XmlDataReceiver receiver, final boolean update) {
        // The thread keeps the application context rather than the caller's, and falls back to the
        // given context when getApplicationContext() returns null.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The URL and the file name are read here on the caller's thread, before the worker
        // starts.
        final String url = getHttpUrl();
        final String fileName = getFileName();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(appContext.getFilesDir(), fileName);
                // With update false, a saved file skips the network; if no file exists, the
                // download runs anyway.
                if (update || !file.exists()) {
                    HttpConn.HttpConnResponse response = HttpConn.getInstance().requestSync("GET", url, false);
                    final int code = response.getCode();
                    InputStream in = response.getInputStream();
                    // Only status 200 counts. Another 2xx such as 204 still comes with a body from
                    // HttpConn but is reported through onGetDataError with that code, as is -1 for
                    // no answer.
                    if (code != 200 || in == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                receiver.onGetDataError(code);
                            }
                        });
                        return;
                    }
                    // save closes the response stream whether it succeeds or not, and a failure
                    // returns before any parsing.
                    if (!save(in, file)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                receiver.onSaveDataError();
                            }
                        });
                        return;
                    }
                }
                XmlData data = null;
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                        parser.setInput(in, "UTF-8");
                        // Whatever parseXmlData returns, null included, reaches onParseData. Only
                        // an exception from opening the file, setting up the parser or parsing
                        // leads to onParseDataError. An XmlData that swallows its own parse
                        // errors, as CpiAdXmlData does, still ends in onParseData.
                        data = parseXmlData(parser);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            receiver.onParseDataError();
                        }
                    });
                    return;
                }
                final XmlData result = data;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onParseData(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Creates the files directory if needed, copies in 4096-byte chunks and closes both streams.
     * Any exception is logged and returned as false.
     */
    private static boolean save(InputStream in, File file) {
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
