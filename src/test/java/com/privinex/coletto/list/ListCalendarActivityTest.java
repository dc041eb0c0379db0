/*
 * Robolectric tests of the scrolling day list, under the US locale unless a test switches to
 * Japanese. Tests put data in through the app's own screens (writeDiary) or through Settings. They
 * then open the list with openList, read one day's row with row, and check the intents the list
 * starts by request code and target class. The notification test follows the chain from
 * NotificationProxyActivity through BootActivity and MonthActivity to the list. It uses started to
 * skip other screens opened on the way.
 */
package com.privinex.coletto.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.BootActivity;
import com.privinex.coletto.HeldForecast;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.WeatherInitDialogActivity;
import com.privinex.coletto.images.ImageListActivity;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.notification.NotificationProxyActivity;
import com.privinex.coletto.schedule.activity.BackgroundColorActivity;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.NotificationUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import standin.media.MediaProvider;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class ListCalendarActivityTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Makes Locale.getDefault() agree with the en-rUS resources before any screen is built.
        Locale.setDefault(Locale.US);
        StubServer.start();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // a phone's screen is in touch mode (the list then keeps the day it scrolls to)
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
    }

    /** Writes a diary through InputDiaryActivity, as the list's diary button opens it. */
    private void writeDiary(Calendar day, String text, String... photos) {
        // The photo paths go in the "image_path_list" extra, and setup brings the activity to
        // resumed so its views exist.
        InputDiaryActivity diary = Robolectric.buildActivity(InputDiaryActivity.class,
                IntentCreater.getDiaryActivityOnSameTask(app, day.getTimeInMillis(), 0).putExtra("image_path_list", photos)).setup().get();
        ((EditText) diary.findViewById(R.id.diary_input_text)).setText(text);
        // The tests open the list right after this returns with nothing to wait on, so the save
        // must be done within the click.
        diary.findViewById(R.id.diary_input_save).performClick();
    }

    /** Opens the list as the month screen's list tab does, on today. */
    private static ListCalendarActivity openList(Context context) {
        // setup and visible lay out the ListView, so its visible rows exist as children.
        ListCalendarActivity list = Robolectric.buildActivity(ListCalendarActivity.class,
                IntentCreater.getListCalendarActivityIntent(context)).setup().visible().get();
        // Runs work the list posted to the main looper before any row is read.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static View row(ListCalendarActivity list, int position) {
        ListView days = (ListView) list.findViewById(R.id.calendar_list);
        // A ListView holds only its visible rows as children, so the adapter position is offset by
        // the first visible one. A position off screen gives null.
        return days.getChildAt(position - days.getFirstVisiblePosition());
    }

    /** The screen of that class among those the activity started (the start-up notices come along). */
    private static ShadowActivity.IntentForResult started(ShadowActivity activity, Class<?> screen) {
        ShadowActivity.IntentForResult next;
        // Each call removes one intent from the queue, so intents for other screens are dropped on
        // the way. If the queue runs out without a match, the test fails.
        while ((next = activity.getNextStartedActivityForResult()) != null) {
            if (screen.getName().equals(next.intent.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    @Test
    public void daysShowTheirDiariesAndOpenDiaryAndColourScreens() throws Exception {
        // today and tomorrow keep the current time of day; noon is today at 12 with the current
        // minutes.
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar noon = (Calendar) today.clone();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Three photos at noon, one minute apart; only the first is attached to today's diary.
        String lunch = MediaProvider.addPhoto(app, noon.getTimeInMillis());
        MediaProvider.addPhoto(app, noon.getTimeInMillis() + 60000);
        MediaProvider.addPhoto(app, noon.getTimeInMillis() + 120000);
        writeDiary(today, "Lunch with Aki", lunch);
        // Tomorrow's diary has text only, no photo.
        writeDiary(tomorrow, "Dentist at ten");

        ListCalendarActivity list = openList(app);
        // Tomorrow's row is read at the next position after today's, as the assertion below relies
        // on.
        int todayPosition = ListCalendarUtil.getTodayPosition();
        View todayRow = row(list, todayPosition);
        assertEquals("Lunch with Aki", ((TextView) todayRow.findViewById(R.id.calendar_list_diary_text)).getText().toString());
        assertEquals(View.VISIBLE, todayRow.findViewById(R.id.calendar_list_diary_photo_container).getVisibility());
        assertEquals(View.VISIBLE, todayRow.findViewById(R.id.sample_001_area).getVisibility());
        assertEquals(View.GONE, todayRow.findViewById(R.id.sample_002_area).getVisibility());
        assertEquals("Dentist at ten",
                ((TextView) row(list, todayPosition + 1).findViewById(R.id.calendar_list_diary_text)).getText().toString());

        // the day's other photos are one tap away in the photo list
        View photos = todayRow.findViewById(R.id.list_view_image_list_btn);
        assertEquals(View.VISIBLE, photos.getVisibility());
        photos.performClick();
        // The photo button starts ImageListActivity with a plain start.
        assertEquals(ImageListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // the diary opens in the diary viewer, the pen in the diary input (request 10)
        todayRow.findViewById(R.id.calendar_list_diary_area).performClick();
        // Tapping the diary text opens DiaryViewActivity with a plain start, not for a result.
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(DiaryViewActivity.class.getName(), viewer.getComponent().getClassName());
        todayRow.findViewById(R.id.calendar_list_add_diary).performClick();
        ShadowActivity.IntentForResult input = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(10, input.requestCode);
        assertEquals(InputDiaryActivity.class.getName(), input.intent.getComponent().getClassName());

        // a long press opens the day's background colour (request 113)
        ListView days = (ListView) list.findViewById(R.id.calendar_list);
        // The long click is sent straight to the listener, with the row's position also passed as
        // its id.
        days.getOnItemLongClickListener().onItemLongClick(days, todayRow, todayPosition, todayPosition);
        ShadowActivity.IntentForResult colour = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(113, colour.requestCode);
        assertEquals(BackgroundColorActivity.class.getName(), colour.intent.getComponent().getClassName());
        // The colour screen gets that position's day in milliseconds in "intent_extra_date"; -1 is
        // the default returned if the extra were missing.
        assertEquals(ListCalendarUtil.getDateByPosition(todayPosition).getTimeInMillis(), colour.intent.getLongExtra("intent_extra_date", -1));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void weatherRowWithoutAreaOpensWeatherSetup() {
        // Matches the ja-rJP qualifier for code that reads Locale.getDefault().
        Locale.setDefault(Locale.JAPAN);
        ListCalendarActivity list = openList(app);
        // With no area saved, today's row shows the weather tutorial area.
        View tutorial = row(list, ListCalendarUtil.getTodayPosition()).findViewById(R.id.tutorial_weather_area);
        assertEquals(View.VISIBLE, tutorial.getVisibility());

        // no GPS: the area is asked for in the weather setup dialog (request 119)
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        tutorial.performClick();
        // Idles so that what the click posted to the main looper has run and started the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult setup = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(119, setup.requestCode);
        assertEquals(WeatherInitDialogActivity.class.getName(), setup.intent.getComponent().getClassName());
    }

    /** A forecast still on its way does not hold the rows: today's row shows it once it arrives. */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void todaysRowShowsTheForecastWhenItArrives() throws Exception {
        Locale.setDefault(Locale.JAPAN);
        // Holding the route before the area is saved makes the list's first request for 13002
        // block.
        HeldForecast forecast = new HeldForecast("13002");
        Settings.getInstance(app).save("weather_is_use", true);
        Settings.getInstance(app).save("weather_code", "13002");
        ListCalendarActivity list;
        try {
            list = openList(app);
            View weather = row(list, ListCalendarUtil.getTodayPosition()).findViewById(R.id.calendar_list_weather_area);
            // openList has returned while the forecast is still held, so the rows were built
            // without waiting, and the weather area is still hidden.
            assertEquals(View.GONE, weather.getVisibility());
        } finally {
            // Released in finally, so the held handler is freed even if the assertion fails.
            forecast.release();
        }
        // Polls up to 100 times. Each pass sleeps 50 ms of real time for the server's reply and
        // advances the main looper's clock by 50 ms, so posted and delayed work runs.
        for (int i = 0; i < 100 && row(list, ListCalendarUtil.getTodayPosition())
                .findViewById(R.id.calendar_list_weather_area).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        View weather = row(list, ListCalendarUtil.getTodayPosition()).findViewById(R.id.calendar_list_weather_area);
        assertEquals(View.VISIBLE, weather.getVisibility());
    }

    /** The daily diary request notification (NOTIFICATION_SRC 6) leads through the start to today's diary input. */
    @Test
    public void diaryRequestNotificationOpensTodaysDiaryInput() {
        NotificationUtil.showFuncRequestNotification(app, 6, app.getString(R.string.notification_request_diary_message));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2131230777 + 6);
        // The notification's content PendingIntent holds the intent that a tap would deliver.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        // The proxy passes the request on by starting BootActivity.
        NotificationProxyActivity proxy = Robolectric.buildActivity(NotificationProxyActivity.class, tap).setup().get();
        Intent boot = shadowOf(proxy).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), boot.getComponent().getClassName());
        BootActivity splash = Robolectric.buildActivity(BootActivity.class, boot).setup().get();
        // Advances the looper clock 2 s, so the splash's delayed start of MonthActivity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent month = shadowOf(splash).getNextStartedActivity();
        assertEquals(MonthActivity.class.getName(), month.getComponent().getClassName());

        // the month screen (which also shows its own notices) hands the request on to the list
        MonthActivity calendar = Robolectric.buildActivity(MonthActivity.class, month).setup().get();
        // MonthActivity may start other notices first; started skips past them.
        ShadowActivity.IntentForResult listIntent = started(shadowOf(calendar), ListCalendarActivity.class);
        ListCalendarActivity list = Robolectric.buildActivity(ListCalendarActivity.class, listIntent.intent).setup().get();
        ShadowActivity.IntentForResult input = started(shadowOf(list), InputDiaryActivity.class);
        assertEquals(10, input.requestCode);
        // The request flag must be 1. Only the day of year is compared below, since the time of
        // day may differ.
        assertEquals(1, input.intent.getIntExtra("intent_extra_request_diary", 0));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(input.intent.getLongExtra("extras_diary_date_millis_key", 0));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
    }
}
