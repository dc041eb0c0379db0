package com.privinex.coletto.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * examples code
 * ****
 * ProgressUtil progressTool = new ProgressUtil(this);
 * //progress show
 * progressTool.start("Loading...", new OnDismissListener() {
 * @Override
 * public void onDismiss(DialogInterface arg0) {
 * //"Looading is canceled!!"
 * }
 * });
 * ****
 *
 * **/
public class ProgressUtil {
	private ProgressDialog progressDialog = null;
	private final Context context;

	public ProgressUtil(Context context){
		this.context = context;
	}

	/**
	 * progress show.
	 * this should call by UI thread.
	 * **/
	public void start(String message,DialogInterface.OnDismissListener dismissListener){
		start(message, dismissListener, 0);
	}

	/**
	 * add paremeter of progress style (default is STYLE_SPINNER = 0)
	 * the other style parameters is ProgressDialog.STYLE_HORIZONTAL
	 *                              ProgressDialog.STYLE_SPINNER
	 * **/
	public void start(String message,DialogInterface.OnDismissListener dismissListener,int progressStyle){
		// Any dialog this instance is already showing is dismissed first, so at most one is open
		// per instance.
		close();
		// Showing needs an Activity context, because an application context fails at show().
		progressDialog = new ProgressDialog(context);
		// Not cancelable, so the back key and outside taps do not dismiss it. Only close() does,
		// and that also fires dismissListener.
		progressDialog.setCancelable(false);
		if(message != null){
			progressDialog.setMessage(message);
		}
		progressDialog.setProgressStyle(progressStyle);
		if(dismissListener!=null){
			progressDialog.setOnDismissListener(dismissListener);
		}

		progressDialog.show();
	}
	/**
	 * when call this , progress is shutdowned.
	 *
	 * this should call by UI thread.
	 * **/
	public void close(){
		// Does nothing when no dialog was started or it is already dismissed.
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
