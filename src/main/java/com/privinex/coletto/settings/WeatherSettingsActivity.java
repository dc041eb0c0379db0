/*
 * Lets the user turn the weather feature on or off and pick a prefecture and city, either through
 * two chained single-choice dialogs or through a GPS lookup, then stores the choice and starts a
 * forecast fetch. The current selection lives in selectedPref, selectedCity and weatherEnabled.
 * ViewItem rows flip weatherEnabled, SpinnerItem shows the location label, and
 * updateWeatherSettingAvailability repaints both. A successful selection through the dialogs, the
 * GPS lookup or the returned init screen goes through save(), which resolves the area code, writes
 * the settings, starts the fetch and picks a follow-up action from the intent flags read in
 * onCreate. Pausing the screen restarts the 4x2 widget service.
 */
package com.privinex.coletto.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.BootActivity;
import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.alarm.AlarmReceiver;
import com.privinex.coletto.notification.NotificationService;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.DialogUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ListenerUtil;
import com.privinex.coletto.utils.ProgressUtil;
import com.privinex.coletto.utils.ToastUtil;
import com.privinex.coletto.utils.WeatherUtil;
import com.privinex.coletto.widget.CalendarWidget4x2Service;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 天気設定画面.
 */
public class WeatherSettingsActivity extends SettingsSubActivity {

    /** 天気情報取得時に渡す日数. */
    private static int forecastDays = 7;

    /** 天気情報取得時に渡す件数. */
    public static int forecastCount = 10;

    /** 選択した都道府県. */
    private String selectedPref = "";

    /** 選択した市区町村. */
    private String selectedCity = "";

    /** 天気機能を利用するかどうか. */
    private boolean weatherEnabled = false;

    /** 天気情報を取得する際に使うWebAPI. */
    private Weather weatherApi;

    /** ロケーション選択のためのSpinnerItem. */
    private SpinnerItem locationSpinner;

    /** 都道府県リストのデフォルト表示 */
    String defaultPrefLabel;

    /** 市区町村リストのデフォルト表示 */
    String defaultCityLabel;

    /**
     * Progress indicator for the GPS lookup chain; both onWeatherGPSSuccess and onWeatherGPSError
     * close it, and every use is null-checked.
     */
    private ProgressUtil progressUtil;

    /**
     * Set from the "is_tutorial" extra; in save() it makes a successful save show a toast, set
     * weather_save_count to 1 and finish the screen.
     */
    private boolean fromTutorial;

    /**
     * Set when opened from the month screen; in save() it drives the one-time update-dialog events
     * and the reminder-type switch.
     */
    private boolean fromMonthActivity;

    /**
     * Set when opened from the daily reminder; in save() a successful save relaunches BootActivity
     * and finishes this screen.
     */
    private boolean fromDailyReminder;

    /**
     * Set when opened from the 4x2 widget weather banner; an analytics event is logged as soon as
     * the flag is read.
     */
    private boolean fromWidgetBanner;

    @Override
    protected int contentViewId() {
        return R.layout.activity_settings_weather;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All four extras default to false, so a plain launch leaves every flag off and save()
        // falls through to its activateSource and save-count branches.
        fromTutorial = getIntent().getBooleanExtra("is_tutorial", false);
        fromMonthActivity = getIntent().getBooleanExtra("extras_from_activity_month", false);
        fromDailyReminder = getIntent().getBooleanExtra("extras_from_daily_reminder", false);
        fromWidgetBanner = getIntent().getBooleanExtra("extras_from_widget_4x2_weather_banner", false);
        if (fromWidgetBanner)
            FlurryWrap.onEvent("EVENT_DAILY_REMINDER_WEATHER_BANNER");

        // These two labels are the placeholders for "nothing chosen yet"; SpinnerItem compares
        // against them to decide between black and gray text.
        defaultPrefLabel = "都道府県選択";
        defaultCityLabel = "市町村選択";

        weatherApi = new Weather(this);
        weatherApi.setServerPath("calendar-apps.weltalin.co.jp", "weather/coletto/");

        // Stored values are read before locationSpinner is built because getLocationString() uses
        // them for the initial label. The extra checks turn a null or empty stored value back into
        // the placeholder label.
        selectedPref = settingsStore.load("weather_pref", defaultPrefLabel);
        selectedCity = settingsStore.load("weather_city", defaultCityLabel);
        if (selectedPref == null || selectedPref.length() <= 0) selectedPref = defaultPrefLabel;
        if (selectedCity == null || selectedCity.length() <= 0) selectedCity = defaultCityLabel;

        // 都道府県/市町村選択
        locationSpinner = new SpinnerItem(
                R.id.settings_weather_location_button,
                getLocationString(),
                getPrefSpinnerResultListener());

        // Created after locationSpinner and before the GPS listener is set, so the click handler
        // can show progress.
        progressUtil = new ProgressUtil(WeatherSettingsActivity.this);

        // 天気機能 利用/非利用の選択肢設定
        setCheckboxState(settingsStore.load("weather_is_use", false), false, false);

        // 「GPSから都道府県/市町村選択」
        findViewById(R.id.settings_weather_gps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup runs only when weather is enabled, the network is up and GPS is
                // available. Each failed check reports through its own toast or error path instead
                // of starting the chain.
                if (weatherEnabled) {
                    if (WeatherUtil.isNetworkAvailable(WeatherSettingsActivity.this)) {
                        if (WeatherUtil.isGPSAvailable(WeatherSettingsActivity.this)) {
                            if (progressUtil != null)
                                progressUtil.start(
                                        "天気情報登録中",
                                        null);

                            // Asynchronous chain: GPS fix, then area data for that location, then
                            // the prefecture, city and weather code for the area, then the
                            // forecast itself. Each stage's error callback goes to
                            // onWeatherGPSError.
                            WeatherUtil.getGPSData(WeatherSettingsActivity.this, new WeatherUtil.GPSCallback() {
                                @Override
                                public void onSuccess(Location location) {
                                    WeatherUtil.getAreaData(WeatherSettingsActivity.this, location, new WeatherUtil.OnXmlListener() {
                                        @Override
                                        public void onSuccess(String code, String area) {
                                            // The area code is used only if it is non-null and not
                                            // "-1"; otherwise this callback does nothing further.
                                            if (code != null && !code.equals("-1")) {
                                                WeatherUtil.getWeatherCode(WeatherSettingsActivity.this, code, new WeatherUtil.getWeatherDataListener() {
                                                    @Override
                                                    public void onSuccess(String pref, String city, final String code) {
                                                        // 都道府県、市区町村を表示する
                                                        selectedPref = pref;
                                                        selectedCity = city;
                                                        weatherEnabled = true;

                                                        // 天気情報取得
                                                        WeatherUtil.getWeatherData(WeatherSettingsActivity.this, code, new Weather.IWeatherDataReceiver() {
                                                            @Override
                                                            public void onGetWeatherDataList(WeatherData[] weatherDatas) {
                                                                // Forecast callbacks can arrive off the UI thread,
                                                                // so the result is posted back. Both the list
                                                                // callback and the single-item callback lead to the
                                                                // same success handling.
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        onWeatherGPSSuccess();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onGetWeatherData(WeatherData weatherData) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        onWeatherGPSSuccess();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onError(final WeatherException e) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        onWeatherGPSError(e.toString());
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onError(String error) {
                                                        onWeatherGPSError(error);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onError(String error) {
                                            onWeatherGPSError(error);
                                        }
                                    });
                                }

                                @Override
                                public void onError(String error) {
                                    onWeatherGPSError(error);
                                }
                            });
                        } else {
                            // Treated like a failed fix: the user is sent to the weather init
                            // screen instead of only seeing a toast.
                            onWeatherGPSError("GPSの取得に失敗しました");
                        }
                    } else {
                        ToastUtil.show(WeatherSettingsActivity.this, R.string.error_no_network_gps);
                    }
                } else {
                    weatherButtonNotInUseToast();
                }
            }
        });

        // When activateSource is 4, the on-screen back button also opens the month calendar before
        // finishing with a result. onKeyDown handles the hardware back key the same way.
        if (activateSource == 4) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = IntentCreater.getMonthCalendarActivityIntent(WeatherSettingsActivity.this);
                    if (intent != null)
                        startActivity(intent);

                    finishWithResult();
                }
            });
        }

        // The activation date is stored in seconds and multiplied by 1000 to get milliseconds;
        // with the default 0 the calendar starts at the epoch.
        long time = settingsStore.load("initial_activate_date_unix", 0L) * 1000;
        Calendar installCal = DateUtil.getCalendar(time);
        Calendar nowCal = Calendar.getInstance();

        // Logged each time the screen is created on the same calendar day as the stored activation
        // date.
        if (DateUtil.isSameDate(installCal, nowCal))
            FlurryWrap.onEvent("EVENT_FIRST_DAY_WEATHER");

        applyTheme();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only adds the month calendar launch. Returning super's result still lets the normal back
        // handling close this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && activateSource == 4) {
            Intent intent = IntentCreater.getMonthCalendarActivityIntent(WeatherSettingsActivity.this);
            if (intent != null)
                startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints the check marks and the GPS row on each resume, so they follow weatherEnabled
        // even if it changed while the screen was hidden.
        updateWeatherSettingAvailability();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // ウィジェットの天気表示を更新する
        Intent intent = new Intent(this, CalendarWidget4x2Service.class);
        // Started on every pause, whether or not anything changed, so the 4x2 widget can refresh
        // its weather display.
        startService(intent);
    }

    /**
     * 天気情報機能の利用/非利用を選択する.
     *
     * @param isEnabled true=利用する
     * @param toast     トーストを出す
     * @param isSave    保存処理
     */
    private void setCheckboxState(boolean isEnabled, boolean toast, boolean isSave) {
        // The field is set first because locationSpinner.updateTextColor() at the end reads it to
        // pick the label color. The spinner must already exist when this runs, which is why
        // onCreate builds it before the first call.
        weatherEnabled = isEnabled;

        if (isEnabled) {
            if (toast)
                ToastUtil.show(this, R.string.settings_weather_toast_activate_on, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            // Analytics events and persistence happen only for isSave=true, which the on/off rows
            // pass. onCreate passes all false, and the dialog paths pass (true, false, false),
            // leaving persistence to save().
            if (isSave)
                FlurryWrap.onEvent("EVENT_WEATHER_USE_STATUS_ON");
        } else {
            if (toast)
                ToastUtil.show(this, R.string.settings_weather_toast_activate_off, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            if (isSave)
                FlurryWrap.onEvent("EVENT_WEATHER_USE_STATUS_OFF");
        }

        if (isSave) {
            // All four keys are written together so the stored area code matches the stored
            // prefecture and city. getSelectedAreaCode() may return "" or null here if no city is
            // resolved.
            settingsStore.save("weather_is_use", isEnabled);
            settingsStore.save("weather_pref", selectedPref);
            settingsStore.save("weather_city", selectedCity);
            settingsStore.save("weather_code", getSelectedAreaCode());

            // The notification service is restarted only when the notification bar setting is on.
            if (settingsStore.load("notification_bar_is_use", false))
                NotificationService.startNotificationService(this, "action_start_service");
        }

        locationSpinner.updateTextColor();
    }

    /**
     * 都道府県を選択するダイアログ表示を行うリスナー
     */
    private ListenerUtil.OnResultListener getPrefSpinnerResultListener() {
        // Opens the prefecture dialog when the location row is clicked. If weather is off, only
        // the "turn it on" toast appears.
        return new ListenerUtil.OnResultListener() {
            @Override
            public void onResult() {
                if (weatherEnabled) {
                    // 都道府県選択
                    DialogUtil.buildSingleChoiceListDialog(
                            WeatherSettingsActivity.this,
                            R.drawable.ic_launcher,
                            defaultPrefLabel,
                            weatherApi.getPrefList(),
                            selectedPref,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int index) {
                                    // The same list returned by getPrefList() backs the dialog, so
                                    // the clicked index maps straight to a prefecture name.
                                    String pref = weatherApi.getPrefList().get(index);

                                    // 都道府県が変更されたら市区町村情報をクリアする
                                    if (pref != null && !pref.equals(selectedPref)) selectedCity = defaultCityLabel;

                                    selectedPref = pref;
                                    String notSelected = getString(R.string.not_select);

                                    // チェックを入れる
                                    setCheckboxState(true, false, false);

                                    // Choosing the "not selected" entry skips the city dialog,
                                    // updates the label and calls save(). save() then shows the
                                    // "unselected" toast if no area code resolves.
                                    if (notSelected.equals(pref)) {
                                        locationSpinner.setLabel(getLocationString());
                                        save();
                                    } else {
                                        startCitySelectDialog();
                                    }

                                    // Dismiss failures are only printed, so the selection already
                                    // applied is kept.
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                } else {
                    weatherButtonNotInUseToast();
                }
            }
        };
    }

    /**
     * 市区町村を選択するダイアログ表示を行う
     */
    private void startCitySelectDialog() {
        // Resolves the city list through prefecture index, then prefecture map key, then city
        // list. An unmatched selectedPref falls back to index 0, the first prefecture. When the
        // list is null no dialog is shown.
        final ArrayList<String> cityList = weatherApi.getCityList(
                weatherApi.getPrefMap().get(
                        weatherApi.getPrefList().get(getPrefSelectedIndex())));
        if (cityList != null) {
            DialogUtil.buildSingleChoiceListDialog(
                    WeatherSettingsActivity.this,
                    R.drawable.ic_launcher,
                    defaultCityLabel,
                    cityList,
                    selectedCity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {
                            // A city choice applies the selection, turns the feature on, refreshes
                            // the label and GPS row, then saves and fetches through save().
                            selectedCity = cityList.get(index);

                            setCheckboxState(true, false, false);
                            locationSpinner.setLabel(getLocationString());
                            updateWeatherSettingAvailability();
                            save();

                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ).show();
        }

    }

    /**
     * 選択されている都道府県のインデックスを取得する
     */
    public int getPrefSelectedIndex() {
        // Linear search by name. Returns 0 both for a match at the first position and for no match
        // (null selection, empty list or the placeholder label), so callers cannot tell those
        // apart.
        int index = 0;

        if (selectedPref != null) {
            ArrayList<String> list = weatherApi.getPrefList();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    if (selectedPref.equals(list.get(i))) return i;
                }
            }
        }

        return index;
    }

    /**
     * 都道府県・市区町村が選択されている場合、そのエリアコードを取得する
     */
    public String getSelectedAreaCode() {
        String selectedAreaCode = "";

        try {
            // Same prefecture index, map and city chain as startCitySelectDialog, then a lookup by
            // the city name. Any exception along the chain is printed and "" is returned; a lookup
            // that finds nothing returns whatever that map's get gives.
            selectedAreaCode = weatherApi.getCityMap(weatherApi.getPrefMap().get(weatherApi.getPrefList().get(getPrefSelectedIndex()))).get(selectedCity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return selectedAreaCode;
    }

    /**
     * 天気情報を再取得する.
     *
     * @param areaCode エリアコード
     * @param iwdr     天気情報を受け取るリスナー
     */
    public void reload(String areaCode, Weather.IWeatherDataReceiver iwdr) {
        // Passes the class-level settings: forecastCount (10) items and forecastDays (7) days,
        // with false as the fourth argument.
        weatherApi.getWeatherData(
                areaCode, iwdr, forecastCount, false, forecastDays
        );
    }

    /**
     * 選択した都道府県・市区町村情報を取得する.
     */
    private String getLocationString() {
        String locale = "";

        // Both parts must be non-empty, e.g. pref "東京都" and city "新宿区" give "東京都 新宿区". Otherwise
        // the not_select string is shown.
        if (selectedPref != null && selectedPref.length() > 0
                && selectedCity != null && selectedCity.length() > 0) {
            locale = selectedPref + " " + selectedCity;
        } else {
            locale = getString(R.string.not_select);
        }

        return locale;
    }

    /**
     * チェック表示を更新する
     */
    private void setupLabels() {
        // items() builds new ViewItem objects on each call, so every refresh also rebinds the
        // on/off click listeners and reloads their check images before the visibility is reset.
        for (ViewItem item : items()) item.resetView();
    }

    /**
     * 天気機能の利用/非利用設定をするViewItem
     */
    private ViewItem[] items() {
        // The third argument is the weatherEnabled value each row stands for. resetView shows the
        // check mark on the row whose value matches the current state.
        return new ViewItem[]{
                new ViewItem(R.id.settings_weather_on, "天気機能を利用する", true),
                new ViewItem(R.id.settings_weather_off, "利用しない", false),
        };
    }

    /**
     * 天気情報取得失敗時に呼ばれる
     */
    private void onWeatherGPSError(String error) {
        // Posts to the UI thread itself, so the GPS callbacks can call it from any thread. The
        // error text passed in is not shown; the user sees a fixed message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressUtil != null) progressUtil.close();
                ToastUtil.show(WeatherSettingsActivity.this, getString(R.string.error_no_gps_fail));

                // Opens the weather init screen with request code 119. onActivityResult reloads
                // and saves the selection when that screen returns result code 1.
                Intent intent = IntentCreater.getWeatherInitActivity(WeatherSettingsActivity.this, 8);
                if (intent != null)
                    startActivityForResult(intent, 119);
            }
        });
    }

    /**
     * 天気情報取得時に呼ばれる
     */
    private void onWeatherGPSSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // save() runs before the label update. weatherEnabled and the selection were
                // already set in the getWeatherCode callback, so the stored values match the GPS
                // result.
                save();
                if (progressUtil != null) progressUtil.close();
                updateWeatherSettingAvailability();
                locationSpinner.setLabel(getLocationString());
            }
        });
    }

    /**
     * 都道府県 / 市区町村選択 / 利用 / 非利用 を保存する.
     */
    private void save() {
        // A null or empty area code stops the save before any setting is written, and only the
        // "unselected" toast is shown.
        String code = getSelectedAreaCode();

        if (code == null || "".equals(code)) {
            ToastUtil.show(WeatherSettingsActivity.this, R.string.settings_weather_unselected);

            return;
        } else {
            FlurryWrap.onEvent("EVENT_WEATHER_SAVE");

            // 初回保存が初回起動日かどうか
            if (settingsStore.load("weather_save_count", 0) == 0) {
                long time = settingsStore.load("initial_activate_date_unix", 0L) * 1000;
                Calendar installCal = Calendar.getInstance();
                installCal.setTimeInMillis(time);
                Calendar nowCal = Calendar.getInstance();

                if (DateUtil.isSameDate(installCal, nowCal))
                    FlurryWrap.onEvent("EVENT_FIRST_DAY_WEATHER_SAVE");
            }

            // weather_is_use is written from weatherEnabled, which every path into save() has
            // already set to true.
            settingsStore.save("weather_is_use", weatherEnabled);
            settingsStore.save("weather_pref", selectedPref);
            settingsStore.save("weather_city", selectedCity);
            settingsStore.save("weather_code", getSelectedAreaCode());
            // The receiver does nothing, so this screen does not react to the fetch outcome. Only
            // the request is started.
            reload(code, new Weather.IWeatherDataReceiver() {
                @Override
                public void onGetWeatherDataList(WeatherData[] weatherDatas) {
                }

                @Override
                public void onGetWeatherData(WeatherData weatherData) {
                }

                @Override
                public void onError(WeatherException e) {
                }
            });

            // Branches are checked in order and only the first match runs. weather_save_count is
            // still unchanged here, so a first save with activateSource 6 takes this branch before
            // any intent flag is looked at.
            if (settingsStore.load("weather_save_count", 0) == 0 && activateSource == 6) {
                FlurryWrap.onEvent("EVENT_TUTORIAL_NEW_USER_WEATHER_SETTING_SET_WEATHER");
                settingsStore.save("weather_save_count", 1);
            } else if (fromTutorial) {
                ToastUtil.show(WeatherSettingsActivity.this, R.string.weather_save_message);
                settingsStore.save("weather_save_count", 1);
                FlurryWrap.onEvent("EVENT_TUTORIAL_WEATHER_SAVE");
                finish();
            } else if (fromMonthActivity) {
                // Each boolean key guards a one-time analytics event: it is set to true right
                // before the event, so later saves skip it.
                if (!settingsStore.load("EVENT_UPDATE_DIALOG_WEATHER_SET", false)) {
                    settingsStore.save("EVENT_UPDATE_DIALOG_WEATHER_SET", true);
                    FlurryWrap.onEvent("EVENT_UPDATE_DIALOG_WEATHER_SET");
                }

                // When the reminder type is 0 it is switched to 10, the daily reminder alarm is
                // rescheduled, and an info dialog is opened instead of the save toast.
                if (settingsStore.getReminderType() == 0) {
                    if (!settingsStore.load("EVENT_UPDATE_DIALOG_DAILY_REMINDER_WEATHER", false)) {
                        settingsStore.save("EVENT_UPDATE_DIALOG_DAILY_REMINDER_WEATHER", true);
                        FlurryWrap.onEvent("EVENT_UPDATE_DIALOG_DAILY_REMINDER_WEATHER");
                    }

                    settingsStore.setReminderType(this, 10);
                    AlarmReceiver.setDailyReminder(getApplicationContext());

                    startActivity(
                            IntentCreater.getInformDialogIntent(
                                    getApplicationContext(),
                                    getApplicationContext().getString(R.string.update_notice_title_weather_daily_reminder),
                                    getApplicationContext().getString(R.string.update_notice_message_weather_daily_reminder),
                                    getApplicationContext().getString(R.string.update_notice_button_weather_daily_reminder),
                                    true
                            )
                    );
                } else {
                    ToastUtil.show(WeatherSettingsActivity.this, R.string.weather_save_message);
                }
            } else if (fromDailyReminder) {
                ToastUtil.show(WeatherSettingsActivity.this, R.string.weather_save_message);
                if (!settingsStore.load("EVENT_DAILY_REMINDER_WEATHER_SET", false)) {
                    settingsStore.save("EVENT_DAILY_REMINDER_WEATHER_SET", true);
                    FlurryWrap.onEvent("EVENT_DAILY_REMINDER_WEATHER_SET");
                }
                // BootActivity is started and this screen finished.
                startActivity(new Intent(getApplicationContext(), BootActivity.class));
                finish();
            } else if (fromWidgetBanner) {
                ToastUtil.show(WeatherSettingsActivity.this, R.string.weather_save_message);
                settingsStore.save("weather_save_count", 1);
                FlurryWrap.onEvent("EVENT_WIDGET_4x2_WEATHER_DUMMY_SET");
            } else if (activateSource == 4) {
                FlurryWrap.onEvent("EVENT_TUTORIAL_WEATHER_USE");
                ToastUtil.show(WeatherSettingsActivity.this, R.string.weather_save_message);
                settingsStore.save("weather_save_count", 1);

                Intent intent = IntentCreater.getMonthCalendarActivityIntent(this);
                if (intent != null)
                    startActivity(intent);

                finish();
            } else if (settingsStore.load("weather_save_count", 0) == 0) {
                ToastUtil.show(WeatherSettingsActivity.this, R.string.weather_save_message);
                settingsStore.save("weather_save_count", 1);
                startActivity(IntentCreater.getInformDialogIntent(this, 5));
            } else {
                ToastUtil.show(WeatherSettingsActivity.this, R.string.weather_save_message);
            }

            // Runs after whichever branch matched, including those that called finish().
            if (settingsStore.load("notification_bar_is_use", false))
                NotificationService.startNotificationService(this, "action_start_service");
        }
    }

    /**
     * 天気機能が「利用する」になっているかどうかで
     * 「GPSから都道府県/市区町村選択」の表示色を調整する
     */
    private void updateWeatherSettingAvailability() {
        // Check marks are refreshed first. The GPS row is then grayed (alpha 128 of 255) when the
        // feature is off and shown fully opaque when on.
        setupLabels();

        if (!weatherEnabled) {
            ((TextView) findViewById(R.id.settings_weather_gps_text)).setTextColor(Color.GRAY);
            ((ImageView) findViewById(R.id.settings_weather_gps_bg)).setAlpha(128);
            ((ImageView) findViewById(R.id.settings_weather_gps_icon)).setAlpha(128);
        } else {
            ((TextView) findViewById(R.id.settings_weather_gps_text)).setTextColor(Color.BLACK);
            ((ImageView) findViewById(R.id.settings_weather_gps_bg)).setAlpha(255);
            ((ImageView) findViewById(R.id.settings_weather_gps_icon)).setAlpha(255);
        }

        findViewById(R.id.settings_weather_gps).invalidate();
    }

    /**
     * 天気機能を「利用する」にセットしていない時に表示するトースト
     */
    private void weatherButtonNotInUseToast() {
        ToastUtil.show(this, "天気機能を「利用する」にしてね");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 from request 119 counts as a completed setup. The stored values
        // written by that screen are reread with the same placeholder fallback as onCreate and
        // then saved.
        if (requestCode == 119 &&
                resultCode == 1) {
            selectedPref = settingsStore.load("weather_pref", defaultPrefLabel);
            selectedCity = settingsStore.load("weather_city", defaultCityLabel);
            if (selectedPref == null || selectedPref.length() <= 0) selectedPref = defaultPrefLabel;
            if (selectedCity == null || selectedCity.length() <= 0) selectedCity = defaultCityLabel;

            locationSpinner.setLabel(getLocationString());
            save();
        }
    }
    
    @Override
    protected String getYSSensBeaconerSpaceID() {
        return "YOUR_SPACE_ID";
    }

    /**
     * One on/off row. Its enabled field fixes the weatherEnabled value that row stands for.
     */
    private class ViewItem {
        public final int viewId;
        public boolean enabled;

        public ViewItem(int resId, String label, boolean enabled) {
            viewId = resId;
            this.enabled = enabled;

            // クリック時の選択肢を設定
            findViewById(resId).findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the row that already matches the state does nothing. Otherwise the
                    // state flips, the GPS row repaints, and setCheckboxState persists with a
                    // toast.
                    if (enabled != weatherEnabled) {
                        weatherEnabled = enabled;
                        updateWeatherSettingAvailability();

                        setCheckboxState(enabled, true, true);
                        setupLabels();
                    }
                }
            });

            // ボタンラベル設定
            ((TextView) findViewById(resId).findViewById(R.id.settings_button_label)).setText(label);

            // デフォルトのチェック画像を設定
            ViewUtil.setOriginalImageBitmapWithArgb8888(
                    getResources(),
                    (ImageView) findViewById(resId).findViewById(R.id.settings_button_img),
                    R.drawable.settings_check
            );
        }

        /**
         * Shows the check image only when this row's value equals the current weatherEnabled.
         * INVISIBLE keeps the layout space.
         */
        public void resetView() {
            if (enabled == weatherEnabled) {
                ((ImageView) findViewById(viewId).findViewById(R.id.settings_button_img)).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) findViewById(viewId).findViewById(R.id.settings_button_img)).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 地域選択など、Spinnarの設定をするViewItem（都道府県 / 市町村 、 地域設定など）
     */
    public class SpinnerItem {
        /**
         * The location row. Clicks are forwarded to an OnResultListener, and the label color
         * reflects weatherEnabled.
         */
        final int viewId;

        public SpinnerItem(int resId, String label, ListenerUtil.OnResultListener spinnerListener) {
            this.viewId = resId;

            // The listener is attached before setLabel. setLabel reads weatherEnabled, which is
            // still false at construction, so the first label is gray.
            setOnClickListener(spinnerListener);
            setLabel(label);

            // デフォルト画像を設定
            ViewUtil.setOriginalImageBitmapWithArgb8888(
                    getResources(),
                    (ImageView) findViewById(resId).findViewById(R.id.settings_button_img),
                    R.drawable.schedule_setting_step
            );
        }

        public void setOnClickListener(final ListenerUtil.OnResultListener spinnerListener) {
            findViewById(viewId).findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (spinnerListener != null) spinnerListener.onResult();
                }
            });
        }

        public void setLabel(String label) {
            TextView v = ((TextView) findViewById(viewId).findViewById(R.id.settings_button_label));
            v.setText(label);
            // Black only when the feature is on and the label is not exactly one of the two
            // placeholder labels; otherwise gray.
            if (weatherEnabled
                    && !defaultCityLabel.equals(label)
                    && !defaultPrefLabel.equals(label)) {
                v.setTextColor(Color.BLACK);
            } else {
                v.setTextColor(Color.GRAY);
            }
            v.invalidate();
        }

        /**
         * Same color rule as setLabel, but applied to the text already shown. setCheckboxState
         * uses it to recolor after a state change without rebuilding the label.
         */
        public void updateTextColor() {
            TextView v = ((TextView) findViewById(viewId).findViewById(R.id.settings_button_label));

            if (weatherEnabled
                    && !defaultCityLabel.equals(v.getText())
                    && !defaultPrefLabel.equals(v.getText())) {
                v.setTextColor(Color.BLACK);
            } else {
                v.setTextColor(Color.GRAY);
            }
        }
    }
}
