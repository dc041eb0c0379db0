/*
 * Subclasses build a call with its name and path. request() records the name and hands the call to
 * Linno as non-blocking, with this object as the listener. The two callbacks then forward the
 * result and that name to the LiApiHandlerListener.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Sends one push platform API call through Linno and reports its result to the listener, on the
 * request's background thread.
 */
public class LiApiHandler implements Linno.GraphListener {

	public interface LiApiHandlerListener {
		/**
		 * @param isSuccess whether the server answered the call
		 * @param method the API call's name
		 * @param data the answer map (see LinnoUtil.openUrl) on success, else the LinnoError
		 */
		public void onComplete(boolean isSuccess, String method, Object data);
	}

	protected final Linno linno;
	private final LiApiHandlerListener listener;
	protected Context context;
	/**
	 * Holds only the name of the latest request, so a handler serves one call at a time for its
	 * callbacks to carry the right name.
	 */
	private String method;

	public LiApiHandler(Linno linno, LiApiHandlerListener listener) {
		this.linno = linno;
		this.listener = listener;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	protected void request(String method, String graphPath, Bundle params, String httpMethod) {
		this.method = method;
		linno.requestWithNonBlockGraphPath(graphPath, params, null, httpMethod, false, this);
	}

	@Override
	public void onComplete(HashMap<String, Object> map) {
		// With no listener the answer is dropped.
		if (listener != null) {
			listener.onComplete(true, method, map);
		}
	}

	@Override
	public void onError(LinnoError linnoError) {
		if (listener != null) {
			listener.onComplete(false, method, linnoError);
		}
	}
}
