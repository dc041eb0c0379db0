/*
 * Shows the image paths held in the static imagePaths list as swipeable full-screen pages, with a
 * header counter, previous and next arrows, and a strip of filter sample tiles under each page.
 * Each page change goes through showNewPage, which clears the chosen filter, updates the arrows
 * and header, fills the filter strip from pageViewCache or builds it in the background, and
 * pre-builds strips for the neighbouring pages. Tapping a sample tile sets selectedFilterIndex and
 * reloads the current image with that filter applied. Saving writes the displayed bitmap and
 * closes the screen. The favorite and select toggles update the database or ImageListActivity's
 * shared selection and ask that list to reload.
 */
package com.privinex.coletto.images;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.db.ImageDao;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.FilterUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.LayoutUtil;
import com.privinex.coletto.utils.ListenerUtil;
import com.privinex.coletto.utils.PictureUtil;
import com.privinex.coletto.utils.ProgressUtil;
import com.privinex.coletto.utils.StrUtils;
import com.privinex.coletto.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ImageViewerActivity extends ThemeSettableActivity {
	/**
	 * Must be filled by the caller before this activity starts; onCreate closes the screen when it
	 * is null or empty, and the list is shared with other code and changed here when an edited
	 * image is inserted.
	 */
	public static List<String>  imagePaths = null;
	
	private ViewPager				viewPager;
	private FSPagerAdapter			pagerAdapter;
	/**
	 * Decoder settings passed to screenPictureUtil for the full-screen load in showCurrentImage.
	 */
	Thumbnail						thumbnail;
	/**
	 * Loads the current image at display size for filtering; its cache is turned off in onCreate.
	 */
	PictureUtil						screenPictureUtil;
	/**
	 * Loads the small square bitmaps used for filter sample tiles and also writes saved images.
	 */
	PictureUtil						samplePictureUtil;
	FilterUtil 						filterUtil;
	/**
	 * Holds the sample tiles of the page currently shown; tiles are moved in from a strip built by
	 * getFilter.
	 */
	ViewGroup 						filterContainer;
	private ImageView				previousButton;
	private ImageView				nextButton;
	protected Display				display;
	private Handler					handler;
	protected Rect					windowFrame;
	private int						sampleWidth;
	private int						sampleHeight;
	private TextView				headerText;
	/**
	 * Page to open first, read from the "extras_int" extra and reset to 0 when it falls outside
	 * the list.
	 */
	private int						startPosition	= 0;
	
	/**
	 * Captured once in onCreate from the adapter and used by showNewPage to decide when to hide
	 * the next arrow.
	 */
	private int pageCount;
	/**
	 * Index into filterUtil.getFilterList() for the filter on the current page; -1 means the
	 * unfiltered image and is restored on every page change.
	 */
	private int selectedFilterIndex = -1;
	
	private ImageDao imageDao;
	/**
	 * Filter strips built for pages that were not on screen when their build finished, keyed by
	 * page position; showNewPage keeps only the entries for the current page and its two
	 * neighbours.
	 */
	HashMap<Integer, ViewGroup> pageViewCache;
	ProgressUtil progressUtil  = new ProgressUtil(this);
	
	@Override protected int contentViewId() {
		return R.layout.activity_image_viewer;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // インテントからデータを取得
		Intent intent = getIntent();
		// With no extra the viewer opens on the first image.
		startPosition = intent.getIntExtra("extras_int", 0);
        
		// Returns before any other field is set up, so nothing below runs for an empty list.
		if (imagePaths == null || imagePaths.size() <= 0) {
			ToastUtil.show(this, getString(R.string.error_no_image_to_show));
			finish();
			return;
		}
		
        imageDao = new ImageDao(this.getApplicationContext());
        filterUtil = new FilterUtil(this);
        pageViewCache = new HashMap<Integer, ViewGroup>(4);
        
        Looper looper = Looper.getMainLooper();
        handler = new Handler(looper);
        display = ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        windowFrame = new Rect();
        // The visible frame's top edge is passed to Thumbnail below.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(windowFrame);
        pagerAdapter = new FSPagerAdapter(imagePaths, this, findViewById(R.id.deco_footer), findViewById(R.id.header), handler);
        thumbnail = new Thumbnail(Thumbnail.THUMB_DEC_TYPE.THUMB_FS_IMG, this.getApplicationContext(), display.getWidth(), display.getHeight(), windowFrame.top);
        screenPictureUtil = new PictureUtil(this, display.getWidth(), display.getHeight());
        screenPictureUtil.setCacheFlag(false);
        // The sample size is 100 dp converted to pixels; for example, a density of 2.0 gives 200
        // by 200 pixel samples.
        sampleWidth = (int)((float)100 * getResources().getDisplayMetrics().density);
        sampleHeight = sampleWidth;
        samplePictureUtil = new PictureUtil(this, sampleWidth, sampleHeight);
        headerText = (TextView) findViewById(R.id.image_viewer_header_text);
        viewPager = (ViewPager) findViewById(R.id.image_viewer_view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        pageCount = pagerAdapter.getCount(); 
        
		ImageView backButton = (ImageView) findViewById(R.id.image_viewer_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				onBackPressed();
			}
		});
		
		previousButton = (ImageView) findViewById(R.id.image_viewer_view_previous);
		previousButton.setImageResource(theme.prevArrowResId);
		// This uses the requested start position before the range check below; showNewPage later
		// sets the arrows again for the page actually shown.
		if (startPosition <= 0) {
		    previousButton.setVisibility(View.INVISIBLE);
		}
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				int i = viewPager.getCurrentItem() - 1;
				viewPager.setCurrentItem(i);
			}
		});
		
		nextButton = (ImageView) findViewById(R.id.image_viewer_view_next);
		nextButton.setImageResource(theme.nextArrowResId);
		if (pageCount == 1) {
		    nextButton.setVisibility(View.INVISIBLE);
		}
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				int i = viewPager.getCurrentItem() + 1;
				viewPager.setCurrentItem(i);
			}
		});
		filterContainer = (ViewGroup) findViewById(R.id.deco_filter_container);
		
		// 画像数が変動した場合の対応
		if (pageCount <= startPosition) {
		    startPosition = 0;
		}
		
		// 初ページ表示
		if (startPosition == 0) {
		    showNewPage(startPosition);
		}
		
		// 表示する画像を変更
		viewPager.setCurrentItem(startPosition);
		// No strips exist yet at this point, so this loop has no children to mark until a strip
		// arrives.
		updateFilterBtn();
		
		// deco button
		findViewById(R.id.deco_btn_area).setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				logFirUtil.accessFir("photo_deco_tap_decopic");
				// Starts the external decoration app if its package is installed; otherwise shows
				// a dialog whose result is handled under REQUEST_INFORM_DECOPIC.
				if (AppUtil.isApplicationInstalled(ImageViewerActivity.this, "com.privinex.decopic")) {
					startDecopic();
				} else {
					logFirUtil.accessFir("photo_deco_show_decopic_market_confirm");
					// デコピックストア表示
					Intent intent = IntentCreater.getInformImageDialogIntent(ImageViewerActivity.this, null, getString(R.string.fs_image_deco_dialog_message), getString(R.string.review_recommend_later), getString(R.string.try_use), null, R.drawable.banner_decopic, false);
					intent.putExtra("intent_extra_key_inform_dialog_show_red_button", true);
					intent.putExtra("intent_extra_image_key_inform_dialog_image_resize", true);
					startActivityForResult(intent, REQUEST_INFORM_DECOPIC);
				}
				
			}
		});
		
		findViewById(R.id.deco_btn_save).setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				saveImage(new ListenerUtil.OnGetStrListener() {
					@Override
					public void onFinish(String str) {
						// An empty result path means the save failed; the current page is rebuilt,
						// which also clears the chosen filter.
						if (StrUtils.isEmpty(str)) {
							Intent intent = IntentCreater.getInformDialogIntent(ImageViewerActivity.this, null, getString(R.string.error_out_of_memory_filter), getString(R.string.ok), false);
							startActivity(intent);
							showNewPage(viewPager.getCurrentItem());
							pagerAdapter.notifyDataSetChanged();
						} else {
                            // A non-negative date asks the image list to reload from that time;
                            // otherwise the whole list is reloaded.
                            long time = MediaManager.getSingleImageDateCal(ImageViewerActivity.this.getApplicationContext(), str);
                            if (time >= 0) {
                                ImageListActivity.setReload(time);
                            } else {
                                ImageListActivity.setReload();
                            }
							ImageViewerActivity.this.finish();
						}
					}
				});

			}
		});
		
		findViewById(R.id.img_status_favorite).setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				// Returns true only when the image has just been marked, so unmarking never shows
				// the dialog.
				boolean doShowDialog = updateFavoriteImageInfo(v);
				if (doShowDialog == true) {
					PrefUtil prefUtil = new PrefUtil(getApplicationContext());
					// The dialog is suppressed once onActivityResult has stored this flag for
					// result code 2.
					boolean neverShowDialog = prefUtil.load("never_show_dialog_favorite_image", false);
					if (neverShowDialog == false) {
						// 表示
						Intent intent = IntentCreater.getInformDialogIntent(ImageViewerActivity.this, getString(R.string.favorite_dialog_title), getString(R.string.favorite_dialog_message), getString(R.string.close), getString(R.string.never_show_again), false);
						startActivityForResult(intent, REQUEST_INFORM_FAVORITE);
					}
				}
			}
		});
		
		findViewById(R.id.img_status_select).setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				// Returns true only when the image was just added to the selection, so removing it
				// shows no dialog.
				boolean doShowDialog = updateSelectImageInfo(v);
				if (doShowDialog == true) {
					PrefUtil prefUtil = new PrefUtil(getApplicationContext());
					boolean neverShowDialog = prefUtil.load("never_show_dialog_select_image", false);
					if (neverShowDialog == false) {
						// 表示
						Intent intent = IntentCreater.getInformDialogIntent(ImageViewerActivity.this, getString(R.string.select_image_dialog_title), getString(R.string.select_image_dialog_message), getString(R.string.close), getString(R.string.never_show_again), false);
						startActivityForResult(intent, REQUEST_INFORM_SELECT_IMAGE);
					}
				}
			}
		});
		
		setHeaderText(viewPager.getCurrentItem());
        applyTheme();
		logFirUtil.accessFir("photo_deco_show");
	}
	
	private void setHeaderText(int position) {
        // Positions are zero-based, so the third of seven images shows "3/7".
        headerText.setText((position + 1) + "/" + pagerAdapter.getCount());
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
		// Runs on every resume so theme changes made elsewhere are picked up.
		applyTheme();
		super.onResume();
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    
	
	@Override
	protected void applyTheme() {
		
        // ヘッダー
        final ViewGroup header = (ViewGroup) findViewById(R.id.image_viewer_header);
        header.setBackgroundResource(theme.headerBgResId);
        // ヘッダーアイコン
        ImageView title = (ImageView) findViewById(R.id.image_viewer_title);
        title.setImageResource(theme.titleImageResId);
        // バックグラウンド
        final ViewGroup main = (ViewGroup) findViewById(R.id.image_viewer_main);
        LayoutUtil.setBackgroundResource(main, theme.mainBgResId);
        ImageView back = (ImageView) findViewById(R.id.image_viewer_back);
        back.setImageResource(theme.backButtonResId);
        
        // deco button
        if (Build.VERSION.SDK_INT < 14) {
        	findViewById(R.id.deco_btn_area).setVisibility(View.GONE);
        } else {
            ImageView decoIcon = (ImageView) findViewById(R.id.deco_btn_icon);
            decoIcon.setImageResource(theme.decoIconResId);
            
            findViewById(R.id.deco_btn_area).setVisibility(View.VISIBLE);
            findViewById(R.id.deco_btn_area).setBackgroundResource(theme.decoAreaBgResId);
        }
        ImageView decoSaveIcon = (ImageView) findViewById(R.id.deco_btn_save_bg);
        decoSaveIcon.setImageResource(theme.decoSaveBgResId);
        TextView decoText = (TextView) findViewById(R.id.deco_btn_text);
        decoText.setTextColor(theme.decoTextColor);
        
        // フィルター表示エリア
        final View filerArea = findViewById(R.id.deco_scroll_area);
        filerArea.setBackgroundColor(theme.filterAreaBgColor);
        
        // フッター
        View footer = findViewById(R.id.deco_btn_footer);
        footer.setBackgroundColor(getResources().getColor(theme.footerColorResId));
        
        // Refreshes the arrow colour on the chosen tile from the current theme.
        updateFilterBtn();
        
        // デコピック取り消し
        findViewById(R.id.deco_btn_area).setVisibility(View.GONE);
        
	}
	
	private ViewPager.OnPageChangeListener	pageChangeListener	= new ViewPager.OnPageChangeListener() {
		
		@Override public void onPageScrollStateChanged(int arg0) { }
		
		@Override public void onPageScrolled(int arg0, float arg1, int arg2) { }
		
		@Override public void onPageSelected(int position) {
			// Every page change, from a swipe or the arrow buttons, goes through showNewPage.
			showNewPage(position);
		}
	};
	
	private static final int REQUEST_DECOPIC_START = 500;
	private static final int REQUEST_INFORM_DECOPIC = 121;
	private static final int REQUEST_INFORM_FAVORITE = 100;
	private static final int REQUEST_INFORM_SELECT_IMAGE = 98;
	private static final int REQUEST_INFORM_OPTION = 97;
	private static final int REQUEST_INFORM_BACK_CONFIRM = 99;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_DECOPIC_START:
			if (resultCode == Activity.RESULT_OK) {
			    String imagePath;
			    try {
			        // A null data Intent throws here and is caught, which closes the viewer.
			        imagePath = data.getStringExtra("decoFilePath");
			    } catch (Exception e) {
			        e.printStackTrace();
    		        finish();
			        break;
			    }
			    if (StrUtils.isEmpty(imagePath)) {
			        finish();
			        break;
			    }
			    int currentIndex = viewPager.getCurrentItem();
			    // The returned image goes in at the current index, so it takes the current
			    // position and the image that was shown moves one place to the right.
			    imagePaths.add(currentIndex, imagePath);
	            // A new adapter is created over the changed list, and the current item is set
	            // again so the inserted image is shown.
	            pagerAdapter = new FSPagerAdapter(imagePaths, this, findViewById(R.id.deco_footer), findViewById(R.id.header), handler);
	            viewPager.setAdapter(pagerAdapter);
	            viewPager.setCurrentItem(currentIndex);
	            pagerAdapter.notifyDataSetChanged();
                // Asks the image list to reload from the start of the day on which the new image
                // is dated.
                ImageListActivity.setReload(DateUtil.getFirstOfDayMillisecond(DateUtil.getCalendar(MediaManager.getSingleImageDateCal(getApplicationContext(), imagePath))));
	            
	            logFirUtil.accessFir("photo_deco_decopic_filter_save");
			}
			break;
		case REQUEST_INFORM_DECOPIC:
			// Each dialog reports its choice as a result code; here code 3 opens the store page
			// for the external app.
			if (resultCode == 3){
				logFirUtil.accessFir("photo_deco_tap_decopic_market");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(Defines.getMarketUriStr("com.privinex.decopic", "coletto_image_view_filter")));
				startActivity(intent);
			}
			break;
		case REQUEST_INFORM_BACK_CONFIRM:
			if (resultCode == 1) {
			    finish();
			}
			break;
		case REQUEST_INFORM_SELECT_IMAGE:
			if (resultCode == 2) {
				// Result code 2 stores the flag that stops the select dialog from showing again.
				new PrefUtil(getApplicationContext()).save("never_show_dialog_select_image", true);
			}
			break;
		case REQUEST_INFORM_FAVORITE:
			if (resultCode == 2) {
				new PrefUtil(getApplicationContext()).save("never_show_dialog_favorite_image", true);
			}
			break;
		case REQUEST_INFORM_OPTION:
			if (resultCode == 1) {
				logFirUtil.accessFir("photo_deco_tap_decopic_market_update");
				// 更新する
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(Defines.getMarketUriStr("com.privinex.decopic", "coletto_image_view_filter")));
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
	
    private void startDecopic() {
        // If the installed app can be activated, it receives the current image path and that
        // image's date; otherwise an update dialog is shown and answered under
        // REQUEST_INFORM_OPTION.
        if (AppUtil.isDecopicActivatable(this)) {
            logFirUtil.accessFir("photo_deco_tap_decopic_activate");
            int currentIndex = viewPager.getCurrentItem();
            String str = imagePaths.get(currentIndex);
            Intent intent = IntentCreater.getDecopicIntent(ImageViewerActivity.this, str, MediaManager.getSingleImageDateCal(this.getApplicationContext(), str));
            startActivityForResult(intent, REQUEST_DECOPIC_START);
        } else {
            Intent intent = IntentCreater.getInformDialogIntent(this, null, getString(R.string.error_deco_activate_version_too_old), getString(R.string.update), getString(R.string.close), false);
            intent.putExtra("intent_extra_key_inform_dialog_show_red_button", true);
            startActivityForResult(intent, REQUEST_INFORM_OPTION);
            logFirUtil.accessFir("photo_deco_tap_decopic_activate_fail_old_version");
        }
    }
    
	@SuppressLint("NewApi")
	private void saveImage(ListenerUtil.OnGetStrListener onResultListener) {
		
		ImageView imageView = pagerAdapter.getPrimaryItem();
		Bitmap bitmap = null;
		try {
			// A missing page view or drawable throws NullPointerException, which is caught and
			// leaves bitmap null so the error branch runs.
			bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			Intent intent = IntentCreater.getInformDialogIntent(this, null, getString(R.string.error_filter), getString(R.string.ok), false);
			startActivity(intent);
			showNewPage(viewPager.getCurrentItem());
			pagerAdapter.notifyDataSetChanged();
		} else {
	        Calendar calendar = DateUtil.getCalendar(MediaManager.getSingleImageDateCal(getApplicationContext(), imagePaths.get(viewPager.getCurrentItem())));
	        // The timestamp is the source image's date plus 1 ms, which places the saved copy one
	        // millisecond after the original.
	        samplePictureUtil.saveBitmap(this, bitmap, calendar.getTimeInMillis() + 1, onResultListener);
	        
	        try {
				// With no filter chosen the index is -1 and get throws, so the event is logged
				// without a filter name.
				logFirUtil.accessFir("photo_deco_tap_filter_save", filterUtil.getFilterList().get(selectedFilterIndex).getDisplayName());
			} catch (Exception e) {
				e.printStackTrace();
				logFirUtil.accessFir("photo_deco_tap_filter_save");
			}
        }
	}
	
	private void updateFilterBtn() {
		int size = filterContainer.getChildCount();
		for (int i = 0; i < size; i++) {
			View v =  filterContainer.getChildAt(i);
			// Every child is a sample tile tagged by getFilter with an index from -1 to 4; only
			// the tile matching selectedFilterIndex shows its arrow, tinted with the theme colour.
			if (selectedFilterIndex == (Integer)v.getTag()) {
				v.findViewById(R.id.deco_sample_select_arrow).setVisibility(View.VISIBLE);
				((ImageView)v.findViewById(R.id.deco_sample_select_arrow)).setColorFilter(theme.selectArrowColor);
			} else {
				v.findViewById(R.id.deco_sample_select_arrow).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void setFilter(ImageView targetImageView, final Bitmap sample) {
		// A negative index shows the bitmap as loaded, with no filter.
		if (selectedFilterIndex < 0) {
			targetImageView.setImageBitmap(sample);
			targetImageView.invalidate();
		} else {
			setFilter(filterUtil.getFilterList().get(selectedFilterIndex), targetImageView, sample);
		}
	}
	
	@SuppressLint("NewApi")
	private void setFilter(FilterInfoBean filterInfo, ImageView targetImageView, final Bitmap sample) {
		// Exceptions from the filter are printed and swallowed, so the view keeps whatever it
		// showed before.
		try {
			// nullだった場合、defaultにする
			if (filterInfo == null) {
				targetImageView.setImageBitmap(sample);
			} else {
			    filterUtil.setFilter(filterInfo, targetImageView, sample);
			}
			targetImageView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    private void initSelectImage(View imageView) {
    	// Marks the select button by whether the current page's path is in ImageListActivity's
    	// shared selection.
    	boolean contains = ImageListActivity.selectedImagePaths.contains(imagePaths.get(viewPager.getCurrentItem()));
    	if (contains == false) {
    		imageView.setBackgroundResource(R.drawable.deco_button_check_default);
    	} else {
    		imageView.setBackgroundResource(R.drawable.deco_button_check_touch);
    	}
    }
	
    private boolean updateSelectImageInfo(View v) {
    	// A reload from the start of the image's day is requested on both branches, before the
    	// toggle.
    	long time = MediaManager.getSingleImageDateCal(getApplicationContext(), imagePaths.get(viewPager.getCurrentItem()));
    	Calendar calendar = DateUtil.getCalendar(time);
        ImageListActivity.setReload(DateUtil.getFirstOfDayMillisecond(calendar));
    	boolean willShowDialog = false;
    	boolean contains = ImageListActivity.selectedImagePaths.contains(imagePaths.get(viewPager.getCurrentItem()));
    	if (contains == false) {
    		ImageListActivity.selectedImagePaths.add(imagePaths.get(viewPager.getCurrentItem()));
    		v.setBackgroundResource(R.drawable.deco_button_check_touch);
    		willShowDialog = true;
    		logFirUtil.accessFir("photo_deco_tap_select", "on");
    	} else {
    		ImageListActivity.selectedImagePaths.remove(imagePaths.get(viewPager.getCurrentItem()));
    		v.setBackgroundResource(R.drawable.deco_button_check_default);
    		logFirUtil.accessFir("photo_deco_tap_select", "off");
    	}
    	return willShowDialog;
    }
    
    /**
     * The database stores one favorite path per date, so this page is marked only when the
     * favorite for its date is exactly this path.
     */
    private void initFavoriteImage(View imageView) {
    	String imagePath = imagePaths.get(viewPager.getCurrentItem());
    	long time = MediaManager.getSingleImageDateCal(getApplicationContext(), imagePath);
    	Calendar cal = DateUtil.getCalendar(time);
    	String str = imageDao.getFavoriteImagePath(cal);
    	if ((str == null) || !str.equals(imagePath)) {
    		imageView.setBackgroundResource(R.drawable.deco_button_favorite_default);
    	} else {
    		imageView.setBackgroundResource(R.drawable.deco_button_favorite_touch);
    	}
    }
    
    private boolean updateFavoriteImageInfo(View v) {
    	boolean doShowMessage = false;
    	String imagePath = imagePaths.get(viewPager.getCurrentItem());
    	// Checks by path, but saves and deletes below go by the image's date.
    	boolean isFavoriteImage = imageDao.isFavoriteImageSaved(imagePaths.get(viewPager.getCurrentItem()));
    	if (isFavoriteImage == false) {
    		// 保存
    		long time = MediaManager.getSingleImageDateCal(getApplicationContext(), imagePath);
    		Calendar cal = DateUtil.getCalendar(time);
    		imageDao.saveFavoriteImagePath(cal, imagePath);
    		v.setBackgroundResource(R.drawable.deco_button_favorite_touch);
    		doShowMessage = true;
    		ImageListActivity.setReload(DateUtil.getFirstOfDayMillisecond(DateUtil.getCalendar(time)));
    		logFirUtil.accessFir("photo_deco_tap_favorite", "on");
    	} else {
    		// 削除
    		long time = MediaManager.getSingleImageDateCal(getApplicationContext(), imagePath);
    		Calendar cal = DateUtil.getCalendar(time);
    		// Deletes whatever favorite is stored for this image's date, which here is this image.
    		imageDao.deleteFavoriteImage(cal);
    		v.setBackgroundResource(R.drawable.deco_button_favorite_default);
    		ImageListActivity.setReload(DateUtil.getFirstOfDayMillisecond(DateUtil.getCalendar(time)));
    		logFirUtil.accessFir("photo_deco_tap_favorite", "off");
    	}
    	return doShowMessage;
    }
    
    @SuppressLint("NewApi")
	private void showCurrentImage() {
    	// The progress indicator stays up until the full-size load finishes and the filter is
    	// applied.
    	progressUtil.start(getString(R.string.progress_filter_add), null);
    	// Loads the current image at display size, keeping its aspect ratio, then applies the
    	// chosen filter, or none for -1, to the view of the page on screen.
    	screenPictureUtil.getPictureByThread(imagePaths.get(viewPager.getCurrentItem()), new ListenerUtil.OnGetBitmapListener() {
    		public void onFinish(Bitmap bitmap) {
    			ImageView imageView = pagerAdapter.getPrimaryItem();
    			setFilter(imageView, bitmap);
    			progressUtil.close();
    		};
    	}, thumbnail, Thumbnail.THUMB_SHAPE_TYPE.THUMB_SHAPE_ORIGINAL_RATIO);
    	
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	boolean consumed = true;
    	switch (keyCode) {
        // Back goes through onBackPressed so the confirmation for a filtered image also covers the
        // hardware key; other keys report not consumed.
        case KeyEvent.KEYCODE_BACK:
            onBackPressed();
    		break;
        default:
        	consumed = false;
        	break;
    	}
    	return consumed;
	}
    
    @Override
    public void onBackPressed() {
        // With a filter applied a confirmation dialog is shown, and result code 1 under
        // REQUEST_INFORM_BACK_CONFIRM closes the viewer; with no filter it closes at once.
        if (selectedFilterIndex >= 0) {
            Intent intent = IntentCreater.getInformDialogIntent(this, null, getString(R.string.diary_back_confirm), getString(R.string.button_yes), getString(R.string.button_cancel), false);
            startActivityForResult(intent, REQUEST_INFORM_BACK_CONFIRM);
        } else {
            finish();
        }
    }
    
	private void showNewPage(final int position) {
		// A new page always starts unfiltered.
		selectedFilterIndex = -1;
		if (position == 0) {
			if (previousButton != null) {
			    previousButton.setVisibility(View.INVISIBLE);
			}
		} else {
		    if (previousButton != null) {
		        previousButton.setVisibility(View.VISIBLE);
		    }
		}
		// For example, with 4 pages position 3 hides the next arrow and position 0 hides the
		// previous arrow.
		if (position == pageCount - 1) {
			if (nextButton != null) {
			    nextButton.setVisibility(View.INVISIBLE);
			}
		} else {
		    if (nextButton != null) {
		        nextButton.setVisibility(View.VISIBLE);
		    }
		}
		setHeaderText(position);
		
		// With no cached strip one is built in the background. If the user has moved to another
		// page when it arrives, the strip is cached instead of shown.
		final ViewGroup cache = pageViewCache.get(position);
		if (cache == null) {
			getFilter(ImageViewerActivity.imagePaths.get(position), new ListenerUtil.OnGetViewListener() {
				public void onFinish(View v) {
					// By the time this runs the user may have swiped away, so the current item is
					// checked again.
					if (viewPager.getCurrentItem() != position) {
						pageViewCache.put(position, (ViewGroup)v);
					} else {
						filterContainer.removeAllViews();
						int itemCount = ((ViewGroup)v).getChildCount();
						ArrayList<View> list = new ArrayList<View>();
						for (int i=0; i < itemCount; i++) {
							list.add(((ViewGroup)v).getChildAt(i));
						}
						((ViewGroup)v).removeAllViews();
						for (int i=0; i < list.size(); i++) {
							filterContainer.addView(list.get(i));
						}
						updateFilterBtn();
						findViewById(R.id.deco_footer).invalidate();
					}
				}
			});
		} else {
			// A cached strip is used only when this position is still current; its entry is
			// removed because its tiles move into filterContainer and leave the cached group
			// empty.
			if (viewPager.getCurrentItem() == position) {
				pageViewCache.remove(position);
				filterContainer.removeAllViews();
				int itemCount = cache.getChildCount();
				ArrayList<View> list = new ArrayList<View>();
				for (int i=0; i < itemCount; i++) {
					list.add(cache.getChildAt(i));
				}
				cache.removeAllViews();
				for (int i=0; i < list.size(); i++) {
					filterContainer.addView(list.get(i));
				}
				updateFilterBtn();
				findViewById(R.id.deco_footer).invalidate();
			}
		}
        // The select and favorite buttons are refreshed for every page, whether or not its strip
        // is ready.
        initSelectImage(findViewById(R.id.img_status_select));
        initFavoriteImage(findViewById(R.id.img_status_favorite));
		
		// Strips of pages that are no longer next to the current one are dropped from the cache.
		Iterator<Integer> cacheIterator = pageViewCache.keySet().iterator();
		while (cacheIterator.hasNext()) {
			// For example, at position 4 with cached keys 2, 3 and 5, key 2 is removed and keys 3
			// and 5 are kept.
			if (Math.abs(cacheIterator.next() - position) > 1) cacheIterator.remove();
		}
		
		// 前後の画像をキャッシュに乗せる
		for (int i=-1; i <= 1; i++) {
			if (i == 0) continue;
			if (i < 0) {
				if (position + i < 0) continue;
			} else {
				if (position + i >= ImageViewerActivity.imagePaths.size()) continue;
			}
			if (pageViewCache.containsKey(position + i)) continue;
			final int cachePosiiton = position + i;
			getFilter(ImageViewerActivity.imagePaths.get(position + i), new ListenerUtil.OnGetViewListener() { 
				@Override public void onFinish(View v) {
					// The entry is removed and replaced so a strip that finished late overwrites
					// any earlier one for the same position.
					pageViewCache.remove(cachePosiiton);
					pageViewCache.put(cachePosiiton, (ViewGroup)v);
				}
			});
		}
	}
	
	private void getFilter(String selectedPath, final ListenerUtil.OnGetViewListener onResultViewListener) {
		// Loads a small sample of the image and, when it arrives, builds a horizontal strip of
		// tiles, one unfiltered and one for each of the first five filters.
		samplePictureUtil.getPictureByThread(selectedPath, new ListenerUtil.OnGetBitmapListener() {
			public void onFinish(Bitmap bitmap) {
				LinearLayout linearLayout = new LinearLayout(ImageViewerActivity.this);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				// index -1 is the unfiltered "default" sample
				for (int i=-1; i < 5; i++) {
					try {
						RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.deco_sample, null);
						// When the sample failed to load, each tile shows the error image but
						// still carries its filter name and is still tapped and tagged the same
						// way.
						if (bitmap == null) {
							view.findViewById(R.id.deco_image_sample).setVisibility(View.GONE);
							view.findViewById(R.id.deco_image_error).setVisibility(View.VISIBLE);
							if (i >= 0) {
								// An index past the end of the filter list throws, and the catch
								// below drops only that tile from the strip.
								FilterInfoBean info = filterUtil.getFilterList().get(i);
								((TextView)view.findViewById(R.id.deco_sample_filter_name)).setText(info.getDisplayName());
							} else {
								((TextView)view.findViewById(R.id.deco_sample_filter_name)).setText("default");
							}
						} else {
							view.findViewById(R.id.deco_image_sample).setVisibility(View.VISIBLE);
							view.findViewById(R.id.deco_image_error).setVisibility(View.GONE);
							if (i >= 0) {
								FilterInfoBean info = filterUtil.getFilterList().get(i);
								setFilter(info, (ImageView)view.findViewById(R.id.deco_image_sample), bitmap);
								((TextView)view.findViewById(R.id.deco_sample_filter_name)).setText(info.getDisplayName());
							} else  {
								((ImageView)view.findViewById(R.id.deco_image_sample)).setImageBitmap(bitmap);
								((TextView)view.findViewById(R.id.deco_sample_filter_name)).setText("default");
							}
						}
						((TextView)view.findViewById(R.id.deco_sample_filter_name)).setTextColor(theme.decoTextColor);
						// The tag is the filter index later read by updateFilterBtn and by the tap
						// handler.
						view.setTag(i);
						view.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								// A tap always acts on the page currently shown, which is the only
								// page whose strip sits in filterContainer.
								selectedFilterIndex = (Integer) v.getTag();
								updateFilterBtn();
								showCurrentImage();
							}
						});
						linearLayout.addView(view);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The strip is handed back even if some or all tiles failed and were left out.
				onResultViewListener.onFinish(linearLayout);
			};
		});
	}
	
    @Override
    protected String getYSSensBeaconerSpaceID() {
        return "YOUR_YSSENS_SPACE_ID";
    }
}
