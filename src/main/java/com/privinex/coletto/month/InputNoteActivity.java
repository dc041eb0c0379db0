/*
 * An activity that edits a single app-wide memo. onCreate loads the memo from NoteDao into the
 * EditText. The header back button saves it, while the hardware back key closes without saving.
 * Both exits go through finishWithResult, which starts the four widget services before setting the
 * result and finishing. Analytics events record whether today is the stored first-activation date,
 * whether the memo already had text, and, once per instance, a launch from the 4x4 or 4x2 widget.
 */
package com.privinex.coletto.month;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.db.NoteDao;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.EditTextUtil;
import com.privinex.coletto.widget.CalendarWidget4x1Service;
import com.privinex.coletto.widget.CalendarWidget4x2Service;
import com.privinex.coletto.widget.CalendarWidget4x4Service;
import com.privinex.coletto.widget.CalendarWidget4x4ServiceLight;

import java.util.Calendar;

/**
 * Memoの入力と保存を行うためのActivity
 * 
 *
 */
public class InputNoteActivity extends ThemeSettableActivity {

	private NoteDao noteDao;
	private EditText memoEdit;

	/** ここ表示されたことを報告済みかのフラグ */
	private boolean widgetEventReported = false;
	
	/** メモに入力済みの文字数。Flurry計測用。 */
	int initialMemoLength = 0;
	
	@Override
	protected int contentViewId() {
		return R.layout.activity_input_note;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This keeps the soft keyboard shown when the window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


		//NoteDaoの初期化
		noteDao = new NoteDao(this);
		//メモ入力部
		memoEdit = (EditText) findViewById(R.id.input_memo_form);
		
		//メモのエディットテキスト
		memoEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logFirUtil.accessFir("note_tap_text");
			}
		});
		
		EditTextUtil.allowEmoji(memoEdit);

		//メモの初期表示
		String memoBody = noteDao.getGlobalMemoBody();
		memoEdit.setText(memoBody);
		// A null memo leaves initialMemoLength at 0, which saveNote then counts as a new save
		// rather than an edit.
		if (memoBody != null) {
			initialMemoLength = memoBody.length();
		}
		
		//戻るボタン
		ImageView image = (ImageView) findViewById(R.id.header_back_btn);
		image.setOnClickListener(backClickListener);
		
		applyTheme();

		// The stored value is in seconds, so multiplying by 1000 gives milliseconds. With the
		// default of 0 this is the epoch, which never falls on today, so the non-first-day event
		// is sent.
		long initialDate = settings.load("initial_activate_date_unix", (long)0) *1000;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(initialDate);
		if (DateUtil.isSameDate(calendar, Calendar.getInstance())) {
			FlurryWrap.onEvent("String EVENT_FIRST_DAY_MEMO");
		} else {
			FlurryWrap.onEvent("String EVENT_MEMO");
		}
		
		logFirUtil.accessFir("note_show");
	}

	/**
	 * 戻るボタンを押された処理 <br/>
	 * ・データを保存<br/>
	 * ・アクティビティを閉じる<br/>
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Noteの保存
            
			logFirUtil.accessFir("note_tap_back");
			
			saveNote();
		}
	};

	private void saveNote() {

		//Flurry計測。初回利用日かどうかで分けて記録する。
		long initialDate = settings.load("initial_activate_date_unix", (long)0) *1000;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(initialDate);
		// Whether this counts as an edit or a save depends on the memo length at load time, not on
		// what was typed.
		if (initialMemoLength > 0) {
			if (DateUtil.isSameDate(calendar, Calendar.getInstance())) {
				FlurryWrap.onEvent("EVENT_FIRST_DAY_MEMO_EDIT");
			} else {
				FlurryWrap.onEvent("EVENT_MEMO_EDIT");
			}
		} else {
			if (DateUtil.isSameDate(calendar, Calendar.getInstance())) {
				FlurryWrap.onEvent("EVENT_FIRST_DAY_MEMO_SAVE");
			} else {
				FlurryWrap.onEvent("EVENT_MEMO_SAVE");
			}
		}

		//Noteの保存
		noteDao.saveGlobalMemo(memoEdit.getText().toString());
		// The memo is written before finishing, so RESULT_OK is set only after a save.
		finishWithResult(Activity.RESULT_OK);
	}

	/**
	 * 閉じる
	 * @param result 正常に終了したかどうか
	 */
	private void finishWithResult(int result) {
		// ウィジェットの更新
		{
			Intent intent = new Intent(this, CalendarWidget4x4ServiceLight.class);
			startService(intent);
		}
		{
			// 4x4ウィジェットの更新
			Intent intent = new Intent(this, CalendarWidget4x4Service.class);
			// Only the 4x4 service receives the action_reset action; the other three are started
			// with a plain intent.
			intent.setAction("action_reset");
			startService(intent);
		}
		{
			Intent intent = new Intent(this, CalendarWidget4x2Service.class);
			startService(intent);
		}
		{
			Intent intent = new Intent(this, CalendarWidget4x1Service.class);
			startService(intent);
		}
		setResult(result);
		finish();
	}

	/**
	 * バックキーを押された時の処理 <br/>
	 * ・保存せずにアクティビティを閉じる<br/>
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key finishes with RESULT_CANCELED and skips saveNote, so any edits are
			// dropped. Other keys return false and are not consumed here.
			finishWithResult(Activity.RESULT_CANCELED);
			result = true;
		}
		return result;
	}

	/**
	 * テーマを変更する. 
	 */
	@Override
	protected void applyTheme(){
		ImageView image = (ImageView) findViewById(R.id.header_back_btn);
		image.setImageResource(theme.backButtonImageResId);
		image.setVisibility(View.VISIBLE);
		
		ImageView titleImage = (ImageView) findViewById(R.id.header_title_image);
		titleImage.setImageResource(theme.titleImageResId);
	}
	

	/**
	 * ウィジェットから起動された場合に一度だけFlurryへ報告する
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The flag is set even when the activity was not launched from a widget, so later resumes
		// never report. An activateSource other than 1 or 2 reports nothing.
		if (!widgetEventReported) {
			if (isActivateFromWidget()) {
				if (activateSource == 1) {
					//4x4からの参照
					FlurryWrap.onEvent("EVENT_WIDGET_ACTION_4x4_NOTE");
				} else if (activateSource == 2) {
					//4x2からの参照
					FlurryWrap.onEvent("EVENT_WIDGET_ACTION_4x2_NOTE");
				}
			}
			widgetEventReported = true;
		}
	}
	
	@Override
	protected String getYSSensBeaconerSpaceID() {
		return "YOUR_YSSENS_SPACE_ID";
	}
}
