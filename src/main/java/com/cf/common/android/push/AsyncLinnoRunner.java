/*
 * Opens a URL through LinnoUtil.openUrl on a new background thread for each request call and
 * reports the outcome to a LinnoRequestGraphListener. The caller's state object and GraphListener
 * are handed back untouched with each callback so the listener can route the result. Exactly one
 * listener method runs per request, carrying either the returned map or the caught exception.
 */
package com.cf.common.android.push;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public class AsyncLinnoRunner {

    /**
     * Holds only the most recently started thread; each request call replaces it, and earlier
     * threads keep running without a reference here.
     */
    private Thread thread;
    public interface LinnoRequestGraphListener {
        public void onComplete(HashMap<String, Object> retMap,
				Object state, Linno.GraphListener l);
        public void onIOException(IOException e, Object state, Linno.GraphListener l);
        public void onFileNotFoundException(FileNotFoundException e,
				Object state, Linno.GraphListener l);
        public void onMalformedURLException(MalformedURLException e,
				Object state, Linno.GraphListener l);
        public void onLinnoError(LinnoError e, Object state, Linno.GraphListener l);
    }

	public void request(final String targetUrl,final Bundle parameters,
            final String httpMethod, final String oauthHeader,
            final String uploadFilePath, final boolean isGetBinary,
			final Object state, final Linno.GraphListener graphListener,
			final LinnoRequestGraphListener listener) {

		final Runnable runnable = new Runnable() {
			public void run() {
				try {
					HashMap<String, Object> map=LinnoUtil.openUrl(targetUrl,
																							httpMethod,
																							parameters,
																							uploadFilePath,
																							isGetBinary,
																							oauthHeader);
					listener.onComplete(map, state, graphListener);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state, graphListener);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state, graphListener);
				} catch (IOException e) {
					listener.onIOException(e, state, graphListener);
				} catch (Exception e) {
					listener.onLinnoError(new LinnoError(e.getMessage()),
							state, graphListener);
				}
			}
		};

		thread = new Thread(runnable);
		thread.start();
	}
}
