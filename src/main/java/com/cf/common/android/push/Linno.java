/*
 * Keeps app-wide request settings in one shared instance. setBasicInfo stores the consumer key,
 * secret and Context, then loads cached request and access tokens from a Container.
 * requestWithNonBlockGraphPath appends a path to a fixed base URL, builds an OAuth header, and
 * either opens the URL on the calling thread or passes it to an AsyncLinnoRunner whose typed
 * callbacks are adapted to a GraphListener. setBasicInfo must run first, because requests read the
 * consumer pair and both token loading and getMessageInstance use the stored Context.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public final class Linno {

    /**
     * Created eagerly and returned by getInstance; the private constructor prevents any other
     * instance.
     */
    private static final Linno instance = new Linno();
	private LiApiHandler.LiApiHandlerListener apiListener;
    private AsyncLinnoRunner runner;

    private String consumerKey = "";
    private String consumerSecret = "";

    private String requestKey = "";
    private String requestSecret = "";
    private String requestExpDate = "";

    private String accessKey = "";
    private String accessSecret = "";
    private String accessExpDate = "";

    private String containerName = "linno";
    private String locale = "en";

    private boolean enabled = false;
    private int pendingCount = 0;

    private Context context;

    /**
     * Interface for the results from the asynchronous request using the Graph
     * APIs.
     */
    public interface GraphListener {
		public void onComplete(HashMap<String, Object> map);

		public void onError(LinnoError linnoError);
	}

	private Linno() {
	}

	public static Linno getInstance() {
		return instance;
	}

	public void setBasicInfo(String consumerKey, String consumerSecret,
			Context context) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.context = context;
		setCachedTokenToMem();
	}

	/**
	 * Copies six values from the Container named by containerName into memory; it needs context,
	 * so it runs through setBasicInfo or after it.
	 */
	public void setCachedTokenToMem() {
		Container container = new Container(containerName, context);
		this.requestKey    = container.getString("request_key");
		this.requestSecret = container.getString("request_secret");
		this.requestExpDate = container.getString("request_expdate");
		this.accessKey = container.getString("access_key");
		this.accessSecret = container.getString("access_secret");
		this.accessExpDate = container.getString("access_expdate");
	}

	public void requestWithNonBlockGraphPath(String graphPath, Bundle params,
			String uploadFilePath, String httpMethod,
			boolean isGetBinary, final GraphListener dicListener) {

		requestWithNonBlockGraphPath(graphPath, params, uploadFilePath,
				httpMethod, isGetBinary, false, dicListener);
	}
	/**
	 * Returns the response map only when isSync is true; the asynchronous branch returns null at
	 * once and delivers results through dicListener on the runner's thread. Any exception thrown
	 * while building the header or opening the URL synchronously is caught here and also yields
	 * null.
	 */
	public HashMap<String, Object> requestWithNonBlockGraphPath(
			String graphPath, Bundle params, String uploadFilePath,
			String httpMethod,
			boolean isGetBinary, boolean isSync, final GraphListener dicListener) {

		final String targetUrl = "https://platform.example/api"
				+ graphPath;

		try {
			// Only the consumer key and secret are passed; every other slot receives an empty
			// string, so the cached tokens are not part of this header.
			String oauthHeader = LinnoUtil.generateOauthHeader(targetUrl,
					httpMethod,
          			"","",
					consumerKey, consumerSecret,
					"", "", "", "", params, "");
			if (!isSync) {
				// Created on first asynchronous use and reused afterwards; each request still
				// starts its own thread.
				if (runner == null) {
					runner = new AsyncLinnoRunner();
				}
				final Object state = null;
				// The adapter passes a successful map straight to the GraphListener and turns
				// every failure kind into a new LinnoError built from the message, so callers only
				// ever see onComplete or onError.
				runner.request(targetUrl, params, httpMethod, oauthHeader,
						uploadFilePath, isGetBinary, state, dicListener,
						new AsyncLinnoRunner.LinnoRequestGraphListener() {

					@Override
					public void onComplete(HashMap<String, Object> retMap,
							Object state, GraphListener l) {

						l.onComplete(retMap);
					}

					@Override
					public void onIOException(IOException e, Object state,
							GraphListener l) {

						l.onError(new LinnoError(e.getMessage()));
					}

					@Override
					public void onFileNotFoundException(
							FileNotFoundException e, Object state,
							GraphListener l) {

						l.onError(new LinnoError(e.getMessage()));
					}

					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state,
							GraphListener l) {

						l.onError(new LinnoError(e.getMessage()));
					}

					@Override
					public void onLinnoError(LinnoError e, Object state,
							GraphListener l) {

						l.onError(new LinnoError(e.getMessage()));
					}
				});
			} else {
				HashMap<String, Object> map = LinnoUtil.openUrl(targetUrl,
						httpMethod, params, uploadFilePath, isGetBinary, oauthHeader);
				return map;
			}
        } catch (Exception ex){
        }

		return null;
	}

	public void setApiListener(LiApiHandler.LiApiHandlerListener l) {
		this.apiListener = l;
	}

	/**
	 * Builds a new handler on each call with the listener and Context set at that moment, so
	 * setApiListener and setBasicInfo must come first.
	 */
	public LiMessageHandler getMessageInstance() {
		LiMessageHandler ret = new LiMessageHandler(this, apiListener);
		ret.setContext(context);
		return ret;
	}
}
