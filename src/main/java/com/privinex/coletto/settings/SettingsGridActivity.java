/*
 * Shows the settings menu as a three-column grid of tiles, and sends each tap to a settings
 * screen, a help page, a mail composer, a version check, or a store or web page. On every resume,
 * getGoneIcon updates the hidden flags in goneFlags from the API level, the widget placement and
 * the locale, and returns the visible count. initGridSettings then rebuilds the grid from the
 * parallel per-index arrays and skips hidden entries. Each tile carries its array index as its
 * view tag, and a click calls setGridListener with that index and saves that index's preference
 * default. The version tile can open a dialog whose answer arrives in onActivityResult under
 * request code 302.
 */
package com.privinex.coletto.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cf.common.android.MailUtil;
import com.cf.common.android.ViewUtil;
import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.lib.SmartSensorEventManager;
import com.privinex.coletto.utils.AdUtil;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.LayoutUtil;
import com.privinex.coletto.utils.ToastUtil;
import com.privinex.coletto.webview.HomeeBrowserViewActivity;
import com.privinex.coletto.widget.WidgetUtil;
import com.privinex.coletto.xml.VersionInfoManager;

import java.util.Calendar;
import java.util.Locale;

public class SettingsGridActivity extends ThemeSettableActivity {
	
	private final int layoutId = R.layout.activity_settings_grid;
	/**
	 * These are positions in the per-item arrays below, and setGridListener's switch uses either
	 * these constants or the same numbers as literals, so they must match the order of labelResIds
	 * and its siblings.
	 */
	private final int settingsIndex = 1;
	private final int weatherIndex = 4;
	private final int contactIndex = 9;
	/**
	 * versionItemIndex and versionIndex hold the same position; initGridSettings uses
	 * versionItemIndex to pick the version tile layout.
	 */
	private final int versionItemIndex = 11;
	private final int yjcalIndex = 12;
	private final int petacalIndex = 13;
	private final int homeeIndex = 14;
	private final int icoronIndex = 15;
	private final int seleneIndex = 16;
	private final int chateeIndex = 17;
	private final int pochirecoIndex = 18;
	private final int migrationIndex = 0;
	private final int versionIndex = 11;
	
	/**
	 * These package names feed the store links in setGridListener, and HOMEE_PACKAGE_NAME is also
	 * used for the installed-app check.
	 */
	private final String YJCAL_PACKAGE_NAME = "jp.co.weltalin.android.ycalendar";
	private final String PETACAL_PACKAGE_NAME = "com.privinex.calendar";
	private final String HOMEE_PACKAGE_NAME = "com.privinex.launcher2";
	private final String ICORON_PACKAGE_NAME = "com.privinex.iconkisekae";
	private final String SELENE_PACKAGE_NAME = "com.privinex.selene";
	private final String CHATEE_PACKAGE_NAME = "com.privinex.chatee";
	private final String POCHIRECO_PACKAGE_NAME = "com.privinex.pochi";
	
	private final String[] marketPackages = {
			YJCAL_PACKAGE_NAME,
			PETACAL_PACKAGE_NAME,
			HOMEE_PACKAGE_NAME,
			ICORON_PACKAGE_NAME,
			SELENE_PACKAGE_NAME,
			CHATEE_PACKAGE_NAME,
			POCHIRECO_PACKAGE_NAME,
			};
	
	/**
	 * Holds one entry per grid item, 19 in all, indexed like iconResIds, goneFlags, prefKeys and
	 * prefDefaults, so adding or removing an item means editing every array and the index
	 * constants together.
	 */
	private final int[] labelResIds = {
			R.string.settings_grid_migration,
			R.string.settings_grid_settings,
			R.string.settings_grid_faq,
			R.string.settings_grid_guide,
			R.string.settings_grid_weather,
			R.string.settings_grid_theme,
			R.string.settings_grid_password,
			R.string.settings_grid_widget,
			R.string.settings_grid_statusbar, 
			R.string.settings_grid_contact, 
			R.string.settings_grid_friend, 
			R.string.settings_grid_version,
			R.string.settings_grid_app_yjcal,
			R.string.settings_grid_app_petacal,
			R.string.settings_grid_app_homee,
			R.string.settings_grid_app_icoron,
			R.string.settings_grid_app_selene,
			R.string.settings_grid_app_chatee,
			R.string.settings_grid_app_pochireco
			};
	
	/**
	 * The entry at versionItemIndex is never drawn, because that tile inflates a layout that shows
	 * the version text instead of an icon.
	 */
	private final int[] iconResIds = {
			R.drawable.setting_icon_ycal,
			R.drawable.setting_icon_setting_01,
			R.drawable.setting_icon_question_01,
			R.drawable.setting_icon_guide_01,
			R.drawable.setting_icon_weather_01,
			R.drawable.setting_icon_thema_01,
			R.drawable.setting_icon_pass_01, 
			R.drawable.setting_icon_widget_01,
			R.drawable.setting_icon_status_bar_01,
			R.drawable.setting_icon_mail_01,
			R.drawable.setting_icon_teach_01,
			R.drawable.ic_launcher,
			R.drawable.setting_icon_ycalendar_02,
			R.drawable.setting_icon_petatto_01,
			R.drawable.setting_icon_homee_01,
			R.drawable.setting_icon_icoron_01,
			R.drawable.setting_icon_serene_01,
			R.drawable.setting_icon_chatee_01,
			R.drawable.setting_icon_pochireco_01
			};

	/**
	 * A true entry hides that item. getGoneIcon only ever sets entries to true and the array lives
	 * as long as the activity instance, so an item hidden on one resume stays hidden until the
	 * activity is recreated.
	 */
	private Boolean[] goneFlags = {false, //migration
								   false, //settings
								   false, //faq
								   true, //supoort(guide)
								   true, //weather
								   true, //theme
								   true, //passeord
								   true, //widget
								   true, //notification
								   true, //contact
								   true, //tell_friend
								   true, //version
								   true, //yjcal
								   true, //peta
								   true, //homee
								   true, //icoron
								   true, //selene
								   true, //chatee
								   true //pochireco
	        					   };
	
	/**
	 * When a tile is tapped, the value at the same index in prefDefaults is saved under this key.
	 */
	private final String[] prefKeys = {"grid_settings_migration_new",
										"grid_settings_setings_new",
										"faq",
										"guide_simple",
										"weather",
										"theme",
										"password", 
										"guide_widget", 
										"notification",
										"contact",
										"share_friend",
										"grid_settings_version_new",
										"grid_settings_yjcal_new",
										"grid_settings_petacal_new",
										"grid_settings_homee_new",
										"grid_settings_icoron_new",
										"grid_settings_selene_new",
										"grid_settings_chatee_new",
										"grid_settings_pochireco_new"};
	
	/**
	 * These values are written, never read, by the grid code here; each is saved under prefKeys at
	 * the same index when its tile is tapped.
	 */
	private final int[] prefDefaults = {0, //migration
										0, //settings
										1, //faq
										2, //guide_simple
										0, //weather
										1, //theme
										0, //password
										2, //widget
										2, //notification
										0, //request
										0, //app 
										0, //version
										1, //yjcal
										0, //petacal
										0, //homee
										0, //icoron
										0, //selene
										0, //chatee
										0}; //pochireco
	
	private final int[] newBadgeFlags = {0, //migration
										0,//settings
										1,//faq
										2,//guide 
										0, //weather
										1, //theme
										0, //password
										1, //widget
										0, //notification
										0, //request
										0, //app
										0, //version
										0, //yjcal
										1, //petacal
										0, //homee
										0, //icoron
										0, //selene
										0, //chatee
										0 //pochireco
										};
	
private AdUtil adUtil;
	
	/**
	 * Its height is fixed once in onCreate, and the view is handed to adUtil on every resume.
	 */
	private ImageView bannerAdClose;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logFirUtil.accessFir("settings_grid_show");
		
		// Created here so that onResume, which the lifecycle always runs after onCreate, can use
		// it.
		adUtil = new AdUtil(SettingsGridActivity.this);

		Display d = getWindowManager().getDefaultDisplay();
		
		bannerAdClose = (ImageView) findViewById(R.id.banner_ad_close);
		ViewGroup.LayoutParams cAdCloseLayoutParams = bannerAdClose.getLayoutParams();
		// The height is the display width divided by 7.2, so a 720 px wide display gives 100 px;
		// requestLayout makes the changed parameters take effect.
		cAdCloseLayoutParams.height = (int)(d.getWidth() / 7.20f);
		bannerAdClose.requestLayout();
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
	protected void onResume() {
		super.onResume();
		// The hidden flags must be set before the grid is rebuilt; initGridSettings calls this
		// again to get the visible count.
		getGoneIcon();
		initGridSettings();
		
		// The ad banner and the theme are applied after the grid is rebuilt.
		adUtil.setGridSettingsBanner(bannerAdClose);
		applyTheme();
	}
	
	public void initGridSettings() {
		LinearLayout grid = (LinearLayout) findViewById(R.id.grid);
		// Every resume rebuilds the grid from scratch, so old lines are removed first and are not
		// duplicated.
		grid.removeAllViews();

		LayoutInflater layoutInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A width of 0 with weight 1 gives each cell an equal share of its line.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		
		int itemCount = getGoneIcon();
		
		LinearLayout lineLayout = null;
		// The line count is the visible count rounded up to a multiple of three: 7 visible items
		// give (7 + 2) / 3 = 3 lines, and 0 give no lines. row walks goneFlags across all lines
		// and is never reset per line.
		for (int cnt = 0, row = 0; cnt < (itemCount + 2) / 3; cnt++) {
			for (int col = 0; col < 3; col++, row++) {
				RelativeLayout items;
				// Once row runs past the end of goneFlags, the else branch pads the last line with
				// blank cells that have no click listener, so every line holds three cells.
				if (row < goneFlags.length) {
					if (col == 0) {
						// When hidden items are skipped at column 0, a line may be inflated
						// several times, and only the last one, taken by a visible item, is filled
						// and added to the grid.
						lineLayout = (LinearLayout) layoutInflater.inflate(R.layout.include_setting_line, null);
					}
					// hidden item: this column is taken by the next visible one
					if (goneFlags[row]) {
						// The decrement cancels the loop's col++ while row++ still advances.
						col--;
						continue;
					}
					// The version tile uses its own layout, which shows the installed version name
					// in a font loaded from the app assets, and never shows the new badge.
					if (row == versionItemIndex) {
						items = (RelativeLayout) layoutInflater.inflate(R.layout.include_setting_item_ver, null);
						
						TextView versionTxt = (TextView) items.findViewById(R.id.item_text_ver);
						versionTxt.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "APJapanesefont.ttf"));
						versionTxt.setText(getVersionName(getApplicationContext()));
						
						TextView textView = (TextView)items.findViewById(R.id.item_label);
						textView.setText(labelResIds[row]);
						
						ImageView newIcon = (ImageView) items.findViewById(R.id.new_icon);
						newIcon.setVisibility(View.GONE);
					} else {
						items = (RelativeLayout) layoutInflater.inflate(R.layout.include_setting_item, null);
						// If decoding runs out of memory, the tile is still built with its label
						// but no icon.
						try {
							ImageView imageView = (ImageView)items.findViewById(R.id.item_image);
							ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), imageView,iconResIds[row]);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
						
						TextView textView = (TextView)items.findViewById(R.id.item_label);
						textView.setText(labelResIds[row]);
								
						// Items after index 10 get grey labels; index 11 takes the version branch,
						// so in practice this applies from index 12 on.
						if(row > 10 && row != 0) {
							textView.setTextColor(getResources().getColor(R.color.setting_gray));
						}
								
						ImageView newIcon = (ImageView) items.findViewById(R.id.new_icon);
						newIcon.setVisibility(View.GONE);
					}
						
					// The Homee icon is replaced by another drawable only while the current time
					// lies strictly between minTime and maxTime. DateUtil clears minTime to the
					// start of its day before its date is set, but maxTime keeps the current time
					// of day, and Calendar.MONTH counts from zero.
					if(row == homeeIndex){
							Calendar now = Calendar.getInstance();
							
							Calendar minTime = Calendar.getInstance();
							DateUtil.setToFirstOfDay(minTime);
							
							minTime.set(Calendar.YEAR, 2015);
							minTime.set(Calendar.MONTH, 1);
							minTime.set(Calendar.DAY_OF_MONTH, 27);
							
							Calendar maxTime = Calendar.getInstance();
							maxTime.set(Calendar.YEAR, 2015);
							maxTime.set(Calendar.MONTH, 3);
							maxTime.set(Calendar.DAY_OF_MONTH, 10);
							
							if(now.getTimeInMillis() > minTime.getTimeInMillis() && now.getTimeInMillis() < maxTime.getTimeInMillis()) {
								try {
									ImageView imageView = (ImageView)items.findViewById(R.id.item_image);
									ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), imageView, R.drawable.setting_icon_homee_sakura);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
								}
							} else {
								try {
									ImageView imageView = (ImageView)items.findViewById(R.id.item_image);
									ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), imageView,iconResIds[row]);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
								}
							}
					}
						
					// The tag stores the array index as an Integer, which onClick unboxes to find
					// the action and the preference slot.
					items.setTag(row);
					items.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int id = (Integer)v.getTag();
								setGridListener(id);
								
								PrefUtil pref = new PrefUtil(getApplicationContext());
								// This save runs only after setGridListener returns normally, so
								// an exception thrown while starting the activity skips it.
								pref.save(prefKeys[id], prefDefaults[id]);
							}
					});
						
				} else {
					// Padding cells get the plain item layout with nothing set, so they show as
					// empty spaces.
					items = (RelativeLayout) layoutInflater.inflate(R.layout.include_setting_item, null);
				}
				
				lineLayout.addView(items, layoutParams);
				
				// A 1 px wide, full-height divider follows every cell, including the third one in
				// each line.
				ImageView lineImage = new ImageView(this);
				lineImage.setBackgroundColor(getResources().getColor(R.color.setting_content_desc_gray));
				lineLayout.addView(lineImage, createParam(1, LinearLayout.LayoutParams.MATCH_PARENT));
			}
			
			grid.addView(lineLayout);
			
			// A 1 px high, full-width divider goes under each line.
			ImageView lineImage = new ImageView(this);
			lineImage.setBackgroundColor(getResources().getColor(R.color.setting_content_desc_gray));
			grid.addView(lineImage, createParam(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}
	
	
	
	private LinearLayout.LayoutParams createParam(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}
	
	/**
	 * Worked case: on API 16 or later, with the default locale exactly ja_JP and the widget not
	 * placed, only indexes 0, 1 and 2 start false, and no rule below sets 1 or 2, so it returns 19
	 * - 16 = 3.
	 */
	public int getGoneIcon(){
		int total = goneFlags.length;
		int goneICount = 0;
		// On API 13 or lower, 14, 17 and 18 are hidden; below API 16, 12 and 0 are also hidden.
		if(Build.VERSION.SDK_INT <= 13){
			goneFlags[14] = true;
			goneFlags[17] = true;
			goneFlags[18] = true;
		}
		if(Build.VERSION.SDK_INT < 16){
			goneFlags[12] = true;
			goneFlags[0] = true;
		}
		//ホーム画面に設置しているかチェック
		boolean isMySet = WidgetUtil.isWidgetCurrentlySet(this);
		
		if (isMySet) {
			// Index 14 is hidden whenever WidgetUtil reports that this app's widget is placed.
			goneFlags[14] = true;
		}
		
		Locale locale = Locale.getDefault();
		// Locale.equals compares language, country and variant, so any default locale other than
		// exactly ja_JP, including ja with another country, hides 0, 4, 9, 12 and 17.
		if(!Locale.JAPAN.equals(locale)){
			goneFlags[4] = true;
			goneFlags[17] = true;
			goneFlags[12] = true;
			goneFlags[9] = true;
			goneFlags[0] = true;
		}
		
		// Indexes 16 and 18 are hidden on every call, whatever the conditions above.
		goneFlags[16] = true;
		goneFlags[18] = true;
		
		for (int i = 0; i < goneFlags.length; i++) {
			if(goneFlags[i]){
				goneICount++;
			}
		}
		
		return (total - goneICount);
	}
	
	/**
	 * Looks up this package's own versionName through PackageManager and returns an empty string
	 * if the lookup throws NameNotFoundException.
	 */
	public static String getVersionName(Context context) {

	    PackageManager pm = context.getPackageManager();
	    String versionName = "";

	    try {
	        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
	        versionName = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {

	        e.printStackTrace();
	    }

	    return versionName;
	}
	
	@Override
	protected void applyTheme() {
		// Reads the theme field set up by ThemeSettableActivity. The layout must contain the
		// header with its back button and a ScrollView under R.id.background, or the cast below
		// fails.
		ViewGroup headerView = (ViewGroup) findViewById(R.id.settings_header);
		headerView.setBackgroundResource(theme.headerBackgroundResId);

		if(headerView != null) {
			ImageView titleImage = (ImageView)headerView.findViewById(R.id.image_viewer_title);
			if(titleImage != null) {
				ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), titleImage,theme.titleImageResId);
			}
		}
		
		ImageView backButton = (ImageView)headerView.findViewById(R.id.header_back_button);
		backButton.setImageResource(theme.backButtonImageResId);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishWithResult();	
			}
		});
		
		ViewGroup backgroundView = (ScrollView) findViewById(R.id.background);
		LayoutUtil.setBackgroundResource(backgroundView, theme.backgroundResId);
	}
	
	/**
	 * Returns RESULT_OK with an empty intent when the header back button is pressed.
	 */
	private void finishWithResult() {
		Intent resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected int contentViewId() {
		return layoutId;
	}
	
	@Override
	protected String getYSSensBeaconerSpaceID() {
		return "YOUR_YSSENS_SPACE_ID";
	}

	private void tellFriendbyEmail() {
		
		try {
			// The empty recipient and subject leave both to the user; the body comes from
			// getSendMessage.
			Intent intent = MailUtil.getSendToIntent(
					new String[]{""},
					"",
					getSendMessage());
			
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.show(this, getString(R.string.error_no_mailer));
			e.printStackTrace();
		}
		
	}
	
	private String getSendMessage(){
		// The body is the share text formatted with the app name, a blank line, then one block per
		// platform with a label line and a store link line, all separated by the system line
		// separator.
		String newline = System.getProperty("line.separator");
		return new StringBuffer()
		.append(getString(R.string.share_mail, getString(R.string.app_name)) + newline + newline)
		.append(("Android" + newline + "https://play.google.com/store/apps/details?id=com.privinex.coletto" + newline))
		.append((("iPhone" + newline + "https://itunes.apple.com/jp/app/coletto-calendar-cute-notebook/id751240885" + newline)))
		.toString();
	}
	
	private void setGridListener(int id) {
		// Cases 2, 3 and 5 to 11 use literal numbers that equal their array positions, just as the
		// named constants do.
		switch (id) {
		case migrationIndex:
			SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.MENU_CLICK);
			Intent migrationSettingIntent = new Intent(getApplicationContext(), MigrationSettingActivity.class);
			startActivity(migrationSettingIntent);
			break;
		case settingsIndex:
			logFirUtil.accessFir("settings_grid_tap_func_settings");
			FlurryWrap.onEvent("EVENT_GRID_SETTING_SETTING");
			Intent settingIntent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(settingIntent);
			break;
		case 2:
			logFirUtil.accessFir("settings_grid_tap_func_faq");
			Intent faqIntent = new Intent(getApplicationContext(), FAQSettingActivity.class);
			startActivity(faqIntent);
			break;
		case 3:
			logFirUtil.accessFir("settings_grid_tap_func_guide");
			FlurryWrap.onEvent("EVENT_GRID_SETTING_GUIDE");
			Intent helpIntent = IntentCreater.getHowToIntent(getApplicationContext(), -1, -1, -1);
			startActivity(helpIntent);
			break;
		case weatherIndex:
			logFirUtil.accessFir("settings_grid_tap_func_weather");
			FlurryWrap.onEvent("EVENT_GRID_SETTING_WEATHER");
			Intent weatherSettingsIntent = new Intent(getApplicationContext(), WeatherSettingsActivity.class);
			startActivity(weatherSettingsIntent);
			break;
		case 5:
			logFirUtil.accessFir("settings_grid_tap_func_theme");
			FlurryWrap.onEvent("EVENT_GRID_SETTING_THEME");
			Intent themeIntent = new Intent(getApplicationContext(), ThemeSettingsActivity.class);
			startActivity(themeIntent);
			break;
		case 6:
			logFirUtil.accessFir("settings_grid_tap_func_password");
			FlurryWrap.onEvent("EVENT_GRID_SETTING_PASSWORD");
			Intent passwordIntent = new Intent(getApplicationContext(), PasswordSettingsActivity.class);
			startActivity(passwordIntent);
			break;
		case 7:
			logFirUtil.accessFir("settings_grid_tap_func_widget");
			FlurryWrap.onEvent("EVENT_GRID_SETTING_GUIDE_WIDGET");
			Intent widgetIntent = IntentCreater.getWidgetHowToIntent(getApplicationContext(), new int[]{0, 3, 4, 5}, -1);
			startActivity(widgetIntent);
			break;
		case 8:
			logFirUtil.accessFir("settings_grid_tap_func_notification_bar");
			FlurryWrap.onEvent("EVENT_GRID_SETTING_NOTIFICATION");
			Intent notificationIntent = new Intent(getApplicationContext(), NotificationSettingActivity.class);
			startActivity(notificationIntent);
			break;
		case 9:
			logFirUtil.accessFir("settings_grid_tap_func_contact");
			FlurryWrap.onEvent("EVENT_GRID_SETTING_REQUEST");
			Intent questionIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://feedback.ms.weltalin.co.jp/voc/colettocalendar-voc/input"));
			startActivity(questionIntent);
			break;
		case 10:
			logFirUtil.accessFir("settings_grid_tap_func_tell_friend");
			FlurryWrap.onEvent("EVENT_GRID_SETTING_FRIEND");
			tellFriendbyEmail();
			break;
		case 11:
			logFirUtil.accessFir("settings_grid_tap_func_version");
				// The version check needs the inherited serverXmlData; while it is null, a tap
				// only logs the event.
				if(serverXmlData != null) {
				VersionInfoManager vim = new VersionInfoManager(SettingsGridActivity.this, serverXmlData);
				if(vim.hasNewVersion()) {
					// When a newer version exists, a yes/no dialog is started for a result under
					// 302; otherwise a single-button dialog is shown without expecting a result.
					startActivityForResult(
							IntentCreater.getInformDialogIntent(SettingsGridActivity.this,
									getString(R.string.ver_check_dialog_title),
									getString(R.string.ver_check_dialog_content_is_old),
									getString(R.string.button_yes),
									getString(R.string.button_no),
									false)
							, 302);
				} else {
					startActivity(
							IntentCreater.getInformDialogIntent(SettingsGridActivity.this,
								getString(R.string.ver_check_dialog_title),
								getString(R.string.ver_check_dialog_content_is_new),
								getString(R.string.ok),
								false));
				}
			}
			break;
		case yjcalIndex:
			logFirUtil.accessFir("settings_grid_tap_app_yjcal");
			Intent playIntent = new Intent(Intent.ACTION_VIEW);
			playIntent.setData(Uri.parse("https://app-adforce.jp/ad/p/r?_site=36048&_article=225095&_link=5367952&_image=4938790"));
			startActivity(playIntent);
			break;
		case petacalIndex:
			logFirUtil.accessFir("settings_grid_tap_app_petacal");
			playIntent = new Intent(Intent.ACTION_VIEW);
			// Each app tile that uses getMarketUriStr builds its store URI from its package name
			// and the same second argument.
			playIntent.setData(Uri.parse(Defines.getMarketUriStr(PETACAL_PACKAGE_NAME, "coletto_setting_recoapp")));
			startActivity(playIntent);
			break;
		case homeeIndex:
			// When Homee is installed, an in-app browser opens with source extra 4; otherwise its
			// store page opens.
			if (AppUtil.isApplicationInstalled(this, HOMEE_PACKAGE_NAME)){
				logFirUtil.accessFir("settings_grid_tap_app_homee", "other");
				Intent wallPaperIntent = new Intent(this, HomeeBrowserViewActivity.class);
				wallPaperIntent.putExtra(HomeeBrowserViewActivity.srcExtraKey, 4);
				startActivity(wallPaperIntent);
			} else {
				logFirUtil.accessFir("settings_grid_tap_app_homee", "appstore");
				playIntent = new Intent(Intent.ACTION_VIEW);
				playIntent.setData(Uri.parse(Defines.getMarketUriStr(HOMEE_PACKAGE_NAME, "coletto_setting_recoapp")));
				startActivity(playIntent);
			}
			break;
		case icoronIndex:
			logFirUtil.accessFir("settings_grid_tap_app_icoron");
			playIntent = new Intent(Intent.ACTION_VIEW);
			playIntent.setData(Uri.parse(Defines.getMarketUriStr(ICORON_PACKAGE_NAME, "coletto_setting_recoapp")));
			startActivity(playIntent);
			break;
		case seleneIndex:
			logFirUtil.accessFir("settings_grid_tap_app_selene");
			playIntent = new Intent(Intent.ACTION_VIEW);
			playIntent.setData(Uri.parse(Defines.getMarketUriStr(SELENE_PACKAGE_NAME, "coletto_setting_recoapp")));
			startActivity(playIntent);
			break;
		case chateeIndex:
			logFirUtil.accessFir("settings_grid_tap_app_chatee");
			playIntent = new Intent(Intent.ACTION_VIEW);
			playIntent.setData(Uri.parse(Defines.getMarketUriStr(CHATEE_PACKAGE_NAME, "coletto_setting_recoapp")));
			startActivity(playIntent);
			break;
		case pochirecoIndex:
			logFirUtil.accessFir("settings_grid_tap_app_pochireko");
			playIntent = new Intent(Intent.ACTION_VIEW);
			playIntent.setData(Uri.parse(Defines.getMarketUriStr(POCHIRECO_PACKAGE_NAME, "coletto_setting_recoapp")));
			startActivity(playIntent);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 302:
			// Only result code 1 from the version dialog opens this app's own store page and calls
			// setLockNeeds(true); any other result does nothing.
			if(resultCode == 1) {
				Intent playIntent = new Intent(Intent.ACTION_VIEW);
				playIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(playIntent);
				
				setLockNeeds(true);
			}
			break;

		default:
			break;
		}
	}
}
