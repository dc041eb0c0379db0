/*
 * Shows the device's pictures grouped by the day they were taken, with one list row per day
 * holding a date ribbon and a grid of thumbnails, and lets the user select pictures for a diary
 * entry or for hiding. onCreate loads all picture data on a background thread through
 * resetCellCalendar, then posts setupListView to the main thread. ImageListAdapter builds one row
 * per entry of dayMillisList, and each row gets a GridAdapter that filters allImageData down to
 * that day. The static selectedImagePaths list is shared by the grid check marks, the footer strip
 * built by forceAddSelectedPicture, the diary button and the hide flow in onActivityResult. Other
 * screens call setReload so that the next onResume rebuilds the lists and scrolls back to a day.
 */
package com.privinex.coletto.images;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.db.ImageDao;
import com.privinex.coletto.list.ImageCache;
import com.privinex.coletto.settings.SettingsSubActivity;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ListenerUtil.OnGetBitmapListener;
import com.privinex.coletto.utils.PictureCacheUtil;
import com.privinex.coletto.utils.PictureUtil;
import com.privinex.coletto.utils.ProgressUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 画像一覧画面アクティビティクラス
 *
 */
public class ImageListActivity extends SettingsSubActivity {
	/**
	 * Set by setReload from outside this activity and read in onResume, which reloads once and
	 * then clears it; reloadFocusMillis picks the day to scroll to, and a negative value means the
	 * last visible day is used instead.
	 */
	public static boolean reloadRequested = false;
	public static long reloadFocusMillis = -1;
	/**
	 * Asks for a reload on the next onResume that focuses the day containing millis; the value is
	 * normalised to the start of its day before rows are matched.
	 */
	static public void setReload(long millis) {
		reloadRequested = true;
		reloadFocusMillis = millis;
	}
	/**
	 * Requests a reload without a focus day, so onResume falls back to lastVisibleDayMillis.
	 */
	static public void setReload() {
		setReload(-1);
	}

	public static ImageData cachedImageData = null;
	private Context appContext;
	private LayoutInflater inflater;
	private Handler mainHandler;
	private ListView dateListView;
	private ImageListAdapter listAdapter;
	private PictureUtil pictureUtil;
	private ProgressUtil progressUtil;
	List<Long> dayMillisList;						// 画像のある日ごとの、その日の最初のミリ秒のタイムスタンプ
	private long selectedDayMillis;					// 最初に表示されたもので選択状態とさせる日
	private long lastVisibleDayMillis;				// 最後に表示された日のミリ秒表記。デフォルトでは、selectedDayMillisと同じ。
	private ImageDao imageDao;						// お気に入り画像取得用Dao
	private final int gridColumnCount = 4;			// サムネイル幅の算出に使う一行あたりの画像数
	List<ImageData> allImageData;					// すべての画像データ
	public static List<String> selectedImagePaths;	// 選択された画像データの文字列リスト。nullの場合は選択させない。
	private int thumbnailWidth = 0;					// サムネイル画像幅
	private int thumbnailHeight = 0;				// サムネイル画像高さ

	/** 選択された画像ファイルパス表示領域 */
	private LinearLayout selectedContainer;

	/** 選択された画像ファイルパス表示用スクロールビュー */
	private HorizontalScrollView selectedScrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this.getApplicationContext();

		inflater = (LayoutInflater) appContext.getSystemService(LAYOUT_INFLATER_SERVICE);

		Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Four thumbnails per row, square, sized from the display width: a 1080 px wide display
		// gives 270 x 270 thumbnails.
		thumbnailWidth = display.getWidth() / gridColumnCount;
		thumbnailHeight = display.getWidth() / gridColumnCount;

		// メインスレッドのハンドラ
		Looper mainLooper = this.getMainLooper();
		mainHandler = new Handler(mainLooper);
		dayMillisList = new ArrayList<Long>();
		imageDao = new ImageDao(this);

		selectedContainer = (LinearLayout) findViewById(R.id.image_list_footer_select_image_container);
		selectedScrollView = (HorizontalScrollView) findViewById(R.id.image_list_scroll_view);

		// The requested date falls back to the current time when the extra is absent; it is then
		// cut to the first millisecond of its day so that it can be compared with == against the
		// entries of dayMillisList.
		selectedDayMillis = getIntent().getLongExtra(
				"extras_date_milis_key", Calendar.getInstance().getTimeInMillis());

		// 選択された日の最初のタイムスタンプを再取得する
		selectedDayMillis = DateUtil.getFirstOfDayMillisecond(
				DateUtil.getCalendar(selectedDayMillis));
		lastVisibleDayMillis = selectedDayMillis;

		pictureUtil = new PictureUtil(this, thumbnailWidth, thumbnailHeight);

		// Selection mode keeps any previous selection alive across openings, while the other
		// branch always starts from an empty list.
		if (activateSource == 7) {
			// 画像選択モード
			findViewById(R.id.btn_hide_image_area).setVisibility(View.GONE);
			findViewById(R.id.btn_diary_area).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.btn_diary_text)).setText(R.string.write_diary_add_image);

			if (selectedImagePaths == null) {
				// 今回開かれた場合は、選択済みの画像はないはずなので新しくリストを作成
				selectedImagePaths = new ArrayList<String>();
			}
			else {
				// 再度開かれた場合は、選択済みの画像を再ロード。
				int length = selectedImagePaths.size();
				// The paths are already in the list, so forceAddSelectedPicture only rebuilds
				// their footer thumbnails here and does not hit the ten-picture limit.
				for (int i = 0; i < length; i++) {
					forceAddSelectedPicture(selectedImagePaths.get(i));
				}
			}
		}
		else {
			// 画像ビューモード
			findViewById(R.id.btn_hide_image_area).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_diary_area).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.btn_diary_text)).setText(R.string.write_diary);

			// 画像ビューモードのため選択された画像を選択状態としないで開く。
			if (selectedImagePaths != null) {
				selectedImagePaths.clear();
			}
			selectedImagePaths = new ArrayList<String>();

		}

		// Opens a confirmation dialog with request code 100; the hiding itself happens in
		// onActivityResult once that dialog returns result code 1.
		findViewById(R.id.btn_hide_image_area).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedImagePaths != null) {
					Intent intent = IntentCreater.getInformDialogIntent(ImageListActivity.this,
							getString(R.string.hide_photo_dialog_ask_title),
							getString(R.string.hide_photo_dialog_ask_message),
							getString(R.string.hide_photo_dialog_ask_btn_yes),
							getString(R.string.hide_photo_dialog_ask_btn_no),
							false);
					intent.putExtra("intent_extra_key_inform_dialog_show_red_button", true);
					startActivityForResult(intent, 100);
				}
			}

		});

		// In selection mode the chosen paths are returned to the caller; otherwise a diary screen
		// is opened for the start of selectedDayMillis with the paths attached under the same key.
		findViewById(R.id.btn_diary_area).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedImagePaths != null) {
					// The selection is copied into a plain array because the intent extra takes a
					// String array.
					String[] buff = new String[selectedImagePaths.size()];
					for (int i = 0; i < selectedImagePaths.size(); i++) {
						buff[i] = selectedImagePaths.get(i);
					}
					if (activateSource == 7) {
						//選択した写真のパスをIntent経由で呼び出し元へ渡す
						logFirUtil.accessFir("photo_list_tap_diary_edit");
						Intent data = new Intent();
						data.putExtra("image_path_list", buff);

						ImageListActivity.this.setResult(1, data);
						ImageListActivity.this.finish();
					}
					else {
						logFirUtil.accessFir("photo_list_tap_diary_new_edit");
						//選択した写真のパスをKeyをつけて日記画面へ渡す
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(selectedDayMillis);
						DateUtil.setToFirstOfDay(c);

						Intent intent = IntentCreater.getDiaryActivity(ImageListActivity.this,
								c.getTimeInMillis(), 8);

						intent.putExtra("image_path_list", buff);
						startActivity(intent);
					}
				}
			}

		});

		showBannerAd();

		// プログレスバーを表示
		progressUtil = new ProgressUtil(this);
		// The progress display stays up until the background load posts its result; it is closed
		// only when at least one picture was found.
		progressUtil.start(null, null);

		// 初回ロードで全データを読み込むため、保留中の再ロード要求はここで消費する。
		reloadRequested = false;
		reloadFocusMillis = -1;

		// Reading all picture data runs off the main thread; only setupListView and the view
		// updates are posted back through mainHandler, because views may be touched only on the
		// main thread.
		Thread initThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// 最初にすべてのデータを取り込む作業を発生させる。
				resetCellCalendar();

				// メインスレッドのキューにリスト設定をさせる。
				mainHandler.post(new Runnable() {
					@Override
					public void run() {

						// リスト設定
						setupListView();

						// With no pictures at all, the progress display is never closed here: an
						// information dialog is started and this activity finishes.
						if (allImageData != null && allImageData.size() > 0) {

							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}

							progressUtil.close();
						}
						else {
							// 画像がひとつもない場合は、画像がないことを伝え閉じる。
							Intent intent = IntentCreater.getInformDialogIntent(ImageListActivity.this,
									null, getString(R.string.error_no_image_to_show),
									getString(R.string.ok), false);
							startActivity(intent);
							finish();
						}
					}
				});
			}
		});
		initThread.start();

		applyTheme();

		logFirUtil.accessFir("photo_list_show");
	}

	@Override
	protected int contentViewId() {
		return R.layout.activity_image_list;
	}

	@Override
	public void onResume() {
		super.onResume();

		// onCreate clears this flag, so the first onResume after creation does not reload a second
		// time while the background load is still running.
		if (reloadRequested) {

			reloadRequested = false;

			resetCellCalendar();

			// A null list view means setupListView has not run yet, so only the data is refreshed
			// and the list is then set up from scratch.
			if (dateListView != null) {
				listAdapter = new ImageListAdapter();
				dateListView.setAdapter(listAdapter);

				int size = dayMillisList.size();
				long tmpLastVisibleDayMillis = -1;
				// An explicit focus day from setReload wins over the last visible day, and it is
				// consumed so that a later reload without a focus day does not reuse it.
				if (reloadFocusMillis >= 0) {
					tmpLastVisibleDayMillis = reloadFocusMillis;
					reloadFocusMillis = -1;
				}
				else {
					tmpLastVisibleDayMillis = lastVisibleDayMillis;
				}

				// The focus day is normalised to its first millisecond so that it equals the
				// matching dayMillisList entry; if no day matches, the list keeps its default
				// position.
				if (tmpLastVisibleDayMillis >= 0) {
					Calendar c = DateUtil.getCalendar(tmpLastVisibleDayMillis);
					DateUtil.setToFirstOfDay(c);
					long target = c.getTimeInMillis();
					for (int i = 0; i < size; i++) {
						if (dayMillisList.get(i) == target) {
							dateListView.setSelection(i);
							break;
						}
					}
				}
			}
			else {
				setupListView();
			}

			// Rebuilds the footer thumbnails from selectedImagePaths, since another screen may
			// have changed the shared list while this one was paused.
			refreshSelectedList();
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * リストビューの設定を行う。
	 */
	private void setupListView() {

		// Jumps to the row whose day equals selectedDayMillis; both values are start-of-day
		// millis, so an exact comparison is enough, and with no match the list stays at the top.
		dateListView = (ListView) findViewById(R.id.image_list);
		dateListView.setVerticalScrollBarEnabled(false);
		dateListView.setFooterDividersEnabled(false);
		dateListView.setHeaderDividersEnabled(false);

		listAdapter = new ImageListAdapter();
		dateListView.setAdapter(listAdapter);
		dateListView.setScrollingCacheEnabled(false);

		int length = 0;
		if (dayMillisList != null) {
			length = dayMillisList.size();
		}
		else {
			dayMillisList = new ArrayList<Long>();
		}

		// 選択された日に飛ぶ
		for (int i = 0; i < length; i++) {
			if (dayMillisList.get(i) == selectedDayMillis) {
				dateListView.setSelection(i);
				break;
			}
		}

	}

	/**
	 * Colours the header gradient, the footer and its buttons from the current theme, and swaps
	 * the title image only when the base class provides one.
	 */
	@Override
	protected void applyTheme() {
		super.applyTheme();

		findViewById(R.id.image_list_scroll_header_grad).setBackgroundResource(theme.imageListHeaderGradBg);
		findViewById(R.id.image_list_scroll_view).setBackgroundColor(theme.imageListScrollBgColor);
		findViewById(R.id.image_list_footer_btn_area).setBackgroundColor(theme.imageListFooterBgColor);
		((ImageView) findViewById(R.id.image_list_footer_ic_hide_photo)).setColorFilter(theme.imageListFooterIconColor);
		((TextView) findViewById(R.id.image_list_footer_text_hide_photo)).setTextColor(theme.imageListFooterIconColor);
		findViewById(R.id.image_list_footer_btn_add_photo).setBackgroundResource(theme.imageListAddPhotoBtnBg);
		findViewById(R.id.image_list_footer_btn_hide_photo).setBackgroundResource(theme.imageListHidePhotoBtnBg);
		if (titleImage != null) {
			titleImage.setImageResource(theme.titleImageRes);
		}
	}

	/**
	 * 画像データを選択された状態で追加する。<br>
	 * すでに選択されている場合は追加しない。
	 * @param path
	 * @return
	 * 画像を追加できた場合はtrue
	 * すでに選択されている場合、または選択された画像リストの上限を超えている場合はfalse
	 */
	private boolean addSelectedPicture(String path) {
		// A path that is already selected is refused here, so a repeated check tap never adds a
		// second footer thumbnail.
		if (selectedImagePaths.contains(path)) {
			return false;
		}
		return forceAddSelectedPicture(path);
	}

	/**
	 * 画像データを選択された状態で追加する<br>
	 * 選択された画像リストにないパスはリストに追加し、選択された画像の表示領域にサムネイルを追加する。<br>
	 * 複数選択された画像の表示を再生成するために利用される。
	 * @param path
	 * @return
	 * 追加できた場合はtrue
	 * 選択された画像リストの上限を超えている場合はfalse
	 */
	private boolean forceAddSelectedPicture(String path) {
		// A new path is refused once ten paths are selected, while a path already in the list may
		// still be redrawn: with ten selected, an eleventh path logs an event and returns false.
		if (selectedImagePaths.size() >= 10 && !selectedImagePaths.contains(path)) {
			logFirUtil.accessFir("photo_select_over_limit");
			return false;
		}

		if (!selectedImagePaths.contains(path)) {
			selectedImagePaths.add(path);
		}

		// Each footer item is a square of thumbnailWidth and is tagged with its path, and
		// removeSelectedPicture later finds the item to delete by that tag.
		final View itemView = inflater.inflate(R.layout.image_list_select_item, null);
		itemView.setLayoutParams(new AbsListView.LayoutParams(thumbnailWidth, thumbnailWidth));

		itemView.setTag(path);

		((ImageView) itemView.findViewById(R.id.select_image)).setImageBitmap(null);

		// A cached bitmap is shown at once; otherwise the image is loaded by a background task and
		// the error drawable is shown if no bitmap comes back.
		if (PictureCacheUtil.isCacheAvailable(path)) {
			((ImageView) itemView.findViewById(R.id.select_image)).setImageBitmap(PictureCacheUtil.get(path));
		}
		else {
			// バックグラウンドでサムネイル処理
			pictureUtil.getPictureByTask(path, new OnGetBitmapListener() {
				@Override
				public void onFinish(Bitmap bitmap) {
					if (bitmap == null) {
						ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), ((ImageView) itemView.findViewById(R.id.select_image)), R.drawable.list_photo_img_error);
					}
					else {
						((ImageView) itemView.findViewById(R.id.select_image)).setImageBitmap(bitmap);
					}
					itemView.findViewById(R.id.select_image).invalidate();

				}
			});
		}
		itemView.findViewById(R.id.btn_close).setTag(path);
		itemView.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {

			// Tapping the close mark removes the path from the list and the strip, then refreshes
			// the grid so the check mark of that picture is cleared.
			@Override
			public void onClick(View v) {
				// 削除
				if (removeSelectedPicture((String)v.getTag(), true)) {
					listAdapter.notifyDataSetChanged();
				}
			}
		});
		itemView.findViewById(R.id.select_image).setTag(path);
		itemView.findViewById(R.id.select_image).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String path = (String)v.getTag();
				// The viewer opens on the tapped picture inside the selected list, or on the first
				// one if the path is not found.
				int foundAt = 0;
				if (path != null && selectedImagePaths != null) {
					for (int i = 0; i < selectedImagePaths.size(); i++) {
						if (path.equals(selectedImagePaths.get(i))) {
							foundAt = i;
							break;
						}
					}
				}

				startImageViewActivity(selectedImagePaths, foundAt);
			}

		});

		selectedContainer.addView(itemView);

		// Posted so that it runs after layout, when the container's right edge already includes
		// the new item, which leaves the strip scrolled to its end.
		selectedScrollView.post(new Runnable() {

			@Override
			public void run() {
				selectedScrollView.scrollTo(selectedContainer.getRight(), selectedContainer.getBottom());
			}
		});

		// Any added selection shows the header gradient and the footer; removeSelectedPicture
		// hides them again once the list is empty.
		findViewById(R.id.image_list_scroll_header_grad).setVisibility(View.VISIBLE);
		findViewById(R.id.image_list_footer_area).setVisibility(View.VISIBLE);

		return true;
	}


	/**
	 * 画像データを選択された状態から削除する。<br>
	 * 選択された画像の表示領域からサムネイルを削除し、指定があれば選択された画像リストからも削除する。
	 * @param path
	 * @param onListPicture 選択された画像リストからも削除する場合はtrue
	 * @return
	 * 画像を削除できた場合はtrue
	 */
	private boolean removeSelectedPicture(String path, boolean onListPicture) {
		if (path == null) {
			return false;
		}
		// Passing false removes only the footer thumbnail, so a caller looping over
		// selectedImagePaths by index can keep its indices valid.
		if (onListPicture) {
			selectedImagePaths.remove(path);
		}

		int length = selectedContainer.getChildCount();

		// Only the first footer item whose tag equals the path is removed.
		for (int i = 0; i < length; i++) {
			View view = selectedContainer.getChildAt(i);
			if (view != null) {
				String buff = (String)view.getTag();
				if (buff != null) {
					if (buff.equals(path)) {
						selectedContainer.removeViewAt(i);
						break;
					}
				}
			}
		}

		if (selectedImagePaths.size() <= 0) {
			findViewById(R.id.image_list_scroll_header_grad).setVisibility(View.GONE);
			findViewById(R.id.image_list_footer_area).setVisibility(View.GONE);
		}

		// Any non-null path returns true, even when it was neither in the list nor in the strip.
		return true;
	}

	/**
	 * Clears the strip and re-adds one thumbnail per selected path in list order; the list itself
	 * does not grow, because every path is already contained.
	 */
	private void refreshSelectedList() {
		if (selectedImagePaths != null && selectedContainer != null) {
			selectedContainer.removeAllViews();;
			for (int i = 0; i < selectedImagePaths.size(); i++) {
				forceAddSelectedPicture(selectedImagePaths.get(i));
			}

			if (selectedImagePaths.size() <= 0) {
				findViewById(R.id.image_list_footer_area).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * すべての画像データを読み込み直し、画像のある日ごとの最初のミリ秒まで頭だしされたタイムスタンプを格納する。
	 */
	private void resetCellCalendar() {
		// Missing data is replaced by an empty list, so the adapters can always read allImageData
		// and dayMillisList without null checks.
		allImageData = MediaManager.getAllPictureData(getApplicationContext());
		int imageDataLength = 0;
		if (allImageData != null) {
			imageDataLength = allImageData.size();
		}
		else {
			allImageData = new ArrayList<ImageData>();
		}
		long beforeDayMillis = -1;

		if (dayMillisList != null) {
			dayMillisList.clear();;
		}
		else {
			dayMillisList = new ArrayList<Long>();
		}

		// A day is added only when it differs from the previous picture's day, so duplicates are
		// merged only between neighbours: days A, A, B give A, B, while A, B, A would give A, B,
		// A.
		for(int i = 0; i < imageDataLength; i++) {

			long currentDayMillis = allImageData.get(i).getFirstOfDayMillis();
			if (beforeDayMillis != currentDayMillis) {
				dayMillisList.add(currentDayMillis);
			}

			beforeDayMillis = currentDayMillis;
		}
	}

	private void showBannerAd() {
	}

	/**
	 * One row per day in dayMillisList; both getItem and getItemId return just the position.
	 */
	public class ImageListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dayMillisList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Calendar c = DateUtil.getCalendar(dayMillisList.get(position));

			if(convertView == null) {
				convertView = inflater.inflate(R.layout.image_list_row, null);
			}

			// リボンの処理
			String str = DateUtil.createYMDEStr(c);
			((TextView) convertView.findViewById(R.id.image_list_row_date_text)).setText(str);

			// Ribbon colour: a day off that is a Saturday uses the Saturday colour, any other day
			// off or a holiday from settings uses the holiday colour, and every other day uses the
			// weekday colour.
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			if (settingsStore.isDayOff(dayOfWeek)) {
				if (dayOfWeek == Calendar.SATURDAY) {
					((ImageView) convertView.findViewById(R.id.image_list_row_date_ribbon_end)).setColorFilter(theme.saturdayColor);
					convertView.findViewById(R.id.image_list_row_date_ribbon_square).setBackgroundColor(theme.saturdayColor);
				}
				else {
					((ImageView) convertView.findViewById(R.id.image_list_row_date_ribbon_end)).setColorFilter(theme.holidayColor);
					convertView.findViewById(R.id.image_list_row_date_ribbon_square).setBackgroundColor(theme.holidayColor);
				}
			}
			else if (settingsStore.isHoliday(DateUtil.getCalendar(c.getTimeInMillis()).getTimeInMillis())) {
				((ImageView) convertView.findViewById(R.id.image_list_row_date_ribbon_end)).setColorFilter(theme.holidayColor);
				convertView.findViewById(R.id.image_list_row_date_ribbon_square).setBackgroundColor(theme.holidayColor);
			}
			else {
				((ImageView) convertView.findViewById(R.id.image_list_row_date_ribbon_end)).setColorFilter(theme.weekdayColor);
				convertView.findViewById(R.id.image_list_row_date_ribbon_square).setBackgroundColor(theme.weekdayColor);
			}


			// 画像の処理
			GridAdapter adapter = new GridAdapter(appContext, c);
			((GridView) convertView.findViewById(R.id.image_list_row_image_grid)).setAdapter(adapter);

			return convertView;
		}

		/**
		 * Built anew for each row binding: the constructor scans all of allImageData for pictures
		 * of that day and looks up the day's favourite path, which gets its own frame.
		 */
		private class GridAdapter extends BaseAdapter {
			private List<String> imagePaths;
			private Calendar currentDate;
			private String favoritePath;
			public GridAdapter(Context context, Calendar c) {
				currentDate = c;
				// This moves the row's Calendar to the start of its day, and its millis are then
				// used both for filtering pictures and for lastVisibleDayMillis.
				DateUtil.setToFirstOfDay(currentDate);
				long millis = currentDate.getTimeInMillis();
				imagePaths = new ArrayList<String>();
				int imageDataLength = allImageData.size();
				for(int i = 0; i < imageDataLength; i++) {
					if (allImageData.get(i).isTakenOnTheDay(millis)) {
						imagePaths.add(allImageData.get(i).getImagePath());
					}
				}

				favoritePath = imageDao.getFavoriteImagePath(currentDate);
			}

			@Override
			public int getCount() {
				return imagePaths == null ? 0 : imagePaths.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				return super.getDropDownView(position, convertView, parent);
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					// When the cell cannot be inflated, the error is printed and null is returned
					// in place of a view.
					try {
						convertView = inflater.inflate(R.layout.image_list_grid_item, null);
					}
					catch (OutOfMemoryError e) {
						e.printStackTrace();
						return null;
					}
					catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}

				// Records the day of the last cell bound, which onResume uses to restore the
				// scroll position and which is stored with each cached bitmap.
				lastVisibleDayMillis = currentDate.getTimeInMillis();

				// The check icon is set from the list after the change, so a tap refused by
				// addSelectedPicture, for example over the ten-picture limit, leaves the mark
				// unchanged.
				convertView.findViewById(R.id.grid_check).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String path = imagePaths.get(position);

						if (selectedImagePaths.contains(path)) {

							if (removeSelectedPicture(path, true)) {
								// 選択されている画像の場合はキャンセルされる。
								if (selectedImagePaths.contains(imagePaths.get(position))) {
									((ImageView) v).setImageResource(R.drawable.photolist_check_touch);
								}
								else {
									((ImageView) v).setImageResource(R.drawable.photolist_check_default);
								}
							}

						}
						else {

							if (addSelectedPicture(path)) {
								if (selectedImagePaths.contains(imagePaths.get(position))) {
									((ImageView) v).setImageResource(R.drawable.photolist_check_touch);
								}
								else {
									((ImageView) v).setImageResource(R.drawable.photolist_check_default);
								}
							}
						}
					}
				});

				// ユーザが選択された画像がこの画像の場合は選択済みの表示にする。
				if (selectedImagePaths.contains(imagePaths.get(position))) {
					((ImageView) convertView.findViewById(R.id.grid_check)).setImageResource(R.drawable.photolist_check_touch);
				}
				else {
					((ImageView) convertView.findViewById(R.id.grid_check)).setImageResource(R.drawable.photolist_check_default);
				}

				// The viewer gets every image in the order returned by MediaManager, not just this
				// day's pictures, and opens at the tapped picture or at index 0 if it is not
				// found.
				convertView.findViewById(R.id.grid_image).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// 全ファイルを取得
						List<String> paths = MediaManager.getAllImageList(getApplicationContext());
						// パスから位置を取得
						String path = imagePaths.get(position);
						int foundAt = 0;
						if (path != null && paths != null) {
							for (int i = 0; i < paths.size(); i++) {
								if (path.equals(paths.get(i))) {
									foundAt = i;
									break;
								}
							}
						}


						startImageViewActivity(paths, foundAt);
					}
				});

				// A cache entry that reports available but returns a null bitmap is removed, and
				// the cell falls through to a background load.
				boolean cacheAccessable = false;
				if (PictureCacheUtil.isCacheAvailable(imagePaths.get(position))) {
					// キャッシュが使えるか
					Bitmap image = PictureCacheUtil.get(imagePaths.get(position));
					if (image != null) {
						((ImageView) convertView.findViewById(R.id.grid_image))
								.setImageBitmap(image);
						if (favoritePath != null && favoritePath.equals(imagePaths.get(position))) {
							convertView.findViewById(R.id.grid_frame).setBackgroundResource(R.drawable.photolist_frame_favorite);
						}
						else {
							convertView.findViewById(R.id.grid_frame).setBackgroundResource(R.drawable.photolist_frame_default);
						}
						convertView.invalidate();
						cacheAccessable = true;
					}
					else {
						PictureCacheUtil.remove(imagePaths.get(position));
					}
				}
				if (!cacheAccessable) {

					// 画像の撮影日時を取得する。
					long dateTakenMillis = 0;
					// The date taken is found by a linear search of allImageData and stays 0 when
					// the path is not found; it is stored with the bitmap in the cache.
					int dbSize = allImageData.size();
					String path = imagePaths.get(position);
					if (path != null) {
						for (int i = 0; i < dbSize; i++) {
							if (path.equals(allImageData.get(i).getImagePath())) {
								dateTakenMillis = allImageData.get(i).getDateTakenMillis();
								break;
							}
						}
					}
					final long takenMillis = dateTakenMillis;

					final View view = convertView;
					pictureUtil.getPictureByTask(imagePaths.get(position), new OnGetBitmapListener() {
						@Override
						public void onFinish(Bitmap bitmap) {

							if (bitmap != null) {
								// Only successfully loaded bitmaps are cached; a failed load shows
								// the error image and the error variant of the default or
								// favourite frame.
								PictureCacheUtil.add(imagePaths.get(position), bitmap, takenMillis, lastVisibleDayMillis);
								((ImageView) view.findViewById(R.id.grid_image))
										.setImageBitmap(bitmap);

								if (favoritePath != null && favoritePath.equals(imagePaths.get(position))) {
									view.findViewById(R.id.grid_frame).setBackgroundResource(R.drawable.photolist_frame_favorite);
								}
								else {
									view.findViewById(R.id.grid_frame).setBackgroundResource(R.drawable.photolist_frame_default);
								}
							}
							else {
								ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), ((ImageView) view.findViewById(R.id.grid_image)), R.drawable.list_photo_img_error);

								if (favoritePath != null && favoritePath.equals(imagePaths.get(position))) {
									view.findViewById(R.id.grid_frame).setBackgroundResource(R.drawable.photolist_frame_favorite_error);
								}
								else {
									view.findViewById(R.id.grid_frame).setBackgroundResource(R.drawable.photolist_frame_defaul_errort);
								}
							}

							view.invalidate();
						}
					});
				}
				return convertView;
			}

		}
	}

	/**
	 * 画像ビュー画面へファイル一覧と位置指定をして遷移する
	 * @param imagePaths ファイル一覧
	 * @param index 位置
	 */
	private void startImageViewActivity(List<String> imagePaths, int index) {
		// The path list is copied into the viewer's static list, so later changes to the caller's
		// list, such as the shared selection, do not reach the viewer.
		Intent intent = new Intent(this, ImageViewerActivity.class);
		if (ImageViewerActivity.imagePaths != null) {
			ImageViewerActivity.imagePaths.clear();
		}
		ImageViewerActivity.imagePaths = new ArrayList<String>();
		if (imagePaths != null) {
			for (int i = 0; i < imagePaths.size(); i++) {
				ImageViewerActivity.imagePaths.add(imagePaths.get(i));
			}
		}

		// The viewer receives the starting position under this key and reads the paths from its
		// static list.
		intent.putExtra("extras_int", index);
		startActivity(intent);
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 100:
				// Request 100 comes from the hide button's confirmation dialog, and only result
				// code 1 proceeds to hide the selection.
				if (resultCode == 1) {

					logFirUtil.accessFir("photo_hide_tap_hide");
					ImageDao dao = new ImageDao(getApplicationContext());
					// 選択されたものすべてを非公開に設定
					int length = selectedImagePaths.size();
					for (int i = 0; i < length; i++) {
						dao.hideImage(selectedImagePaths.get(i));

						// Each selected path is hidden through the dao and its footer thumbnail
						// removed with false, so the list keeps its size during the loop and is
						// cleared in one step afterwards.
						removeSelectedPicture(selectedImagePaths.get(i), false);
						logFirUtil.accessFir("photo_hide_tap_hide_photo_count");
					}

					selectedImagePaths.clear();

					findViewById(R.id.image_list_scroll_header_grad).setVisibility(View.GONE);
					findViewById(R.id.image_list_footer_area).setVisibility(View.GONE);

					// 表示から消したキャッシュを削除
					ImageCache.clear();

					// 日付の再ロード
					resetCellCalendar();

					// The day list is rebuilt after hiding so that the rows reflect the remaining
					// data, and a result dialog is then shown.
					listAdapter.notifyDataSetChanged();

					Intent intent = IntentCreater.getInformDialogIntent(this,
							getString(R.string.hide_photo_dialog_result_title),
							getString(R.string.hide_photo_dialog_result_message),
							getString(R.string.ok), false);

					startActivity(intent);

				}
				break;
			default:
				break;
		}
	}

	/**
	 * Cancels pending thumbnail tasks and empties both the shared selection and the picture cache
	 * before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		pictureUtil.clearAllTasks();
		selectedImagePaths.clear();
		// 表示から消したキャッシュを削除
		PictureCacheUtil.clear();
		super.onDestroy();
	}

	/**
	 * Returns a fixed space ID string to the base class.
	 */
	@Override
	protected String getYSSensBeaconerSpaceID() {
		return "2080430332";
	}
}
