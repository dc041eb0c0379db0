/*
 * Keeps the app behind a password screen until the typed text matches the stored password or a
 * one-time inquiry code. onCreate reads the password from settings and finishes at once when none
 * is stored; otherwise the select button compares the input. A valid inquiry code clears the
 * stored password and opens a dialog, whose result is handled in onActivityResult and may lead to
 * PasswordSettingsActivity. onResume re-checks the settings so the screen closes once the password
 * is switched off or cleared. The back key sends the task to the background instead of dismissing
 * the lock.
 */
package com.privinex.coletto;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.privinex.coletto.request.RequestUtil;
import com.privinex.coletto.settings.ContactConfirmDialogActivity;
import com.privinex.coletto.settings.PasswordSettingsActivity;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.InquiryUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.LayoutUtil;
import com.privinex.coletto.utils.StrUtils;
import com.privinex.coletto.utils.ToastUtil;

public class PasswordLockActivity extends ThemeSettableActivity {

    /**
     * 入力値
     */
    EditText passwordLockEditText = null;

    // パスワード
    String savedPassword = null;

    @Override
    protected int contentViewId() {
        return R.layout.activity_password_lock;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //テーマ設定を反映。
        applyTheme();
        //以下自動ロックしないように
        setLockOnDemand(false);
        setLockNeeds(false);
        extraEnabled = false;

        passwordLockEditText = (EditText) findViewById(R.id.password_lock_text);

        // 現在のパスワード取得
        savedPassword = settings.load("password_text", "");

        // An empty stored password means there is nothing to check against, so the else branch
        // finishes immediately and no listeners are attached.
        if(savedPassword != null && !(savedPassword.equals(""))) {
            findViewById(R.id.password_contact).setVisibility(View.GONE);

            findViewById(R.id.password_select_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // パスワード入力欄の文字列取得
                    String editPassword = passwordLockEditText.getText().toString();

                    // パスワードが一致するか
                    if (editPassword != null && editPassword.equals(savedPassword)) {
                        // レビュー準備
                        if ("1".equals(settings.load("function_review_dialog_show_type", "0"))) {
                            // Review availability is prepared only when the stored type is exactly
                            // "1"; the default "0" skips it, and the lock is released either way.
                            RequestUtil.setReviewAvailableAtAnyInstance(PasswordLockActivity.this, "review_password_status");
                        }

                        // 解除
                        finish();

                    } else {
                        // 問い合わせ用ワンタイムパスワードの成否
                        boolean tmpPasswordResult;
                        try {
                            // Any input that is not a base-10 int makes Integer.valueOf throw, and
                            // the catch counts that as a failed code. For example "", "abc" or
                            // "99999999999" (beyond int range) all go to the mismatch branch
                            // without calling checkInquiryPass.
                            tmpPasswordResult = InquiryUtil.checkInquiryPass(PasswordLockActivity.this, Integer.valueOf(editPassword, 10));
                        } catch (Exception e) {
                            e.printStackTrace();
                            tmpPasswordResult = false;
                        }

                        // ワンタイムパスワードが一致するか
                        if (tmpPasswordResult) {
                            // UUID更新日時更新
                            InquiryUtil.updateUuidLastUpdateUnix(PasswordLockActivity.this);
                            // パスワード設定フラグに解除を設定
                            settings.save("password_is_use", false);
                            // パスワード覚え書きも空にする
                            settings.save("password_text", "");

                            // 問い合わせ用ワンタイムパスワードでの移行ダイアログ
                            Intent intent = IntentCreater.getInformDialogIntent(
                                    PasswordLockActivity.this,
                                    getString(R.string.tmp_password_dialog_title),
                                    getString(R.string.tmp_password_dialog_message),
                                    getString(R.string.tmp_password_dialog_btn_positive),
                                    getString(R.string.tmp_password_dialog_btn_negative), false);
                            // 赤いボタンにする
                            intent.putExtra("intent_extra_key_inform_dialog_show_red_button", true);

                            // The password is already cleared before this dialog opens, so the
                            // lock stays removed whatever the user answers; request code 100
                            // routes the answer to onActivityResult.
                            startActivityForResult(intent, 100);

                        } else {
                            // 不一致
                            // パスワード入力欄が空で無いか
                            if(editPassword != null && editPassword.length() > 0) {
                                // 空以外なら不一致を通知
                                passwordLockEditText.setText("");
                                // A non-empty mismatch clears the field and shows the mismatch
                                // toast. An empty field has nothing to clear and shows the
                                // empty-input toast instead. In both cases 16 is passed unchanged
                                // to ToastUtil.show.
                                ToastUtil.show(PasswordLockActivity.this, R.string.password_lock_error_diff, 16);
                            } else {
                                // 空なら、空のエラーを通知
                                ToastUtil.show(PasswordLockActivity.this,R.string.settings_password_error_empty, 16);
                            }
                        }
                    }
                }
            });

            findViewById(R.id.password_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When isShowable returns true, the confirm screen opens first; otherwise the
                    // inquiry mail starts directly from here.
                    if (ContactConfirmDialogActivity.isShowable(PasswordLockActivity.this)) {
                        Intent intent = new Intent(PasswordLockActivity.this, ContactConfirmDialogActivity.class);
                        startActivity(intent);
                    } else {
                        InquiryUtil.startInquiryMail(PasswordLockActivity.this);
                    }
                }
            });
        } else {
            // パスワード未設定なら終了する
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;

        // Every event with KEYCODE_BACK, both press and release, is consumed by returning true and
        // moves the whole task behind other apps, so the lock cannot be backed out of into the
        // screen beneath it. All other keys go through normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //ロック中はバックキーでタスクを背面に移す
            moveTaskToBack(true);
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        //以下は自動ロックの対象にしないように
        setLockNeeds(false);
        setLockOnDemand(false);

        // Both lock flags are set before super.onResume, so they already hold while the superclass
        // resumes.
        super.onResume();

        // パスワード設定有無の確認
        if (!settings.load("password_is_use", true)
                || StrUtils.isEmpty(settings.load("password_text", ""))) {
            // Because password_is_use defaults to true, a missing flag alone keeps the lock. It
            // closes on an explicit false or an empty password text, which is the state the
            // inquiry-code branch leaves behind.
            this.finish();
        }
    }

    @Override
    protected void applyTheme() {
        ((ViewGroup)findViewById(R.id.settings_header)).setBackgroundResource(theme.headerBackgroundResId);
        ImageView titleImage = (ImageView)findViewById(R.id.image_viewer_title);
        if (titleImage != null) titleImage.setImageResource(theme.titleImageResId);
        LayoutUtil.setBackgroundResource(
                (ImageView)findViewById(R.id.background),
                theme.backgroundResId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case 100:
                // Result 1 opens password settings. finish() runs for every result of request 100,
                // so the lock screen does not come back after a one-time code has been used.
                if (resultCode == 1) {
                    Intent intent = new Intent(PasswordLockActivity.this, PasswordSettingsActivity.class);
                    startActivity(intent);
                }
                finish();
                break;

            default:
                break;
        }
    }
}
