/*
 * A two-page onboarding pager for new users. Page one shows an image and advances to page two;
 * page two asks about weather and either opens the month calendar or runs a chain: GPS location,
 * area lookup, weather code, saved settings, weather fetch. Page changes update currentPage and
 * furthestPage and fire one-time move events, and each settled scroll restarts a two-second timer
 * that logs a one-time valid event for the page still shown. weatherAnswered makes sure that
 * whichever comes first (yes, no or the back key) is the only answer reported. Weather errors open
 * a setup screen under request code 119, and its result 1 leads on to the calendar.
 */
package com.privinex.coletto.tutorial;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ProgressUtil;
import com.privinex.coletto.utils.ToastUtil;
import com.privinex.coletto.utils.WeatherUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TutorialViewPagerActivity extends ThemeSettableActivity
{	
	@Override
	protected int contentViewId() { return R.layout.activity_tutorial_view_pager; };
	
	
	// ViewPager
	private ViewPager viewPager;
	private LinearLayout pageCounter;
	private TutorialPagerAdapter pagerAdapter;
	/**
	 * onBackPressed reads currentPage to report the last page seen, and furthestPage to report
	 * whether page two was ever reached.
	 */
	private int currentPage;
	private int furthestPage;
	/**
	 * The yes button, the no button and the back key each set this after reporting, so only the
	 * first of them sends its answer event.
	 */
	private boolean weatherAnswered;
	final private int pageCount = 2;

    /**
     * Indexed by page position; the timer task sets an entry so each page's valid event goes out
     * at most once per activity instance.
     */
    final boolean[] validSent = {false, false};
    /**
     * Indexed by position minus one, so arriving at position 1 uses entry 0 and the event name at
     * the same index.
     */
    final boolean[] pageMoveSent = {false, false};
    final String[] moveEventNames = {"EVENT_TUTORIAL_MOVE_NEXT_PAGE_1", "EVENT_TUTORIAL_MOVE_NEXT_PAGE_2"};
    /**
     * Entry 0 is set in onCreate; the others are set when a scroll settles on that page.
     */
    final boolean[] initEventSent = {false, false};
    final String[] initEventNames = {"init_tutorial_month_show","init_tutorial_list_show"};


    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every entry starts false in a new instance, so the month-page event is logged each time
		// the activity is created.
		if(!initEventSent[0])
		{
			initEventSent[0] = true;
			logFirUtil.accessFir(initEventNames[0]);
		}
		this.viewPager			= (ViewPager)findViewById(R.id.tutorial_view_pager);
		this.pageCounter		= (LinearLayout)findViewById(R.id.tutorial_view_pager_page_counter);
		this.inflater			= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.currentPage		= 0;
		this.furthestPage		= 0;
		this.weatherAnswered	= false;

		// initViewPager dereferences viewPager, so without the pager view the activity ends here
		// instead.
		if(this.viewPager == null)
		{
			finish();
			return;
		}

		initViewPager();
	}

	// inflater
	LayoutInflater inflater;
	private void initViewPager()
	{
		if(this.viewPager != null)
		{
			this.viewPager.setOnPageChangeListener(new OnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					currentPage = position;
					if(currentPage > furthestPage)
					{
						furthestPage = currentPage;
					}

                    // With pageCount 2 only position 1 passes, sending moveEventNames[0] once;
                    // returning to position 0 sends nothing.
                    if(0 < position && position < pageCount) {
                        if (pageMoveSent[position-1] == false) {
                            pageMoveSent[position-1] = true;
                            FlurryWrap.onEvent(moveEventNames[position-1]);
                        }
                    }
                }
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){ }
				@Override
				public void onPageScrollStateChanged(int state){ }
			});
		}
		
		// Slot i holds the view for pager position i and is passed to the adapter as is.
		View[] contents = new View[pageCount];
		
		// page1
		View page1 = inflater.inflate(R.layout.tutorial_page, null);
		ImageView iv = (ImageView)page1.findViewById(R.id.tutorial_image);
		ViewUtil.setOriginalImageBitmapWithArgb8888(this.getResources(), iv, R.drawable.tutorial_new_user_1);
		
		// Both pages share one layout, so page one hides its cancel area and also makes it
		// unclickable so the invisible area cannot take taps.
		page1.findViewById(R.id.btn_cancel_area).setVisibility(View.INVISIBLE);
		page1.findViewById(R.id.btn_cancel_area).setClickable(false);
		((TextView)page1.findViewById(R.id.btn_ok_text)).setText(getString(R.string.to_next));


		// The same listener is on the whole page and on its OK button, so a tap anywhere scrolls
		// smoothly to page two and logs the tap.
		OnClickListener nextListner = new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				viewPager.setCurrentItem(1, true);
				logFirUtil.accessFir("init_tutorial_month_tap_screen");
			}
		};
		page1.setOnClickListener(nextListner);
		page1.findViewById(R.id.btn_ok_area).setOnClickListener(nextListner);
		contents[0] =  page1;
		
		//page2
		View page2 = inflater.inflate(R.layout.tutorial_page, null);

		// Clears any page-level listener so only the two buttons on page two respond.
		page2.setOnClickListener(null);

		iv = (ImageView)page2.findViewById(R.id.tutorial_image);
		ViewUtil.setOriginalImageBitmapWithArgb8888(this.getResources(), iv, R.drawable.tutorial_new_user_2);
		
		page2.findViewById(R.id.btn_ok_area).setVisibility(View.VISIBLE);
		page2.findViewById(R.id.btn_cancel_area).setVisibility(View.VISIBLE);
		
		page2.findViewById(R.id.btn_cancel_area).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				

				// Only the first answer is reported; later taps still navigate.
				if(!weatherAnswered)
				{
					FlurryWrap.onEvent("EVENT_TUTORIAL_NEW_USER_WEATHER_DONT_USE");
                    logFirUtil.accessFir("init_tutorial_weather_tap_no");
                    weatherAnswered = true;
				}
                // This move event is sent on every tap and does not check pageMoveSent.
                FlurryWrap.onEvent(moveEventNames[1]);
                Intent intent = IntentCreater.getMonthCalendarActivityIntent(TutorialViewPagerActivity.this);
				// The activity finishes even when no calendar intent is returned.
				if(intent != null)
				{
					startActivity(intent);
				}
				finish();
			}
		});
		((TextView)page2.findViewById(R.id.btn_ok_text)).setText(getString(R.string.tutorial_use_weather));
		page2.findViewById(R.id.btn_ok_area).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view)
			{
				if(!weatherAnswered) {
					logFirUtil.accessFir("init_tutorial_weather_tap_yes");
					FlurryWrap.onEvent("EVENT_TUTORIAL_NEW_USER_WEATHER_USE");
					FlurryWrap.onEvent("EVENT_TUTORIAL_WEATHER_SETTING");
					weatherAnswered = true;
				}
				// Without a network only a toast is shown and the user stays on the page; without
				// GPS the error path opens the weather setup screen.
				if(WeatherUtil.isNetworkAvailable(TutorialViewPagerActivity.this))
				{
					if(WeatherUtil.isGPSAvailable(TutorialViewPagerActivity.this) )
					{
						if(progress != null)
						{
							progress.start("天気情報登録中", null);
						}
						// Each stage starts the next one from its success callback, and every
						// error callback ends in onWeatherGPSError, which closes the progress
						// display.
						WeatherUtil.getGPSData(TutorialViewPagerActivity.this, new WeatherUtil.GPSCallback(){

							
							@Override
							public void onSuccess(Location gps)
							{
								WeatherUtil.getAreaData(TutorialViewPagerActivity.this, gps, new WeatherUtil.OnXmlListener(){

									@Override
									public void onSuccess(String jiscode, String name)
									{
										// The chain goes on only for a code that is neither null
										// nor "-1"; otherwise this callback returns without
										// calling the success or error path.
										if(jiscode != null && !jiscode.equals("-1"))
										{
											WeatherUtil.getWeatherCode(TutorialViewPagerActivity.this, jiscode, new WeatherUtil.getWeatherDataListener()
											{
												
												@Override
												public void onSuccess(String pref, String city, String code)
												{
													// The settings are saved before the weather fetch,
													// so they stay stored even if the fetch then fails.
													Settings settings = Settings.getInstance(TutorialViewPagerActivity.this);
													settings.save("weather_is_use", true);
													settings.save("weather_save_count", 1);
													settings.save("weather_pref", pref);
													settings.save("weather_city", city);
													settings.save("weather_code", code);
													
													WeatherUtil.getWeatherData(TutorialViewPagerActivity.this, code, new Weather.IWeatherDataReceiver()
													{
														
														@Override
														public void onGetWeatherDataList(WeatherData[] wData)
														{
															// Both receiver callbacks lead to the same success
															// handling, posted to the UI thread.
															runOnUiThread(new Runnable(){

																@Override
																public void run()
																{
																	onWeatherGPSSuccess();
																}
															});
														}
														
														@Override
														public void onGetWeatherData(WeatherData weatherData)
														{
															runOnUiThread(new Runnable(){

																@Override
																public void run()
																{
																	onWeatherGPSSuccess();
																}
															});
														}
														
														@Override
														public void onError(final WeatherException e)
														{
															runOnUiThread(new Runnable(){

																@Override
																public void run()
																{
																	onWeatherGPSError(e.toString());
																}
															});
														}
													});
												}
												
												@Override
												public void onError(String error)
												{
													// onWeatherGPSError posts its own work to the UI
													// thread, so it can be called directly from any
													// callback thread.
													onWeatherGPSError(error);
												}
											});
										}
									}
									
									
									
									@Override
									public void onError(String error)
									{
										onWeatherGPSError(error);
									}
								});
							}

							
							
							@Override
							public void onError(String error)
							{
								onWeatherGPSError(error);
							}
						});
					}
					else
					{
						onWeatherGPSError("GPSの取得に失敗しました");
					}
				}
				else
				{
					ToastUtil.show(TutorialViewPagerActivity.this, R.string.error_no_network_gps);
				}
			}});
		
		contents[1] = page2;


		// page1,2を使って初期化
		pagerAdapter = new TutorialPagerAdapter(contents);
		this.viewPager.setAdapter(pagerAdapter);

		// インクリメンタルイベント
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				if (currentPage > furthestPage) {
					furthestPage = currentPage;
				}
				if (0 < position && position < pageCount) {
					if (pageMoveSent[position-1] == false) {
						pageMoveSent[position-1] = true;
						FlurryWrap.onEvent(moveEventNames[position-1]);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					startThreadTimer();
					int targetItem = viewPager.getCurrentItem();
					if (targetItem > 0) { // 0はすでに送っている
						if (initEventSent[targetItem] == false) {
							initEventSent[targetItem] = true;
							logFirUtil.accessFir(initEventNames[targetItem]);
						}
					}
				}
			}
		});
        // タイマーを起動
        startThreadTimer();
	}

    

    /**
     * Built when the instance is constructed, with the activity as its argument.
     */
    private ProgressUtil progress = new ProgressUtil(this);
	
	/**
	 * The error text passed in is not shown; the user sees a generic toast and is sent to the
	 * weather setup screen with argument 4, whose result comes back in onActivityResult under
	 * request code 119.
	 */
	private void onWeatherGPSError(String error)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				progress.close();
				ToastUtil.show(TutorialViewPagerActivity.this, getString(R.string.error_no_gps_fail), Gravity.BOTTOM);
				//画面遷移
				Intent intent = IntentCreater.getWeatherInitActivity(TutorialViewPagerActivity.this, 4);		
				intent.putExtra("intent_extra_backup_on_activity_pause", false);
				if(intent != null){ startActivityForResult(intent, 119); }
			}
		});
	}

	/**
	 * Closes the progress display, confirms the save with a toast and replaces the tutorial with
	 * the month calendar.
	 */
	private void onWeatherGPSSuccess()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				progress.close();
				ToastUtil.show(TutorialViewPagerActivity.this, R.string.weather_save_message);
				//画面遷移
				Intent intent = IntentCreater.getMonthCalendarActivityIntent(TutorialViewPagerActivity.this);
				if(intent != null)
				{
					startActivity(intent);
				}
				finish();
			}
		});
	}

    /**
     * The timer task reads this field when it runs, not when it was scheduled, and each restart
     * overwrites it with the current pager item.
     */
    int selectedItem = -1;
    Timer validTimer = null;
    /**
     * A new call cancels the pending task, so only a page that stays selected for two seconds is
     * counted. Example: the user settles on page 1 and stays; after 2000 ms validSent[1] becomes
     * true and "TUTORIAL_1" is sent. A swipe within that time cancels the task and starts a new
     * one.
     */
    private void startThreadTimer()
    {
        selectedItem = this.viewPager.getCurrentItem();
        try {
            // タイマーを設定
            if(validTimer != null){ validTimer.cancel(); }
            // A daemon timer thread does not keep the process alive.
            validTimer	= new Timer(true);
            TimerTask validTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    try {
                        // Runs on the timer thread, outside the UI thread.
                        if(validSent[selectedItem] == false) {
                            validSent[selectedItem] = true;
                            String key = "TUTORIAL_"+selectedItem;
                            HashMap<String,String> flurryParams = new HashMap<>();
                            flurryParams.put("PARAM_TUTORIAL_VALID", key);
                            FlurryWrap.onEvent("EVENT_TUTORIAL_VALID", flurryParams);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            };
            validTimer.schedule(validTimerTask, 2000);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	
	@Override
	public void onBackPressed()
	{
		// The base back handling runs first; the answer report and calendar start follow it.
		super.onBackPressed();
		if(!weatherAnswered)
		{
			HashMap<String, String> param = new HashMap<String, String>();
			// A furthestPage of 1 or more means page two was shown at some point.
			if(furthestPage >= 1)
			{
				param.put("EVENT_TUTORIAL_ALL_PAGE_SHOWN_PARAM", "true");
			}
			else
			{
				param.put("EVENT_TUTORIAL_ALL_PAGE_SHOWN_PARAM", "false");
			}
			
			// Maps position 0 to the month page label and 1 to the list and weather page label;
			// any other position adds no label.
			switch(currentPage)
			{
				case 0:
					param.put("EVENT_TUTORIAL_LAST_PAGE_PARAM", "monthly_basic");
					break;
				case 1:
					param.put("EVENT_TUTORIAL_LAST_PAGE_PARAM", "list_weather");
					break;
				default:
					break;
			}
			FlurryWrap.onEvent("EVENT_TUTORIAL_NEW_USER_QUIT_BACK_KEY", param);
			weatherAnswered = true;
		}
		
		Intent intent = IntentCreater.getMonthCalendarActivityIntent(this);
		if(intent != null)
		{
			startActivity(intent);
		}
		finish();
	}
	
	/**
	 * Empty on purpose for this screen; the theme hook has nothing to apply here.
	 */
	@Override
	protected void applyTheme()
	{	
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 119 matches the request made on the weather error path; result 1 moves on to the
		// calendar, and any other result leaves the tutorial open.
		if(requestCode == 119 && resultCode == 1)
		{
            Intent intent = IntentCreater.getMonthCalendarActivityIntent(this);
			if(intent != null)
			{
				startActivity(intent);
			}
			
			finish();
		}
	}


    @Override
	public void onDestroy(){
		// タイマーを閉じる
		if(validTimer != null){ validTimer.cancel(); }
		super.onDestroy();
	}
	
	
	// -------- inner class start -------- //
	class TutorialPagerAdapter extends PagerAdapter
	{
		/**
		 * The views are built once in initViewPager; instantiateItem adds the same instances back
		 * to the container each time.
		 */
		View[] pages;
		public TutorialPagerAdapter(View[] tutorialView){
			pages = tutorialView;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// An out-of-range position or a missing array yields null, and nothing is added to the
			// container.
			if(pages == null ||  pages.length <= position){ return null; }
			container.addView(pages[position]);
			return pages[position];
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			try{ ((ViewPager)container).removeView((View) object); }
			catch (Exception e) { e.printStackTrace(); }
		}
		
		@Override
		public int getCount()
		{
			// The count comes from pageCount, not pages.length; the guard in instantiateItem
			// covers a shorter array.
			return pageCount;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object key){
			if(view == null){ return false; }
			// instantiateItem returns the page view itself as its key, so matching a view to its
			// key is plain equality.
			return view.equals(key);
		}
	}
	// -------- inner class end -------- //
}
