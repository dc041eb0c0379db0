/*
 * Shows diary entries one per page in a ViewPager, keeping in diaryIds only a small window of IDs
 * around the opened date and growing it when the user reaches either end. onCreate reads the
 * target date from the intent and builds the DAO, picture loader, adapter and listeners.
 * initPagerDiaryData then fills diaryIds before the adapter is attached. Selecting the first page
 * prepends the previous diary and re-attaches the adapter, while selecting the last appends the
 * next one. The edit button opens the editor with request code 7, and on return the window is
 * rebuilt around the edited diary's date or the screen closes.
 */
package com.privinex.coletto.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.db.DiaryDao;
import com.privinex.coletto.images.DiaryImageViewerActivity;
import com.privinex.coletto.images.Thumbnail;
import com.privinex.coletto.images.Thumbnail.THUMB_DEC_TYPE;
import com.privinex.coletto.images.Thumbnail.THUMB_SHAPE_TYPE;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.EditTextUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ListenerUtil.OnGetBitmapListener;
import com.privinex.coletto.utils.PictureUtil;
import com.privinex.coletto.utils.StrUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * diaryのviewerクラス
 */
public class DiaryViewActivity extends ThemeSettableActivity{

	/**
	 * ID of the diary on the selected page, updated on every page selection.
	 */
	private long currentDiaryId;
	/**
	 * Page positions index this list; IDs from getPrevDiaryId go before the current one and IDs
	 * from getNextDiaryId after it.
	 */
	private List<Long> diaryIds;
	private DiaryDao diaryDao2;
	private LayoutInflater inflater;
	PictureUtil pictureUtil;
	private ViewPager contentPager;
	private OnPageChangeListener pageChangeListener;
	private Calendar calendar;
	private ImageView leftArrow,rightArrow;
	private DiaryViewerAdapter adapter;
	/**
	 * Page that onResume restores; 1 when a previous diary was found at init, otherwise whatever
	 * the last selection set.
	 */
	int currentPosition = 0;

	@Override
	protected String getYSSensBeaconerSpaceID() {
		return "YOUR_DIARY_VIEW_SPACE_ID";
	}
	
	@Override
	protected void applyTheme() {
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		calendar = Calendar.getInstance();
		// Without the date extra the current time is used, so the viewer looks up the diary for
		// today.
		calendar.setTimeInMillis(getIntent().getLongExtra("extras_diary_date_millis_key", calendar.getTimeInMillis()));
		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		diaryDao2 = new DiaryDao(getApplicationContext());
		diaryIds = new ArrayList<Long>();
		
		// 内部ストレージの写真読み込みクラス生成
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Converts 60dp to pixels with rounding, e.g. density 2.0 gives 60*2+0.5=120.5, truncated
		// to 120; the thumbnail target is screen width minus that, by half the screen height.
		int diff_x = (int)(60.0f *
				getResources().getDisplayMetrics().density + 0.5f);
		pictureUtil = 
			new PictureUtil(this, new Thumbnail(THUMB_DEC_TYPE.THUMB_FS_IMG, getApplicationContext(),
					(display.getWidth() - diff_x) * 1, (int)(display.getHeight() * 0.5f), 0));
		pictureUtil.setCacheFlag(false);
		
		adapter = new DiaryViewerAdapter();
		
		contentPager = (ViewPager)findViewById(R.id.diary_content_pager);
		pageChangeListener = new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				DiaryViewActivity.this.currentPosition = position;
				currentDiaryId = DiaryViewActivity.this.diaryIds.get(position);
				// Left edge: if an earlier diary exists it is inserted at index 0, e.g. [A,B] at A
				// with previous P becomes [P,A,B], and page 1 is selected so A stays shown.
				if(position <= 0) {
					// 左端
					Calendar cal = DateUtil.getCalendar(
							DiaryViewActivity.this.diaryDao2.getDiaryDateMillis(DiaryViewActivity.this.currentDiaryId));
					// 左に日記があるかチェック
					long prevDiaryId = DiaryViewActivity.this.diaryDao2.getPrevDiaryId(
							cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
					if(prevDiaryId != -1) {
						// 最新の日記の左に新しく日記を挿入。リセット。
						adapter.destroyAllItem(contentPager);
						adapter.setFirstDateItem(prevDiaryId);
						adapter.notifyDataSetChanged();
						// The adapter does not override getItemPosition, so notifyDataSetChanged
						// alone would leave existing pages at their old positions; re-attaching
						// rebuilds them after the insert.
						contentPager.setAdapter(adapter);
						contentPager.setCurrentItem(1);
						leftArrow.setVisibility(View.VISIBLE);
					}else{
						leftArrow.setVisibility(View.GONE);
					}
					
					// Arrow visibility here is recomputed from DAO queries on the current diary's
					// date, not from the list size.
					if(DiaryViewActivity.this.diaryDao2.getNextDiaryId(
							cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH)) != -1) {
						rightArrow.setVisibility(View.VISIBLE);
					}else{
						rightArrow.setVisibility(View.GONE);
					}
				}else if(position+1 >= DiaryViewActivity.this.diaryIds.size()) {
					// 右端
					Calendar cal = DateUtil.getCalendar(
							DiaryViewActivity.this.diaryDao2.getDiaryDateMillis(DiaryViewActivity.this.currentDiaryId));
					// 右に日記があるかチェック
					long nextDiaryId = DiaryViewActivity.this.diaryDao2.getNextDiaryId(
							cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
					if(nextDiaryId != -1) {
						// メモリ内の日記一覧に追加。
						diaryIds.add(nextDiaryId);
						
						adapter.notifyDataSetChanged();
						rightArrow.setVisibility(View.VISIBLE);
					}else{
						rightArrow.setVisibility(View.GONE);
					}
					
					if(DiaryViewActivity.this.diaryDao2.getPrevDiaryId(
							cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH)) != -1) {
						leftArrow.setVisibility(View.VISIBLE);
					}else{
						leftArrow.setVisibility(View.GONE);
					}
				}else{
					// A middle page has list neighbours on both sides, so both arrows show without
					// a DAO query.
					rightArrow.setVisibility(View.VISIBLE);
					leftArrow.setVisibility(View.VISIBLE);
				}
				logFirUtil.accessFir("diary_view_tap_move_diary");
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		};
		contentPager.setOnPageChangeListener(pageChangeListener);
		leftArrow = (ImageView) findViewById(R.id.arrow_left);
		leftArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves one page with animation; position 0 is the lower bound.
				if(contentPager.getCurrentItem() > 0) {
					contentPager.setCurrentItem(contentPager.getCurrentItem()-1, true);
					initYSSensBeaconer();
				}
			}
		});
		rightArrow = (ImageView) findViewById(R.id.arrow_right);
		rightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upper bound is the last index of diaryIds.
				if(contentPager.getCurrentItem() < diaryIds.size()-1) {
					contentPager.setCurrentItem(contentPager.getCurrentItem()+1, true);
					initYSSensBeaconer();
				}
			}
		});
		
		// 表示する日記IDの初期化
		initPagerDiaryData();
		// initPagerDiaryData ran first so the adapter counts a filled list, and it needs the arrow
		// views found above because it sets their visibility.
		contentPager.setAdapter(adapter);
		logFirUtil.accessFir("diary_view_show");
	}
	
	@Override
	protected int contentViewId() {
		return R.layout.activity_diary_view;
	}
	
	/**
	 * 表示日とその前後の日記IDをセット
	 */
	private void initPagerDiaryData(){
		// Calendar.MONTH is zero-based, so March is 2 and is passed to the DAO as 3.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		currentDiaryId = diaryDao2.getDiaryId(year, month, day);
		final long nextDiaryId = diaryDao2.getNextDiaryId(year, month, day);
		final long prevDiaryId = diaryDao2.getPrevDiaryId(year, month, day);
		// Afterwards the list holds [prev, current, next] with absent neighbours left out, so at
		// most three IDs, and an arrow is hidden for each side with no neighbour.
		if(prevDiaryId == -1){
			leftArrow.setVisibility(View.GONE);
		}else{
			leftArrow.setVisibility(View.VISIBLE);
			diaryIds.add(prevDiaryId);
			currentPosition = 1;
		}
		diaryIds.add(currentDiaryId);
		if(nextDiaryId == -1){
			rightArrow.setVisibility(View.GONE);
		}else{
			rightArrow.setVisibility(View.VISIBLE);
			diaryIds.add(nextDiaryId);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After the first attach the pager is at 0; when a previous diary exists currentPosition
		// is 1, so this moves to the opened diary.
		if(contentPager.getCurrentItem() != currentPosition) {
			contentPager.setCurrentItem(currentPosition);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		// 7 is the request code the edit button passes to the editor.
		case 7:
			// 編集画面からの戻り
			if(resultCode == 1) {
				// -1 is used when the editor returns no diary ID.
				long editedDiaryId = data.getLongExtra(
						"key_diary_id", -1);
				// The window is rebuilt around the edited diary's date, and a fresh adapter
				// replaces the old one so no stale pages remain.
				calendar = DateUtil.getCalendar(diaryDao2.getDiaryDateMillis(editedDiaryId));
				diaryIds.clear();
				contentPager.removeAllViews();
				initPagerDiaryData();
				adapter = new DiaryViewerAdapter();
				contentPager.setAdapter(adapter);
			}else if(resultCode == 2) {
				// 画面を閉じる
				finish();
			}
			break;
		}
	}
	
	/**
	 * Builds pages from diaryIds by position. Each page's root view is itself the key object,
	 * compared in isViewFromObject by equals, and is tagged with its diary ID.
	 */
	private class DiaryViewerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return diaryIds.size();
		}
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// A new layout is inflated on each call and themed from the base class's theme
			// resources before its title, text and images are filled.
			View mainLayout = inflater.inflate(R.layout.diary_view_layout, null);
			final long diaryId = diaryIds.get(position);
			mainLayout.findViewById(R.id.view_background).setBackgroundResource(theme.viewBackgroundResId);
			Calendar calendar = DateUtil.getCalendar(diaryDao2.getDiaryDateMillis(diaryId));
			mainLayout.findViewById(R.id.header).setBackgroundResource(theme.headerBackgroundResId);
			((ImageView)mainLayout.findViewById(R.id.diary_back)).setImageResource(theme.backIconResId);
			mainLayout.findViewById(R.id.diary_back).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DiaryViewActivity.this.finish();
				}
			});
			mainLayout.findViewById(R.id.diary_edit).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					logFirUtil.accessFir("diary_view_tap_edit");
					Calendar diaryDate = DateUtil.getCalendar(diaryDao2.getDiaryDateMillis(diaryId));
					Intent intent = IntentCreater.getDiaryActivityOnSameTask(
							DiaryViewActivity.this, diaryDate.getTimeInMillis(), 7);
					startActivityForResult(intent, 7);
				}
			});
			mainLayout.findViewById(R.id.diary_edit).setBackgroundResource(theme.editButtonBackgroundResId);
			((TextView) mainLayout.findViewById(R.id.diary_edit_text)).setTextColor(theme.editTextColor);
			((ImageView) mainLayout.findViewById(R.id.diary_edit_icon)).setColorFilter(theme.editTextColor);
			((TextView)mainLayout.findViewById(R.id.diary_title)).setText(DateUtil.createYMDEStr(calendar));
			// text
			final String text = diaryDao2.getDailyDiary(diaryId);
			TextView textView = (TextView) mainLayout.findViewById(R.id.diary_text);
			// An empty text hides the text view; only a Japanese locale gets the diary font.
			if(StrUtils.isEmpty(text)) {
				textView.setVisibility(View.GONE);
			}else{
				if(AppUtil.isLocalJPN()) {
					// 日記用フォントを設定
					EditTextUtil.setDiaryFont(DiaryViewActivity.this, textView);
				}
				EditTextUtil.allowEmoji(textView);
				textView.setVisibility(View.VISIBLE);
				textView.setText(text);
			}
			
			// image
			final List<String> temp = diaryDao2.getAllDiaryImagePath(diaryId);
			final ViewGroup group = (ViewGroup) mainLayout.findViewById(R.id.diary_image_container);
			group.removeAllViews();
			if(temp != null) {
				for(int i=0; i<temp.size(); i++) {
					ViewGroup image = (ViewGroup) inflater.inflate(R.layout.diary_image, null);
					final int index = i; 
					image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = IntentCreater.getDiaryImageViewerIntent(DiaryViewActivity.this, 9);
							// The path list reaches the image viewer through a static field, and
							// the tapped index goes in the extras_int extra.
							DiaryImageViewerActivity.imagePaths = temp;
							intent.putExtra("extras_int", index);
							startActivity(intent);
						}
					});
					final String key = temp.get(i) + position;
					image.setTag(key);
					group.addView(image);
					pictureUtil.getPictureByThread(temp.get(i), new OnGetBitmapListener() {
						@Override
						public void onFinish(Bitmap bitmap) {
							for(int i=0; i<group.getChildCount(); i++) {
								if(key.equals(group.getChildAt(i).getTag())) {
									// A null bitmap shows the error drawable instead.
									if(bitmap != null)
										((ImageView) group.getChildAt(i).findViewById(R.id.image)).setImageBitmap(bitmap);
									else
										ViewUtil.setOriginalImageBitmapWithArgb8888(
												getResources(), (ImageView) group.getChildAt(i).findViewById(R.id.image), R.drawable.list_photo_img_error);
									group.getChildAt(i).invalidate();
									break;
								}
							}
						}
					}, THUMB_SHAPE_TYPE.THUMB_SHAPE_ORIGINAL_RATIO);
				}
			}
			// The page is added to the pager only when a container is given.
			if(container != null)
				container.addView(mainLayout);
			mainLayout.setTag(diaryId);
			return mainLayout;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view; any exception is printed and ignored.
			try{
				((ViewPager)container).removeView((View) object);
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			if(arg0 == null) {
				return false;
			}
			return arg0.equals(arg1);
		}
		/**
		 * Walks positions 0 through getCount()-2, instantiating each page into the pager and
		 * removing that same view at once; the last position is not visited and exceptions are
		 * swallowed.
		 */
		public void destroyAllItem(ViewPager viewPager) {
			for(int i = 0; i < getCount()-1; i++) {
				try{
					Object object = instantiateItem(viewPager, i);
					if(object != null) {
						destroyItem(viewPager, i, object);
					}
				}catch (Exception e) {
				}
			}
		}
		/**
		 * Prepending shifts every existing position up by one, so the caller re-attaches the
		 * adapter afterwards.
		 */
		public void setFirstDateItem(long diaryID) {
			diaryIds.add(0, diaryID);
		}
	}
}
