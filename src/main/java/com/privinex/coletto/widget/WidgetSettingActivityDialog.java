/*
 * Lets the user pick the colors and background transparency of the light 4x4 calendar widget, and
 * shows a preview of the current month drawn in those values. onCreate loads five values from
 * Settings into fields. Each color row opens WidgetColorSettingActivity for a result, and the seek
 * bar sets the alpha; both change the fields, set settingsChanged and redraw the preview through
 * setSampleImage. The save button writes the same five keys and starts
 * CalendarWidget4x4ServiceLight. Leaving with unsaved changes asks for confirmation first.
 */
package com.privinex.coletto.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.privinex.coletto.LocaleUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.settings.WeatherSettingsActivity;
import com.privinex.coletto.utils.AppUtil;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.DialogUtil;
import com.privinex.coletto.utils.LayoutUtil;
import com.privinex.coletto.utils.ToastUtil;

import java.util.Calendar;

/**
 * Holds a working copy of the widget's colors that is only stored when the save button is pressed.
 * Every preview redraw reads these fields directly, so a field must be updated before
 * setSampleImage runs.
 */
public class WidgetSettingActivityDialog extends ThemeSettableActivity {
    @Override
    protected int contentViewId() {
        return R.layout.widget_setting_dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    ImageView headerBackButton;
    ViewGroup backgroundLayout;

    TextView weekdayText;
    RelativeLayout weekdayColorSelect;
    TextView sundayText;
    RelativeLayout sundayColorSelect;
    TextView saturdayText;
    RelativeLayout saturdayColorSelect;
    RelativeLayout bgColorSelect;
    ImageView bgColorImage;

    /**
     * These defaults serve as fallbacks when no value is saved yet and as the fields' starting
     * values.
     */
    public final static int DEFAULT_SUNDAY_COLOR = Defines.colorCoral;
    public final static int DEFAULT_SATURDAY_COLOR = Defines.colorSkyBlue;

    private SeekBar transparentSeekBar;

	/* カレンダ関連 */

    /**
     * グリッドトップの年月日
     */
    private Calendar firstDateOfCalendar;

    /**
     * グリッドボトムの年月日
     */
    private Calendar lastDateOfCalendar;

    /**
     * 今日
     */
    private Calendar todayCalendar;

    /**
     * Set to true whenever a picked color or alpha differs from the current value, and set back to
     * false only by the save button. It stays true even if the user later returns to the original
     * value. The back button and the back key read it to decide whether to ask before closing.
     */
    private boolean settingsChanged;

    int bgColor = Color.WHITE;
    /**
     * Alpha runs from 0 to 255, so the default 0x66 is 102, a partly see-through background.
     */
    int bgAlpha = 0x66;
    int basicTextColor = Color.BLACK;
    int sundayTextColor = DEFAULT_SUNDAY_COLOR;
    int saturdayTextColor = DEFAULT_SATURDAY_COLOR;

    /**
     * These request codes tell onActivityResult which of the four color fields a picked color
     * belongs to.
     */
    private final int REQUEST_BASIC_TEXT_COLOR = 1001;
    private final int REQUEST_SUNDAY_TEXT_COLOR = 1002;
    private final int REQUEST_SATURDAY_TEXT_COLOR = 1003;
    private final int REQUEST_BG_COLOR = 1004;
    private final String resultColorKey = "result_color";

    /**
     * Written by the weather callbacks. It is reset at the start of every fetch.
     */
    WeatherData widgetWeather = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings must be in place before the loads below and before setSampleImage, which reads
        // the start day of week and the weather options from it.
        settings = Settings.getInstance(getApplicationContext());

        // These keys must match the ones written by the save button exactly, or saved values would
        // not be read back.
        bgColor = settings.load("widget_4x4_light_background_color", Color.WHITE);
        bgAlpha = settings.load("widget_4x4_light_background_color_alpha", 0x66);
        basicTextColor = settings.load("widget_4x4_light_text_basic_color", Color.BLACK);
        sundayTextColor = settings.load("widget_4x4_light_text_sunday_color", DEFAULT_SUNDAY_COLOR);
        saturdayTextColor = settings.load("widget_4x4_light_text_saturday_color", DEFAULT_SATURDAY_COLOR);

        headerLayout = (ViewGroup) findViewById(R.id.settings_header);
        if (headerLayout != null) {
            headerTitleImage = (ImageView) headerLayout.findViewById(R.id.image_viewer_title);
        }
        headerBackButton = (ImageView) headerLayout.findViewById(R.id.header_back_button);
        headerBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        backgroundLayout = (ViewGroup) findViewById(R.id.background);

        weekdayText = (TextView) findViewById(R.id.widget_setting_weekday_text);
        weekdayColorSelect = (RelativeLayout) findViewById(R.id.widget_setting_weekday_color_select);
        saturdayText = (TextView) findViewById(R.id.widget_setting_saturday_text);
        saturdayColorSelect = (RelativeLayout) findViewById(R.id.widget_setting_saturday_color_select);
        sundayText = (TextView) findViewById(R.id.widget_setting_sunday_text);
        sundayColorSelect = (RelativeLayout) findViewById(R.id.widget_setting_sunday_color_select);

        bgColorImage = (ImageView) findViewById(R.id.widget_setting_bg_color);
        bgColorSelect = (RelativeLayout) findViewById(R.id.widget_setting_bg_color_select);

        // The preview is drawn once the views are found, because initialize and the drawing steps
        // look up views of this layout.
        setSampleImage();

        weekdayColorSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectColorIntent = new Intent(WidgetSettingActivityDialog.this, WidgetColorSettingActivity.class);
                // Each picker gets a row code in select_text (4 text, 2 Sunday, 3 Saturday, 1
                // background) and the current color in select_color. The result comes back under
                // the same select_color key.
                selectColorIntent.putExtra("select_text", 4);
                selectColorIntent.putExtra("select_color", basicTextColor);
                startActivityForResult(selectColorIntent, REQUEST_BASIC_TEXT_COLOR);
            }
        });

        sundayColorSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectColorIntent = new Intent(WidgetSettingActivityDialog.this, WidgetColorSettingActivity.class);
                selectColorIntent.putExtra("select_text", 2);
                selectColorIntent.putExtra("select_color", sundayTextColor);
                startActivityForResult(selectColorIntent, REQUEST_SUNDAY_TEXT_COLOR);
            }
        });

        saturdayColorSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectColorIntent = new Intent(WidgetSettingActivityDialog.this, WidgetColorSettingActivity.class);
                selectColorIntent.putExtra("select_text", 3);
                selectColorIntent.putExtra("select_color", saturdayTextColor);
                startActivityForResult(selectColorIntent, REQUEST_SATURDAY_TEXT_COLOR);
            }
        });

        bgColorSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectColorIntent = new Intent(WidgetSettingActivityDialog.this, WidgetColorSettingActivity.class);
                selectColorIntent.putExtra("select_text", 1);
                selectColorIntent.putExtra("select_color", bgColor);
                startActivityForResult(selectColorIntent, REQUEST_BG_COLOR);
            }
        });

        findViewById(R.id.widget_setting_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the flag first means leaving right after a save skips the confirmation.
                settingsChanged = false;
                ToastUtil.show(WidgetSettingActivityDialog.this, R.string.saved);

                settings.save("widget_4x4_light_background_color", bgColor);
                settings.save("widget_4x4_light_background_color_alpha", bgAlpha);
                settings.save("widget_4x4_light_text_basic_color", basicTextColor);
                settings.save("widget_4x4_light_text_sunday_color", sundayTextColor);
                settings.save("widget_4x4_light_text_saturday_color", saturdayTextColor);

                // The widget service is started only after all five values are stored, so it can
                // read the new settings.
                Intent intent = new Intent(WidgetSettingActivityDialog.this, CalendarWidget4x4ServiceLight.class);
                startService(intent);
            }
        });

        // The thumb and track drawables get explicit bounds set to their intrinsic sizes before
        // they are attached.
        transparentSeekBar = ((SeekBar) findViewById(R.id.widget_transparent_seekbar));

        Drawable thumbDrawable = getResources().getDrawable(R.drawable.img_widget_setting_seek_bar_button);
        thumbDrawable.setBounds(new Rect(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight()));
        transparentSeekBar.setThumb(thumbDrawable);

        Drawable progressDrawable = getResources().getDrawable(R.drawable.img_widget_setting_seek_bar);
        progressDrawable.setBounds(new Rect(0, 0, progressDrawable.getIntrinsicWidth(), progressDrawable.getIntrinsicHeight()));
        transparentSeekBar.setProgressDrawable(progressDrawable);

        // The bar is inverted against alpha: progress = 0xff - alpha. For example, the default
        // alpha 0x66 (102) shows as progress 153, and moving right makes the background more
        // transparent.
        transparentSeekBar.setProgress(0xff - bgAlpha);
        transparentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The preview is rebuilt only when the thumb is released, not on every progress
                // change, because each rebuild fetches weather data.
                updateColorInfo(0xff - seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unsaved changes lead to a yes/no dialog instead of closing at once.
                if (settingsChanged) {
                    showFinishConfirmDialog();
                } else {
                    finish();
                }
            }
        });

        setSampleImage();
        // Repaints the label colors and the background swatch from the loaded values.
        updateColorInfo();

        logFirUtil.accessFir("widget_4x4_custom_settings_show");

        applyTheme();
    }

    /**
     * The argument is already an alpha (0xff minus progress). For 0 to 255, the hex round trip
     * returns the same number; for example, 10 becomes "a", is padded to "0a" and parses back to
     * 10.
     */
    private void updateColorInfo(int progress) {
        String alpha = Integer.toHexString(progress);
        if (alpha.length() < 2) {
            alpha = "0" + alpha;
        }
        int calcAlpha = Integer.parseInt(alpha, 16);
        // The change flag is set only when the alpha actually differs, so releasing the thumb at
        // its old spot leaves it unchanged.
        if (calcAlpha != bgAlpha) {
            settingsChanged = true;
        }
        this.bgAlpha = calcAlpha;
        setSampleImage();
    }

    private void updateColorInfo() {
        // When a text color equals 0xFEFFFFFF exactly, its label gets the translucent grey
        // background 0x77777777. Any other color clears the label background to 0. The same rule
        // applies to all three labels.
        if (saturdayTextColor == 0xFEFFFFFF) {
            saturdayText.setBackgroundColor(0x77777777);
        } else {
            saturdayText.setBackgroundColor(0);
        }
        saturdayText.setTextColor(saturdayTextColor);

        if (sundayTextColor == 0xFEFFFFFF) {
            sundayText.setBackgroundColor(0x77777777);
        } else {
            sundayText.setBackgroundColor(0);
        }
        sundayText.setTextColor(sundayTextColor);

        if (basicTextColor == 0xFEFFFFFF) {
            weekdayText.setBackgroundColor(0x77777777);
        } else {
            weekdayText.setBackgroundColor(0);
        }
        weekdayText.setTextColor(basicTextColor);

        // The swatch shows bgColor at full opacity; the chosen alpha is shown only in the preview.
        bgColorImage.setBackgroundColor(bgColor);
    }

    /**
     * initialize must run first, because it sets todayCalendar, firstDateOfCalendar and weekCount,
     * which setHeader, setGridCalendar and setBackgroundLines read. Each call also starts a new
     * weather fetch through setWeather.
     */
    private void setSampleImage() {
        initialize();
        setHeader();
        setWeekdays();
        setGridCalendar();
        setWeather();
        setBackgroundLines();
        ((ImageView) findViewById(R.id.widget_background)).setColorFilter(bgColor);
        // setAlpha(int) is tried first. If it throws, setImageAlpha is used instead, and failures
        // of either are only logged.
        try {
            ((ImageView) findViewById(R.id.widget_background)).setAlpha(bgAlpha);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ((ImageView) findViewById(R.id.widget_background)).setImageAlpha(bgAlpha);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * weekCount stays -1 until initialize runs, so the week loops below do nothing before that.
     */
    private int weekCount = -1;
    private final int DAYS_PER_WEEK = 7;

    /**
     * Ids are looked up by name at runtime, so the layout must contain week_line_0 to
     * week_line_{weekCount-1} and day_line_0_1 to day_line_6_6 (seven groups of six). All of them
     * take basicTextColor.
     */
    private void setBackgroundLines() {
        for (int weekCountIndex = 0; weekCountIndex < weekCount; weekCountIndex++) {
            ImageView weekLine = (ImageView) findViewById(WidgetUtil.getResourceId(this, "week_line_" + weekCountIndex));
            weekLine.setBackgroundColor(basicTextColor);
        }
        for (int weekIndex = 0; weekIndex < DAYS_PER_WEEK; weekIndex++) {
            for (int weekCountIndex = 1; weekCountIndex < DAYS_PER_WEEK; weekCountIndex++) {
                ImageView dayLine = (ImageView) findViewById(WidgetUtil.getResourceId(this, "day_line_" + weekIndex + "_" + weekCountIndex));
                dayLine.setBackgroundColor(basicTextColor);
            }
        }
    }

    /**
     * グリッドカレンダーをセットする メソッド
     */
    protected void setGridCalendar() {
        // A copy is walked so firstDateOfCalendar stays unchanged. It moves one day per cell in
        // row-major order, for weekCount × 7 cells in total; five weeks give 35 cells.
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(firstDateOfCalendar.getTimeInMillis());

        int maxShowScheduleType = settings.load("schedule_show_type", 0);

        for (int weekCountIndex = 0; weekCountIndex < weekCount; weekCountIndex++) {
            for (int weekIndex = 0; weekIndex < DAYS_PER_WEEK; weekIndex++) {

                // The helpers take the row first. For example, row 0, column 3 gives week_date_1_4
                // and date_cell_1_4.
                int viewResourceId = WidgetUtil.getResourceId(this, getScheduleContainerIdName(weekCountIndex, weekIndex));
                int dayResourceId = WidgetUtil.getResourceId(this, getDayIdName(weekCountIndex, weekIndex));
                int todayResourceId = WidgetUtil.getResourceId(this, getTodayIdName(weekCountIndex, weekIndex));

                String dayText = String.valueOf(currentCalendar.get(Calendar.DATE));
                TextView dateTextView = (TextView) findViewById(dayResourceId);
                ImageView todayImageView = (ImageView) findViewById(todayResourceId);

                dateTextView.setText(dayText);

                if (DateUtil.isSameDate(todayCalendar, currentCalendar)) {
                    // 今日の場合、今日の枠を表示
                    if (weekCountIndex == weekCount - 1) {
                        // Only in the last row is the today frame image swapped: column 0 gets the
                        // left-bottom corner, column 6 the right-bottom corner, and the rest a
                        // bottom edge. Other rows keep the layout's own image.
                        if (weekIndex == 0) {
                            todayImageView.setImageResource(R.drawable.frame_left_bottom);
                        } else if (weekIndex == 6) {
                            todayImageView.setImageResource(R.drawable.frame_right_bottom);
                        } else {
                            todayImageView.setImageResource(R.drawable.frame_bottom);
                        }
                    }
                    todayImageView.setColorFilter(basicTextColor);
                    todayImageView.setVisibility(View.VISIBLE);
                } else {
                    todayImageView.setVisibility(View.INVISIBLE);
                }

                // Colors follow the cell's real weekday, not its column, so Sunday and Saturday
                // are tinted correctly for any start day of week.
                if (currentCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    dateTextView.setTextColor(sundayTextColor);
                } else if (currentCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    dateTextView.setTextColor(saturdayTextColor);
                } else {
                    dateTextView.setTextColor(basicTextColor);
                }
                currentCalendar.add(Calendar.DATE, 1);
            }
        }
    }

    private void setWeather() {
        // The weather area appears only when the device language is Japanese.
        if (!LocaleUtil.isJapanese()) {
            findViewById(R.id.weather_area).setVisibility(View.GONE);
        } else {
            // While the fetch has not answered yet, getWidgetWeather returns null and the area
            // stays hidden until a callback calls showWeather.
            showWeather(getWidgetWeather());
        }
    }

    private void showWeather(WeatherData widgetWeather) {
        // A null result hides the area, so a missing or empty fetch shows no weather row.
        if (widgetWeather == null) {
            findViewById(R.id.weather_area).setVisibility(View.GONE);
        } else {
            findViewById(R.id.weather_area).setVisibility(View.VISIBLE);
            String temperatureMax = widgetWeather.getTemperatureMax();
            String temperatureMin = widgetWeather.getTemperatureMin();
            String rainPercentage = widgetWeather.getRainPercentage();

            ((ImageView) findViewById(R.id.weather_image)).setImageResource(widgetWeather.getImageId());
            ((TextView) findViewById(R.id.weather_temp)).setText(temperatureMax + "℃" + "/" + temperatureMin + "℃");
            ((TextView) findViewById(R.id.weather_temp)).setTextColor(basicTextColor);

            ((TextView) findViewById(R.id.weather_rain_percentage)).setText(rainPercentage + "%");
            ((TextView) findViewById(R.id.weather_rain_percentage)).setTextColor(basicTextColor);
            ((ImageView) findViewById(R.id.weather_rain_icon)).setColorFilter(basicTextColor);
        }
    }

    /**
     * The weather callbacks arrive on the fetch's own thread, so the views are updated on the UI
     * thread.
     */
    private void showWeatherOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWeather(widgetWeather);
            }
        });
    }

    /**
     * Does not wait for a result; the callbacks show the weather when it arrives. It returns null
     * when weather is off, not local JPN, or has no code, or when no result has arrived yet. On
     * error the callback shows a placeholder instead.
     */
    private WeatherData getWidgetWeather() {
        widgetWeather = null;

        String weatherCode = settings.load("weather_code", "");

        // A fetch starts only when weather is switched on, AppUtil.isLocalJPN() holds and a
        // weather code is saved. Otherwise the result is null at once.
        if (settings.load("weather_is_use", false)
                && AppUtil.isLocalJPN()
                && !weatherCode.equals("")) {
            Weather.IWeatherDataReceiver dataReceiver = new Weather.IWeatherDataReceiver() {

                @Override
                public void onGetWeatherDataList(WeatherData[] weatherArray) {
                    //天気データ取得成功

                    if (weatherArray != null && weatherArray.length > 0) {
                        // Only the first entry of the list is shown; an empty or null list hides
                        // the weather area.
                        widgetWeather = weatherArray[0];
                    } else {
                        widgetWeather = null;
                    }
                    showWeatherOnUiThread();
                }

                @Override
                public void onError(WeatherException e) {
                    //取得失敗
                    widgetWeather = new WeatherData("", "", "", "---", "---", "---", "", settings.load("weather_code", ""));
                    showWeatherOnUiThread();
                }

                @Override
                public void onGetWeatherData(WeatherData data) {
                    widgetWeather = data;
                    showWeatherOnUiThread();
                }

            };

            Weather weather = new Weather(this);
            weather.setServerPath("forecast.example", "weather/coletto/");
            weather.getWeatherData(weatherCode, dataReceiver, WeatherSettingsActivity.forecastCount, false);

        } else {
            widgetWeather = null;
        }

        return widgetWeather;
    }

    private void setWeekdays() {
        // The start day is set inside the current week, and then the loop adds one day per header.
        // For example, with Monday as the start day, weekday_1 to weekday_7 show Monday to Sunday,
        // and weekday_7 takes sundayTextColor.
        int startDayOfWeek = this.settings.getStartDayOfWeek();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, startDayOfWeek);

        for (int i = 0; i < 7; i++) {
            int color = basicTextColor;
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            if (weekday == Calendar.SUNDAY) {
                color = sundayTextColor;
            } else if (weekday == Calendar.SATURDAY) {
                color = saturdayTextColor;
            }

            int weekdayRsourceIdName = WidgetUtil.getResourceId(this, getWeedayIdName(i));
            ((ImageView) findViewById(weekdayRsourceIdName)).setColorFilter(color);
            ((ImageView) findViewById(weekdayRsourceIdName)).setImageResource(theme.getMonthCalWeekEngStrResId(WidgetSettingActivityDialog.this, weekday));
            calendar.add(Calendar.DATE, 1);
        }
    }

    protected ViewGroup headerLayout;
    protected ImageView headerTitleImage;

    protected void setHeader() {

        int year = todayCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March is 2 and is shown as 3.
        int month = todayCalendar.get(Calendar.MONTH) + 1;

        // header
        TextView yearText = ((TextView) findViewById(R.id.header_year_text));
        yearText.setText(String.valueOf(year));
        yearText.setTextColor(basicTextColor);

        TextView month_text = ((TextView) findViewById(R.id.header_month_num_text));
        month_text.setText(String.valueOf(month));
        month_text.setTextColor(basicTextColor);

    }

    /**
     * 初期化処理<br>
     * - 基準日を生成する <br>
     * - 基準日から表示すべきカレンダーの年月日を生成する <br>
     */
    private void initialize() {

        // 基準の日時を生成
        todayCalendar = DateUtil.createTodayCalendar();

        // 表示年月のカレンダ情報の最上部の日付を生成する<br>
        firstDateOfCalendar = DateUtil.createFirstDateOfCalendar(
                todayCalendar.get(Calendar.YEAR),
                todayCalendar.get(Calendar.MONTH) + 1, settings.getStartDayOfWeek());

        // 表示年月のカレンダ情報の最下部の日付を生成する<br>
        lastDateOfCalendar = DateUtil.createLastDateOfCalendar(
                todayCalendar.get(Calendar.YEAR),
                todayCalendar.get(Calendar.MONTH) + 1, settings.getStartDayOfWeek());

        weekCount = WidgetUtil.getWeekCount(todayCalendar, settings.getStartDayOfWeek());
        if (weekCount < 6) {
            findViewById(R.id.week_line_5).setVisibility(View.GONE);
            findViewById(R.id.week_schedules_6_area).setVisibility(View.GONE);
        } else {
            findViewById(R.id.week_line_5).setVisibility(View.VISIBLE);
            findViewById(R.id.week_schedules_6_area).setVisibility(View.VISIBLE);
        }
        if (weekCount < 5) {
            findViewById(R.id.week_line_4).setVisibility(View.GONE);
            findViewById(R.id.week_schedules_5_area).setVisibility(View.GONE);
        } else {
            findViewById(R.id.week_line_4).setVisibility(View.VISIBLE);
            findViewById(R.id.week_schedules_5_area).setVisibility(View.VISIBLE);
        }
        maxScheduleCount = WidgetUtil.getWidget4x4LightMaxShowScheduleCount(this, weekCount);

    }

    private int maxScheduleCount = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data or with select_color equal to -1 are ignored. Because -1 is also
        // the int value of opaque white 0xFFFFFFFF, a returned opaque white is treated the same
        // way. resultCode is not checked.
        if (data != null) {
            int color = data.getIntExtra("select_color", -1);
            if (color != -1) {
                switch (requestCode) {
                    case REQUEST_BASIC_TEXT_COLOR:
                        if (color != this.basicTextColor) {
                            settingsChanged = true;
                        }
                        this.basicTextColor = color;
                        break;
                    case REQUEST_BG_COLOR:
                        if (color != this.bgColor) {
                            settingsChanged = true;
                        }
                        this.bgColor = color;
                        break;
                    case REQUEST_SATURDAY_TEXT_COLOR:
                        if (color != this.saturdayTextColor) {
                            settingsChanged = true;
                        }
                        this.saturdayTextColor = color;
                        break;
                    case REQUEST_SUNDAY_TEXT_COLOR:
                        if (color != this.sundayTextColor) {
                            settingsChanged = true;
                        }
                        this.sundayTextColor = color;
                        break;
                }
                // The preview is redrawn before the labels and swatch are repainted. Both read the
                // field just updated.
                setSampleImage();
                updateColorInfo();
            }
        }
    }

    /**
     * Only the positive button closes the screen, dropping the unsaved edits; any other button
     * just dismisses the dialog.
     */
    protected void showFinishConfirmDialog() {
        DialogUtil.buildYesNoDialog(WidgetSettingActivityDialog.this, R.string.edit_widget_confirm_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        WidgetSettingActivityDialog.this.finish();
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るキーイベント
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With no changes, the key is consumed and the screen closes; otherwise, the
            // confirmation dialog is shown.
            if (!settingsChanged) {
                finish();
                return true;
            } else {
                showFinishConfirmDialog();
            }
        }
        return false;
    }

    @Override
    protected void applyTheme() {
        // Theme resources are applied to the header and the page background. The parent is then
        // invalidated so the new background is drawn.
        LayoutUtil.setBackgroundResource(headerLayout, theme.headerBackgroundResId);
        if (headerTitleImage != null) {
            headerTitleImage.setImageResource(theme.titleImageResId);
        }
        headerBackButton.setImageResource(theme.backButtonImageResId);

        LayoutUtil.setBackgroundResource(backgroundLayout, theme.backgroundResId);
        ((View) backgroundLayout.getParent()).invalidate();

    }

    /* 共通処理 */

    protected void finishWithResult() {
        // onFinish runs before the result is set, so a subclass can still act while the screen is
        // open.
        onFinish();
        setResult(RESULT_OK);
        finish();
    }

    protected void onFinish() {
    }


    /**
     * Converts the zero-based header index to the one-based id name; for example, 0 gives
     * weekday_1.
     */
    private String getWeedayIdName(int weekCountIndex) {
        return weekdayIdPrefix + (weekCountIndex + 1);
    }

    /**
     * The first argument becomes the first number; setGridCalendar passes the row there. For
     * example, (1, 6) gives week_date_2_7.
     */
    private String getDayIdName(int weekIndex, int weekCountIndex) {
        return weekDateIdPrefix + (weekIndex + 1) + "_" + (weekCountIndex + 1);
    }

    private String getScheduleContainerIdName(int weekIndex, int weekCountIndex) {
        return weekSchedulesIdPrefix + (weekIndex + 1) + "_" + (weekCountIndex + 1);
    }

    private String getTodayIdName(int weekIndex, int weekCountIndex) {
        return dateCellIdPrefix + (weekIndex + 1) + "_" + (weekCountIndex + 1);
    }

    /**
     * These prefixes must match the view id names in the widget layout, since views are found by
     * the strings built from them.
     */
    private final String weekDateIdPrefix = "week_date_";
    private final String weekSchedulesIdPrefix = "week_schedules_";
    private final String weekdayIdPrefix = "weekday_";
    private final String dateCellIdPrefix = "date_cell_";

}
