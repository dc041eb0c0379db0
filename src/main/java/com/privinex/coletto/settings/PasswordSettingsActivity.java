/*
 * Lets the user turn a password lock on or off and set its text, keeping both in Settings under
 * "password_is_use" and "password_text". onCreate reads the stored flag, wires the checkbox area
 * and the save button, then draws the checkbox state before refilling the fields. Turning the
 * checkbox off writes the flag at once. Turning it on only reveals the input area. The flag
 * becomes true only when the save button stores a non-empty, matching password and then opens the
 * inform dialog.
 */
package com.privinex.coletto.settings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ToastUtil;

import java.util.Calendar;

public class PasswordSettingsActivity extends SettingsSubActivity {

	private Settings settings;
	/**
	 * Mirrors the checkbox, so it can be true on screen while the stored flag is still false until
	 * a password is saved.
	 */
	private boolean passwordEnabled = false;
	private ImageView checkImage;
	private EditText passwordText;
	private EditText confirmText;
	private View checkboxArea;
	private Button saveButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// settingを取得
		settings = Settings.getInstance(getApplicationContext());
		passwordEnabled = settings.load("password_is_use", false);
		checkImage = (ImageView) findViewById(R.id.settings_password_check_image);
		checkboxArea = findViewById(R.id.settings_password_checkbox_area);
		passwordText = (EditText) findViewById(R.id.settings_password_text);
		confirmText = (EditText) findViewById(R.id.settings_password_text_confirm);
		saveButton = (Button) findViewById(R.id.settings_password_save_button);
		setOnTouchListener();
		// This must run before the fields are refilled below, because enabling the checkbox clears
		// both fields; in the reverse order they would stay empty even with a saved password.
		setCheckboxState(passwordEnabled, false);
		if (passwordEnabled) {
			String text = settings.load("password_text", "");
			passwordText.setText(text);
			confirmText.setText(text);
		} else {
			passwordText.setText("");
			confirmText.setText("");
		}
		applyTheme();
	}

	private void setOnTouchListener() {
		checkboxArea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the local state; setCheckboxState then redraws it and, when turning off,
				// shows a toast and saves the flag as false.
				passwordEnabled = !passwordEnabled;
				setCheckboxState(passwordEnabled, true);
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String textString = null;
				String conformString = null;
				try {
					textString = passwordText.getText().toString();
					conformString = confirmText.getText().toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only a null or empty password is rejected; the text is not trimmed, so spaces
				// alone pass.
				if (textString == null || textString.length() <= 0) {
					ToastUtil.show(PasswordSettingsActivity.this, R.string.settings_password_error_empty,
							Gravity.CENTER);
				} else {
					// If reading the confirm field threw, conformString stays null and equals
					// returns false, so control falls to the mismatch branch.
					if (textString.equals(conformString)) {
						// パスワード保存
						// 初回起動日に初めてパスワードを保存したときのみイベントを送信
						long initialTime = settings.load("initial_activate_date_unix", 0) * 1000L;
						Calendar instCale = Calendar.getInstance();
						instCale.setTimeInMillis(initialTime);
						Calendar nowCale = Calendar.getInstance();
						boolean isSameDate = DateUtil.isSameDate(instCale, nowCale);
						String preText = settings
								.load("password_text", "");
						// Disabling the lock never clears "password_text", so this holds only
						// while no password has ever been saved.
						if (isSameDate && preText.equals("")) {
							FlurryWrap.onEvent("EVENT_FIRST_DAY_PASSWORD_SAVE");
						}
						setLockNeeds(false);
						// checkboxとパスワードのデータを保存
						settings.save("password_is_use", true);
						settings.save("password_text", textString);
						// 完了画面に遷移
						startActivity(IntentCreater.getInformDialogIntent(PasswordSettingsActivity.this,
								2));
					} else {
						// Both fields are cleared on a mismatch so that the password has to be
						// typed twice again.
						passwordText.setText("");
						confirmText.setText("");
						ToastUtil.show(PasswordSettingsActivity.this, R.string.settings_password_error_diff,
								Gravity.CENTER);
					}
				}
			}

		});
	}

	/**
	 * Sets both the field and the view for one state; onCreate passes displayToast as false, so
	 * opening the screen with the lock off shows no toast.
	 */
	private void setCheckboxState(boolean enabeld, boolean displayToast) {
		passwordEnabled = enabeld;
		setLockNeeds(false);
		if (enabeld) {
			checkImage.setImageResource(R.drawable.simple_checkbox_select);
			// Enabling always starts from empty fields with focus on the first one, so any saved
			// password has to be reloaded by the caller afterwards.
			passwordText.setText("");
			passwordText.requestFocus();
			confirmText.setText("");
			findViewById(R.id.setting_password_input_area).setVisibility(View.VISIBLE);
		} else {
			checkImage.setImageResource(R.drawable.simple_checkbox_not_select);
			findViewById(R.id.setting_password_input_area).setVisibility(View.GONE);
			if (displayToast) {
				ToastUtil.show(PasswordSettingsActivity.this, R.string.settings_password_lock_off, Gravity.CENTER);
			}
			// Only the flag is written here; the saved text is kept.
			settings.save("password_is_use", false);
		}
		setSelectButtonState(enabeld);
	}

	private void setSelectButtonState(boolean enabeld) {
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_password;
	}

	@Override
	protected String getYSSensBeaconerSpaceID() {
		return "2080430338";
	}

}
