/*
 * Shows one install-promotion dialog for another app and reports the user's choice to the caller
 * through the activity result. onCreate reads the service name, host name, optional update flag
 * and analytics app id from the launch extras, and getCpiAd then asks the shared CpiAdXmlGetter
 * for data. Its receiver callbacks either finish with an error result or post work to the
 * main-thread handler, which picks an eligible ad, scales its bundled picture and builds the
 * dialog. The fields activity, handler and dialog are shared by the lifecycle methods and every
 * callback, and onDestroy nulls them so late callbacks do nothing.
 */
package com.cf.common.android;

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

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class CpiAdActivity extends Activity {

	/**
	 * Keys and event names passed to FlurryAgent.logEvent; each click handler and the dialog
	 * display log one of these events, with the chosen package name under paramPkgNameKey.
	 */
	private final String paramPkgNameKey = "FLURRY_EVENT_PARAM_PKGNAME";
	private final String dialogShowEvent = "EVENT_CPI_DIALOG_SHOW";
	private final String installButtonEvent = "EVENT_CPI_INST_BUTTON";
	private final String imageTapEvent = "EVENT_CPI_IMAGE_TAP";
	private final String closeButtonEvent = "EVENT_CPI_CLOSE_BUTTON";
	private final String cancelButtonEvent = "EVENT_CPI_CANCEL_BUTTON";
	
	/**
	 * Set from the "appid" extra; when that extra is absent getString returns null, which turns
	 * off every Flurry session and event call in this class.
	 */
	String flurryAppId = "";
	
	/**
	 * Alias of this, kept so callbacks can test for null after onDestroy clears it instead of
	 * touching a destroyed activity.
	 */
	Activity activity = null;
	/**
	 * Bound to the main looper, so the dialog is built on the UI thread whatever thread delivers
	 * onParseData.
	 */
	Handler handler = null;
	
	/**
	 * Created only once an ad is chosen; stays null when the activity finishes before that.
	 */
	MyAlertDialog dialog = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Looper mainLooper = Looper.getMainLooper();
        
        handler = new Handler(mainLooper);
        
        activity = this;
        
        // A missing extras bundle, service name or host name each ends the activity at once with
        // RESULT_OK, and no request is made.
        Bundle extBundle = getIntent().getExtras();
        
        if ( extBundle == null )
        {
        	setResult(Activity.RESULT_OK);
        	finish();
        }
        else
        {
        	String serviceName = extBundle.getString("servicename");
            
            if ( serviceName == null )
            {
            	setResult(Activity.RESULT_OK);
            	finish();
            }
            else
            {
            	String hostname = extBundle.getString("hostname");
            	
            	if ( hostname == null )
                {
                	setResult(Activity.RESULT_OK);
                	finish();
                }
            	else
            	{
	                // The update flag defaults to true when the caller did not put the key, so
	                // only an explicit false changes it.
	                boolean xmlupdate = true;
	                
	                if ( extBundle.containsKey("xmlupdate") )
	                	xmlupdate = extBundle.getBoolean("xmlupdate");
	                
	                flurryAppId = extBundle.getString("appid");
	                
	                getCpiAd(serviceName, hostname, xmlupdate);
            	}
            }
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-shows the dialog hidden by onPause; the null check covers the time before the data
		// arrives.
		if ( dialog != null )
		{
			if ( !dialog.isShowing() )
				dialog.show();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Session calls are paired with onStop under the same null check, so a session is only
		// ended if one was started.
		if ( flurryAppId != null )
			FlurryAgent.onStartSession(this, flurryAppId);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Dismissing fires the dismiss listener set in getCpiAd, which finishes the activity if it
		// is not already finishing.
		if ( dialog != null )
		{
			if ( dialog.isShowing() )
				dialog.dismiss();
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if ( flurryAppId != null )
			FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Detaches the inflated view and drops the shared references; callbacks still pending test
		// activity for null and then return without acting.
		if ( dialog != null )
			dialog.setView(null);
		
		activity = null;
		dialog = null;
		handler = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key records RESULT_FIRST_USER, the same code as the close button, only when no
		// dialog is on screen; the default handling in super still runs in every case.
		if ( keyCode == KeyEvent.KEYCODE_BACK && activity != null && !activity.isFinishing() )
		{
			if ( dialog != null )
			{
				if ( !dialog.isShowing() )
					activity.setResult(Activity.RESULT_FIRST_USER);
			}
			else
				activity.setResult(Activity.RESULT_FIRST_USER);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Configures the shared getter with the service and host, then requests the data with the
	 * update flag; each failure callback finishes with result -2 when activity is still set, and
	 * only onParseData can lead to the dialog.
	 */
	private void getCpiAd(String serviceName, String hostName, boolean xmlUpdate)
	{
		CpiAdXmlGetter xmlGetter = CpiAdXmlGetter.getInstance();
        
        xmlGetter.setService(serviceName);
        xmlGetter.setHostName(hostName);
        
        xmlGetter.getCpiAdXml(activity, new CpiAdXmlGetter.CpiAdXmlReceiver() {
			
			@Override
			public void onSaveDataError() {
				if ( activity != null )
				{
					activity.setResult(-2);
					activity.finish();
				}
			}
			
			@Override
			public void onGetDataError(int error) {
				if ( activity != null )
				{
					activity.setResult(-2);
					activity.finish();
				}
			}
			
			@Override
			public void onParseData(final CpiAdXmlData cpiAdXmlData) {
				if ( activity != null )
				{
					if ( handler == null )
					{
						activity.setResult(-2);
						activity.finish();
					}
					
					// Work that touches views and the window is posted to the main thread; run
					// checks activity again because the activity may be destroyed before the post
					// runs.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if ( activity != null )
							{
								CpiAdManager manager = new CpiAdManager(activity, cpiAdXmlData);
								
								// No orders means no ad to show; result 4 is the same code used
								// below when every candidate is rejected.
								if(manager.getOrderLength()==0){
									activity.setResult(4);
									activity.finish();
									return;
								}
								
								LayoutInflater inflator = LayoutInflater.from(activity);
								View dialogView = inflator.inflate(R.layout.cpi_dialog_01, null);
								
								boolean matchingAd = false;
								
								HashMap<String, String> clientData = null;
								
								PackageManager pm = activity.getPackageManager();
										
								ArrayList<String> checkedPkgNames = new ArrayList<String>();
								
								// Counts rejected candidates. The loop stops on the first match,
								// once every distinct package has been rejected (checkedPkgNames
								// reaches getClientsLength), once rejections reach getOrderLength,
								// or at 20 rejections. For example, with 3 clients, 5 orders and
								// all three apps installed, it ends when the third distinct
								// package is rejected, or after 5 rejections if repeats come
								// first.
								int iGetCount = 0;
								
								// Pick the first ad whose app is not installed and whose API level fits this device
								while ( !matchingAd && 
									checkedPkgNames.size() < manager.getClientsLength() && 
									iGetCount < manager.getOrderLength() &&
									iGetCount < 20 )
								{
									clientData = manager.getNextClientData();
									
									String tempPkgName = clientData.get("pkgname");
									
									try
									{
										// A successful getApplicationInfo means the app is already
										// installed, so the candidate is rejected;
										// NameNotFoundException means it is absent, and only then
										// is its API level checked.
										pm.getApplicationInfo(tempPkgName, 0);
										
										if ( !checkedPkgNames.contains(tempPkgName) )
											checkedPkgNames.add(tempPkgName);
										
										iGetCount++;
									}
									catch (PackageManager.NameNotFoundException nne)
									{
										String apiLevel = clientData.get("apilevel");
										
										if ( isAPILevelCompatible(apiLevel) )
											matchingAd = true;
										else
										{
											if ( !checkedPkgNames.contains(tempPkgName) )
												checkedPkgNames.add(tempPkgName);
											
											iGetCount++;
										}
									}
								}
								
								// Result 4 tells the caller that no eligible ad existed.
								if ( !matchingAd )
								{
									activity.setResult(4);
									activity.finish();
									return;
								}
								
								final String pkgName = clientData.get("pkgname");
								
								final String service = clientData.get("service");
								
								// Maps the chosen service to a bundled picture; a service not
								// listed here keeps the decopic picture set as the default.
								int imageResId = R.drawable.decopic;
								
								if ( "decopic".equals(service) )
									imageResId = R.drawable.decopic;
								else if ( "kokoro".equals(service) )
									imageResId = R.drawable.kokoro;
								else if ( "piqup".equals(service) )
									imageResId = R.drawable.piqup;
								else if ( "kentei".equals(service) )
									imageResId = R.drawable.keitei;
								else if ( "petacal".equals(service) )
									imageResId = R.drawable.petacal;
								else if ( "petapic".equals(service) )
									imageResId = R.drawable.petapic;
								else if ( "kakeibo".equals(service) )
									imageResId = R.drawable.kakeibo;
								else if ( "widgely".equals(service) )
									imageResId = R.drawable.widgely;
								else if ( "nyancoin".equals(service) )
									imageResId = R.drawable.nyancoin;
								else if ( "mirror".equals(service) )
									imageResId = R.drawable.mirror;
								else if ( "kasegunyan".equals(service) )
									imageResId = R.drawable.kasegunyan;
								else if ( "homee".equals(service) )
									imageResId = R.drawable.homee;
								else if ( "memora".equals(service) )
									imageResId = R.drawable.memora;
								else if ( "icoron".equals(service) )
									imageResId = R.drawable.icoron;
								else if ( "coletto".equals(service) )
									imageResId = R.drawable.coletto;
								else if ( "pochireco".equals(service) )
									imageResId = R.drawable.pochireco;
								else if ( "cunpic".equals(service) )
									imageResId = R.drawable.cunpic;
								else if ( "selene".equals(service) )
									imageResId = R.drawable.selene;
								else if ( "slider".equals(service) )
									imageResId = R.drawable.slider;
								else if ( "chatee".equals(service) )
									imageResId = R.drawable.chatee;
								else if ( "buzzhome".equals(service) )
									imageResId = R.drawable.buzzhome;
								else if ( "keypalet".equals(service) )
									imageResId = R.drawable.keypalet;
								else if ( "ycalendar".equals(service) )
									imageResId = R.drawable.ycalendar;
								
								Bitmap srcBitmap = null;
								
								try
								{
									// Decoding can throw OutOfMemoryError for a large picture,
									// which is caught and turned into result -2.
									srcBitmap = BitmapFactory.decodeResource(activity.getResources(), imageResId);
								}
								catch (OutOfMemoryError oome)
								{
									activity.setResult(-2);
									activity.finish();
								}
								
								if ( srcBitmap == null )
								{
									activity.setResult(-2);
									activity.finish();
								}
								
								try
								{
									DisplayMetrics dm = new DisplayMetrics();
									
									activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
									
									if ( dm.widthPixels > dm.heightPixels )
									{
										activity.setResult(-2);
										activity.finish();
									}
									
									// margin and addsize are 20 dp and 200 dp converted to pixels;
									// widthPid is the height-to-width ratio of the screen.
									int margin = (int) Math.floor( 20 * Float.valueOf(dm.density) );
									
									int addsize = (int) Math.floor( 200 * Float.valueOf(dm.density) );
									
									float widthPid = dm.heightPixels / (float) dm.widthPixels;
									
									int targetWidth = dm.widthPixels - margin;
									
									int targetHeight = (int) Math.floor(targetWidth * widthPid);
									
									// targetHeight is computed once, so this loop only narrows
									// targetWidth in steps of 10 until targetWidth + addsize is no
									// more than targetHeight. On a 600x800 screen at density 1.0:
									// margin 20, addsize 200, targetWidth 580, targetHeight
									// floor(580 * 1.3333) = 773. Since 773 < 780, the width
									// becomes 570; 773 < 770 is false, so the picture is scaled to
									// 570 pixels wide.
									while ( targetHeight < targetWidth + addsize )
										targetWidth -= 10;
									
									// A uniform scale keeps the picture's aspect ratio; for
									// example, a 380-pixel-wide picture with targetWidth 570 gets
									// scale 1.5.
									float scale = targetWidth / (float) srcBitmap.getWidth();
									
									Matrix matrix = new Matrix();
									
									matrix.postScale(scale, scale);
									
									srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
								}
								catch (OutOfMemoryError oome)
								{
									activity.setResult(-2);
									activity.finish();
								}
								catch (NullPointerException npe)
								{
									activity.setResult(-2);
									activity.finish();
								}
								
								final Bitmap decorationBitmap = srcBitmap;
								
								if ( decorationBitmap == null )
								{
									activity.setResult(-2);
									activity.finish();
									return;
								}
								
								// The referrer comes from the order data and is appended unchanged
								// to the market URI when it is non-empty.
								final String referrer = (String) cpiAdXmlData.getOrders().get("referrer");
								
								ImageView bannerImageView = (ImageView) dialogView.findViewById(R.id.cpiad_main_banner);
								
								bannerImageView.setImageBitmap(decorationBitmap);
								
								// The height is set to the bitmap's width, so the banner view gets
								// a square box sized by the scaled width.
								ViewGroup.LayoutParams lp = bannerImageView.getLayoutParams();
								lp.height = decorationBitmap.getWidth();
								
								bannerImageView.setLayoutParams(lp);
								
								// Tapping the picture logs an event, opens the app's market page
								// and finishes, the same flow as the install button.
								bannerImageView.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if ( flurryAppId != null )
										{
											HashMap<String,String> eventParams = new HashMap<String,String>();
											
											eventParams.put(paramPkgNameKey, pkgName);
											
											FlurryAgent.logEvent(imageTapEvent, eventParams);
										}
										
										Intent installIntent = new Intent(Intent.ACTION_VIEW);
										
										// One package or service gets a fixed referrer string;
										// otherwise the order referrer is used if present, and
										// without one the URI carries only the package id.
										if ( "com.buzzpia.aqua.launcher.buzzhome".equals(pkgName) || "buzzhome".equals(service) )
											installIntent.setData(Uri.parse("market://details?id="+pkgName+"&referrer=%26utm_source%3Dcoletto%26utm_medium%3Dexit%26utm_campaign%3Drose%26utm_term%3Dflurry"));
										else if ( referrer != null && !referrer.equals("") )
											installIntent.setData(Uri.parse("market://details?id="+pkgName+"&referrer="+referrer));
										else
											installIntent.setData(Uri.parse("market://details?id="+pkgName));
										
										// NEW_TASK starts the market page in its own task. Result
										// 3 is recorded only when the start succeeds; if no
										// activity handles the URI, the result stays as it was,
										// but the activity still finishes.
										try
										{
											installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											activity.startActivity(installIntent);
											activity.setResult(3);
										}
										catch (ActivityNotFoundException anfe)
										{
											anfe.printStackTrace();
										}
										
										activity.finish();
									}
								});
								
								View btnInstall = dialogView.findViewById(R.id.cpiad_install_btn);
								
								// Same flow as the banner tap, except that it logs
								// installButtonEvent and uses a different fixed referrer for the
								// special package.
								btnInstall.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if ( flurryAppId != null )
										{
											HashMap<String,String> eventParams = new HashMap<String,String>();
											
											eventParams.put(paramPkgNameKey, pkgName);
											
											FlurryAgent.logEvent(installButtonEvent, eventParams);
										}
										
										Intent installIntent = new Intent(Intent.ACTION_VIEW);
										
										if ( "com.buzzpia.aqua.launcher.buzzhome".equals(pkgName) || "buzzhome".equals(service) )
											installIntent.setData(Uri.parse("market://details?id="+pkgName+"&referrer=%26utm_source%3Dcoletto%26utm_medium%3Dexit%26utm_campaign%3Drilakkuma%26utm_content%3Did%253D1061414%26utm_term%3Dflurry"));
										else if ( referrer != null && !referrer.equals("") )
											installIntent.setData(Uri.parse("market://details?id="+pkgName+"&referrer="+referrer));
										else
											installIntent.setData(Uri.parse("market://details?id="+pkgName));
										
										try
										{
											installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											activity.startActivity(installIntent);
											activity.setResult(3);
										}
										catch (ActivityNotFoundException anfe)
										{
											anfe.printStackTrace();
										}
										
										activity.finish();
									}
								});
								
								View btnCancel = dialogView.findViewById(R.id.cpiad_cancell_btn);
								
								// Cancel finishes with result 2.
								btnCancel.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if ( flurryAppId != null )
										{
											HashMap<String,String> eventParams = new HashMap<String,String>();
											
											eventParams.put(paramPkgNameKey, pkgName);
											
											FlurryAgent.logEvent(cancelButtonEvent, eventParams);
										}
										
										activity.setResult(2);
										activity.finish();
									}
								});
								
								View btnClose = dialogView.findViewById(R.id.cpiad_close_btn);
								
								// Close finishes with RESULT_FIRST_USER, the same code the back
								// key records.
								btnClose.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if ( flurryAppId != null )
										{
											HashMap<String,String> eventParams = new HashMap<String,String>();
											
											eventParams.put(paramPkgNameKey, pkgName);
											
											FlurryAgent.logEvent(closeButtonEvent, eventParams);
										}
										
										activity.setResult(Activity.RESULT_FIRST_USER);
										activity.finish();
									}
								});
								
								// Built with the MyDialog style through the theme constructor of
								// the nested subclass.
								dialog = new MyAlertDialog(CpiAdActivity.this, R.style.MyDialog);
								dialog.setView(dialogView);
								
								// Any dismissal, including the one in onPause, ends the activity,
								// so the activity lasts no longer than its dialog stays up.
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										if ( activity != null )
										{
											if ( !activity.isFinishing() )
												activity.finish();
										}
									}
								});
								
								// show is skipped when an earlier step already called finish, so
								// the dialog is not attached to a finishing activity.
								if ( !activity.isFinishing() )
								{
									if ( dialog != null )
										dialog.show();
								}
								
								if ( flurryAppId != null )
								{
									HashMap<String,String> eventParams = new HashMap<String,String>();
									
									eventParams.put(paramPkgNameKey, pkgName);
									
									FlurryAgent.logEvent(dialogShowEvent, eventParams);
								}
							}
						}
					});
				}
			}
			
			@Override
			public void onParseDataError() {
				if ( activity != null )
				{
					activity.setResult(-2);
					activity.finish();
				}
			}
		}, xmlUpdate);
	}
	
	/**
	 * Nested non-static subclass that only forwards to the AlertDialog(Context, int) constructor,
	 * which is protected in AlertDialog, so this class can pass a style resource.
	 */
	public class MyAlertDialog extends AlertDialog
	{
		public MyAlertDialog(Context context, int theme) {
			super(context, theme);
		}
	}
	
	/**
	 * Returns true when the device SDK_INT is at least the level parsed from sApiLevel. Null,
	 * empty or non-numeric text leaves the required level at 0, so such ads count as compatible;
	 * "21" on an SDK 19 device gives false.
	 */
	final boolean isAPILevelCompatible(String sApiLevel)
	{
		boolean apiLevelCompatible = false;
		
		int currentApiLevel = Build.VERSION.SDK_INT;
		
		int apiLevel = 0;
		
		if ( sApiLevel != null && !sApiLevel.equals("") )
		{
			try
			{
				apiLevel = Integer.valueOf(sApiLevel);
			}
			catch (Exception e)
			{
			}
		}
		
		if ( currentApiLevel >= apiLevel )
		{
			apiLevelCompatible = true;
		}
		
		return apiLevelCompatible;
	}
}
