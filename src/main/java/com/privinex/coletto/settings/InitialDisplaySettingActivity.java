/*
 * Lets the user pick the initial content, memo or schedule, kept through
 * Settings.setMonthContentsBoardMode, where true means memo as items() maps it. A tap logs an
 * analytics event only when the mode changes, then saves and redraws. Redraws read the mode back
 * from Settings, with no local cache.
 */
package com.privinex.coletto.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;

import java.util.HashMap;

public class InitialDisplaySettingActivity extends SettingsSubActivity {

    private Settings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the redraw in onResume and before any tap, since both call into it.
        settings = Settings.getInstance(getApplicationContext());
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
        return R.layout.activity_settings_initial_display;
    }

    private void setupLabels() {
        ViewItem[] items = items();
        for (ViewItem item : items) {
            item.resetView();
        }
    }

    private ViewItem[] items() {
        // Each row maps to the boolean written on tap: true for memo, false for schedule.
        return new ViewItem[]{
            new ViewItem(R.id.start_initial_memo, getString(R.string.settings_initial_contents_board_memo), true),
            new ViewItem(R.id.start_initial_schedule, getString(R.string.settings_initial_contents_board_schedule), false)
        };
    }

    private class ViewItem {
        public final int rootViewId;
        public boolean isNote;

        public ViewItem(final int viewId, String label, final boolean aIsNote) {
            rootViewId = viewId;
            isNote = aIsNote;
    		View view = findViewById(viewId );

            view.findViewById(R.id.settings_button)
                .setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // Runs before the save below, so it compares against the old mode.
                        // Example: mode true (memo), a tap on the schedule row logs "SCHEDULE" and
                        // then saves false.
                        if (settings.getMonthContentsBoardMode() != aIsNote) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            if (aIsNote) {
                                params.put("EVENT_SETTING_DEFAULT_VIEW_SELECT_PARAM", "MEMO");
                            } else {
                                params.put("EVENT_SETTING_DEFAULT_VIEW_SELECT_PARAM", "SCHEDULE");
                            }
                            FlurryWrap.onEvent("EVENT_SETTING_DEFAULT_VIEW_SELECT", params);
                        }
	            		// Outside the if, so the mode is written even when unchanged; only the
	            		// event is skipped.
	            		settings.setMonthContentsBoardMode(aIsNote);
	            		setupLabels();
					}
                });
            ((TextView)findViewById(viewId).findViewById(R.id.settings_button_label)).setText(label);
            ((ImageView)findViewById(viewId).findViewById(R.id.settings_button_img)).setImageResource(R.drawable.settings_check);
        }

        public void resetView() {
            if (settings.getMonthContentsBoardMode() == isNote) {
                ((ImageView)findViewById(rootViewId).findViewById(R.id.settings_button_img)).setVisibility(View.VISIBLE);

            } else {
                ((ImageView)findViewById(rootViewId).findViewById(R.id.settings_button_img)).setVisibility(View.INVISIBLE);
            }
        }
    }
}
