/*
 * Reads assets and streams whole as UTF-8, and saves HTTP bodies to a cache file named from a hash
 * of their URL; that same naming is how findCacheFileByUrl finds them again. Every method catches
 * its own IO failures and logs them through YAINUtils, so callers test for null instead of
 * catching.
 */
package jp.co.weltalin.android.common.apn;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Reading, caching and fetching for the app-promotion feed. Failures are logged and give null.
 */
public class YAINIo {

    public static String readFromAsset(Context context, String fileName) {
        try {
            // readFromStream takes ownership of the opened stream and closes it.
            return readFromStream(context.getAssets().open(fileName));
        } catch (IOException e) {
            YAINUtils.error("assetsの読み込みに失敗しました: " + fileName);
            return null;
        }
    }

    /** Reads the stream as UTF-8 and closes it. */
    public static String readFromStream(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole stream is buffered before decoding, so multi-byte UTF-8 characters split
            // across reads stay intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            YAINUtils.error("読み込みに失敗しました。");
            return null;
        } finally {
            close(in);
        }
    }

    public static String readFromHttpEntity(HttpEntity entity) {
        try {
            return EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            YAINUtils.error("レスポンスの読み込みに失敗しました。");
            return null;
        }
    }

    /** Writes the text as UTF-8 and closes the stream. */
    public static void writeToCache(OutputStream out, String text) {
        try {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            YAINUtils.error("書き込みに失敗しました。");
        } finally {
            close(out);
        }
    }

    /** Downloads the URL into its cache file; returns the file's path, or null. */
    public static String fetchDataToCache(Context context, String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpResponse response = new YHttpGet().get(url);
        // Any status other than 200, such as 304 or 404, counts as no data and leaves any earlier
        // cache file untouched.
        if (response == null || response.getStatusLine().getStatusCode() != 200) {
            return null;
        }
        // This is always the app cache folder, which is where findCacheFileByUrl looks when its
        // dir is null.
        File file = cacheFile(context, url, null);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                response.getEntity().writeTo(out);
            } finally {
                // The inner finally closes the file before its path is returned, and before the
                // outer catch deletes a partial file.
                close(out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // findCacheFileByUrl checks only that a file exists, so a half-written file would
            // count as a hit and is removed here.
            file.delete();
            YAINUtils.error("キャッシュの保存に失敗しました: " + url);
            return null;
        }
    }

    /** The URL's cache file in dir (null: the app's cache folder) if it exists, else null. */
    public static File findCacheFileByUrl(Context context, String url, File dir) {
        if (url == null || url.length() == 0) {
            return null;
        }
        File file = cacheFile(context, url, dir);
        return file.exists() ? file : null;
    }

    /** GETs the URL on a background thread with the B cookie set by YRdSender, ignoring the answer. */
    public static void touchUrlAsync(final String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        // Each call starts a new thread; the caller does not wait and learns nothing of the
        // outcome.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpGet get = new HttpGet(url);
                    if (YRdSender.bCookie != null) {
                        get.addHeader("Cookie", "B=" + YRdSender.bCookie);
                    }
                    // Any exception, including one from a missing entity, is only logged.
                    new YSimpleHttpClient().execute(get).getEntity().consumeContent();
                } catch (Exception e) {
                    YAINUtils.error("URLへのアクセスに失敗しました: " + url);
                }
            }
        }).start();
    }

    private static File cacheFile(Context context, String url, File dir) {
        String name;
        try {
            // The MD5 digest is read as a positive BigInteger and printed in hex, which drops
            // leading zero digits, so names can be shorter than 32 characters; this holds because
            // every lookup names files through this same method.
            name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            // If hashing fails, the name falls back to the string hash, and different URLs can
            // then share one file.
            name = Integer.toHexString(url.hashCode());
        }
        return new File(dir != null ? dir : context.getCacheDir(), "yain_" + name);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }
}
