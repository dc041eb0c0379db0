/*
 * Downloads a URL into a named file in the app's cache directory. A cached copy's modification
 * time is sent with the request, so an unchanged resource is not fetched again.
 */
package jp.co.weltalin.android.lib.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.weltalin.android.lib.common.YCloseableUtils;

public class URLConnectionUtils {
	
	private static final String logTag = URLConnectionUtils.class.getSimpleName();
	
	public static final File getRemoteFile(Context context, String requestMethod, String url, String saveFileName) throws IOException {
		
		File file = new File(context.getCacheDir(), saveFileName);
		
		URL imageURL = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)imageURL.openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setRequestMethod(requestMethod);
		connection.setUseCaches(true);
		// A 304 reply to this If-Modified-Since header returns the cached file unchanged.
		if (file.exists()) {
			connection.setIfModifiedSince(file.lastModified());
		}
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(60000);

		BufferedInputStream is = null;
		BufferedOutputStream out = null;
		try {
			connection.connect();
						
			// 未更新またはエラーの場合は既存のファイルを返す
			int statusCode = connection.getResponseCode();
			if(statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return file;
			}
			// Any status of 400 or above returns the cache path even if nothing was ever written
			// there, so the file may not exist.
			if(statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				return file;
			}
	
			is = new BufferedInputStream(connection.getInputStream());
			byte[] buf = new byte[4096];
			int len = 0;
			out = new BufferedOutputStream(new FileOutputStream(file));
			while((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
				out.flush();
			}
		} catch (IOException e) {
			// An I/O failure during writing deletes the partial file and returns null; a failure
			// before writing began returns null and leaves any cached copy in place.
			if (null != out) {
				YCloseableUtils.close(out);
				file.delete();
			}
			return null;
		} finally {
			YCloseableUtils.close(is);
			YCloseableUtils.close(out);
			if (null != connection) {
				connection.disconnect();
			}
		}
		return file;
	}

}
