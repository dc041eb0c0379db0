/*
 * Lets the user choose whether the contents board shows history, storing 1 for show or 0 for hide
 * under "content_board_show_setting", with a check mark beside the chosen row. The stored value is
 * read once in onCreate into boardShowSetting, and each row's click handler compares against that
 * cached copy, saves the new value, updates the cache and redraws. When the layout has a guide
 * link, tapping it opens an image dialog about history.
 */
package com.privinex.coletto.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.utils.IntentCreater;

import java.util.HashMap;

public class ContentsBoardSettingActivity extends SettingsSubActivity {

    private Settings settings;
    /**
     * Cached copy of the stored choice that clicks and resetView read instead of the store, so it
     * must be updated along with every save.
     */
    int boardShowSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = Settings.getInstance(getApplicationContext());
        // Default 0 means the hide row is the checked one when nothing has been stored.
        boardShowSetting = settings.load("content_board_show_setting", 0);

        TextView textView = (TextView)findViewById(R.id.settings_see_guide);
        if (null != textView) {
            textView.setText(">>" + getString(R.string.settings_reminder_button_label));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = IntentCreater.getInformImageDialogIntent(ContentsBoardSettingActivity.this,
                        getString(R.string.history_guide_title),
                        getString(R.string.history_guide_content),
                        null, null, getString(R.string.ok), R.drawable.tutorial_history_2, false);

                    intent.putExtra("intent_extra_key_inform_dialog_show_red_button", true);
                    startActivity(intent);
                }
            });
        }

        applyTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on each resume from the cached field, not from the store.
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
        return R.layout.activity_settings_contents_board;
    }

    private void setupLabels() {
        // items() builds fresh ViewItem objects on every call, so each redraw also rebinds the
        // click listeners and resets labels and icons before setting visibility.
        ViewItem[] items = items();
        for (ViewItem item : items) {
            item.resetView();
        }
    }

    private ViewItem[] items() {
        // The third argument is the value saved when that row is tapped: 1 for the show row, 0 for
        // the hide row.
        return new ViewItem[]{
            new ViewItem(R.id.contents_board_show_history, getString(R.string.setting_history_select_history_on), 1),
            new ViewItem(R.id.contents_board_hide_history, getString(R.string.setting_history_select_history_off), 0)
        };
    }

    private class ViewItem {
        public final int rootViewId;
        public int mode;

        public ViewItem(final int viewId, String label, final int id) {
            rootViewId = viewId;
            mode = id;
            View view = findViewById(viewId);

            view.findViewById(R.id.settings_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the row already selected does nothing and sends no event.
                        // Example: with 0 stored, tapping the show row (id 1) logs the show
                        // parameter, saves 1, sets the cache to 1 and redraws so only the show
                        // row's check is visible; a second tap on it stops here.
                        if(boardShowSetting != id) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            if (id == 0) {
                                params.put("EVENT_SETTING_CONTENT_BOARD_SELECT_PARAM", "PARAM_SETTING_CONTENT_BOARD_SELECT_HIDE_HISTORY");
                            } else if (id == 1) {
                                params.put("EVENT_SETTING_CONTENT_BOARD_SELECT_PARAM", "PARAM_SETTING_CONTENT_BOARD_SELECT_SHOW_HISTORY");
                            }

                            FlurryWrap.onEvent("EVENT_SETTING_CONTENT_BOARD_SELECT", params);
                            settings.save("content_board_show_setting", id);
                            boardShowSetting = id;
                            setupLabels();
                        }
                    }
                });
            ((TextView) findViewById(viewId).findViewById(R.id.settings_button_label)).setText(label);
            ((ImageView) findViewById(viewId).findViewById(R.id.settings_button_img)).setImageResource(R.drawable.settings_check);
        }

        public void resetView() {
            // Only visibility changes here, since the check drawable is set in the constructor;
            // INVISIBLE keeps the row's space.
            if (boardShowSetting == mode) {
                ((ImageView) findViewById(rootViewId).findViewById(R.id.settings_button_img)).setVisibility(View.VISIBLE);

            } else {
                ((ImageView) findViewById(rootViewId).findViewById(R.id.settings_button_img)).setVisibility(View.INVISIBLE);
            }
        }
    }
}
