/*
 * Opens the widget-setup image dialog when launched with next-activity code 0, and ends itself
 * once that dialog returns. onCreate reads the code, builds the dialog Intent through
 * IntentCreater and starts it for request 107; any other code, or a null Intent, finishes at once.
 * onActivityResult logs an event for each known result code. It opens the widget how-to screen for
 * codes 1 and 4, and for code 2 saves false under PrefUtil's first quit-dialog widget key. Every
 * path then finishes.
 */
package com.privinex.coletto;

import android.content.Intent;
import android.os.Bundle;

import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.IntentCreater;

/**
 * ウィジェット設置ダイアログを出すための透過的アクティビティ.
 */
public class TransparentActivity extends ThemeSettableActivity {
	/** 実行するアクティビティ */
	int nextActivity = -1;

	@Override
	protected int contentViewId() {
		return -1;
	}

	@Override
	protected void applyTheme() {
		// No need to apply theme.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		nextActivity = intent.getIntExtra("intent_extra_activate_next", -1);
		// A missing extra gives -1; the switch below then leaves intent null, which also leads to
		// finish.
		if (nextActivity < 0) {
			finish();
		}

		// Reused for the dialog Intent; null after the switch means nothing was started.
		intent = null;
		switch (nextActivity) {
		case 0:
			// 終了時のウィジェット設置提案ダイアログ
			intent = IntentCreater.getInformImageDialogIntent(
					this,
					getString(R.string.quit_dialog_widget_title),
					getString(R.string.never_show_again),
					getString(R.string.review_recommend_later),
					getString(R.string.try_use),
					R.drawable.tutorial_widget_custom_dialogue,
					false);
			if (intent != null) {
				startActivityForResult(intent, 107);
			}
			break;

		default:
			break;
		}

		// 正しい呼び出しができなかった場合は終了
		if (intent == null) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 107:
			// Codes 1 and 4 open the same how-to screen and differ only in the logged event.
			if (resultCode == 1) {
				// やってみる
				// カスタマイズ画面に遷移
				FlurryWrap.onEvent("EVENT_QUIT_DIALOG_WIDGET_OK");
				Intent i = IntentCreater.getWidgetHowToIntent(this,
						new int[] {
							4,
							5 },
						-1);
				if (i != null) {
					startActivity(i);
				}

			} else if (resultCode == 4) {
				// 画像タッチ
				// カスタマイズ画面に遷移
				FlurryWrap.onEvent("EVENT_QUIT_DIALOG_WIDGET_IMAGE_TOUCH");
				Intent i = IntentCreater.getWidgetHowToIntent(this,
						new int[] {
							4,
							5 },
						-1);
				if (i != null) {
					startActivity(i);
				}

			} else if (resultCode == 3) {
				FlurryWrap.onEvent("EVENT_QUIT_DIALOG_WIDGET_LATER");
				// あとで
			} else if (resultCode == 2) {
				FlurryWrap.onEvent("EVENT_QUIT_DIALOG_WIDGET_NEVER");
				new PrefUtil(this).save(PrefUtil.quitDialogWidgetKeys[0], false);
				// もう無視
			}
			break;

		default:

			break;
		}

		// 終了
		finish();
	}
}
