/*
 * Lets the user choose whether diary entries use the short view, stored as the boolean
 * "diary_display_short_flag" in the base class's settingsStore. Nothing is cached in a field: each
 * tap writes the store and each redraw reads it back, so the check mark always follows the stored
 * value.
 */
package com.privinex.coletto.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.R;

public class DiaryDisplaySettingActivity extends SettingsSubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupLabels();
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
        return R.layout.activity_settings_diary_display;
    }

    private void setupLabels() {
        ViewItem[] items = items();
        // Runs on resume and after each tap; items() makes new ViewItems every time, rebinding
        // their listeners.
        for (ViewItem item : items) {
            item.resetView();
        }
    }

    private ViewItem[] items() {
        // The third argument is the flag saved on tap: true for the short-view-on row, false for
        // the off row.
        return new ViewItem[]{
                new ViewItem(R.id.diary_display_short_on, getString(R.string.settings_diary_display_short_view_on), true),
                new ViewItem(R.id.diary_display_short_off, getString(R.string.settings_diary_display_short_view_off), false)
        };
    }

    private class ViewItem {
        public final int rootViewId;
        public boolean flag;

        public ViewItem(final int viewId, String label, final boolean aFlag) {
            rootViewId = viewId;
            flag = aFlag;
            View view = findViewById(viewId);

            view.findViewById(R.id.settings_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves on every tap, even when the flag already matches, and sends no
                            // analytics event.
                            settingsStore.save("diary_display_short_flag", aFlag);
                            setupLabels();
                        }
                    });
            ((TextView) findViewById(viewId).findViewById(R.id.settings_button_label)).setText(label);
            ((ImageView) findViewById(viewId).findViewById(R.id.settings_button_img)).setImageResource(R.drawable.settings_check);
        }

        public void resetView() {
            // Default true means the short-view-on row is checked when nothing has been stored.
            boolean currentFlag = settingsStore.load("diary_display_short_flag", true);
            if (currentFlag == flag) {
                ((ImageView) findViewById(rootViewId).findViewById(R.id.settings_button_img)).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) findViewById(rootViewId).findViewById(R.id.settings_button_img)).setVisibility(View.INVISIBLE);
            }
        }
    }
}
