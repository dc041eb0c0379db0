/*
 * Edits one day's diary. onCreate loads the stored text and photo paths through DiaryDao, merges
 * in any photos passed in, and fills the editor and a row of thumbnails. The stored state is kept
 * as a snapshot. The working imagePaths list is the one the photo picker, showImages, save and the
 * back check all use. Saving rewrites the day's row and its photo rows; clearing everything
 * deletes them. The confirmation dialogs and the picker report back through onActivityResult, told
 * apart by the three request codes.
 */
package com.privinex.coletto.list;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.coletto.R;
import com.privinex.coletto.db.DiaryDao;
import com.privinex.coletto.images.ImageListActivity;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.EditTextUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.LayoutUtil;
import com.privinex.coletto.utils.ListenerUtil.OnGetBitmapListener;
import com.privinex.coletto.utils.PictureUtil;
import com.privinex.coletto.utils.StrUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 日記入力画面. The diary of one day: its text and the photos picked in ImageListActivity (source 7).
 * Extras: extras_diary_date_millis_key (the day, now when absent), intent_extra_activate_source,
 * intent_extra_request_diary (1 when the daily diary request opened it) and the String[] image_path_list
 * (photos to add). Result 1 with the long key_diary_id when saved, 2 when deleted, none when left unsaved.
 */
public class InputDiaryActivity extends ThemeSettableActivity {

	/**
	 * Request codes are matched only in this activity's onActivityResult, so each confirm dialog
	 * and the picker needs a distinct value.
	 */
	private static final int REQUEST_IMAGE_LIST = 1;
	private static final int REQUEST_BACK_CONFIRM = 2;
	private static final int REQUEST_DELETE_CONFIRM = 3;

	private DiaryDao diaryDao4;
	/**
	 * These are the DiaryDao key of the day. month is 1-based (Calendar.MONTH + 1), so March is 3.
	 */
	private int year, month, day;
	private long dateMillis;
	private EditText diaryEdit;
	/**
	 * The stored state when the screen opened, or empty text and no photos when the day has no
	 * diary. onBackPressed compares against it to find unsaved edits.
	 */
	private String savedText = "";
	private List<String> savedImagePaths = new ArrayList<String>();
	/**
	 * The working photo list is a copy, so edits never alter savedImagePaths.
	 */
	private ArrayList<String> imagePaths;
	private ViewGroup imageContainer;
	private PictureUtil pictureUtil;
	private int imageSize;

	@Override
	protected int contentViewId() {
		return R.layout.activity_input_diary;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, the diary is today's, taken from the current time.
		dateMillis = getIntent().getLongExtra("extras_diary_date_millis_key", System.currentTimeMillis());
		Calendar date = DateUtil.getCalendar(dateMillis);
		year = date.get(Calendar.YEAR);
		month = date.get(Calendar.MONTH) + 1;
		day = date.get(Calendar.DAY_OF_MONTH);

		diaryDao4 = new DiaryDao(getApplicationContext());
		DiaryData diary = diaryDao4.getDiary(year, month, day);
		if (diary != null) {
			savedText = diary.getDiaryContent();
			savedImagePaths = diaryDao4.getAllDiaryImagePath(diary.getDiaryId());
		}
		// Passed-in paths are appended after the saved ones, skipping any already there. Saved [a,
		// b] plus [b, c] gives [a, b, c], which already differs from the snapshot, so leaving asks
		// for confirmation.
		imagePaths = new ArrayList<String>(savedImagePaths);
		String[] added = getIntent().getStringArrayExtra("image_path_list");
		if (added != null) {
			for (String path : added) {
				if (!imagePaths.contains(path)) {
					imagePaths.add(path);
				}
			}
		}

		((TextView) findViewById(R.id.diary_input_title)).setText(DateUtil.createYMDEStr(date));
		diaryEdit = (EditText) findViewById(R.id.diary_input_text);
		diaryEdit.setText(savedText);
		EditTextUtil.allowEmoji(diaryEdit);
		EditTextUtil.setDiaryFont(this, diaryEdit);
		EditTextUtil.setCursorEnd(diaryEdit);

		findViewById(R.id.diary_input_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.diary_input_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		View deleteButton = findViewById(R.id.diary_input_delete);
		// Delete is offered only when a diary is already stored for the day.
		deleteButton.setVisibility(diary == null ? View.GONE : View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(IntentCreater.getInformDialogIntent(InputDiaryActivity.this, null,
						getString(R.string.diary_delete_confirm), getString(R.string.button_yes),
						getString(R.string.button_cancel), false), REQUEST_DELETE_CONFIRM);
			}
		});
		findViewById(R.id.diary_input_add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the picker starts with the diary's photos selected and returns the whole selection
				ImageListActivity.selectedImagePaths = new ArrayList<String>(imagePaths);
				startActivityForResult(IntentCreater.getImageListIntent(InputDiaryActivity.this, dateMillis, 7),
						REQUEST_IMAGE_LIST);
			}
		});

		imageContainer = (ViewGroup) findViewById(R.id.diary_input_image_container);
		// Thumbnails are 72 dp converted to pixels, e.g. 144 px at density 2.0, and PictureUtil
		// loads bitmaps at the same size.
		imageSize = (int) (72 * getResources().getDisplayMetrics().density);
		pictureUtil = new PictureUtil(this, imageSize, imageSize);
		showImages();
		applyTheme();
		// Logs the opening as "request" when the intent_extra_request_diary extra is 1, and
		// otherwise as activateSource in text form.
		logFirUtil.accessFir("diary_input_show", 1 == getIntent().getIntExtra("intent_extra_request_diary", 0)
				? "request" : String.valueOf(activateSource));
	}

	@Override
	protected void applyTheme() {
		findViewById(R.id.diary_input_header).setBackgroundResource(theme.headerBackgroundResId);
		((ImageView) findViewById(R.id.diary_input_back)).setImageResource(theme.backButtonImageResId);
		LayoutUtil.setBackgroundResource(findViewById(R.id.diary_input_main), theme.backgroundResId);
	}

	private void showImages() {
		// The row is rebuilt from imagePaths on every call, so a new selection replaces the old
		// thumbnails rather than adding to them.
		imageContainer.removeAllViews();
		for (String path : imagePaths) {
			final ImageView image = new ImageView(this);
			image.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setPadding(4, 4, 4, 4);
			// The view is placed first and filled when its bitmap arrives; a failed load shows the
			// error image instead.
			imageContainer.addView(image);
			pictureUtil.getPictureByThread(path, new OnGetBitmapListener() {
				@Override
				public void onFinish(Bitmap bitmap) {
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					} else {
						image.setImageResource(R.drawable.list_photo_img_error);
					}
				}
			});
		}
	}

	private void save() {
		String text = diaryEdit.getText().toString();
		// Saving with no text, as StrUtils.isEmpty judges it, and no photos deletes the day
		// instead of storing an empty diary.
		if (StrUtils.isEmpty(text) && imagePaths.isEmpty()) {
			delete();
			return;
		}
		// Photos under the current id are removed before the row is replaced, because that id is
		// no longer found afterwards and its photo rows would otherwise stay behind.
		diaryDao4.removeAllDiaryImage(diaryDao4.getDiaryId(year, month, day));
		diaryDao4.saveDailyDiary(year, month, day, text);
		// saveDailyDiary replaces the row, which gives it a new _id: the photos go under that one
		long diaryId = diaryDao4.getDiaryId(year, month, day);
		diaryDao4.saveAllDiaryImage(diaryId, imagePaths);
		// Result 1 hands the caller the id the day's row has after the save.
		setResult(1, new Intent().putExtra("key_diary_id", diaryId));
		finish();
	}

	private void delete() {
		diaryDao4.removeAllDiaryImage(diaryDao4.getDiaryId(year, month, day));
		diaryDao4.deleteDailyDiary(year, month, day);
		setResult(2);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Both the text and the photos must match the snapshot. List.equals also checks order, so
		// the same photos in another order count as a change.
		if (diaryEdit.getText().toString().equals(savedText) && imagePaths.equals(savedImagePaths)) {
			finish();
		} else {
			startActivityForResult(IntentCreater.getInformDialogIntent(this, null, getString(R.string.diary_back_confirm),
					getString(R.string.button_yes), getString(R.string.button_cancel), false), REQUEST_BACK_CONFIRM);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE_LIST && resultCode == 1 && data != null) {
			// Replaces the list outright, so photos deselected in the picker drop out. Nothing is
			// stored until save.
			imagePaths = new ArrayList<String>(Arrays.asList(data.getStringArrayExtra("image_path_list")));
			showImages();
		} else if (requestCode == REQUEST_BACK_CONFIRM && resultCode == 1) {
			finish();
		} else if (requestCode == REQUEST_DELETE_CONFIRM && resultCode == 1) {
			// A confirmed delete removes the photo rows and the diary row, the same path an empty
			// save takes.
			delete();
		}
	}
}
