/*
 * Shows a configurable dialog whose text, images and buttons depend on an integer type extra from
 * the launching Intent. onCreate binds the views, reads the extras into fields, loads any images
 * requested for above or below the content, and then switches on the type to one of the set*
 * methods that fill the text and wire the buttons. The generic types 100 to 103 go through
 * setDefaultWithResult, which reports the pressed button to the caller through setResult: close 0,
 * right 1, left 2, center 3. The other types either end the same way through setButtonListener, or
 * open other screens, write a preference or start a mail before finishing. An extra can make
 * onKeyDown ignore the back key.
 */
package com.privinex.coletto;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cf.common.android.MailUtil;
import com.cf.common.android.ViewUtil;
import com.privinex.coletto.settings.PasswordSettingsActivity;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ToastUtil;
import com.privinex.coletto.view.DialogScrollView;
import com.privinex.coletto.widget.CalendarWidget4x4Service;

public class InformDialogActivity extends ThemeSettableActivity {
	View rootView;
	TextView titleText;
	TextView contentText;

	View closeButton;

	View buttonArea;

	View leftButton;
	TextView leftButtonText;
	ImageView leftButtonImage;

	View centerButton;
	TextView centerButtonText;
	ImageView centerButtonImage;

	View rightButton;
	TextView rightButtonText;
	ImageView rightButtonImage;

	String title;
	String message;
	/**
	 * Passed straight to TextView.setTextSize, so it is in scaled pixels. A value of 0 or less
	 * keeps the layout size, and 0 is also the default when the extra is missing. It is ignored
	 * when convertHtml is set.
	 */
	long messageSize;
	String positiveButtonText;
	String neutralButtonText;
	String negativeButtonText;
	ImageView aboveContentImage;
	ImageView belowContentImage;
	/**
	 * Drawable resource ids for the optional images above and below the content. A value of -1,
	 * the default for a missing extra, means no image.
	 */
	int aboveContentImageRid;
	int belowContentImageRid;

	protected boolean enabled = true;

	/**
	 * When true, the message is parsed as HTML, and LinkMovementMethod makes the links in it
	 * clickable.
	 */
	boolean convertHtml = false;

	boolean showCloseButton = true;
	boolean showRedButton = false;

	DialogScrollView contentScrollView = null;
	/**
	 * Read from an extra in onCreate; onKeyDown checks it to swallow the back key.
	 */
	boolean disableBackKey = false;

	@Override
	protected int contentViewId() {
		return R.layout.inform_dialog_activity;
	}

	@Override
	protected void onStart() {
		// Cleared before calling super, so the inherited onStart already runs with the flag false;
		// onStop does the same.
		analyticsEnabled = false;

		super.onStart();
	}

	@Override
	protected void onStop() {
		analyticsEnabled = false;

		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backupOnPause = false;
		defaultEnabled = false;

		titleText = (TextView) findViewById(R.id.inform_dialog_title);
		contentText = (TextView) findViewById(R.id.inform_dialog_content);
		closeButton = findViewById(R.id.inform_dialog_button_close);
		buttonArea = findViewById(R.id.inform_dialog_button_area);
		leftButton = findViewById(R.id.inform_dialog_button_l);
		leftButtonText = (TextView) findViewById(R.id.inform_dialog_button_l_text);
		leftButtonImage = (ImageView) findViewById(R.id.inform_dialog_button_l_image);

		centerButton = findViewById(R.id.inform_dialog_button_c);
		centerButtonText = (TextView) findViewById(R.id.inform_dialog_button_c_text);
		centerButtonImage = (ImageView) findViewById(R.id.inform_dialog_button_c_image);

		rightButton = findViewById(R.id.inform_dialog_button_r);
		rightButtonText = (TextView) findViewById(R.id.inform_dialog_button_r_text);
		rightButtonImage = (ImageView) findViewById(R.id.inform_dialog_button_r_image);

		contentScrollView = (DialogScrollView) findViewById(R.id.inform_dialog_content_area);
		contentScrollView.setMarginHeight(360);

		rootView = findViewById(R.id.inform_dialog_root);

		Intent intent = getIntent();

		// A missing type gives -1, which falls to the default branch and setDefault.
		int type = intent.getIntExtra("intent_extra_key_inform_dialog_type",
				-1);
		title = intent.getStringExtra("intent_extra_key_inform_dialog_title");
		message = intent
				.getStringExtra("intent_extra_key_inform_dialog_message");
		convertHtml = intent.getBooleanExtra(
				"intent_extra_key_inform_dialog_message_convert_html", false);
		messageSize = intent.getLongExtra(
				"intent_extra_key_inform_dialog_message_size", 0);
		positiveButtonText = intent
				.getStringExtra("intent_extra_key_inform_dialog_btn_positive");
		neutralButtonText = intent
				.getStringExtra("intent_extra_key_inform_dialog_btn_neutral");
		negativeButtonText = intent
				.getStringExtra("intent_extra_key_inform_dialog_btn_negative");

		showCloseButton = intent.getBooleanExtra(
				"intent_extra_key_inform_dialog_show_btn_close", true);
		showRedButton = intent.getBooleanExtra(
				"intent_extra_key_inform_dialog_show_red_button", false);

		aboveContentImage = (ImageView) findViewById(R.id.inform_dialog_image_above_content);
		belowContentImage = (ImageView) findViewById(R.id.inform_dialog_image_below_content);
		aboveContentImageRid = intent.getIntExtra(
				"intent_extra_key_inform_dialog_image_above_rid", -1);
		belowContentImageRid = intent.getIntExtra(
				"intent_extra_key_inform_dialog_image_below_rid", -1);
		// Both checks are needed, because -1 means no image was asked for and the layout view may
		// be absent. The view is made visible only after its bitmap is loaded.
		if (aboveContentImageRid != -1 && aboveContentImage != null) {
			ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(),
					aboveContentImage, aboveContentImageRid);
			aboveContentImage.setVisibility(View.VISIBLE);
		}
		if (belowContentImageRid != -1 && belowContentImage != null) {
			ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(),
					belowContentImage, belowContentImageRid);
			belowContentImage.setVisibility(View.VISIBLE);
		}

		// 右側ボタンが赤色だった場合はそれに合わせた画像に差し替える
		if (showRedButton) {
			rightButtonImage.setImageResource(R.drawable.push_button_open);
			rightButtonText.setTextColor(Color.WHITE);
		}

		// 戻るボタン無効フラグ
		disableBackKey = intent.getBooleanExtra(
				"intent_extra_key_inform_dialog_disable_back_key", false);

		// ヘッダ表示非表示切り替え
		if (title == null && type >= 100 && type <= 103) {
			// The header is hidden only for the generic types 100 to 103 with no title, and
			// margin_layout is shown in its place. For example, type 102 with no title loses the
			// header, while type 0 with no title keeps it and setDefault supplies a fallback
			// title.
			findViewById(R.id.inform_dialog_header).setVisibility(View.GONE);
			findViewById(R.id.margin_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.inform_dialog_header).setVisibility(View.VISIBLE);
			findViewById(R.id.margin_layout).setVisibility(View.GONE);
		}

		// Types 100 to 103 map to the button counts 3, 2, 1 and 0 in reverse order, so type 101
		// shows the left and right buttons. Type 200 logs an event before showing the diary
		// tutorial. Any other value, including -1, uses setDefault.
		switch (type) {
		case 1:
			setRequestWidget4x4();
			break;
		case 2:
			setPasswordSave();
			break;
		case 3:
			setUpdatePassword();
			break;
		case 4:
			setUpdateWeather();
			break;
		case 5:
			setInitActivateWeather();
			break;
		case 6:
			setUpdateWidget4x2();
			break;
		case 7:
			setRequestPopupWidget();
			break;
		case 100:
			setDefaultWithResult(3);
			break;
		case 101:
			setDefaultWithResult(2);
			break;
		case 102:
			setDefaultWithResult(1);
			break;
		case 103:
			setDefaultWithResult(0);
			break;
		case 200:
			logFirUtil.accessFir("tutorial_diary_show");
			setTutorialDiary();
			break;
		default:
			setDefault();
			break;
		}

		// Redraws once, after all content and visibility changes are done.
		rootView.invalidate();
	}

	/**
	 * Fills the title, message and close button from the fields, then shows buttonCount buttons,
	 * each of which finishes with its own result code. One button uses only the right slot, two
	 * use the left and right slots, and three use all slots. A count of 0, or any other value,
	 * hides the button area. A null button text keeps the layout's default label.
	 */
	private void setDefaultWithResult(int buttonCount) {
		if (title != null) {
			titleText.setText(title);
		}
		if (message != null) {
			if (convertHtml) {
				contentText.setMovementMethod(LinkMovementMethod.getInstance());
				contentText.setText(Html.fromHtml(message));
			} else {
				contentText.setText(message);
				if (messageSize > 0) {
					contentText.setTextSize(messageSize);
				}
			}
		}

		// A hidden close button is INVISIBLE rather than GONE, so it still takes up its space, and
		// its listener is removed.
		if (showCloseButton) {
			closeButton.setVisibility(View.VISIBLE);
			setButtonListener(closeButton, 0);
		} else {
			closeButton.setVisibility(View.INVISIBLE);
			closeButton.setOnClickListener(null);
		}

		// ボタンのテキストを設定
		switch (buttonCount) {
		case 0:
			buttonArea.setVisibility(View.GONE);
			break;
		case 1:
			buttonArea.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.GONE);
			centerButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
			setButtonListener(rightButton, 1);
			if (positiveButtonText != null) {
				rightButtonText.setText(positiveButtonText);
			}
			break;
		case 2:
			buttonArea.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			centerButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
			setButtonListener(leftButton, 2);
			setButtonListener(rightButton, 1);
			if (positiveButtonText != null) {
				rightButtonText.setText(positiveButtonText);
			}
			if (negativeButtonText != null) {
				leftButtonText.setText(negativeButtonText);
			}
			break;
		case 3:
			buttonArea.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			centerButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			setButtonListener(leftButton, 2);
			setButtonListener(centerButton, 3);
			setButtonListener(rightButton, 1);
			if (positiveButtonText != null) {
				rightButtonText.setText(positiveButtonText);
			}
			if (neutralButtonText != null) {
				centerButtonText.setText(neutralButtonText);
			}
			if (negativeButtonText != null) {
				leftButtonText.setText(negativeButtonText);
			}
			break;
		default:
			buttonArea.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Fallback for unknown types: there is no button row, only the close button, which finishes
	 * with result 0. A null or empty title falls back to the request_widget_4x4_title string.
	 * Unlike setDefaultWithResult, this method never applies messageSize.
	 */
	private void setDefault() {

		buttonArea.setVisibility(View.GONE);
		if (title != null && title.length() > 0) {
			titleText.setText(title);
		} else {
			titleText.setText(R.string.request_widget_4x4_title);
		}

		if (message != null) {
			if (convertHtml) {
				contentText.setMovementMethod(LinkMovementMethod.getInstance());
				contentText.setText(Html.fromHtml(message));
			} else {
				contentText.setText(message);
			}
		}

		setButtonListener(closeButton, 0);
	}

	/**
	 * Overwrites the title, message and button-text fields before calling setDefaultWithResult(1),
	 * so any values from the intent are replaced, and the single right button returns 1. If
	 * decoding the screenshot runs out of memory, the dialog ends at once with result 1, the same
	 * code the button gives.
	 */
	private void setTutorialDiary() {
		title = getString(R.string.tutorial_diary_title);
		message = getString(R.string.tutorial_diary_message);
		positiveButtonText = getString(R.string.tutorial_diary_btn);
		setDefaultWithResult(1);

		ImageView screenShot = (ImageView) findViewById(R.id.inform_dialog_image_below_content);
		if (screenShot != null) {
			screenShot.setVisibility(View.VISIBLE);
			try {
				ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(),
						screenShot, R.drawable.new_user_img_listpage);

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				setResult(1);
				finish();
			}
		}
	}

	/**
	 * Close returns 0. The single center button closes this dialog and opens
	 * PasswordSettingsActivity instead, without setting a result. The launch still happens after
	 * finish, because finish only schedules the teardown.
	 */
	private void setUpdatePassword() {
		titleText.setText(R.string.request_widget_4x4_title);
		contentText.setText(R.string.update_notice_password);
		setButtonListener(closeButton, 0);

		buttonArea.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.GONE);
		centerButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.GONE);

		centerButtonText.setText(R.string.move_to_settings);
		centerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				Intent i = new Intent(getApplicationContext(),
						PasswordSettingsActivity.class);
				startActivity(i);
			}
		});

	}

	/**
	 * Same layout as setUpdatePassword, but the center button opens WeatherSettingsActivity.
	 */
	private void setUpdateWeather() {
		titleText.setText(R.string.request_widget_4x4_title);
		contentText.setText(R.string.update_notice_weather);
		setButtonListener(closeButton, 0);

		buttonArea.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.GONE);
		centerButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.GONE);

		centerButtonText.setText(R.string.move_to_settings);
		centerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				Intent i = new Intent(getApplicationContext(),
						WeatherSettingsActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * Checks for any placed widget of the provider class that CalendarWidget4x4Service reports. If
	 * there is none, closing opens the widget how-to screen; otherwise closing only finishes.
	 * Neither path sets a result, and both hide the button area.
	 */
	private void setUpdateWidget4x2() {
		titleText.setText(R.string.request_widget_4x4_title);
		contentText.setText(R.string.update_notice_widgt);
		CalendarWidget4x4Service defaultService = new CalendarWidget4x4Service();
		Class<?> defaultWidgetClass = defaultService.getWidgetProviderClass();
		ComponentName classNameForDefaultWidget = new ComponentName(
				getApplicationContext(), defaultWidgetClass);

		// A length below 1 means no widget of this provider currently exists.
		boolean need = AppWidgetManager.getInstance(getApplicationContext())
				.getAppWidgetIds(classNameForDefaultWidget).length < 1;
		if (need) {
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = IntentCreater.getWidgetHowToIntent(
							InformDialogActivity.this, -1, -1, -1);
					startActivity(i);
					finish();
				}
			});
			buttonArea.setVisibility(View.GONE);
		} else {
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			buttonArea.setVisibility(View.GONE);
		}
	}

	/**
	 * Close returns 0. The center button replaces this dialog with the screen built by
	 * IntentCreater.getListCalendarActivityIntent.
	 */
	private void setInitActivateWeather() {
		titleText.setText(R.string.init_activate_title_weather);
		contentText.setText(R.string.init_activate_weather);
		setButtonListener(closeButton, 0);

		buttonArea.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.GONE);
		centerButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.GONE);

		centerButtonText.setText(R.string.lets_use_now);
		centerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				Intent i = IntentCreater
						.getListCalendarActivityIntent(InformDialogActivity.this);
				startActivity(i);
			}
		});
	}

	/**
	 * Asks whether to mail the saved password. Close and "no" both show the same success toast and
	 * then finish. "Yes" opens a mail composer with a body built from the stored password_text
	 * setting, or an empty string if it is missing. None of these buttons calls setResult.
	 */
	private void setPasswordSave() {
		titleText.setText(R.string.settings_password_title);
		contentText.setText(R.string.settings_password_success_dialog_message);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToastUtil.show(InformDialogActivity.this,
						R.string.settings_password_success_toast,
						Gravity.CENTER);
				finish();
			}
		});

		buttonArea.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.VISIBLE);
		centerButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);
		leftButtonText.setText(R.string.button_no);
		// Same view as leftButton, looked up again by its id.
		findViewById(R.id.inform_dialog_button_l).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ToastUtil.show(InformDialogActivity.this,
								R.string.settings_password_success_toast,
								Gravity.CENTER);
						finish();
					}
				});

		rightButtonText.setText(R.string.button_yes);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// If no app handles the mail intent, startActivity throws
					// ActivityNotFoundException and an error toast is shown instead. The dialog
					// finishes either way.
					Intent i = MailUtil
							.getSendToIntent(
									null,
									getString(R.string.settings_password_success_mail_subject),
									getString(
											R.string.settings_password_success_mail_content,
											settings.load("password_text", "")));
					startActivity(i);

				} catch (ActivityNotFoundException e) {
					ToastUtil.show(InformDialogActivity.this,
							getString(R.string.error_no_mailer));
					e.printStackTrace();
				}
				finish();
			}
		});

	}

	/**
	 * Static message with only the close button, which returns 0.
	 */
	private void setRequestWidget4x4() {
		titleText.setText(R.string.request_widget_4x4_title);
		contentText.setText(R.string.request_widget_4x4_content);
		setButtonListener(closeButton, 0);
		buttonArea.setVisibility(View.GONE);
	}

	/**
	 * Central way to return a result: the click records the code and then finishes. A null button
	 * is skipped, since findViewById may return null.
	 */
	protected void setButtonListener(View button, final int result) {
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(result);
					finish();
				}
			});
		}
	}

	/**
	 * Builds a three-button prompt from string resources, replacing any title, message and button
	 * texts from the intent; convertHtml still comes from the intent. The close button is hidden,
	 * leaving the three buttons, the banner and the back key. The banner and the right button both
	 * set request_popup_widget_need_show to 0 and open the widget how-to screen, each with a
	 * different boolean extra. The left button only clears the flag, and the center button only
	 * closes. No path sets a result.
	 */
	private void setRequestPopupWidget() {

		setLockNeeds(false);
		setLockOnDemand(false);

		title = getString(R.string.request_popup_widget_title);
		message = getString(R.string.request_popup_widget_message);

		positiveButtonText = getString(R.string.request_popup_widget_btn_positive);
		neutralButtonText = getString(R.string.request_popup_widget_btn_neutral);
		negativeButtonText = getString(R.string.request_popup_widget_btn_negative);


		// This is the same view as belowContentImage, so the banner replaces any image asked for
		// by the below-image extra.
		ImageView bannerImage = (ImageView) findViewById(R.id.inform_dialog_image_below_content);
		if (bannerImage != null) {
			bannerImage.setVisibility(View.VISIBLE);
			ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), bannerImage, R.drawable.setting_banner_01);
			bannerImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// ポップアップ表示フラグを0にする
					PrefUtil prefUtil = new PrefUtil(InformDialogActivity.this);
					prefUtil.save("request_popup_widget_need_show", 0);
					Intent intent = IntentCreater.getWidgetHowToIntent(InformDialogActivity.this, -1 , -1 , -1);
					// The intent is null-checked, and the dialog still finishes when no how-to
					// intent is built.
					if (intent != null) {
						intent.putExtra("REQUEST_POPUP_WIDGET_BANNER", true);
						startActivity(intent);
					}
					finish();
				}
			});
		}
		if (title != null) {
			titleText.setText(title);
		}
		if (message != null) {
			if (convertHtml) {
				contentText.setMovementMethod(LinkMovementMethod.getInstance());
				contentText.setText(Html.fromHtml(message));
			} else {
				contentText.setText(message);
			}
		}

		// ×ボタンは非表示にする
		closeButton.setVisibility(View.INVISIBLE);
		closeButton.setOnClickListener(null);


		buttonArea.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.VISIBLE);
		centerButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);

		if (positiveButtonText != null) {
			rightButtonText.setText(positiveButtonText);
			// The right button gets the red-button styling whether or not showRedButton was set.
			rightButtonText.setTextColor(Color.WHITE);
			rightButtonImage.setImageResource(R.drawable.push_button_open);
			rightButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					PrefUtil prefUtil = new PrefUtil(InformDialogActivity.this);
					prefUtil.save("request_popup_widget_need_show", 0);

					Intent intent = IntentCreater.getWidgetHowToIntent(InformDialogActivity.this, -1 , -1 , -1);
					if (intent != null) {
						intent.putExtra("REQUEST_POPUP_WIDGET", true);
						startActivity(intent);
					}
					finish();
				}
			});
		}
		if (neutralButtonText != null) {
			centerButtonText.setText(neutralButtonText);
			centerButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		if (negativeButtonText != null) {
			leftButtonText.setText(negativeButtonText);
			leftButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// ポップアップ表示フラグを0にする
					PrefUtil prefUtil = new PrefUtil(InformDialogActivity.this);
					prefUtil.save("request_popup_widget_need_show", 0);
					finish();
				}
			});
		}
	}

	@Override
	protected void applyTheme() {

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * When disableBackKey is set, the back case breaks and returns false without calling super, so
	 * the activity stays open. Otherwise it falls through to default, which passes every key to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (disableBackKey) {
				break;
			}
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

}
