/*
 * Shows a full-screen promotion dialog for another app and reports the user's choice to the caller
 * through the activity result code. onCreate checks the launch extras and starts an XML fetch
 * through CpiAdXmlGetter. On a successful parse, selection and layout are posted to a main-looper
 * handler, which picks the first ordered client that is not installed and fits the device API
 * level, builds the dialog and scales its banner on a separate thread. Result codes are -1 for
 * missing extras, -2 for load or image errors, 1 for back or close, 2 for cancel, 3 once the
 * target page opens, and 4 when there is nothing to show. The logger and Flurry record the show
 * and each tap.
 */
package com.privinex.coletto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.cf.common.android.CpiAdManager;
import com.cf.common.android.CpiAdXmlData;
import com.cf.common.android.CpiAdXmlGetter;
import com.privinex.coletto.utils.InductionUtil;
import com.privinex.coletto.utils.LogFirUtil;
import com.privinex.coletto.utils.NetworkImageUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class CpiAdActivity extends Activity {
	/** 機能名:パラメータ・キー　パッケージ名　定数 */
	private final String paramPkgNameKey = "FLURRY_EVENT_PARAM_PKGNAME";
	/** 表示イベント */
	private final String dialogShowEvent = "EVENT_CPI_DIALOG_SHOW";
	/** インストールボタンクリックイベント */
	private final String installButtonEvent = "EVENT_CPI_INST_BUTTON";
	/** 画像タップ　クリックイベント */
	private final String imageTapEvent = "EVENT_CPI_IMAGE_TAP";
	/** 閉じるボタン クリックイベント */
	private final String closeButtonEvent = "EVENT_CPI_CLOSE_BUTTON";
	/** キャンセルボタン　クリックイベント */
	private final String cancelButtonEvent = "EVENT_CPI_CANCEL_BUTTON";
	/** Flurry Analytics 有効化済みアプリケーションID */
	private String appId = "";
	/** アクティビティ */
	private Activity activity = null;
	/** ハンドラ */
	private Handler handler = null;
	/** ダイアログ */
	private MyAlertDialog dialog = null;
	/** ロガー */
	protected LogFirUtil logger;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before any content is set, so it stays ahead of
		// the rest of setup.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Created here because onStart, which always follows onCreate, calls setActiveFlag on it.
		logger = new LogFirUtil(getApplicationContext());
		// メインスレッドのルーパー取得
		Looper looper = Looper.getMainLooper();
		// ハンドラ初期
		handler = new Handler(looper);
		// Mirrors this and is cleared in onDestroy; the callbacks below test it for null to tell
		// whether the activity is gone.
		this.activity = this;
		Bundle bundle = getIntent().getExtras();
		// nullの場合
		if (bundle == null) {
			// Each missing piece (the extras bundle, servicename or hostname) ends the activity at
			// once with result -1, and no fetch starts.
			this.setResult(-1);
			this.finish();
		// なんか渡されたら
		} else {
			// パラメータとってきて
			String service = bundle.getString("servicename");
			// 見つからなかったら
			if (service == null) {
				this.setResult(-1);
				this.finish();
			// 見つかったら	
			} else {
				// ホスト名取得
				String hostname = bundle.getString("hostname");
				// 見つからなかったら
				if (hostname == null) {
					this.setResult(-1);
					this.finish();
				// 見つかったら
				} else {
					
					// XML更新を実施
					boolean isUpdateXml = true;
					// XMLアップデートのパラメータが存在する場合
					if (bundle.containsKey("xmlupdate")) {
						// そのXMLアップデートの値を採用
						isUpdateXml = bundle.getBoolean("xmlupdate");
					}
					// A missing appid leaves appId null, and every Flurry call in this class is
					// then skipped; an empty string is not filtered and still reaches Flurry.
					appId = bundle.getString("appid");
					
					// データ取得
					getCpiAd(service, hostname, isUpdateXml);
				}
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reshows the dialog hidden in onPause, once the posted UI runnable has created it.
		if (dialog != null) {
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// ロガーをアクティブ状態にする
		logger.setActiveFlag(true);
		// Flurry Analytics 対応
		if (appId != null) {
			FlurryAgent.onStartSession(this, appId);
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		if (dialog != null) {
			if (dialog.isShowing()) {
				// Dismissing also fires the dismiss listener set in getCpiAd, which finishes the
				// activity if it is not already finishing.
				dialog.dismiss();
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Flurry Analytics 対応
		if (appId != null) {
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			// Detaches the inflated view and clears activity, dialog and handler, so callbacks
			// that arrive later from the XML getter or the banner thread find null and stop.
			dialog.setView(null);
		}
		activity = null;
		dialog = null;
		handler = null;
	}


	/**
	 * キーボタンのリスナー。<br>
	 * 機能説明:<br>
	 * 戻るボタンのみ処理対応。<br>
	 * 戻るボタンをおされたときに戻り値を1にして終了。<br>
	 * 広告を表示しない場合はこの値を取りに単に非表示として扱ってください。<br>
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るボタンが押されたら
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (activity != null) {
				if (!activity.isFinishing()) {
					// Result 1 is set only when back arrives while no dialog is showing; the key
					// event is still passed on to the superclass.
					if (dialog == null || !dialog.isShowing()) {
						activity.setResult(1);
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * XMLからデータを取ってくる<br>
	 * 機能説明：<br>
	 * 渡された引数をXMLから自動取得するクラスに受け渡す<br>
	 * 情報をXMLから取得する<br>
	 * @param service サービス名
	 * @param hostname ホスト名
	 * @param isUpdateXml XML更新を実施するか
	 */
	private void getCpiAd(String service, String hostname, boolean isUpdateXml) {
		// XML自動取得クラス取得
		CpiAdXmlGetter getter = CpiAdXmlGetter.getInstance();
		// サービス名設定
		getter.setService(service);
		// ホスト名設定
		getter.setHostName(hostname);
		// XMLからデータ取得開始
		getter.getCpiAdXml(activity, new CpiAdXmlGetter.CpiAdXmlReceiver() {
			// Save failures, fetch failures with any code, and parse failures all end with -2;
			// each checks activity because the callback can arrive after onDestroy has cleared it.
			@Override
			public void onSaveDataError() {
				// アクティビティがnullでないなら
				if (activity != null) {
					// 終了する
					activity.setResult(-2);
					activity.finish();
				}
			}

			@Override
			public void onGetDataError(int code) {
				// アクティビティがnullでないなら
				if (activity != null) {
					// 終了する
					activity.setResult(-2);
					activity.finish();
				}
			}

			@Override
			public void onParseData(CpiAdXmlData data) {
				// アクティビティがnullでないなら
				if (activity != null) {
					if (handler == null) {
						// 結果を設定して終了
						activity.setResult(-2);
						activity.finish();
					}
					// 選出とレイアウト生成はUIスレッドで行う
					Runnable run = new Runnable() {
						@Override
						public void run() {
							// Checked again because onDestroy can run between posting and
							// execution.
							if (activity != null) {
								// クライアント生成
								CpiAdManager manager = new CpiAdManager(activity, data);
								// オーダーの個数が0より大きい場合
								if (0 != manager.getOrderLength()) {
									LayoutInflater inflate = LayoutInflater.from(activity);
									// Inflated without a parent; the dialog becomes its container
									// through setView below.
									final View view = inflate.inflate(R.layout.cpi_dialog_01, null);

									// パッケージマネージャ取得
									PackageManager packageManager = activity.getPackageManager();
									// パッケージ名の格納先
									ArrayList<String> listVal = new ArrayList<String>();
									// オーダー数だけループ
									// 表示対象が見つかったかのフラグ
									boolean detectFlag = false;
									// クライアントデータ
									HashMap<String, String> clientData = null;
									// Walks the clients in order and stops at the first one that
									// is not installed and whose apilevel the device meets.
									// listVal holds the distinct package names already ruled out,
									// so the loop also ends once every client has been ruled out,
									// after the order length, or after 20 steps. Example: with 3
									// clients, all installed, and an order length of 10, the loop
									// exits once all three names are in listVal, with detectFlag
									// still false.
									for (int index = 0; listVal.size() < manager.getClientsLength()
											&& index < manager.getOrderLength()
											&& index < 20; index ++) {
										// 順番にクライアントのデータ取得
										clientData = manager.getNextClientData();
										// パッケージ名の取得
										String pkgName = clientData.get("pkgname");
										// とりあえずパッケージ情報を取得
										try {
											// Only the exception matters here; a package that is
											// found is treated as installed and skipped.
											packageManager.getApplicationInfo(pkgName, 0);
											// 格納されいなかったら
											if (!listVal.contains(pkgName)) {
												// 格納済みカウンター加算
												listVal.add(pkgName);
											}
										// インストールされていない場合
										} catch (PackageManager.NameNotFoundException e) {
											// APIレベルが適切か判断
											if (isAPILevelCompatible(clientData.get("apilevel"))) {
												// 表示対象が見つかったフラグを立てる
												detectFlag = true;
												// ループを終了する
												break;
											// 適していない場合
											} else {
												// 格納済みでないなら
												if (!listVal.contains(pkgName)) {
													// 格納済み数カウンタ加算
													listVal.add(pkgName);
												}
											}
										}
									}
									// 見つからなかったら
									if (!detectFlag) {
										// 非表示とする
										activity.setResult(4);
										activity.finish();
										// Returning keeps the dialog from being built from
										// clientData, which at this point holds the last client
										// examined and not a candidate.
										return;
									}
									// After the break, clientData is the chosen client; its
									// service and pkgname drive the banner image, the link target
									// and the event parameters.
									final String service = clientData.get("service");
									final String pkgName = clientData.get("pkgname");
									
									// デフォルトのサービス画像
									int resId = R.drawable.decopic;
									// Any service not matched in this chain keeps the decopic
									// default image.
									if ("decopic".equals(service)) {
										resId = R.drawable.decopic;
									} else if ("kokoro".equals(service)){
										resId = R.drawable.kokoro;
									} else if ("piqup".equals(service)){
										resId = R.drawable.piqup;
									} else if ("kentei".equals(service)){
										resId = R.drawable.keitei;
									} else if ("petacal".equals(service)){
										resId = R.drawable.petacal;
									} else if ("petapic".equals(service)){
										resId = R.drawable.petapic;
									} else if ("kakeibo".equals(service)){
										resId = R.drawable.kakeibo;
									} else if ("widgely".equals(service)){
										resId = R.drawable.widgely;
									} else if ("nyancoin".equals(service)){
										resId = R.drawable.nyancoin;
									} else if ("mirror".equals(service)){
										resId = R.drawable.mirror;
									} else if ("kasegunyan".equals(service)){
										resId = R.drawable.kasegunyan;
									} else if ("homee".equals(service)){
										resId = R.drawable.homee;
									} else if ("memora".equals(service)){
										resId = R.drawable.memora;
									} else if ("icoron".equals(service)){
										resId = R.drawable.icoron;
									} else if ("coletto".equals(service)){
										resId = R.drawable.coletto;
									} else if ("pochireco".equals(service)){
										resId = R.drawable.pochireco;
									} else if ("cunpic".equals(service)){
										resId = R.drawable.cunpic;
									} else if ("selene".equals(service)){
										resId = R.drawable.selene;
									} else if ("slider".equals(service)){
										resId = R.drawable.slider;
									} else if ("chatee".equals(service)){
										resId = R.drawable.chatee;
									} else if ("buzzhome".equals(service)){
										resId = R.drawable.buzzhome;
									} else if ("keypalet".equals(service)){
										resId = R.drawable.keypalet;
									} else if ("ycalendar".equals(service)){
										resId = R.drawable.ycalendar;
									}
									// Final copy so the banner thread's runnable can capture it.
									final int bannerResId = resId;
									
									// Read from the parsed orders rather than from the chosen
									// client, so every client gets the same referrer.
									final String referrer = (String) data.getOrders().get("referrer");
									final ImageView banner = (ImageView) view.findViewById(R.id.cpiad_main_banner);
									
									// バナー画像描画
									Runnable bannerRunnable = new Runnable() {
										@Override
										public void run() {
											// バナー画像描画
											setImage(banner, bannerResId);
										}
									};
									// Decoding and scaling run off the main thread in setImage,
									// which posts the finished bitmap back through handler; the
									// dialog can be shown before the image arrives.
									Thread bannerThread = new Thread(bannerRunnable);
									bannerThread.start();
									
									// バナーへのタップ動作
									banner.setOnClickListener(new View.OnClickListener() {
										@Override
										// クリックされたとき
										public void onClick(View v) {
											// The banner tap and the install button write the same
											// logger key but send different Flurry events.
											logger.accessFir("zenmen_banner_touch");
											// Flurry Analytics対応
											if (appId != null) {
												HashMap<String, String> params = new HashMap<String, String>();
												params.put(paramPkgNameKey, pkgName);
												FlurryAgent.logEvent(imageTapEvent, params);
											}
											// Two package checks pick fixed targets; every other
											// package gets a market details URI that carries the
											// order referrer when that is non-empty.
											Intent intent = new Intent(Intent.ACTION_VIEW);
											// buzzhomeの場合は専用のリファラを付ける
											if ("com.buzzpia.aqua.launcher.buzzhome".equals(pkgName) || "buzzhome".equals(service)) {
												// This fixed referrer differs from the one the
												// install button uses for the same package.
												intent.setData(Uri.parse("market://details?id="
																	+ pkgName + 
																	"&referrer=%26utm_source%3Dcoletto%26utm_medium%3Dexit%26utm_campaign%3Drose%26utm_term%3Dflurry"));
											} else {
												// For this package InductionUtil.clickInduction runs
												// and a fixed web URL opens instead of a store page.
												if ("jp.co.weltalin.android.ycalendar".equals(pkgName)) {
													// インダクション 実施
													InductionUtil.clickInduction(getApplicationContext());
													// 指定ページに飛ぶ
													intent.setData(Uri.parse("https://app-adforce.jp/ad/p/r?_site=36048&_article=225095&_link=5367947&_image=4938785"));
												} else {
												
													if (referrer == null || referrer.equals("")) {
														intent.setData(Uri.parse("market://details?id="
																					+ pkgName));
													} else {
														intent.setData(Uri.parse("market://details?id="
																					+ pkgName +
																					"&referrer=" + referrer));
													}
												}
											}
											try {
												// FLAG_ACTIVITY_NEW_TASK starts the target in its
												// own task rather than on top of this activity.
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												activity.startActivity(intent);
												// Set only if startActivity did not throw; when no
												// app handles the URI, the stack trace is printed
												// and finish still runs with whatever result was set
												// earlier.
												activity.setResult(3);
											} catch (ActivityNotFoundException e) {
												e.printStackTrace();
											}
											activity.finish();
										}
									});
									
									// インストールボタン
									view.findViewById(R.id.cpiad_install_btn).setOnClickListener(new View.OnClickListener() {
										// Mirrors the banner tap but logs installButtonEvent and
										// uses its own fixed referrer in the first case.
										@Override
										public void onClick(View v) {
											logger.accessFir("zenmen_banner_touch");
											// Flurry Analytics対応
											if (appId != null) {
												HashMap<String, String> params = new HashMap<String, String>();
												params.put(paramPkgNameKey, pkgName);
												FlurryAgent.logEvent(installButtonEvent, params);
											}
											Intent intent = new Intent(Intent.ACTION_VIEW);
											// buzzhomeの場合は専用のリファラを付ける
											if ("com.buzzpia.aqua.launcher.buzzhome".equals(pkgName) || "buzzhome".equals(service)) {
												intent.setData(Uri.parse("market://details?id="
																	+ pkgName
																	+ "&referrer=%26utm_source%3Dcoletto%26utm_medium%3Dexit%26utm_campaign%3Drilakkuma%26utm_content%3Did%253D1061414%26utm_term%3Dflurry"));
											} else {
												if ("jp.co.weltalin.android.ycalendar".equals(pkgName)) {
													// インダクション 実施
													InductionUtil.clickInduction(getApplicationContext());
													// 指定ページに飛ぶ
													intent.setData(Uri.parse("https://app-adforce.jp/ad/p/r?_site=36048&_article=225095&_link=5367947&_image=4938785"));
												} else {
												
													if (referrer == null || referrer.equals("")) {
														intent.setData(Uri.parse("market://details?id="
																					+ pkgName));
													} else {
														intent.setData(Uri.parse("market://details?id="
																					+ pkgName +
																					"&referrer=" + referrer));
													}
												}
											}
											try {
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												activity.startActivity(intent);
												activity.setResult(3);
											} catch (ActivityNotFoundException e) {
												e.printStackTrace();
											}
											activity.finish();
										}
									});
									// キャンセルボタンのタップ動作
									view.findViewById(R.id.cpiad_cancell_btn).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Flurry Analytics対応
											if (appId != null) {
												HashMap<String, String> params = new HashMap<String, String>();
												params.put(paramPkgNameKey, pkgName);
												FlurryAgent.logEvent(cancelButtonEvent, params);
											}
											// Cancel reports 2, while the close button below
											// reports 1, the same code as pressing back.
											activity.setResult(2);
											activity.finish();
										}
									});
									// クローズボタンのタップ動作
									view.findViewById(R.id.cpiad_close_btn).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Flurry Analytics対応
											if (appId != null) {
												HashMap<String, String> params = new HashMap<String, String>();
												params.put(paramPkgNameKey, pkgName);
												FlurryAgent.logEvent(closeButtonEvent, params);
											}
											activity.setResult(1);
											activity.finish();
										}
									});
									// MyAlertDialog exposes the themed constructor, and
									// R.style.MyDialog sets the dialog's look.
									dialog = new MyAlertDialog(activity, R.style.MyDialog);
									dialog.setView(view);
									// Any dismissal, including the one in onPause, finishes the
									// activity unless it is already finishing; after a button
									// handler's finish the check fails, so finish is not called
									// twice.
									dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											if (activity!= null
													&& !activity.isFinishing()) {
												activity.finish();
											}
										}
									});
									// The show is skipped if an earlier step has already finished
									// the activity.
									if (!activity.isFinishing() && dialog != null) {
										dialog.show();
									}
									logger.accessFir("zenmen_banner_show");
									// Flurry Analytics対応
									if (appId != null) {
										HashMap<String, String> params = new HashMap<String, String>();
										params.put(paramPkgNameKey, pkgName);
										FlurryAgent.logEvent(dialogShowEvent, params);
									}
								} else {
									// プロモーションデータが取れなかったので非表示とする
									activity.setResult(4);
									activity.finish();
								}
							}
						}
					};
					handler.post(run);
				}
			}
			@Override
			public void onParseDataError() {
				// アクティビティがnullでないなら
				if (activity != null) {
					// 終了する
					activity.setResult(-2);
					activity.finish();
				}
			}
		}, isUpdateXml);
	}
	
	/**
	 * APIレベルが適切かどうか判断する<br>
	 * 戻り値:<br>
	 * 条件を満たしていたら true<br>
	 * 満たしていなかったら false<br>
	 * @param apiLevel 必要なAPIレベル(文字列)
	 * @return 端末のAPIレベルが必要なレベル以上なら true
	 */
	private boolean isAPILevelCompatible(String apiLevel) {
		// デフォルト値 false
		boolean retVal = false;
		// API Levelの取得
		int nowApiLevel = Build.VERSION.SDK_INT;
		// APIレベルを文字から数値に変更
		int apiLevelNumber = 0;
		// 読み込みが失敗したら規定値のままとする
		if (apiLevel != null && !apiLevel.equals("")) {
			// A null, empty or non-numeric apilevel leaves the requirement at 0, which every
			// device meets. Example: "21" on a device with SDK_INT 19 gives false, and "abc" gives
			// true.
			try {
				apiLevelNumber = Integer.valueOf(apiLevel);
			} catch(Exception e) {
				
			}
		}
		// APIレベルが設定値以上の場合
		if (nowApiLevel >= apiLevelNumber) {
			// Trueにする
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * イメージ画像を画面に合わせて拡大縮小して表示する<br>
	 * @param image イメージビュー
	 * @param resId リソースID
	 */
	private void setImage(final ImageView image, int resId) {
		// Local copies, since onDestroy may clear the fields while this thread runs.
		final Activity activity = this.activity;
		final Handler handler = this.handler;
		// If onDestroy has already run, nothing is loaded.
		if (activity == null || handler == null) {
			return;
		}
		// ビットマップ
		Bitmap bitmap = null;
		try {
			// 読み込み失敗時用にCatch内で終了処理を走らせる
			// ycalendar画像の場合
			if (resId == R.drawable.ycalendar) {
				// Downloads over the network on the banner thread instead of decoding a resource;
				// Android rejects network access on the main thread.
				NetworkImageUtil imageLoader = new NetworkImageUtil(null);
				bitmap = imageLoader.loadImage("https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_300_250_01.png");
			// それ以外の場合
			} else {
				// リソースから読み込む
				bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
			}
				
		} catch (OutOfMemoryError e) {
			// 結果を設定して終了
			activity.setResult(-2);
			activity.finish();
		}
		// nullだったら
		if (bitmap == null) {
			activity.setResult(-2);
			activity.finish();
		}
		
		try {
			// とりあえずデバイスからサイズ情報を取得
			DisplayMetrics dm = new DisplayMetrics();
			// Metrics are in pixels; density converts density-independent sizes below.
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// 横向きの場合
			if (dm.widthPixels > dm.heightPixels) {
				// 結果を設定して終了
				activity.setResult(-2);
				activity.finish();
			}
			
			// 画面サイズに合わせて描画

			// パディング(端部の幅指定から相対的に求める)
			int padding = (int) Math.floor(20 * Float.valueOf(dm.density));
			// 画像の下に確保する余白(規定値)
			int defaultSize = (int) Math.floor(200 * Float.valueOf(dm.density));
			// 画面の比率
			float screenRate = (float) dm.heightPixels / (float) dm.widthPixels;
			// 画像の横幅(初期値はパディングを除いた画面幅)
			int imageWidth = dm.widthPixels - padding;
			// 画面比率から求めた高さの目安
			int tmpSize = (int) Math.floor(imageWidth * screenRate);
			// 横幅と余白が高さの目安に収まるまで幅を10ピクセルづつ縮める
			while (tmpSize < (imageWidth + defaultSize)) {
				imageWidth -= 10;
			}
			// 画像の縮小 拡大 比率(幅)
			float widthScale = (float)(imageWidth / (float)(bitmap.getWidth()));
			// 比率からバンプマップの描画調整情報を引っ張ってくる
			Matrix scaleSetting = new Matrix();
			// The same factor on both axes keeps the aspect ratio; for example, a 600-pixel-wide
			// image with imageWidth 760 is scaled by about 1.267 to 760 pixels wide.
			scaleSetting.postScale(widthScale, widthScale);
			// ビットマップデータをリコメンド画像に適した大きさにする
			bitmap = Bitmap.createBitmap(bitmap,
											0,
											0,
											bitmap.getWidth(),
											bitmap.getHeight(),
											scaleSetting,
											true);
		} catch (OutOfMemoryError e) {
			// 結果を設定して終了
			activity.setResult(-2);
			activity.finish();
		} catch (NullPointerException e) {
			// nullの例外は想定していないが
			// 結果を設定して終了
			activity.setResult(-2);
			activity.finish();
		}
		if (bitmap == null) {
			activity.setResult(-2);
			activity.finish();
		} else {
			// 描画用データが決まったので描画
			final Bitmap finalBitmap = bitmap;
			// The bitmap is applied through the main-looper handler, because Android views may
			// only be changed on the thread that created them.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// The view's height is then set to the bitmap's width, so the slot's height
					// equals the scaled width whatever the image's own height.
					image.setImageBitmap(finalBitmap);
					// レイアウト情報取得
					android.view.ViewGroup.LayoutParams param = image.getLayoutParams();
					// 高さを画像の幅に合わせる
					param.height = finalBitmap.getWidth();
					// 設定する
					image.setLayoutParams(param);
				}
			});
		}
	}
	
	/**
	 * AlertDialog's constructor that takes a theme resource is protected, so this subclass makes
	 * it callable from getCpiAd.
	 */
	public class MyAlertDialog extends AlertDialog{
		public MyAlertDialog(Context context, int themeResId) {
			super(context, themeResId);
		}
	}
}
