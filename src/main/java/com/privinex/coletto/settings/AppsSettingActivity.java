/*
 * Shows a page of recommended apps in a WebView once a network is available. onResume calls
 * checkNetwork. With an active network, loadPage runs at once; otherwise a progress dialog appears
 * and a PollingTask checks again after pollTimeoutMs. The WebViewClient opens and closes the
 * shared dialog as pages start and finish, and it hands Play store app links to the market app. UI
 * work from the timer and client callbacks is posted through the main-looper handler. Every error
 * path ends in showNetworkErrorToast, which closes the screen.
 */
package com.privinex.coletto.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;

import java.util.Timer;
import java.util.TimerTask;

public class AppsSettingActivity extends SettingsSubActivity {

	private WebView webView;
	private int maxPollCount;
	private int pollTimeoutMs;
	private ProgressDialog progressDialog = null;
	private Timer timer = null;
	private int pollCount = 0;
	private boolean progDialogShown = false;

	private ConnectivityManager connectivityManager = null;
	private Context context = null;
	private Handler handler = null;

	private boolean widgetEventLogged = false;

	/**
	 * With these values, polling gives up at the tenth failed check. The first failed check
	 * happens in onResume and then one follows every 6000 ms, so this comes about 54 s after
	 * opening offline.
	 */
	public AppsSettingActivity(){
		this.maxPollCount = 10;
		this.pollTimeoutMs = 6000;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}



	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_webview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		Looper looper = Looper.getMainLooper();
		handler = new Handler(looper);
		this.context = this;
		applyTheme();
		
	}

	@Override
	public void onResume(){
		super.onResume();

		//ネットワークの状態を確認
		if(checkNetwork()){
			loadPage();
		}
		//ウィジェットからのアクセスログ回収（初回のみ）
		if(!widgetEventLogged){
			if(isActivateFromWidget()){
				if(activateSource == 1){
					FlurryWrap.onEvent("EVENT_WIDGET_ACTION_4x4_RECOMMEND_APP");
				}else if(activateSource == 2){
					FlurryWrap.onEvent("EVENT_WIDGET_ACTION_4x2_RECOMMEND_APP");
				}
			}
			widgetEventLogged = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing the dialog here fires its dismiss listener, which reports a network error and
		// finishes the screen if the page never loaded.
		closeDialog();
		stopTimer();
		if(webView != null){
			webView.stopLoading();
			webView.destroyDrawingCache();
		}
	}

	@Override
	protected void onDestroy() {
		if(webView != null){
			webView.stopLoading();
			webView.destroyDrawingCache();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onFinish() {
	}

	private boolean checkNetwork(){

		boolean isActiveNetworkExist = true;
		//ネットワークの状態を確認
		if(connectivityManager.getActiveNetworkInfo() == null){
			//ダイアログを表示
			startProgDialog();

			// retry
			pollCount += 1;
			// The result is not awaited. PollingTask runs after pollTimeoutMs on the Timer's own
			// thread and calls checkNetwork again, which counts and reschedules while no network
			// is active.
			timer = new Timer();
			timer.schedule(new PollingTask(), pollTimeoutMs);
			// wait for timer's calling.
			isActiveNetworkExist = false;
		}
		return isActiveNetworkExist;
	}

	/**
	 * WebViewの表示
	 * おすすめアプリの表示
	 */
	private void loadPage() {

		webView = (WebView) findViewById(R.id.settings_webview);
		WebViewClient webchomeclient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				handler.post(new Runnable() {
					@Override
					public void run() {
						startProgDialog();
					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = true;

				Uri uri = Uri.parse(url);
				if(uri.getHost() != null && uri.getPath() != null
						&& uri.getHost().startsWith("play.google.com")
						&& uri.getPath().startsWith("/store/apps/")){

					//play store アプリのクリックの時
					Uri marketUri = Uri.parse("market://details?"
							+ uri.getQuery());

					Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
					startActivity(intent);
					setLockNeeds(true);

				}else{
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						closeDialog();
					}
				});
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				showNetworkErrorToast();
			}
		};
		webView.setWebViewClient(webchomeclient);
		webView.setWebChromeClient(new WebChromeClient());

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(false);

		// On API levels 11 to 16 the platform WebView registers an interface named
		// searchBoxJavaBridge_. Removing it keeps that interface away from page scripts, since
		// JavaScript is enabled above.
		if (Build.VERSION.SDK_INT >= 11
				&& Build.VERSION.SDK_INT <= 16) // HC.3.0 -
		{
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}



		webView.loadUrl("https://recommend-apps.example/apps/1.0.0/index.php?device=android&service=coletto");

	}



	/**
	 * ネットワークエラーのトーストを表示する
	 */
	private void showNetworkErrorToast() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				closeDialog();
				Toast toast = Toast.makeText(context,
						context.getResources().getString(
								R.string.network_error_msg),
								Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// The screen closes after every network error, whether the polling timed out or
				// the WebView reported a load error.
				finish();

			}
		});
	}

	private void closeDialog(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	private void startProgDialog() {
		// The dialog is created at most once per activity instance, so the later calls from each
		// onPageStarted do nothing.
		if (!progDialogShown) {
			progDialogShown = true;
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(
					R.string.networking_msg));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// A null webView means loadPage never ran, so any dismissal before loading
					// counts as a network failure.
					if(webView == null){
						showNetworkErrorToast();
					}
				}
			});
			progressDialog.show();
		}
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	/**
	 * ネットワークの状態を監視するタイマータスク
	 */
	private class PollingTask extends TimerTask{
		@Override
		public void run() {
			// This runs on the Timer thread, so loadPage, which touches views, is posted to the
			// main-thread handler.
			if(checkNetwork()){
				// the network is back: the page loads on the main thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadPage();
					}
				});
			}else if(pollCount >= maxPollCount){
				//タイムアウトした場合。
				showNetworkErrorToast();
			}
		}
	}
}
