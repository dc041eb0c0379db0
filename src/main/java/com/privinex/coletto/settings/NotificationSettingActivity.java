/*
 * Turns a notification bar on or off, keeping the state as the boolean "notification_bar_is_use"
 * in settingsStore and starting or stopping NotificationService to match. A tap changes the flag
 * and the service only when the state actually flips, logs an analytics event, and then redraws
 * the check marks from the stored flag. Opening the screen stops DummyNotificationService, and a
 * weather-settings row is shown only when LocaleUtil reports Japanese.
 */
package com.privinex.coletto.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.LocaleUtil;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.notification.DummyNotificationService;
import com.privinex.coletto.notification.NotificationService;
import com.privinex.coletto.utils.AppUtil;

public class NotificationSettingActivity extends SettingsSubActivity {

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected int contentViewId() {
        return R.layout.activity_settings_notification;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check marks are drawn here and after each tap only; onResume does not redraw them, so a
        // flag changed elsewhere while this screen is paused shows only after a tap.
        resetViews();

        // DummyNotificationServiceを停止する
        try {
            // Any exception from stopping the service is printed and swallowed so the screen still
            // opens.
            stopService(new Intent(this, DummyNotificationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same locale branch runs again in onResume, so the weather row and its listener are
        // set on creation and on every return.
        if (LocaleUtil.isJapanese()) {
            findViewById(R.id.settings_notification_button_label)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent i = new Intent(getApplicationContext(), WeatherSettingsActivity.class);
                            startActivity(i);
                        }
                    });
            findViewById(R.id.weather_content).setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so for other locales the row takes no space.
            findViewById(R.id.weather_content).setVisibility(View.GONE);
        }
        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LocaleUtil.isJapanese()) {
            findViewById(R.id.settings_notification_button_label)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent i = new Intent(getApplicationContext(), WeatherSettingsActivity.class);
                            startActivity(i);
                        }
                    });
            findViewById(R.id.weather_content).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.weather_content).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void resetViews() {
        Item[] items = items();
        for (Item item : items) {
            item.resetView();
        }
    }

    private Item[] items() {
        // The third argument is the row's state value: 1 for show, 0 for hide.
        return new Item[]{
                new Item(R.id.settings_notification_show, getString(R.string.settings_notification_show), 1),
                new Item(R.id.settings_notification_hide, getString(R.string.settings_notification_hide), 0)
        };
    }

    private class Item {
        public final int rootViewId;
        public final int value;

        public Item(final int viewId, final String label, final int value) {
            rootViewId = viewId;
            this.value = value;
            View view = findViewById(viewId);

            view.findViewById(R.id.settings_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only value 1 counts as show; any other value takes the turn-off
                            // branch.
                            if (value == 1) {
                                boolean isUse = settingsStore.load("notification_bar_is_use", false);
                                if (!isUse) {
                                    // 使っていない状態だったら、有効にして
                                    settingsStore.save("notification_bar_is_use", true);
                                    FlurryWrap.onEvent("EVENT_NOTIFICATION_SET_ON");
                                    // NotificationServiceを起動
                                    NotificationService.startNotificationService(NotificationSettingActivity.this, "action_start_service");
                                    PrefUtil prefUtil = new PrefUtil(NotificationSettingActivity.this);
                                    // Records the app version code at the moment the bar is
                                    // switched on, in PrefUtil rather than settingsStore.
                                    prefUtil.save("dummy_notification_bar_func_last_use_ver", AppUtil.getAppVersionCode(NotificationSettingActivity.this));
                                } else {
                                    // 既に利用している状態だったら何もしない
                                }
                            } else {
                                boolean isUse = settingsStore.load("notification_bar_is_use", false);
                                if (isUse) {
                                    // 使っている状態だったら、無効にして
                                    settingsStore.save("notification_bar_is_use", false);
                                    FlurryWrap.onEvent("EVENT_NOTIFICATION_SET_OFF");
                                    // NotificationServiceをストップ
                                    Intent intent = new Intent(NotificationSettingActivity.this, NotificationService.class);
                                    // Only NotificationService is stopped here;
                                    // DummyNotificationService was already stopped in onCreate.
                                    stopService(intent);
                                } else {
                                    // 既に利用していない状態だったら何もしない
                                }
                            }
                            // Runs after every tap, including ones that change nothing. Example:
                            // with the flag false, tapping show saves true, starts the service and
                            // redraws so only the show row is checked; a second tap on show leaves
                            // the flag and the service alone.
                            resetViews();
                        }
                    });
            ((TextView) findViewById(viewId).findViewById(R.id.settings_button_label)).setText(label);
            ((ImageView) findViewById(viewId).findViewById(R.id.settings_button_img)).setImageResource(R.drawable.settings_check);
        }

        public void resetView() {
            // Default false means the hide row is checked until the bar has been turned on.
            boolean isUse = settingsStore.load("notification_bar_is_use", false);
            // Pairs a true flag with value 1 and a false flag with value 0, so exactly one of the
            // two rows from items() is checked.
            if ((isUse && 1 == value) || (!isUse && value == 0)) {
                ((ImageView) findViewById(rootViewId).findViewById(R.id.settings_button_img)).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) findViewById(rootViewId).findViewById(R.id.settings_button_img)).setVisibility(View.INVISIBLE);
            }
        }
    }
}
