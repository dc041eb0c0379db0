/*
 * Shows a day-by-day scrolling calendar in which each ListView row is one day, with row positions
 * and dates converted both ways through ListCalendarUtil. ListCalendarAdapter fills each row with
 * the day's color label, holiday and schedule rows, diary text and photos, a picture thumbnail
 * and, for today and the next six days, weather. onCreate sizes the photo cells from the screen
 * width, builds the adapter and scrolls to the date passed in the intent, and onResume reloads
 * preferences and rebinds every row. Taps, long taps and results from the diary, color, settings,
 * schedule and weather screens update shared fields such as selectedPosition, diaryCache and
 * settings2, then call notifyDataSetChanged so visible rows are rebuilt. The "tutorial_diary"
 * setting drives the diary tutorial: 0 shows a dummy diary on today's row, 1 shows a speech
 * bubble, and 2 shows neither.
 */
package com.privinex.coletto.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.privinex.coletto.CalendarCommonActivity;
import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.BackgroundColorDao;
import com.privinex.coletto.db.DiaryDao;
import com.privinex.coletto.images.MediaManager;
import com.privinex.coletto.images.Thumbnail;
import com.privinex.coletto.request.RequestPref;
import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.activity.BackgroundColorActivity;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.ColorLabelLayout;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.InductionUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.LayoutUtil;
import com.privinex.coletto.utils.ListenerUtil;
import com.privinex.coletto.utils.NetworkImageUtil;
import com.privinex.coletto.utils.PictureUtil;
import com.privinex.coletto.utils.ProgressUtil;
import com.privinex.coletto.utils.StrUtils;
import com.privinex.coletto.utils.ToastUtil;
import com.privinex.coletto.utils.WeatherUtil;
import com.privinex.coletto.widget.CalendarWidget4x1Service;
import com.privinex.coletto.widget.CalendarWidget4x2Service;
import com.privinex.coletto.widget.CalendarWidget4x4Service;
import com.privinex.coletto.widget.CalendarWidget4x4ServiceLight;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * theme, mainHandler, logFirUtil, weatherEnabled, weatherDataList, syncEventsColorDao,
 * is24HourFormat and the schedule dialog openers are not declared here, so they come from
 * CalendarCommonActivity or a class above it.
 */
public class ListCalendarActivity extends CalendarCommonActivity {

	/**
	 * Tints the icon of the synthetic holiday row that setupSchedules adds above the day's
	 * schedules.
	 */
	private final static int holidayColor = Color
			.parseColor("#ff0000");

	private HeaderItem headerItem;
	private FooterItem footerItem;
	private ListCalendarViewUtil listViewUtil;
	private ListCalendarAdapter adapter;

	private LayoutInflater layoutInflater;
	private Settings settings2;

	private Thumbnail thumbnail;

	private ListView calendarListView;

	/**
	 * List position of the top visible row, seeded by moveToInitPosition; onScroll compares
	 * against it to decide when the header's year and month must change.
	 */
	private int firstVisiblePosition = -1;
	/**
	 * Position of the last tapped row, or -1 until a row is tapped; the add-schedule button and
	 * schedule row taps read it.
	 */
	private int selectedPosition = -1;
	private MonthSchedulesFactory scheduleFactory;
	private int screenWidth;
	private int screenHeight;
	private float density;
	private DiaryDao diaryDao3;
	/**
	 * Indexed by photo slot 0 to 2 and paired index for index with samplePhotoAreaIds, so both
	 * arrays need at least columnCount entries.
	 */
	private final static int[] samplePhotoViewIds = new int[] {
			R.id.sample_001, R.id.sample_002, R.id.sample_003 };
	private final static int[] samplePhotoAreaIds = new int[] {
			R.id.sample_001_area, R.id.sample_002_area, R.id.sample_003_area };
	/**
	 * Maximum number of diary photos shown in one row, and the divisor used to size each photo
	 * cell.
	 */
	private final int columnCount = 3;
	/**
	 * Set once in onCreate from the screen width and never updated, so a rotation after creation
	 * keeps the old cell size.
	 */
	private int cellWidth = 0;
	private int cellHeight = 0;
	FrameLayout contentArea;
	/**
	 * Refreshed in onResume and after settings return OK; when false, setupPic hides the picture
	 * area of every row.
	 */
	private boolean listPhotoEnabled = false;
	/**
	 * Diary per day keyed by DateUtil.convertDate2Str; days with no diary hold an empty DiaryData,
	 * so the database is read at most once per day until the cache is cleared in onResume or after
	 * a diary edit.
	 */
	HashMap<String, DiaryData> diaryCache;
	private boolean isJapanLocale = false;
	private Typeface japaneseTypeface;
	/**
	 * Row position of today, used to give today's row its own background color; -1 until onCreate
	 * sets it.
	 */
	private int todayPosition = -1;
	private ProgressUtil progressUtil;
	private PictureUtil pictureUtil;

	@Override
	protected int contentViewId() {
		return R.layout.activity_calendar_common;
	}

	@Override
	protected String getYSSensBeaconerSpaceID() {
		return "YOUR_SPACE_ID";
	}

	/**
	 * ProgressUtil is built here with the activity as its context, so the weather tutorial can
	 * show and close its spinner.
	 */
	public ListCalendarActivity() {
		progressUtil = new ProgressUtil(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings2 = Settings.getInstance(getApplicationContext());
		Intent intent = getIntent();
		long date = intent.getLongExtra("extras_date_milis_key", -1); // 遷移元から受け取った時間
		if (date == -1) {
			date = Calendar.getInstance().getTimeInMillis(); // 遷移元から時間が受け取らなかった場合の処理
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		// Calendar.MONTH is zero-based, so 1 is added to get months 1 to 12, the convention used
		// for month values throughout this class.
		headerItem = new HeaderItem(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1);
		footerItem = new FooterItem(false);
		diaryDao3 = new DiaryDao(this);
		diaryCache = new HashMap<String, DiaryData>();


		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		screenWidth = disp.getWidth();
		screenHeight = disp.getHeight();
		density = getResources().getDisplayMetrics().density;
		// Converts 71 dp of horizontal spacing to pixels, rounding to nearest; at density 2.0 that
		// is (int)(142 + 0.5) = 142 px, and on a 1080 px screen each cell becomes (1080 - 142) / 3
		// = 312 px.
		int totalSpacing = (int) (71 * density + 0.5F);
		cellWidth = (screenWidth - totalSpacing) / columnCount;
		// Uses the width formula again, so photo cells are square before maxRatio stretches them
		// in setupDiary.
		cellHeight = (screenWidth - totalSpacing) / columnCount;
		pictureUtil = new PictureUtil(this, cellWidth, cellHeight);
		pictureUtil.setCacheFlag(false);
		listViewUtil = new ListCalendarViewUtil(theme, this);
		initWeather();
		scheduleFactory = new MonthSchedulesFactory(this);
		int picSize = getResources().getDimensionPixelSize(
				R.dimen.calendar_list_pic_size);
		thumbnail = new Thumbnail(Thumbnail.THUMB_DEC_TYPE.THUMB_SELF_DEC,
				getApplicationContext(), picSize);

		// リストビューを表示します。

		contentArea = (FrameLayout) findViewById(R.id.month_main_content);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout mainContent = (LinearLayout) layoutInflater.inflate(
				R.layout.list_main_content, null);

		contentArea.addView(mainContent);
		LayoutUtil.setBackgroundResource(contentArea, theme.contentBackgroundResId);
		calendarListView = (ListView) mainContent
				.findViewById(R.id.calendar_list);
		// The adapter must exist before notifyDataSetChanged and setSelection are called;
		// setupListView is where it is created and attached.
		setupListView();
		adapter.notifyDataSetChanged();
		// Scrolls to the row for the intent date, or for now when none was passed.
		moveToInitPosition(date);
		setEventListener();
		// Computed after the adapter is bound, but getDefaultRowBackgroundColor reads it when rows
		// are bound; rows built before this point use -1 and can only pick up today's color when
		// the list rebinds.
		todayPosition = ListCalendarUtil.getTodayPosition();
		int requestDiary = getIntent().getIntExtra("intent_extra_request_diary", 0);
		// A value of 1 in this extra opens the diary input for today at once and forwards the same
		// flag to that screen.
		if(requestDiary == 1) {
			Calendar today = ListCalendarUtil.getDateByPosition(todayPosition);
			openInputDiaryDialog(today, true);
		}
		
		//初日のアクセス判定
		long initAccessTime = settings2.load("initial_activate_date_unix",(long)0);
		// The stored activation time is in seconds and Calendar needs milliseconds; when it is
		// unset, 0 gives the epoch day, which does not match today.
		initAccessTime = initAccessTime*1000;
		Calendar initAccess = Calendar.getInstance();
		initAccess.setTimeInMillis(initAccessTime);
		// Logs a separate analytics event only when the list is opened on the same calendar day as
		// the stored first activation.
		if(DateUtil.isSameDate(initAccess, Calendar.getInstance())){
			FlurryWrap.onEvent("EVENT_FIRST_DAY_LIST_CALENDAR");
		}

		logFirUtil.accessFir("list_show");

		// Shows a tappable network image banner in the header only when that package is not
		// installed and InductionUtil says the prompt is still needed; a tap records the click and
		// opens the link in a browser.
		if(AppUtil.isApplicationInstalled(this, "jp.co.weltalin.android.ycalendar") == false && InductionUtil.inductionNecessary(this)) {
			ImageView induBanner = (ImageView) findViewById(R.id.header_ad_banner);
			induBanner.getLayoutParams().height = 200;
			NetworkImageUtil niu = new NetworkImageUtil(induBanner);
			niu.execute(new String[]{"https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_640_100_01.png"});
			logFirUtil.accessFir("settings_list_show_banner_ycalendar");
			induBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logFirUtil.accessFir("settings_list_tap_banner_ycalendar");
					InductionUtil.clickInduction(getApplicationContext());
					Intent itnt = new Intent(Intent.ACTION_VIEW);
					itnt.setData(Uri.parse("https://app-adforce.jp/ad/p/r?_site=YOUR_SITE_ID&_article=YOUR_ARTICLE_ID&_link=YOUR_LINK_ID&_image=YOUR_IMAGE_ID"));
					startActivity(itnt);
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onWeatherLoaded() {
		// Called when weather data arrives; rebinding lets setupWeather fill the weather area it
		// hid while weatherDataList was empty or incomplete.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		footerItem.setTabBtn(false);

		// Preferences are read again on every resume because the settings screen can change them
		// while this activity is paused.
		listPhotoEnabled = settings2.getListPhotoEnabled();
		weatherEnabled = settings2.load("weather_is_use", false);
		initWeather();
		// 日記キャッシュを消してリストを再表示する
		diaryCache.clear();
		adapter.notifyDataSetChanged();
		// The Japanese-locale typeface is loaded from assets on each resume and applied to both
		// real and dummy diary text.
		isJapanLocale = AppUtil.isLocalJPN();
		if (isJapanLocale) {
			japaneseTypeface = Typeface.createFromAsset(getAssets(),
					"APJapanesefont.ttf");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Starts each home-screen widget service so widgets redraw with any change made here; only
		// the 4x4 service gets the "action_reset" action.
		Intent intent = new Intent(this, CalendarWidget4x4ServiceLight.class);
		startService(intent);

		intent = new Intent(this, CalendarWidget4x4Service.class);
		intent.setAction("action_reset");
		startService(intent);

		intent = new Intent(this, CalendarWidget4x2Service.class);
		startService(intent);

		intent = new Intent(this, CalendarWidget4x1Service.class);
		startService(intent);
	}

	@Override
	public void onDestroy() {
		// Clears the shared bitmap cache that getPic fills, so thumbnails are decoded again the
		// next time the list is created.
		super.onDestroy();
		//画像キャッシュを消す
		ImageCache.clear();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void setupListView() {
		// Dividers and the scroll bar are turned off because the list is a fixed run of 25550 day
		// rows with no header or footer views.
		calendarListView.setFooterDividersEnabled(false);
		calendarListView.setHeaderDividersEnabled(false);
		calendarListView.setVerticalScrollBarEnabled(false);
		adapter = new ListCalendarAdapter();
		calendarListView.setAdapter(adapter);
		// Disabling the scrolling cache makes the list draw its rows directly while it scrolls.
		calendarListView.setScrollingCacheEnabled(false);
	}

	private void moveToInitPosition(long date) {
		// firstVisiblePosition is set before setSelection so the resulting onScroll sees no change
		// and keeps the header label built from the same date.
		final int position = ListCalendarUtil.getPositionByDate(date);
		firstVisiblePosition = position;
		calendarListView.setSelection(position);
		calendarListView.invalidate();
	}

	private void onRowTaped(int position, View rowView) {
		// Every visible child goes back to its default color first, so at most one row looks
		// highlighted; child i sits at list position getFirstVisiblePosition() + i.
		for (int i = 0; i < calendarListView.getChildCount(); i++) {
			int rowPosition = calendarListView.getFirstVisiblePosition() + i;
			int topBorderColor = getDefaultRowBackgroundColor(rowPosition);
			calendarListView.getChildAt(i).setBackgroundColor(topBorderColor);
		}

		// The tapped row is then highlighted, and its position is stored for the add-schedule
		// button and for a second tap on a schedule row.
		listViewUtil.focusRow(rowView);
		selectedPosition = position;
	}

	private void setEventListener() {
		calendarListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int toatlItemCount) {
				// 先頭の年月を更新する
				if (firstVisibleItem != firstVisiblePosition) {
					// The header follows the date of the top visible row and changes only when
					// that row changes.
					Calendar firstVisible = ListCalendarUtil
							.getDateByPosition(firstVisibleItem);
					headerItem.setHeaderLabel(firstVisible.get(Calendar.YEAR),
							firstVisible.get(Calendar.MONTH) + 1);
				}

				if (firstVisibleItem > firstVisiblePosition) {
				}

				if (firstVisibleItem < firstVisiblePosition) {
				}

				// Recorded after the comparison so the next scroll event is compared against this
				// one.
				firstVisiblePosition = firstVisibleItem;
			}
		});

		calendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FlurryWrap.onEvent("EVENT_LIST_CELL_TOUCH");
				// A tap only selects and highlights the day; tapping a schedule inside an already
				// selected day is what opens the editor.
				onRowTaped(position, view);
			}
		});

		calendarListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> av, View v,
							int position, long id) {
						FlurryWrap.onEvent("EVENT_LIST_CELL_LONG_TOUCH");
						// Any long press clears the "first screen after install" flag, just as the
						// diary, photo and weather taps do.
						new PrefUtil(ListCalendarActivity.this).save(
								"is_first_screen_after_install", false);
						Calendar calendar = ListCalendarUtil
								.getDateByPosition(position);
						long date = calendar.getTimeInMillis();
						listViewUtil.focusRow(v);
						Intent intent = new Intent(ListCalendarActivity.this,
								BackgroundColorActivity.class);
						intent.putExtra("intent_extra_date",
								date);
						// Request code 113 returns to onActivityResult, which rebinds rows when
						// the color screen reports 1.
						startActivityForResult(intent, 113);
						// Returning true consumes the long press, so no item click follows it.
						return true;
					}
				});

	}

	private int getDefaultRowBackgroundColor(int position) {
		// Today's row gets the theme's today color and every other row gets
		// Defines.colorTransparentWhite; recycled views are reset to this color on every bind.
		int backgroundColor = (position == todayPosition) ? theme
				.getMonthTodayCellColor(getApplicationContext()) :

				Defines.colorTransparentWhite;
		return backgroundColor;
	}

	/**
	 * Loads one row's picture thumbnail off the UI thread; the picture area stays hidden until a
	 * bitmap is ready.
	 */
	class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
		private FrameLayout picArea;
		private String dateTag;
		private Calendar cellDate;
		private Context appContext;

		public ImageGetTask(FrameLayout picArea, Calendar cellDate) {
			this.picArea = picArea;
			this.cellDate = cellDate;
			// The cell date in milliseconds is the same tag setupPic puts on picArea, and it is
			// used to tell whether the view has since been rebound to a different day.
			dateTag = String.valueOf(cellDate.getTimeInMillis());
			appContext = getApplicationContext();
			// 読み込みが終わるまでは一旦非表示にしておく
			this.picArea.setVisibility(View.GONE);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// All tasks lock the same application context, so at most one getPic call runs at a
			// time across every row's task.
			synchronized (appContext) {
				return getPic(cellDate);
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Bitmap diaryPicBmp) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// 自分のセルフレームに対して自分以外のタグがついていたら
					// 既に別セルがタグを取得している状態
					// その場合は処理しない
					if (dateTag.equals(picArea.getTag())) {
						// The tag check above drops results for recycled views: if picArea now
						// carries another day's millis, this bitmap is discarded and the newer
						// task fills the view.
						if (diaryPicBmp != null) {
							picArea.setVisibility(View.VISIBLE);

							ImageView pic_frame = (ImageView) picArea
									.findViewById(R.id.calendar_list_pic_frame);
							ImageView daily_pic = (ImageView) picArea
									.findViewById(R.id.calendar_list_daily_pic);
							daily_pic.setImageBitmap(diaryPicBmp);
							pic_frame.setImageResource(theme.picFrameResId);
						} else {
							picArea.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * Inner adapter that binds each row from its position alone; it reads the activity's fields
	 * and DAOs and writes diaryCache.
	 */
	private class ListCalendarAdapter extends BaseAdapter {
		/**
		 * Theme decoration resources for indices 1 to 3, stored at array slots 0 to 2.
		 */
		private int[] listDecoResIds = new int[3];

		public ListCalendarAdapter() {
			for (int i = 0; i < 3; i++) {
				listDecoResIds[i] = theme.getListDiaryDecoResId(
						getApplicationContext(), i + 1);
			}
		}

		@Override
		public int getCount() {
			// Fixed number of day rows; ListCalendarUtil maps each position 0 to 25549 to its
			// date.
			return 25550;
		}

		@Override
		public Object getItem(int position) {
			// Items are the positions themselves; all row data is derived from the date of the
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, so every setup step below must reset each view
			// it may have changed for an earlier day.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_row, null);
			}

			final Calendar cellDate = ListCalendarUtil
					.getDateByPosition(position);

			// The background is reset on every bind because onRowTaped may have left a highlight
			// on this recycled view.
			int backgroundColor = getDefaultRowBackgroundColor(position);
			convertView.setBackgroundColor(backgroundColor);

			listViewUtil.setupDate(convertView, cellDate, settings2);
			// The ad area in the row layout is always hidden in this list.
			convertView.findViewById(R.id.ad_area).setVisibility(View.GONE);


			// Built per bind so the listener keeps this row's cellDate; the diary text decides
			// whether the analytics event is "new" or "edit".
			View.OnClickListener openDiary = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int year = cellDate.get(Calendar.YEAR);
					int month = cellDate.get(Calendar.MONTH) + 1;
					int day = cellDate.get(Calendar.DAY_OF_MONTH);
					String content = diaryDao3.getDailyDiary(year, month, day);
					if (content.equals("")) {
						FlurryWrap.onEvent("EVENT_DIARY_BUTTON_TOUCH_NEW");
					} else {
						FlurryWrap.onEvent("EVENT_DIARY_BUTTON_TOUCH_EDIT");
					}
					Calendar today = Calendar.getInstance();
					// A tap on today's icon while the tutorial is at 1 moves it to 2, which
					// removes the speech bubble on the next bind.
					if (DateUtil.isSameDate(cellDate, today)
							&& (getDiaryTutorialStatus() == 1)) {
						settings2.save("tutorial_diary", 2);
						logFirUtil.accessFir("tutorial_diary_speech_bubble_tap");
						logFirUtil.accessFir("list_tap_diary_btn");
						openInputDiaryDialog(cellDate);
					} else {
						logFirUtil.accessFir("list_tap_diary_btn");
						openInputDiaryDialog(cellDate);
					}
				}
			};

			listViewUtil.setupDiaryIcon(convertView, cellDate, openDiary);
			// If any step throws RejectedExecutionException, the steps after it are skipped for
			// this row, so the row shows partial data until it is bound again.
			try {
				setupColor(convertView, cellDate);
				setupSchedules(convertView, cellDate);
				setupDiary(convertView, cellDate, position);
				setupPic(convertView, cellDate);
				setupWeather(convertView, cellDate);
			} catch (RejectedExecutionException e) {
				// AsyncTaskの実行が拒否された場合のケア
				e.printStackTrace();
			}

			return convertView;
		}

		private void setupSchedules(View convertView, Calendar cellDate) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_row, null);
			}

			LinearLayout mSchedulesArea = (LinearLayout) convertView
					.findViewById(R.id.calendar_list_schdules_area);
			// Tags the area with the cell date in millis; schedule rows copy this tag and their
			// click handler turns it back into a list position.
			mSchedulesArea.setTag(String.valueOf(cellDate.getTimeInMillis()));
			// Removes rows added for whatever day this recycled view showed before.
			mSchedulesArea.removeAllViews();
			// The position is worked out again from the date because setupScheduleArea and the
			// isPast check use positions.
			int position = ListCalendarUtil.getPositionByDate(cellDate
					.getTimeInMillis());

			// 祝日を表示します。
			if (settings2.load("schedule_holiday_show_type", 0) != 1
					&& settings2.isHoliday(cellDate.getTimeInMillis())) {

				// The holiday row is added unless the holiday display type is 1, and it hides its
				// time and expand area because a holiday has neither.
				String subject = settings2.getHolidayName(cellDate
						.getTimeInMillis());

				LinearLayout row = (LinearLayout) layoutInflater.inflate(
						R.layout.list_row_schedule, null);
				mSchedulesArea.addView(row);

				ImageView icon = (ImageView) row
						.findViewById(R.id.calendar_list_schedule_icon);
				icon.setColorFilter(holidayColor);
				TextView text = (TextView) row
						.findViewById(R.id.calendar_list_schedule_subject);
				text.setText(subject);
				TextView time = (TextView) row
						.findViewById(R.id.calendar_list_schedule_time);
				time.setVisibility(View.GONE);

				ViewGroup options = (ViewGroup) row
						.findViewById(R.id.calendar_list_schedule_expand);
				options.setVisibility(View.GONE);
			}

			// スケジュールを表示します。
			setupScheduleArea(mSchedulesArea, position);
		}

		private void setupScheduleArea(LinearLayout mSchedulesArea, int position) {
			// Schedules come back as a SparseArray from MonthSchedulesFactory; a null result adds
			// nothing, and null entries are skipped.
			SparseArray<Schedule> sparseSchedules = getSchedulesByPosition(position);
			if (sparseSchedules != null) {
				// keyAt walks the keys in ascending order, so rows are added in key order.
				for (int i = 0; i < sparseSchedules.size(); i++) {
					int key = sparseSchedules.keyAt(i); // 获得key值
					Calendar cellDate = ListCalendarUtil
							.getDateByPosition(position);
					final Schedule schedule = sparseSchedules.get(key);

					if (schedule == null) {
						continue;
					}
					setupScheduleRow(schedule, mSchedulesArea, position,
							cellDate);
				}
			}
		}

		private void setupScheduleRow(final Schedule schedule,
				final LinearLayout mSchedulesArea, int position,
				final Calendar cellDate) {
			long date = cellDate.getTimeInMillis();
			// 祝日と同名の予定は表示しない
			if (settings2.isHoliday(date)) {
				String holidayName = settings2.getHolidayName(date);
				String scheduleSubJect = schedule.getSubject();
				if (holidayName.equals(scheduleSubJect)) {
					return;
				}
			}
			// 行を追加します。
			LinearLayout row = (LinearLayout) layoutInflater.inflate(
					R.layout.list_row_schedule, null);
			mSchedulesArea.addView(row);

			// 次に、各スケジュール項目を表示します。
			// スケジュールの色を表示します。
			ImageView icon = (ImageView) row
					.findViewById(R.id.calendar_list_schedule_icon);
			// The color stored for this calendar and event id is passed to schedule.getColor,
			// which returns the tint used for the icon.
			int scheduleColor = syncEventsColorDao.getColor(schedule.getCalendarId(),
					schedule.getEventId());
			icon.setColorFilter(schedule.getColor(scheduleColor));

			// タイトルを表示します。
			listViewUtil
					.setupSubject(getApplicationContext(), row, cellDate, schedule);

			ViewGroup options = (ViewGroup) row
					.findViewById(R.id.calendar_list_schedule_expand);
			// The expand options stay hidden on past days and appear on today and later days.
			boolean isPast = ListCalendarUtil.isPast(position);
			if (isPast) {
				options.setVisibility(View.GONE);
			} else {
				options.setVisibility(View.VISIBLE);
			}

			// 時間を表示します。
			listViewUtil
					.setupDatetime(row, cellDate, schedule, is24HourFormat);
			// 位置を表示します。
			listViewUtil.setupLocation(row, schedule);
			// メモを表示します。
			listViewUtil.setupMemo(row, schedule);
			// The row carries the same date tag as its container, so both hold the millis of this
			// day.
			row.setTag(mSchedulesArea.getTag());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recovers the day from the container's tag, so the handler follows the date
					// of the recycled view. If that day is already selected it opens the edit
					// dialog; otherwise the first tap only selects the day.
					int pos = ListCalendarUtil.getPositionByDate(Long
							.valueOf(String.valueOf(mSchedulesArea.getTag())));
					if (selectedPosition == pos) {
						openEditSchedulesDialog(schedule.getEventId(),
								schedule.getStartDatetime(),
								schedule.getSrcType(), false);
					} else {
						// Relies on the list_row layout nesting the schedules area three levels
						// below the row view; changing that nesting changes which view gets
						// highlighted.
						View row = (View) mSchedulesArea.getParent()
								.getParent().getParent();
						onRowTaped(pos, row);
					}
				}
			});

		}

		private SparseArray<Schedule> getSchedulesByPosition(int position) {
			Calendar firstVisibleCalendar = ListCalendarUtil
					.getDateByPosition(position);
			final int year = firstVisibleCalendar.get(Calendar.YEAR);
			final int month = firstVisibleCalendar.get(Calendar.MONTH) + 1;
			final int day = firstVisibleCalendar.get(Calendar.DAY_OF_MONTH);
			// Schedules for a single day are requested with the user's start day of week, which
			// the factory takes as an argument.
			SparseArray<Schedule> sparseSchedule = scheduleFactory
					.getDailySchedule(year, month, day,
							settings2.getStartDayOfWeek());
			return sparseSchedule;
		}

		private void setupDiary(View convertView, final Calendar cellDate, int position) { // 日記
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_row, null);
			}
			final FrameLayout diaryArea = (FrameLayout) convertView
					.findViewById(R.id.calendar_list_diary_area);
			DiaryData diary = null;
			int year = cellDate.get(Calendar.YEAR);
			int month = cellDate.get(Calendar.MONTH) + 1;
			int day = cellDate.get(Calendar.DAY_OF_MONTH);

			// Cache key is the day string, so the time of day in cellDate does not matter.
			String cellDateStr = DateUtil.convertDate2Str(cellDate);
			diary = diaryCache.get(cellDateStr);
			if (diary == null) {
				diary = diaryDao3.getDiary(year, month, day);
				if (diary != null) {

					List<String> diaryImagePathList = diaryDao3
							.getAllDiaryImagePath(diary.getDiaryId());
					diary.setDiaryImagePathList(diaryImagePathList);
				} else {
					// Days without a diary cache an empty DiaryData, so isEmpty() is true and the
					// database is not queried again until the cache is cleared.
					diary = new DiaryData();
				}
				diaryCache.put(cellDateStr, diary);
			}
			// A real diary hides the tutorial bubble and the dummy diary, which a recycled view
			// may still show.
			if (diary != null && !diary.isEmpty()) {
				convertView.findViewById(R.id.calendar_list_diary_bubble)
						.setVisibility(View.GONE);
				convertView.findViewById(R.id.calendar_list_dummy_diary_area)
						.setVisibility(View.GONE);
				TextView diaryText = (TextView) convertView
						.findViewById(R.id.calendar_list_diary_text);
				// The "diary_display_short_flag" setting, true by default, limits the text to 3
				// lines; otherwise lines are unlimited.
				if (settings2.load("diary_display_short_flag", true)) {
					diaryText.setMaxLines(3);
				} else {
					diaryText.setMaxLines(Integer.MAX_VALUE);
				}
				// 一覧ビューを開くようにします。
				diaryArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						logFirUtil.accessFir("list_tap_diary_view");
						Intent intent = IntentCreater.getDiaryViewActivity(
								ListCalendarActivity.this,
								cellDate.getTimeInMillis(),
								0);
						startActivity(intent);
					}
				});

				diaryArea.setVisibility(LinearLayout.VISIBLE);
				diaryText.setVisibility(View.VISIBLE);
				// Reapplies theme drawables to the diary frame on every bind so a theme change
				// shows after notifyDataSetChanged.
				setDiaryView(diaryArea);
				if (isJapanLocale) {
					diaryText.setTypeface(japaneseTypeface);
				}

				String content = diary.getDiaryContent();
				if (StrUtils.isEmpty(content)) {
					diaryText.setVisibility(View.GONE);
				} else {
					diaryText.setText(diary.getDiaryContent());
					diaryText.setVisibility(View.VISIBLE);
				}

				final ViewGroup photoContainer = (ViewGroup) convertView
						.findViewById(R.id.calendar_list_diary_photo_container);

				// The photo layout is inflated fresh on every bind, so no image views from an
				// earlier day remain.
				photoContainer.removeAllViews();
				View diasryImageContent = layoutInflater.inflate(
						R.layout.list_diary_image_content, null);
				photoContainer.addView(diasryImageContent);
				if (diary.isImageEmpty()) {
					photoContainer.setVisibility(View.GONE);
				} else {
					photoContainer.setVisibility(View.VISIBLE);

					// At most columnCount photos are shown even if the diary has more.
					int photoCount = diary.getDiaryImagePathList().size();
					if (photoCount > columnCount) {
						photoCount = columnCount;
					}
					// maxRatio widens each cell so the shown photos together fill three cell
					// widths: with cellWidth 312, one photo is 3 × 312 = 936 px wide, two are 1.5
					// × 312 = 468 px each, and three are 312 px each, all 312 px high.
					float maxRatio=1;
					if(photoCount==1){
						maxRatio=(float)3;
					}
					if(photoCount==2){
						maxRatio=(float)1.5;
					}

					// Slots up to photoCount are shown and the rest set to GONE, so for 2 photos
					// slots 0 and 1 are visible and slot 2 is gone.
					for (int i = 0; i < columnCount; i++) {
						if (photoCount > i) {
							photoContainer.findViewById(samplePhotoAreaIds[i])
									.setVisibility(View.VISIBLE);
						} else {
							photoContainer.findViewById(samplePhotoAreaIds[i])
									.setVisibility(View.GONE);

						}
					}
					for (int i = 0; i < photoCount; i++) {
						final View diaryImageView = layoutInflater.inflate(
								R.layout.diary_image_layout, null);

						((ImageView) diaryImageView
								.findViewById(R.id.diary_image))
								.setImageBitmap(null);
						((ImageView) diaryImageView
								.findViewById(R.id.diary_image))
								.setVisibility(View.INVISIBLE);

						// A single photo uses the one-photo frame; otherwise i % 3 picks the
						// first, second or third frame, and since at most 3 photos are shown, i %
						// 3 equals i.
						if (photoCount == 1) {
							diaryImageView
									.findViewById(R.id.diary_image_frame_fake)
									.setBackgroundResource(
											R.drawable.list_diary_photo_frame_clear);
							diaryImageView
									.findViewById(R.id.diary_image_frame)
									.setBackgroundResource(

											R.drawable.list_diary_photo_frame_1_default);

						} else if (i % 3 == 0) {
							diaryImageView
									.findViewById(R.id.diary_image_frame_fake)
									.setBackgroundResource(
											R.drawable.list_diary_photo_frame_clear);
							diaryImageView
									.findViewById(R.id.diary_image_frame)
									.setBackgroundResource(
											R.drawable.list_diary_photo_frame_2_1_default);

						} else if (i % 3 == 1) {
							diaryImageView
									.findViewById(R.id.diary_image_frame_fake)
									.setBackgroundResource(
											R.drawable.list_diary_photo_frame_clear);
							diaryImageView
									.findViewById(R.id.diary_image_frame)
									.setBackgroundResource(

											R.drawable.list_diary_photo_frame_2_2_default);

						} else {
							diaryImageView
									.findViewById(R.id.diary_image_frame_fake)
									.setBackgroundResource(
											R.drawable.list_diary_photo_frame_clear);
							diaryImageView
									.findViewById(R.id.diary_image_frame)
									.setBackgroundResource(

											R.drawable.list_diary_photo_frame_2_3_default);

						}

						// The cell is sized to (cellWidth × maxRatio) by cellHeight and centered
						// in its slot.
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
								(int) (cellWidth * maxRatio), cellHeight);
						lp.gravity = Gravity.CENTER;
						diaryImageView.setLayoutParams(lp);
						((ViewGroup) photoContainer
								.findViewById(samplePhotoViewIds[i]))
								.addView(diaryImageView);

						final List<String> imagePaths = diary.getDiaryImagePathList();

						// The slot index is stored as the view tag so the click opens the viewer
						// at that photo.
						diaryImageView.setTag(i);
						diaryImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int index = (Integer) v.getTag();
								startDiaryImageViewActivity(
								imagePaths, index);

							}
						});
						// Loads the image on another thread into a thumbnail sized to this slot;
						// the frames stay hidden until onFinish runs.
						pictureUtil.getPictureByThread(imagePaths.get(i),
								new ListenerUtil.OnGetBitmapListener() {
									@Override
									public void onFinish(Bitmap bitmap) {
										ImageView preview = (ImageView) diaryImageView
												.findViewById(R.id.diary_image);

										preview.setImageDrawable(null);
										preview.setBackgroundDrawable(null);
										ImageView errorImage = (ImageView) diaryImageView
												.findViewById(R.id.diary_error_image);
										// A null bitmap shows the error image in place of the
										// photo; in either case both frames become visible once
										// loading ends.
										if (bitmap != null) {
											preview.setImageBitmap(bitmap);

											preview.setVisibility(View.VISIBLE);
											errorImage
													.setVisibility(View.GONE);
										} else {
											preview.setImageBitmap(null);
											preview.setVisibility(View.GONE);
											errorImage
													.setVisibility(View.VISIBLE);
										}

										diaryImageView
												.findViewById(R.id.diary_image_frame)
												.setVisibility(View.VISIBLE);
										diaryImageView
												.findViewById(
														R.id.diary_image_frame_fake)
												.setVisibility(View.VISIBLE);
									}
								}, new Thumbnail(
										Thumbnail.THUMB_DEC_TYPE.THUMB_SELF_DEC,
										getApplicationContext(),
										(int) (cellWidth * maxRatio),
										cellHeight, screenHeight),
								Thumbnail.THUMB_SHAPE_TYPE.THUMB_SHAPE_ORIGINAL_RATIO);

					}
				}
			} else {
				// With no diary, the dummy diary and the speech bubble are each shown only on
				// today's row and only at their tutorial stage.
				diaryArea.setVisibility(LinearLayout.GONE);
				// Status 0 shows the dummy diary and logs each time the row is bound.
				if (doShowDiaryDummy(cellDate)) {
					showDummyDiary(
							convertView
									.findViewById(R.id.calendar_list_dummy_diary_area),
							cellDate);
					convertView.findViewById(
							R.id.calendar_list_dummy_diary_area).setVisibility(
							View.VISIBLE);
					logFirUtil.accessFir("tutorial_diary_dummy_show");
				} else {
					convertView.findViewById(
							R.id.calendar_list_dummy_diary_area).setVisibility(
							View.GONE);
				}
				// Status 1 shows the bubble over the diary icon of today's row.
				if (doShowDiarySpeechBubbleTutorial(cellDate)) {
					convertView.findViewById(R.id.calendar_list_diary_bubble)
							.setVisibility(View.VISIBLE);
					logFirUtil.accessFir("tutorial_diary_speech_bubble_show");
				} else {
					convertView.findViewById(R.id.calendar_list_diary_bubble)
							.setVisibility(View.GONE);
				}
			}
		}

		private void setDiaryView(View calendar) {
			ImageView diaryHeader = (ImageView) calendar
					.findViewById(R.id.calendar_list_diary_header);

			// The header, content and footer drawables come from the current theme.
			diaryHeader.setBackgroundResource(theme.diaryHeaderResId);
			calendar.findViewById(R.id.calendar_list_diary_content_area)
					.setBackgroundResource(theme.diaryContentResId);
			ImageView diaryFooter = (ImageView) calendar
					.findViewById(R.id.calendar_list_diary_footer);
			diaryFooter.setImageResource(theme.diaryFooterResId);
		}

		private void setupWeather(View convertView, final Calendar cellDate) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_row, null);
			}
			// Weather is shown only when AppUtil.isLocalJPN() is true; every other locale hides
			// the area and stops here.
			if (AppUtil.isLocalJPN() == false) { // 日本以外では非表示
				View weatherArea = null;
				if (convertView != null)
					weatherArea = convertView
							.findViewById(R.id.calendar_list_weather_area);

				if (weatherArea != null)
					weatherArea.setVisibility(View.GONE);
				return;
			}

			// A null view or date hides the area if there is one and returns.
			if (convertView == null || cellDate == null) {
				View weatherArea = null;
				if (convertView != null)
					weatherArea = convertView
							.findViewById(R.id.calendar_list_weather_area);

				if (weatherArea != null)
					weatherArea.setVisibility(View.GONE);

				return;
			}

			View tutorialArea = convertView
					.findViewById(R.id.tutorial_weather_area);
			// The tutorial shows while weather is not in use and "tutorial_function_weather" is 0
			// or less, and only on today's row.
			if (settings2.load("weather_is_use", false) == false
					&& settings2.load("tutorial_function_weather", 0) <= 0) {
				/**
				 * 天気が利用されておらず、天気登録チュートリアルが未完了の場合 ⇒
				 * 天気登録チュートリアルを表示
				 */
				if (DateUtil.isSameDate(cellDate, Calendar.getInstance())) { // 当日のみに表示
					// Today's row swaps the weather area for the tutorial button.
					tutorialArea.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.calendar_list_weather_area)
							.setVisibility(View.GONE);
					tutorialArea.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new PrefUtil(ListCalendarActivity.this).save(
									"is_first_screen_after_install",
									false);
							FlurryWrap
									.onEvent("EVENT_TUTORIAL_WEATHER_BTN");
							logFirUtil.accessFir("list_tap_weather_tutorial");

							// Needs network and GPS; a success runs location, then area code, then
							// weather code, then weather data, and each error ends in
							// onWeatherGPSError.
							if (WeatherUtil.isNetworkAvailable(ListCalendarActivity.this)) {
								if (WeatherUtil.isGPSAvailable(ListCalendarActivity.this)) {
									if (progressUtil != null) {
										progressUtil.start("天気情報登録中", null);
									}
									//位置情報を取得する
									WeatherUtil.getGPSData(
											ListCalendarActivity.this,
											new WeatherUtil.GPSCallback() {
												@Override
												public void onSuccess(Location location) {
													//位置情報取得成功時
													//位置情報から地域コードを取得する
													WeatherUtil.getAreaData(ListCalendarActivity.this, location, new WeatherUtil.OnXmlListener() {
														@Override
														public void onSuccess(String cityCode, String siteName) {
															// The chain continues only for a non-null city code
															// other than "-1".
															if (cityCode != null && !cityCode.equals("-1")) {
																//地域コードから絶対コードを取得する
																WeatherUtil.getWeatherCode(ListCalendarActivity.this, cityCode, new WeatherUtil.getWeatherDataListener() {
																	@Override
																	public void onSuccess(String prefecture, String city, final String code) {
																		// Weather settings are saved as soon as the code is
																		// known, before the weather data itself is fetched.
																		Settings settings_ = Settings.getInstance(ListCalendarActivity.this);
																		settings_.save("weather_is_use", true);
																		settings_.save("weather_save_count", 1);
																		settings_.save("weather_pref", prefecture);
																		settings_.save("weather_city", city);
																		settings_.save("weather_code", code);

																		//絶対コードから天気データを取得する
																		WeatherUtil.getWeatherData(ListCalendarActivity.this, code, new Weather.IWeatherDataReceiver() {
																			@Override
																			public void onGetWeatherDataList(WeatherData[] weatherDataList) {
																				// Each weather callback moves to the UI thread
																				// because onWeatherGPSSuccess and onWeatherGPSError
																				// update views and start activities.
																				runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						onWeatherGPSSuccess();
																					}
																				});
																			}

																			@Override
																			public void onGetWeatherData(WeatherData weatherData) {
																				runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						onWeatherGPSSuccess();
																					}
																				});
																			}

																			@Override
																			public void onError(final WeatherException exception) {
																				runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						onWeatherGPSError(exception.toString());
																					}
																				});
																			}
																		});
																	}

																	@Override
																	public void onError(String errorMsg) {
																		// onWeatherGPSError switches to the UI thread
																		// itself, so it can be called from any callback
																		// thread.
																		onWeatherGPSError(errorMsg);
																	}
																});
															}
														}

														@Override
														public void onError(String errorMsg) {
															onWeatherGPSError(errorMsg);
														}
													});
												}

												@Override
												public void onError(String errorMsg) {
													onWeatherGPSError(errorMsg);
												}
											});
								} else {
									// GPS being unavailable is handled as a failure, which sends
									// the user to the manual weather setup screen.
									onWeatherGPSError("GPSの取得に失敗しました");
								}
							} else {
								
								// Without a network only a toast is shown, with no progress dialog
								// and no setup screen.
								ToastUtil.show(ListCalendarActivity.this, R.string.error_no_network_gps);
							}
						}
					});
				} else {
					// 当日以外は表示しない
					tutorialArea.setVisibility(View.GONE);
					View weatherArea = convertView
							.findViewById(R.id.calendar_list_weather_area);
					weatherArea.setVisibility(View.GONE);
				}
			} else {
				// With weather already in use or the tutorial already done, the tutorial button
				// stays hidden on every row.
				tutorialArea.setVisibility(View.GONE);
				String weatherCode = settings2.load("weather_code", "");
				// 絶対コードが設定されている場合のみ天気欄を表示する
				if (settings2.load("weather_is_use", false) == true
						&& weatherCode != null && !"".equals(weatherCode)) {
					// The weather area is shown only when weather is enabled and a weather code is
					// stored. The row does not wait for the data that onResume asked for: until it
					// arrives the row shows what the list already holds (the area stays hidden
					// while its entries are empty), and onWeatherLoaded binds the rows again.
					// [天気の取得ができなかった場合]
					// 利用無効になっている or データが取得できていない
					if (weatherEnabled == false) { // 無効になっている
						// weatherEnabled is read from settings in onResume, so it can differ from
						// "weather_is_use" until the next resume.
						View weatherArea = convertView
								.findViewById(R.id.calendar_list_weather_area);
						if (weatherArea != null)
							weatherArea.setVisibility(View.GONE);
						return;
					} else {
						if (weatherDataList != null) {
							boolean isDataNG = false;
							// A single null entry in the loaded list hides the weather on every
							// row.
							for (int i = 0; i < weatherDataList.length; i++) {
								if (weatherDataList[i] == null) {
									isDataNG = true;
								}
							}
							if (isDataNG) { // 1つでも取得できていない場合
								View weatherArea = convertView
										.findViewById(R.id.calendar_list_weather_area);
								if (weatherArea != null)
									weatherArea.setVisibility(View.GONE);
								return;
							}
						} else // データが取得できていない

						{
							View weatherArea = convertView
									.findViewById(R.id.calendar_list_weather_area);
							if (weatherArea != null)
								weatherArea.setVisibility(View.GONE);
							return;
						}

					}


					// Steps from today through the next 6 days; for a cell 2 days ahead the loop
					// matches at i = 2, and a cell 7 or more days ahead, or in the past, matches
					// none and is hidden.
					Calendar today = Calendar.getInstance();
					DateUtil.setToFirstOfDay(today); // 時間を0:00:00にする
					boolean isInDateRange = false;
					for (int i = 0; i < 7; i++) {
						if(DateUtil.isSameDate(today, cellDate)){
							isInDateRange = true;
							break;
						}
						today.add(Calendar.DAY_OF_MONTH, 1);
					}
					
					
					// データの有効期間外のセルには天気を表示しない
					if (isInDateRange == false) {
						View weatherArea = convertView
								.findViewById(R.id.calendar_list_weather_area);
						weatherArea.setVisibility(View.GONE);
						return;
					}

					final View weatherArea = convertView
							.findViewById(R.id.calendar_list_weather_area);
					weatherArea.setVisibility(View.VISIBLE);
					// The area is made visible now, and its contents are filled in a task posted
					// to the main thread.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							
							
							// Same walk as the range check, now to find the index into
							// weatherDataList; 0 is today.
							int todayLocatePosition = 0;
							Calendar today = Calendar.getInstance();
							DateUtil.setToFirstOfDay(today); // 時間を0:00:00にする
							for(int i=0;i<7;i++){
								if(DateUtil.isSameDate(today, cellDate)){
									todayLocatePosition = i;
									break;
								}
								today.add(Calendar.DAY_OF_MONTH, 1);
							}

							try { // 天気系
								((ImageView) weatherArea
										.findViewById(R.id.calendar_list_weather_image))
										.setImageResource(weatherDataList[todayLocatePosition]
												.getImageId());
								// Each empty or null value for maximum, minimum or rain chance is
								// shown as "---".
								if (weatherDataList[todayLocatePosition]
										.getTemperatureMax() != null
										&& weatherDataList[todayLocatePosition]
												.getTemperatureMax().length() > 0) {
									((TextView) weatherArea
											.findViewById(R.id.calendar_list_weather_max))
											.setText(weatherDataList[todayLocatePosition]
													.getTemperatureMax());
								} else {
									((TextView) weatherArea
											.findViewById(R.id.calendar_list_weather_max))
											.setText("---");
								}
								if (weatherDataList[todayLocatePosition]
										.getTemperatureMin() != null
										&& weatherDataList[todayLocatePosition]
												.getTemperatureMin().length() > 0) {
									((TextView) weatherArea
											.findViewById(R.id.calendar_list_weather_min))
											.setText(weatherDataList[todayLocatePosition]
													.getTemperatureMin());
								} else {
									((TextView) weatherArea
											.findViewById(R.id.calendar_list_weather_min))
											.setText("---");
								}
								if (weatherDataList[todayLocatePosition]
										.getRainPercentage() != null
										&& weatherDataList[todayLocatePosition]
												.getRainPercentage().length() > 0) {
									((TextView) weatherArea
											.findViewById(R.id.calendar_list_weather_rain))
											.setText(weatherDataList[todayLocatePosition]
													.getRainPercentage());
								} else {
									((TextView) weatherArea
											.findViewById(R.id.calendar_list_weather_rain))
											.setText("---");
								}

								// Copied into a final local so the click listener can read it
								// after this run finishes.
								final int dayIndex = todayLocatePosition;
								((ImageView) weatherArea
										.findViewById(R.id.calendar_list_weather_image))
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												String url = weatherDataList[dayIndex]
														.getUrl();
												if (url != null
														&& url.length() > 0) {
													logFirUtil.accessFir("list_tap_weather");
													Uri data = Uri.parse(url);
													Intent intent = new Intent(
															Intent.ACTION_VIEW,
															data);
													startActivity(intent);
													// setLockNeeds(true) is called after the browser
													// opens, and the weather review is made available
													// when the review dialog type setting is "1".
													setLockNeeds(true);
													
													String reviewTypeStr = settings2.load("function_review_dialog_show_type", "0");
													if("1".equals(reviewTypeStr)){
														RequestUtil.setReviewAvailableAtAnyInstance(ListCalendarActivity.this, "review_weather_status");
													}
												}
											}
										});
								// レビュー状態が0で、レビュー表示タイプが1の場合のみ状態を1にする。
								RequestPref pref = new RequestPref(ListCalendarActivity.this);
								// Showing weather moves the weather review state from 0 to 1, but
								// only when the review dialog type setting is "1".
								if(pref.getReviewStatus("review_weather_status")==0){
									String reviewTypeStr = settings2.load("function_review_dialog_show_type", "0");
									if("1".equals(reviewTypeStr)){
										RequestUtil.setReviewState(ListCalendarActivity.this, "review_weather_status", 1);
									}
									
								}
							} catch (NullPointerException e) {
								// A NullPointerException from missing weather fields stops filling
								// the area but still leaves it visible and invalidated.
								e.printStackTrace();
							}
							
							if (weatherArea != null)
								weatherArea.invalidate();
						}
					});
				} else {
					View weatherArea = convertView
							.findViewById(R.id.calendar_list_weather_area);
					if (weatherArea != null)
						weatherArea.setVisibility(View.GONE);
					return;
				}

			}
		}

		private void setupColor(View convertView, Calendar cellDate) {
			if (convertView == null || cellDate == null) {
				return;
			}
			ColorLabelLayout colorView = (ColorLabelLayout) convertView
					.findViewById(R.id.color_view);

			// A DAO is created for each bind and looks up this day's color record, where -1 means
			// no record.
			BackgroundColorDao bgColor = new BackgroundColorDao(ListCalendarActivity.this);
			long id = bgColor.getIdByDate(cellDate.getTimeInMillis());
			int color = -1;
			if (-1 != id) {
				// データが存在する場合
				color = bgColor.getColorById(id);
			}

			// Color 0 is set when the day has no stored color, which clears any label left on a
			// recycled view.
			if (-1 != color) {
				colorView.setColor(color);
			} else {
				colorView.setColor(0);
			}
		}

		private void setupPic(View convertView, final Calendar cellDate) {
			if (convertView == null || cellDate == null) {
				return;
			}

			final FrameLayout picArea = (FrameLayout) convertView
					.findViewById(R.id.calendar_list_pic_area);

			View recentImageBtn = convertView
					.findViewById(R.id.list_view_image_list_btn);
			// The image list button starts hidden on every bind and is shown only by the
			// diary-photo branch below.
			recentImageBtn.setVisibility(View.GONE);

			// With list photos turned off the area is hidden and no image task starts.
			if (listPhotoEnabled == false) {
				picArea.setVisibility(View.GONE);
				return;
			}
			// Tags the area with this day's millis before the task starts so ImageGetTask can
			// detect a later rebind.
			picArea.setTag(String.valueOf(cellDate.getTimeInMillis()));

			int year = cellDate.get(Calendar.YEAR);
			int month = cellDate.get(Calendar.MONTH) + 1;
			int day = cellDate.get(Calendar.DAY_OF_MONTH);
			// -1 means no diary exists for the day.
			long diaryId = diaryDao3.getDiaryId(year, month, day);
			if (diaryId != -1) {
				List<String> diaryImagePathList = diaryDao3
						.getAllDiaryImagePath(diaryId);
				// When the diary has images the single thumbnail is not used; those images appear
				// in the diary block instead.
				if (diaryImagePathList != null && diaryImagePathList.size() > 0) {
					// 画像一覧で表示する場合、画像は表示しない
					picArea.setVisibility(View.GONE);
					// 表示する画像がない場合、画像一覧ボタンも表示しない
					String imagePath = MediaManager.getListCalImagePath(
							getApplicationContext(), cellDate);
					// The image list button appears only when MediaManager returns a non-empty
					// path for the day.
					if (imagePath != null && imagePath.length() > 0) {
						recentImageBtn.setVisibility(View.VISIBLE);
						recentImageBtn.setBackgroundColor(theme.imageListButtonColor);
						TextView imageText = (TextView) convertView
								.findViewById(R.id.list_view_image_list_btn_text);
						// The button label inserts the day of month into the see_photo_of_day
						// string.
						imageText
								.setText(String.format(
										getString(R.string.see_photo_of_day),
										day));
						recentImageBtn
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = IntentCreater
												.getImageListIntent(
														ListCalendarActivity.this,
														cellDate
																.getTimeInMillis(),
														0);
										startActivity(intent);
									}
								});
					} else {
						recentImageBtn.setVisibility(View.GONE);
					}
					return;
				}
			}

			// Days without diary images get a thumbnail that opens the image list for that date
			// when tapped.
			picArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logFirUtil.accessFir("list_tap_photo");
					new PrefUtil(ListCalendarActivity.this).save(
							"is_first_screen_after_install", false);
					FlurryWrap.onEvent("EVENT_PHOTO_TOUCH");
					Intent intent = IntentCreater.getImageListIntent(
							ListCalendarActivity.this,
							cellDate.getTimeInMillis(), 0);
					startActivity(intent);
				}
			});

			// A refused AsyncTask is logged and the picture area stays hidden, since the task
			// constructor already hid it.
			try {
				new ImageGetTask(picArea, cellDate).execute();
			} catch (RejectedExecutionException e) {
				// AsyncTaskの実行が拒否された場合のケア
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the task's background thread; returns the cached bitmap for the date's millis, or
	 * builds a square thumbnail from the day's image path and caches it.
	 */
	private Bitmap getPic(Calendar cellDate) {
		long millis = cellDate.getTimeInMillis();

		Bitmap ret = ImageCache.get(millis);
		if (ret == null) {
			String originPath = MediaManager.getListCalImagePath(
					getApplicationContext(), cellDate);
			// With no usable path nothing is created or cached, so null is returned and the row's
			// picture area is hidden.
			if (StrUtils.checkStr(originPath)) {
				ret = thumbnail.create(originPath,
						Thumbnail.THUMB_SHAPE_TYPE.THUMB_SHAPE_SQUARE);
				ImageCache.set(millis, ret);
			}
		}
		return ret;
	}

	/**
	 * Opens diary input for the date with request code 10; onActivityResult advances the tutorial
	 * and refreshes the list from its result.
	 */
	private void openInputDiaryDialog(Calendar cellDate) {
		new PrefUtil(this).save("is_first_screen_after_install", false);
		Intent intent = new Intent(getApplicationContext(),
				InputDiaryActivity.class);
		intent.putExtra("extras_diary_date_millis_key",
				cellDate.getTimeInMillis());
		startActivityForResult(intent, 10);
	}
	/**
	 * Same as the other overload, but it can also pass the request-diary flag to the diary screen
	 * when onCreate was opened with it.
	 */
	private void openInputDiaryDialog(Calendar cellDate , boolean fromRequestDiary) {
		new PrefUtil(this).save("is_first_screen_after_install", false);
		Intent intent = new Intent(getApplicationContext(),
				InputDiaryActivity.class);
		intent.putExtra("extras_diary_date_millis_key",
				cellDate.getTimeInMillis());
		if(fromRequestDiary){
			intent.putExtra("intent_extra_request_diary", 1);
		}
		startActivityForResult(intent, 10);
	}

	@Override
	protected void moveToToday() {
		logFirUtil.accessFir("list_tap_return_today");
		Calendar today = Calendar.getInstance();
		// Scrolls the list to today's row and leaves selectedPosition as it is.
		calendarListView.setSelection(ListCalendarUtil
				.getPositionByDate(today.getTimeInMillis()));
	}

	@Override
	protected void onListCalendarBtnClick() {
		logFirUtil.accessFir("list_tap_list_tab");
	}

	@Override
	protected void onCreateScheduleBtnClick() {
		FlurryWrap.onEvent("EVENT_SCHEDULE_PLUS_LIST");
		logFirUtil.accessFir("list_tap_add_schedule");
		// With no day selected the new schedule starts on today; otherwise it starts on the
		// selected day.
		if (selectedPosition == -1) {
			long dateMillis = DateUtil.createTodayDateMillis();
			openCreateSchedulesDialog(dateMillis);
		} else {
			openSchedulesDialogByPosition(selectedPosition);
		}
	}

	@Override
	protected void onMonthCalendarBtnClick() {
		logFirUtil.accessFir("list_tap_month_tab");
		new PrefUtil(this).save("is_first_screen_after_install", false);

		//最初の月カレの起動
		if (DateUtil.isFirstDayAfterInstall(settings2)) {
			FlurryWrap.onEvent("EVENT_CALENDAR_SELECT_MONTH_NEW");
		}

		// The general month-selection event is logged every time, even when the first-day event
		// was also logged.
		FlurryWrap.onEvent("EVENT_CALENDAR_SELECT_MONTH");

		Intent intent = IntentCreater.getMonthCalendarActivityIntent(this);
		startActivity(intent);
	}

	private void openSchedulesDialogByPosition(int position) {
		Calendar cellDate = ListCalendarUtil.getDateByPosition(position);
		openCreateSchedulesDialog(cellDate.getTimeInMillis());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10 is the diary input; result 1 advances the tutorial from 0 to 1, and results 1
		// and 2 clear the diary cache so edited diaries are read again.
		if(requestCode == 10){
			if (resultCode == 1) {
				// ダイアログから戻った時に日記のチュートリアル状態を進める
				if (getDiaryTutorialStatus() == 0) {
					settings2.save("tutorial_diary", 1);
				}
			}
			if (resultCode == 1
					|| resultCode == 2) {
				// 全リスト再表示
				diaryCache.clear();
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == 113) {
			// The background color screen reports 1 when a color has changed.
			if (resultCode == 1) {
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == 119) {
			// Request 119 is the manual weather setup opened after a GPS failure; confirming it
			// marks the weather tutorial done.
			if (resultCode == 1) { // 決定ボタンが押された
				settings2.save("tutorial_function_weather", 1);

				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onSettingsActivityResult(int resultCode, final Intent data) {
		// Only an OK result reloads the photo preference and rebinds.
		if (resultCode == RESULT_OK) {
			listPhotoEnabled = settings2.getListPhotoEnabled();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreateScheduleActivityResult(int resultCode, Intent data) {
		// Result 101 also refreshes, passing -1 in place of a date.
		if (resultCode == RESULT_OK && data != null) {
			onSchedulesUpdate(data.getLongExtra(
					"extras_schedule_date_key", -1));
		} else if (resultCode == 101) {
			onSchedulesUpdate(-1);
		}
	}

	@Override
	protected void onEditScheduleActivityResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			onSchedulesUpdate(data.getLongExtra(
					"extras_schedule_date_key", -1));
		} else if (resultCode == 101) {
			onSchedulesUpdate(-1);
		}
	}

	@Override
	protected void onMemoActivityResult(int resultCode, Intent data) {
	}

	private void onSchedulesUpdate(long datetime) {
		// The date argument is not used; every change rebinds all rows.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void applyTheme() {
		// The parent theme is applied first, so the theme fields read here and in the rebind below
		// hold the new values.
		super.applyTheme();
		listViewUtil.applyTheme(theme);
		headerItem.applyTheme();
		footerItem.applyTheme();
		LayoutUtil.setBackgroundResource(contentArea, theme.contentBackgroundResId);
		adapter.notifyDataSetChanged();
		calendarListView.invalidate();
	}

	@Override
	protected void onSettingsBtnClick() {
		logFirUtil.accessFir("list_tap_settings");
	}

	@Override
	protected void onPresentBtnClick() {
		logFirUtil.accessFir("list_tap_present_box");
	}

	@Override
	protected void onRibbonWidgetClick() {
		logFirUtil.accessFir("list_tap_ribbon_widget");
	}

	@Override
	protected void onRibbonYCalendarClick() {
		logFirUtil.accessFir("list_tap_ribbon_ycalendar");
	}

	private void startDiaryImageViewActivity(List<String> pathList, int i) {
		Intent intent = IntentCreater.getDiaryImageViewerIntent(
				ListCalendarActivity.this, 0);
		// The image paths go to the viewer through its static imagePaths field, which is cleared
		// and replaced by a new copy before starting it; only the start index goes in the intent.
		if (com.privinex.coletto.images.DiaryImageViewerActivity.imagePaths != null) {
			com.privinex.coletto.images.DiaryImageViewerActivity.imagePaths
					.clear();
		}
		com.privinex.coletto.images.DiaryImageViewerActivity.imagePaths = new ArrayList<String>();
		if (pathList != null) {
			for (int j = 0; j < pathList.size(); j++) {
				com.privinex.coletto.images.DiaryImageViewerActivity.imagePaths
						.add(pathList.get(j));
			}
		}
		// "extras_int" carries the index of the tapped photo within the list.
		intent.putExtra("extras_int", i);
		startActivity(intent);
	}

	/**
	 * Closes the spinner, shows a GPS failure toast and opens manual weather setup with request
	 * code 119, whatever the error message was.
	 */
	private void onWeatherGPSError(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressUtil.close();
				ToastUtil.show(ListCalendarActivity.this, getString(R.string.error_no_gps_fail));
				// A null intent from IntentCreater skips starting the activity.
				Intent intent = IntentCreater.getWeatherInitActivity(ListCalendarActivity.this, 7);
				if (intent != null)
					startActivityForResult(intent, 119);
			}
		});
	}

	/**
	 * Marks the weather tutorial done and rebinds so today's row switches from the tutorial button
	 * to the weather area once data loads.
	 */
	private void onWeatherGPSSuccess() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressUtil.close();
				ToastUtil.show(ListCalendarActivity.this, R.string.weather_save_message);
				settings2.save("tutorial_function_weather", 1);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Builds the tutorial placeholder diary with the current theme, the same line limit as a real
	 * diary and a tap that opens diary input for the day.
	 */
	private void showDummyDiary(View dummy, final Calendar cellDate) {
		TextView text = (TextView) dummy
				.findViewById(R.id.calendar_list_dummy_diary_text);
		if (settings2.load("diary_display_short_flag", true)) {
			text.setMaxLines(3);
		} else {
			text.setMaxLines(Integer.MAX_VALUE);
		}
		dummy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openInputDiaryDialog(cellDate);
				logFirUtil.accessFir("tutorial_diary_dummy_tap");
			}
		});

		dummy.setVisibility(View.VISIBLE);

		dummy.findViewById(R.id.calendar_list_dummy_diary_text).setVisibility(
				View.VISIBLE);

		ImageView diaryHeader = (ImageView) dummy
				.findViewById(R.id.calendar_list_dummy_diary_header);
		diaryHeader.setBackgroundResource(theme.diaryHeaderResId);
		dummy.findViewById(R.id.calendar_list_dummy_diary_content_area)
				.setBackgroundResource(theme.diaryContentResId);
		ImageView diaryFooter = (ImageView) dummy
				.findViewById(R.id.calendar_list_dummy_diary_footer);
		diaryFooter.setImageResource(theme.diaryFooterResId);

		if (isJapanLocale) {
			// ダミーの日記も変える
			text.setTypeface(japaneseTypeface);
		}
		// An empty dummy text string hides the text view rather than showing an empty box.
		String dummyDiaryText = getString(R.string.dummy_diary_text);
		if (StrUtils.isEmpty(dummyDiaryText)) {
			text.setVisibility(View.GONE);
		} else {
			text.setText(getString(R.string.dummy_diary_text));
			text.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only for today's row at tutorial status 0.
	 */
	private boolean doShowDiaryDummy(Calendar cellDate) {
		Calendar today = Calendar.getInstance();
		if (DateUtil.isSameDate(cellDate, today)
				&& (getDiaryTutorialStatus() == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * True only for today's row at tutorial status 1.
	 */
	private boolean doShowDiarySpeechBubbleTutorial(Calendar cellDate) {
		Calendar today = Calendar.getInstance();
		if (DateUtil.isSameDate(cellDate, today)
				&& (getDiaryTutorialStatus() == 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads "tutorial_diary", where -1 means it was never saved, and works out and stores a
	 * starting value on first use.
	 */
	private int getDiaryTutorialStatus() {
		int def = -1;
		int status = settings2.load("tutorial_diary", def);
		/** 日記を保存していないユーザは、ダミー表示。他の人はチュートリアル済み */
		if (status == def) { // 保存されていない
			// With no saved diaries the tutorial starts at 0 and the dummy diary shows; users who
			// already saved a diary get 2 and see no tutorial. For example, a new user gets 0,
			// then 1 after saving through the dialog, then 2 after tapping today's diary icon.
			int dCnt = diaryDao3.getDiarySaveCount();
			if (dCnt <= 0) { // 日記を保存していなければチュートリアルを表示
				status = 0;
				settings2.save("tutorial_diary", status);
			} else { // 保存していれば
				status = 2;
				settings2.save("tutorial_diary", status);
			}
		}
		return status;
	}

}
