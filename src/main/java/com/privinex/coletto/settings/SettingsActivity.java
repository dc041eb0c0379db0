/*
 * Builds the settings menu screen: onCreate creates one SettingsItem per row id, fills in the
 * category headers, hides rows by locale, API level and fixed choices, then applies the theme and
 * logs a screen view. Each row that exists in the layout gets a button click that goes through
 * getIntentParam, which maps the row id to an analytics event and an activity, browser page, mail
 * or store launch, and then saves the row's value under its preference key. onResume passes
 * through to every item to hide its new badge again. The review row can open a dialog whose result
 * comes back through onActivityResult under request code 111.
 */
package com.privinex.coletto.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cf.common.android.MailUtil;
import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.images.PhotoSettingActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.InquiryUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.LayoutUtil;
import com.privinex.coletto.utils.ToastUtil;
import com.privinex.coletto.webview.HomeeBrowserViewActivity;

/**
 * 設定画面
 */
public class SettingsActivity extends ThemeSettableActivity {
	
	/**
	 * Set in onCreate by items(); onResume checks it for null before walking it.
	 */
	SettingsItem[] settingsItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // items() looks up each row with findViewById, so it has to run after super.onCreate has
        // put the layout in place; a row id missing from the layout just yields an item with
        // hasView false.
        settingsItems = items();
        setCategoryTitle();
        
        // バナー非表示
        ImageView banner = (ImageView)findViewById(R.id.setting_banner);
    	if(banner!=null){
    		banner.setVisibility(View.GONE);
    	}
        
		// 日本以外では問い合わせ・天気を非表示
        if(!AppUtil.isLocalJPN()) {
        	// Outside Japan the contact and weather rows are hidden, and the password row's inner
        	// button is switched to the settings_button_bottom background.
        	findViewById(R.id.settings_contact).setVisibility(View.GONE);
        	findViewById(R.id.settings_weather).setVisibility(View.GONE);
			findViewById(R.id.settings_password).
			findViewById(R.id.settings_button).
			setBackgroundResource(R.drawable.settings_button_bottom);
        } 
        
        // 「Homeeガイド」ボタンの非表示
    	this.initHomeeButton();
    	
    	// 端末のロケールが日本の場合のみ ソフトウェアガイドラインと、プライバシーポリシーを表示する。
    	if(!AppUtil.isLocalJPN()){
    		findViewById(R.id.settings_privacy_policy).setVisibility(View.GONE);
    		findViewById(R.id.settings_software_guideline).setVisibility(View.GONE);
    	} else {
    		// Both rows are set visible explicitly in Japan, so their state does not depend on the
    		// layout's default.
    		findViewById(R.id.settings_privacy_policy).setVisibility(View.VISIBLE);
    		findViewById(R.id.settings_software_guideline).setVisibility(View.VISIBLE);
    	}
    	
    	// Android 4.0未満ではバックアップを非表示
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	// ICE_CREAM_SANDWICH is API level 14, so backup is hidden only on levels 1 to 13.
        	findViewById(R.id.settings_backup).setVisibility(View.GONE);
        } else findViewById(R.id.settings_backup).setVisibility(View.VISIBLE);
        
    	// アプリ、公式情報、お問い合わせボタンを非表示
        findViewById(R.id.settings_apps).setVisibility(View.GONE);
        // Contact is hidden here in every locale, so the Japan-only branch above does not make it
        // visible; the click listeners set up by items() still exist, but a GONE row cannot be
        // tapped.
        findViewById(R.id.settings_public).setVisibility(View.GONE);
        findViewById(R.id.settings_contact).setVisibility(View.GONE);
    	
    	// レビューボタンを非表示
    	findViewById(R.id.settings_review).setVisibility(View.GONE);
    	// フレンドボタンを非表示
    	findViewById(R.id.settings_friend).setVisibility(View.GONE);
        // Runs after all visibility changes, using the theme resources the superclass provides.
        applyTheme();
        // logFirUtil comes from the superclass and records that the list was shown.
        logFirUtil.accessFir("settings_list_show");
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// Each item hides its new badge again, in the order items() built them.
    	if(settingsItems != null) {
			for(int i=0;i<settingsItems.length; i++)
				settingsItems[i].onResume();
    		}
    	}



    /**
     * レイアウト指定
     */
    @Override
    protected int contentViewId(){
    	// The layout must hold the header, the background ScrollView and the row ids used by
    	// items() and onCreate.
    	return R.layout.activity_settings;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and returns true to consume the key; any other key returns
		// false without calling super, so it is reported as not handled.
		boolean exec = false;
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            exec = true;
            break;
        default:
            break;
        }
        return exec;
	}

	/**
	 * Binds one settings row: sets its label, its step image and a click listener, and keeps the
	 * preference key and value that a click saves.
	 */
	private class SettingsItem {
		final String key;
		/**
		 * Saved as an int under key on every click of this row.
		 */
		final int value;
		final boolean hasView;
		final int viewId;
		final int defaultValue;
		
		public SettingsItem(final int viewId, final String title, String key, final int value, final int defaultValue) {
			this.key = key;
			this.value = value;
			this.viewId = viewId;
			this.defaultValue = defaultValue;
			// With no view the item does nothing further; onResume and showNewIcon then skip it
			// because hasView is false.
			if(findViewById(viewId)== null) hasView = false;	// see if this view is implemented
			else {
				hasView = true;
				findViewById(viewId).findViewById(R.id.settings_button).setOnClickListener(
					new View.OnClickListener(){
						@Override
						public void onClick(View v){
							// Navigation starts first and the preference is saved afterwards, even
							// when getIntentParam's default case does nothing; tapping FAQ, for
							// example, saves 1 under "faq".
							getIntentParam(viewId);
							PrefUtil pref = new PrefUtil(SettingsActivity.this);
							pref.save(SettingsItem.this.key, SettingsItem.this.value);
						}
					}
				);
				// set title
				((TextView)findViewById(viewId).findViewById(R.id.settings_button_label)).setText(title);
				
				// set button image
				ImageView imgV = (ImageView)findViewById(viewId).findViewById(R.id.settings_button_img);
				// Every row gets the same step image.
				imgV.setImageResource(R.drawable.schedule_setting_step);
				// The new badge starts hidden for each row that has a view.
				showNewIcon(false);
			}
	    }
		
		public void onResume() {
			if(hasView)
				showNewIcon(false);
		}
		
		/**
		 * Shows or hides the row's new badge; GONE also removes the space the badge takes in the
		 * layout.
		 */
		private void showNewIcon(boolean onoff) {
	    	if(hasView) {
		    	ImageView imgV = (ImageView)findViewById(viewId).findViewById(R.id.settings_button_new_icon);
		    	if(onoff) imgV.setVisibility(View.VISIBLE);
		    	else imgV.setVisibility(View.GONE);
		    	imgV.invalidate();
	    	}
		}
    }
	
	private SettingsItem[] items() {
		// Each entry is view id, title, preference key, value saved on click, and default value;
		// for example the widget guide row saves 2 under "guide_widget" when tapped.
		SettingsItem[] items = new SettingsItem[] {
		        new SettingsItem(R.id.settings_guide,getString(R.string.settings_guide_title),"guide_simple",2,2),
		        new SettingsItem(R.id.settings_widget_guide,getString(R.string.settings_widget_guide_title),"guide_widget",2,1),
		        new SettingsItem(R.id.settings_notice,getString(R.string.settings_notice_title),"notice",0,0),
		        new SettingsItem(R.id.settings_faq,getString(R.string.settings_faq),"faq",1,1),
		        new SettingsItem(R.id.settings_homee_request,getString(R.string.setting_homee_btn_content),"request_homee",1,0),
		        new SettingsItem(R.id.settings_alarm_root,getString(R.string.settings_alarm_root_title),"alarm_root",1,1),
		        new SettingsItem(R.id.settings_reminder,getString(R.string.settings_reminder_title),"batch_alert",0,0),
		        new SettingsItem(R.id.settings_notification,getString(R.string.settings_notification_title),"notification",2,0),
		        new SettingsItem(R.id.settings_alarm,getString(R.string.settings_alarm_title),"alarm",0,0),
		        new SettingsItem(R.id.settings_weather,getString(R.string.settings_weather_title),"weather",0,0),
		        new SettingsItem(R.id.settings_sync,getString(R.string.settings_sync_title),"sync",0,0),
		        new SettingsItem(R.id.settings_history_schedule,getString(R.string.setting_history_title),"history_schedule",1,1),
		        new SettingsItem(R.id.settings_picture,getString(R.string.settings_picture_title),"photo",0,0),
		        new SettingsItem(R.id.settings_password,getString(R.string.settings_password_title),"password",0,0),
		        new SettingsItem(R.id.settings_backup,getString(R.string.settings_backup_title),"backup",1,0),
		        new SettingsItem(R.id.settings_theme,getString(R.string.settings_theme_title),"theme",1,1),
		        new SettingsItem(R.id.settings_schedule_display,getString(R.string.settings_schedule_display_title),"schedule_display",1,1),
		        new SettingsItem(R.id.settings_day_of_week,getString(R.string.settings_weekday_title),"start_day_weekday",0,0),
		        new SettingsItem(R.id.settings_initial_display,getString(R.string.settings_initial_display_title),"initial_display",0,0),
		        new SettingsItem(R.id.settings_diary_display,getString(R.string.settings_diary_display_title),"diary_display",1,0),
		        new SettingsItem(R.id.settings_contact,getString(R.string.settings_contact_title),"contact",0,0),
		        new SettingsItem(R.id.settings_apps,getString(R.string.settings_apps_title),"recommend_app",0,0),
		        new SettingsItem(R.id.settings_review,getString(R.string.settings_review_title),"review",0,0),
		        new SettingsItem(R.id.settings_friend,getString(R.string.settings_friend_title),"share_friend",0,0),
		        new SettingsItem(R.id.settings_public,getString(R.string.settings_public_title),"official_page",0,0),
		        new SettingsItem(R.id.settings_privacy_policy,getString(R.string.settings_privacy_policy_title),"privacy_policy",0,0),
		        new SettingsItem(R.id.settings_software_guideline,getString(R.string.settings_software_guideline_title),"software_guideline",0,0),
		        new SettingsItem(R.id.settings_copyright,getString(R.string.settings_copyright_title),"copyright",0,0),
			};
		return items;
	}
	
	
	
    private void getIntentParam(int id)
    {
        switch(id)
        {
           case R.id.settings_guide:
	           	FlurryWrap.onEvent("EVENT_SETTING_GUIDE");
	            startActivity(IntentCreater.getHowToIntent(getApplicationContext(), -1, -1, -1));
           	  	break;
           
           case R.id.settings_widget_guide:
           		FlurryWrap.onEvent("EVENT_SETTING_GUIDE_WIDGET");
        		startActivity(IntentCreater.getWidgetHowToIntent(getApplicationContext(),
        				new int[]{0, 3, 4, 5}, 
        				-1));
           			break;
           
           case R.id.settings_notice:
           			startActivity(new Intent(getApplicationContext(),NoticeSettingActivity.class));
           			break;
           		
           case R.id.settings_faq:
        		startActivity(new Intent(getApplicationContext(),FAQSettingActivity.class));
           			break;
           
           case R.id.settings_homee_request: {
				FlurryWrap.onEvent("EVENT_SETTING_REQUEST_HOMEE");
				Intent intent = new Intent(getApplicationContext(), HomeeBrowserViewActivity.class);
				intent.putExtra(HomeeBrowserViewActivity.srcExtraKey, 2);
				startActivity(intent);
           	} break;
           	
           case R.id.settings_notification:
		        FlurryWrap.onEvent("EVENT_SETTING_NOTIFICATION");
		        startActivity(new Intent(getApplicationContext(),NotificationSettingActivity.class));
           			break;
           
           case R.id.settings_alarm_root:
		        FlurryWrap.onEvent("EVENT_SETTING_ALARM_ROOT");
		        startActivity(new Intent(getApplicationContext(),AlarmRootSettingActivity.class));
		        	break;
		           
           case R.id.settings_alarm:
		        FlurryWrap.onEvent("EVENT_SETTING_ALARM");
		        startActivity(new Intent(getApplicationContext(),AlarmSettingActivity.class));
	   				break;
	   		
           case R.id.settings_reminder:
		        FlurryWrap.onEvent("EVENT_SETTING_BATCH_ALERT");
		        startActivity(new Intent(getApplicationContext(),ReminderSettingActivity.class));
	   				break;
	   				
           case R.id.settings_weather:
		        FlurryWrap.onEvent("EVENT_SETTING_WEATHER");
           		startActivity(new Intent(getApplicationContext(),WeatherSettingsActivity.class));
   					break;
   					
           case R.id.settings_sync:
		        FlurryWrap.onEvent("EVENT_SETTING_SYNC_CALENDAR");
		        startActivity(new Intent(getApplicationContext(),SyncSettingsActivity.class));
						break;
					
           case R.id.settings_history_schedule:
		        FlurryWrap.onEvent("EVENT_SETTING_HISTORY_SCHEDULE");
		        startActivity(new Intent(getApplicationContext(),ContentsBoardSettingActivity.class));
						break;
              
           case R.id.settings_picture:
		        FlurryWrap.onEvent("EVENT_SETTING_SYNC_PHOTO");
        		startActivity(new Intent(getApplicationContext(),PhotoSettingActivity.class));
           			break;
           
           case R.id.settings_password:
		        FlurryWrap.onEvent("EVENT_SETTING_PASSWORD");
		        startActivity(new Intent(getApplicationContext(),PasswordSettingsActivity.class));
        			break;
        	
           case R.id.settings_backup:
        		startActivity(new Intent(getApplicationContext(),BackupSettingActivity.class));
      				break;
           case R.id.settings_theme:
		        FlurryWrap.onEvent("EVENT_SETTING_THEME");
        		startActivity(new Intent(getApplicationContext(),ThemeSettingsActivity.class));
      				break;
              
           case R.id.settings_schedule_display:
		        FlurryWrap.onEvent("EVENT_SETTING_SCHEDULE_DISPLAY");
		        startActivity(new Intent(getApplicationContext(),ScheduleSettingActivity.class));
           			break;
           
           case R.id.settings_day_of_week:
		        FlurryWrap.onEvent("EVENT_SETTING_DAY");
		        startActivity(new Intent(getApplicationContext(),WeekdaySettingsActivity.class));
           			break;
           
           case R.id.settings_initial_display:
		        FlurryWrap.onEvent("EVENT_SETTING_DEFAULT_VIEW");
		        startActivity(new Intent(getApplicationContext(),InitialDisplaySettingActivity.class));
           			break;
           
           case R.id.settings_diary_display:
        	   startActivity(new Intent(getApplicationContext(),DiaryDisplaySettingActivity.class));
        	   break;
           
           case R.id.settings_contact:
		        FlurryWrap.onEvent("EVENT_SETTING_REQUEST");
        		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://feedback.example/input"));
        		startActivity(i);
        		break;
           
           case R.id.settings_apps: {
		        FlurryWrap.onEvent("EVENT_SETTING_RECOMMEND_APP");
           		Intent intent = new Intent(getApplicationContext(),AppsSettingActivity.class);
           		// NEW_TASK together with MULTIPLE_TASK makes the apps screen start in a new task
           		// even if one already exists for it.
           		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        		startActivity(intent);
           	}break;
           
           case R.id.settings_review:
		        FlurryWrap.onEvent("EVENT_SETTING_REVIEW");
		        // Either opens the store page directly or shows a confirmation dialog first,
		        // depending on the saved review flag.
		        onClickReview();
           		break;
           
           case R.id.settings_friend:
		        FlurryWrap.onEvent("EVENT_SETTING_FRIEND");
		        // Opens a mail composer with the share text; a missing mail app is handled inside.
		        tellFriendbyEmail();
           		break;
           
           case R.id.settings_public:
           		FlurryWrap.onEvent("EVENT_SETTING_OFFICIAL_SITE");
           		openBrowser("https://www.facebook.com/example.page");
           		break;
           		
           case R.id.settings_privacy_policy:
           		openBrowser("https://docs.example/terms/chapter1.html#section2");
           		break;
           		
           case R.id.settings_software_guideline:
           		openBrowser("https://docs.example/terms/chapter1.html#section5");
           		break;
           		
           case R.id.settings_copyright:
        		startActivity(new Intent(getApplicationContext(),CopyrightActivity.class));
      				break;
           default:
        	   break;
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 111 is the request code onClickReview uses for its review dialog.
		switch (requestCode) {
		case 111:
			// Result 1 opens this app's store page, the same as the no-dialog path in
			// onClickReview; result 2 goes to the contact flow; any other result does nothing.
			if(resultCode == 1) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				intent.setData(uri);
				startActivity(intent);
				setLockNeeds(true);
			} else if(resultCode == 2) {
				// Shows the contact confirmation dialog when ContactConfirmDialogActivity allows
				// it, otherwise starts the inquiry mail directly.
				if(ContactConfirmDialogActivity.isShowable(this))
					startActivity(new Intent(this, ContactConfirmDialogActivity.class));
				else InquiryUtil.startInquiryMail(this);
			}
			break;
		default:
			break;
		}
    }
    
	/**
	 * レビュー確認フラグが立っているかを返す。
	 * 
	 * @return フラグ(true:フラグあり false:フラグなし)
	 */
	private boolean confirmReview() {
		// settings comes from the superclass; an unset value defaults to "0", so only a stored "1"
		// turns the flag on.
		String rVal = settings.load("xml_data_confirm_review", "0");
		return rVal != null && rVal.equals("1"); 
	}
    
	private void onClickReview() {
		
		if (confirmReview()) {
			String message = getString(R.string.review_recommend_title);
			String reviewDoneText = getString(R.string.review_recommend_content);
			final String rateText = getString(R.string.review_recommend_yes);
			final String contactText = getString(R.string.review_contact);
			// The dialog gets a title, body and two button labels (rate and contact); its answer
			// returns to onActivityResult under 111.
			Intent intent = IntentCreater.getInformDialogIntent(this, message, reviewDoneText, rateText, contactText, true);
			intent.putExtra("intent_extra_key_inform_dialog_show_red_button", true);
			startActivityForResult(intent, 111);
		} else {
			// Without the flag the store page opens straight away through the market: scheme for
			// this package.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			intent.setData(uri);
			startActivity(intent);
			setLockNeeds(true);
		}
	}
    
    /**
     * メールでお友達に勧める
     */
    private void tellFriendbyEmail()
    {
		try
		{
			// Sends to a single empty recipient with an empty subject and the body from
			// getSendMessage; if no app can handle the intent, a toast reports that no mailer
			// exists.
			startActivity(MailUtil.getSendToIntent(
					new String[] { "" },
					"",
					getSendMessage()));
		}
		catch (ActivityNotFoundException e)
		{
			ToastUtil.show(this, getString(R.string.error_no_mailer));
			e.printStackTrace();
		}
	}
    
    /**
	 * メールお友達共有の文面を生成する。
	 * 
	 * @return 文面
	 */
	private String getSendMessage() {
		// The result is the formatted title, two line separators, then an "Android" label and
		// store link, then an "iPhone" label and store link, each followed by a separator.
		StringBuffer topText = new StringBuffer();
		StringBuffer linkText = new StringBuffer();
		StringBuffer result = new StringBuffer();
		
		// The separator comes from the system property, so it matches the platform (a newline on
		// Android).
		String line = System.getProperty("line.separator");
		// share_mail is a format string filled with the app name.
		String titleFormat = getString(R.string.share_mail, getString(R.string.app_name));
		
		// タイトル
		topText.append(titleFormat + line + line);
		// リンク
		linkText.append("Android" + line + "https://play.google.com/store/apps/details?id=com.privinex.coletto" + line);
		linkText.append("iPhone" + line + "https://itunes.apple.com/app/idYOUR_APP_STORE_ID" + line);
		
		result.append(topText).append(linkText);
		return result.toString();
	}
	
	/**
	 * カテゴリータイトルを設定する。
	 */
	private void setCategoryTitle(){
		// Each category header is optional and skipped if absent; any exception, such as a label
		// that is not a TextView, is logged and leaves the remaining headers unset.
		try{
			// データ
			View v = findViewById(R.id.settings_title_info);
			if(v != null){
				TextView tv = (TextView)v.findViewById(R.id.settings_button_label);
				tv.setText(R.string.settings_category_data);
			}
			
			// 表示
			v = findViewById(R.id.settings_title_display);
			if(v != null){
				TextView tv = (TextView)v.findViewById(R.id.settings_button_label);
				tv.setText(R.string.settings_category_view);
			}
			
			// 機能
			v = findViewById(R.id.settings_title_function);
			if(v != null){
				TextView tv = (TextView)v.findViewById(R.id.settings_button_label);
				tv.setText(R.string.settings_category_function);
			}
			// アプリ情報
			v = findViewById(R.id.settings_title_appinfo);
			if(v != null){
				TextView tv = (TextView)v.findViewById(R.id.settings_button_label);
				tv.setText(R.string.settings_category_appinfo);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    @Override
    protected void applyTheme(){
    	
    	// The header, title image, back button and scroll background all take their resources from
    	// the current theme.
    	ViewGroup header = (ViewGroup)findViewById(R.id.settings_header);
    	header.setBackgroundResource(theme.headerBackgroundResId);
    	
    	// タイトル画像
    	if( header != null ){
    		ImageView iv = (ImageView)header.findViewById(R.id.image_viewer_title);
    		if(iv !=null) iv.setImageResource(theme.titleImageResId);
    	}
    	
    	// 戻るボタン
    	ImageView back = (ImageView)header.findViewById(R.id.header_back_button);
    	back.setImageResource(theme.backButtonImageResId);
    	// The header back button finishes the screen, matching the back key in onKeyDown.
    	back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
    	//背景
    	ScrollView bg = (ScrollView)findViewById(R.id.background);
    	// The background is set through LayoutUtil rather than directly on the view.
    	LayoutUtil.setBackgroundResource(bg, theme.backgroundResId);
    }
    
	@Override
	protected String getYSSensBeaconerSpaceID() {
		// Returns a fixed space id string to the superclass.
		return "YOUR_SPACE_ID";
	}
	
	/**
	 * 設定の「Homeeガイド」ボタンを非表示にする。
	 */
	private void initHomeeButton(){
		// Hides the Homee row, then gives the FAQ row's inner button the bottom background; it
		// runs before the later visibility block in onCreate.
		findViewById(R.id.settings_homee_request).setVisibility(View.GONE);
		// FAQボタンを末尾用の背景にする
		findViewById(R.id.settings_faq).
			findViewById(R.id.settings_button).
			setBackgroundResource(R.drawable.settings_button_bottom);
	}
	
	/** Web画面表示ヘルパ */
	private void openBrowser(String url) {
		// Opens the URL with ACTION_VIEW in whatever app handles it, then calls
		// setLockNeeds(true), as the store paths do after leaving the app.
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
		setLockNeeds(true);
	}
}
