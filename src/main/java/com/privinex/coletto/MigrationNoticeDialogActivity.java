/*
 * Shows a migration notice dialog whose text, image and buttons are chosen by boolean Intent
 * extras, then hands a result code back to the caller when a button is pressed. onCreate styles
 * the two buttons and wires them through setButtonListener, so the left one finishes with result 2
 * and the right one with result 1. It then hides or rewrites content views for the first mode flag
 * that is true. Theme application is left empty, and analyticsEnabled is cleared in both onStart
 * and onStop.
 */
package com.privinex.coletto;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.settings.ThemeSettableActivity;

public class MigrationNoticeDialogActivity extends ThemeSettableActivity {

    @Override
    protected int contentViewId() {
        return R.layout.migration_notice_dialog_activity;
    }

    @Override
    protected void applyTheme() {
        // 何もしない
    }

    @Override
    protected void onStart() {
        // The flag is cleared before the superclass call, so it already holds false while the
        // superclass's onStart runs; onStop repeats the same order.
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

        // 各View
        final View rootView = findViewById(R.id.inform_dialog_root);
        /*レイアウト全体*/
        final View l_button = findViewById(R.id.inform_dialog_button_l);/*ボタン*/
        final TextView l_text = (TextView)findViewById(R.id.inform_dialog_button_l_text);
        final ImageView l_image = (ImageView)findViewById(R.id.inform_dialog_button_l_image);
        final View r_button = findViewById(R.id.inform_dialog_button_r);/*ボタン*/
        final TextView r_text = (TextView)findViewById(R.id.inform_dialog_button_r_text);
        final ImageView r_image = (ImageView)findViewById(R.id.inform_dialog_button_r_image);

        // 背景
        l_image.setImageResource(R.drawable.push_button_close);
        l_text.setTextColor(0xff776e59);

        r_image.setImageResource(R.drawable.push_button_open);
        r_text.setTextColor(0xffffffff);

        // クリックリスナー設定

        this.setButtonListener(l_button, 2);
        // The left button returns 2 and the right returns 1, and the caller's onActivityResult
        // receives these values, so swapping them swaps what the two buttons mean.
        this.setButtonListener(r_button, 1);

        // テキストの設定
        Intent intent = getIntent();

        // The three mode flags are tested in this order and only the first true one is applied.
        // With no Intent, or none of the flags set, the layout's own texts stay and both buttons
        // remain visible. Text-only mode joins two body strings, removes the left button so the
        // only remaining button returns 1, and labels the right button from the positive-button
        // extra.
        if (intent != null && intent.getBooleanExtra("intent_extra_key_inform_dialog_text_only", false)) {
            TextView contentBody = (TextView)findViewById(R.id.migration_content_body);
            Resources res = getResources();
            contentBody.setText(res.getString(R.string.migration_common_first_body) + res.getString(R.string.migration_common_first_body_long));
            l_button.setVisibility(View.GONE);
            r_text.setText(intent.getStringExtra("intent_extra_key_inform_dialog_btn_positive"));

            findViewById(R.id.migration_content_third_title).setVisibility(View.GONE);
            findViewById(R.id.migration_content_third_body).setVisibility(View.GONE);
            findViewById(R.id.inform_dialog_image).setVisibility(View.GONE);
            findViewById(R.id.migration_content_bottom_body).setVisibility(View.GONE);
        } else if (intent != null && intent.getBooleanExtra("intent_extra_key_inform_dialog_normal", false)) {
            ((TextView)findViewById(R.id.inform_dialog_title)).setText(R.string.migration_common_new_top_title);
            ((TextView)findViewById(R.id.migration_content_body)).setText(R.string.migration_update_user_first_body);
            ((ImageView)findViewById(R.id.inform_dialog_image)).setImageResource(R.drawable.startup_dialog);

            // Normal mode keeps only the title, the first body and the image, and hides every
            // other content section before relabelling the right button.
            findViewById(R.id.migration_content_title).setVisibility(View.GONE);
            findViewById(R.id.migration_content_second_title).setVisibility(View.GONE);
            findViewById(R.id.migration_content_second_body).setVisibility(View.GONE);
            findViewById(R.id.migration_content_third_title).setVisibility(View.GONE);
            findViewById(R.id.migration_content_third_body).setVisibility(View.GONE);
            findViewById(R.id.migration_content_bottom_body).setVisibility(View.GONE);
            r_text.setText(R.string.migration_update_user_btn);
        } else if (intent != null && intent.getBooleanExtra("intent_extra_key_inform_dialog_new", false)) {
            ((TextView)findViewById(R.id.inform_dialog_title)).setText(R.string.migration_common_new_top_title);
            ((TextView)findViewById(R.id.migration_content_body)).setText(R.string.migration_new_first_body);
            ((TextView)findViewById(R.id.migration_content_second_body)).setText(R.string.migration_new_user_second_body);
            ((ImageView)findViewById(R.id.inform_dialog_image)).setImageResource(R.drawable.newuser_startup_dialog);

            // New-user mode differs from normal mode by filling and keeping the second body, while
            // its second title stays hidden.
            findViewById(R.id.migration_content_title).setVisibility(View.GONE);
            findViewById(R.id.migration_content_second_title).setVisibility(View.GONE);
            findViewById(R.id.migration_content_third_title).setVisibility(View.GONE);
            findViewById(R.id.migration_content_third_body).setVisibility(View.GONE);
            findViewById(R.id.migration_content_bottom_body).setVisibility(View.GONE);
            r_text.setText(R.string.migration_new_user_button);
        }

        // viewを再描画
        if (rootView != null) rootView.invalidate();
    }

    /**
     * A null button is skipped rather than failing. setResult runs before finish() so the caller
     * receives 1 or 2; if the dialog closes any other way, such as the back key, no result is set
     * and the caller gets RESULT_CANCELED (0).
     */
    private void setButtonListener(final View button, final int result) {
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

}
