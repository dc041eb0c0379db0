/*
 * Shows a full-page prompt with two buttons: the positive button opens the widget how-to screen
 * built by IntentCreater and closes this page, and the negative button only closes the page.
 */
package com.privinex.coletto.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privinex.coletto.R;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.IntentCreater;

/**
 * ウィジェット使い方ページに誘導するページ
 */
public class WidgetRecommendFullPageActivity extends ThemeSettableActivity {

    @Override
    protected int contentViewId() {
        return R.layout.activity_full_page;
    }

    @Override
    protected void applyTheme() {
        // テーマ設定を適用しない
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openIntent = IntentCreater.getWidgetHowToIntent(WidgetRecommendFullPageActivity.this, new int[]{4,5}, -1);
                startActivity(openIntent);
                // finish runs after startActivity, so the how-to screen replaces this page instead
                // of leaving it beneath in the back stack.
                finish();
            }
        });

        findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
