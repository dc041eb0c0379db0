/*
 * Walks the app the way a launcher would, after seeding two providers, a running StubServer, one
 * schedule today and a memo. The first intent is the MAIN/LAUNCHER match for this package. Each
 * pass does four things in turn: it builds the activity from the current intent, runs the paused
 * main looper alongside real time, dumps the decor view's texts and a PNG, and takes the first
 * activity that screen started as the next intent. The walk ends after MAX_SCREENS passes, when a
 * screen starts nothing explicit, or when the target class cannot be loaded.
 */
package com.privinex.coletto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import com.privinex.coletto.db.NoteDao;
import com.privinex.coletto.schedule.Schedule;
import com.privinex.coletto.schedule.ScheduleEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The start: Robolectric is the app's host here. This example does the host's part, as a phone would:
 * it starts the activity the manifest names MAIN/LAUNCHER, follows the screens it starts, and prints what
 * each screen shows (its visible texts), writing a PNG of each to target/start/. It checks nothing.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartExample {

    /**
     * Caps the walk so screens that keep starting one another cannot loop forever, and at most six
     * PNGs are written.
     */
    private static final int MAX_SCREENS = 6;

    @Test
    public void start() throws Exception {
        // the phone's calendar provider (Google calendars): the stand-in of stubs/
        Robolectric.buildContentProvider(standin.calendar.CalendarProvider.class).create(standin.calendar.CalendarProvider.AUTHORITY);
        // the phone's media store (photos): the stand-in of stubs/
        Robolectric.setupContentProvider(standin.media.MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        // the app's servers (weather, area lookup, information and CPI XML, banners): the stand-in of stubs/
        standin.server.StubServer.start();
        // what the user stored earlier: a schedule today and the memo (the holidays come with the app)
        Calendar noon = Calendar.getInstance();
        // The seeded schedule runs from 12:30 to 13:30 today, since 3600000 ms is one hour.
        // Seconds and milliseconds stay as they were when getInstance was called.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 30);
        Schedule lunch = new Schedule(RuntimeEnvironment.getApplication());
        lunch.setSubject("Lunch with Aki");
        lunch.setCalendarId(1);
        lunch.setStartDatetime(noon.getTimeInMillis());
        lunch.setEndDatetime(noon.getTimeInMillis() + 3600000L);
        // Saved before any activity is built, so the first screen can already read it.
        new ScheduleEditor(RuntimeEnvironment.getApplication()).save(lunch);
        new NoteDao(RuntimeEnvironment.getApplication()).saveGlobalMemo("Buy a birthday present");
        // setPackage limits resolution to this app. If the manifest names several launchers, the
        // first match is used.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            System.out.println("start: the manifest names no MAIN/LAUNCHER activity");
            return;
        }
        String name = launchers.get(0).activityInfo.name;
        // queryIntentActivities matched an implicit intent. Setting the class name makes it
        // explicit, so getComponent is non-null in the loop below.
        launch.setClassName(RuntimeEnvironment.getApplication(), name);
        // The output folder can be moved with the start.dir system property, and mkdirs does
        // nothing if the folder already exists.
        File out = new File(System.getProperty("start.dir", "target/start"));
        out.mkdirs();
        // launch becomes null when a screen started nothing with a component, which ends the walk
        // before MAX_SCREENS.
        for (int screen = 1; screen <= MAX_SCREENS && launch != null; screen++) {
            Class<? extends Activity> type;
            try {
                // Only a missing class is caught. asSubclass throws ClassCastException for a class
                // that is not an Activity.
                type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("start: " + launch.getComponent().getClassName() + " is not in the build yet (README: left out)");
                return;
            }
            // setup drives create, start, resume and visible, so the decor view is attached and
            // laid out before it is printed and drawn.
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            // Under PAUSED looper mode, posted main-thread work runs only when the looper is
            // idled. Forty rounds of a 50 ms sleep plus 50 ms of looper time give worker threads
            // about two seconds of real time, and give their posted callbacks a chance to run.
            for (int i = 0; i < 40; i++) { // screens also draw on worker threads: let real time pass too
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            System.out.println("== screen " + screen + ": " + type.getSimpleName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            writePng(root, new File(out, screen + "-" + type.getSimpleName() + ".png"));
            // getNextStartedActivity takes the oldest intent this activity started, so only that
            // one is followed. An implicit intent with no component, such as a link, ends the
            // walk.
            Intent next = shadowOf(activity).getNextStartedActivity();
            launch = next != null && next.getComponent() != null ? next : null;
        }
    }

    /**
     * Visits views depth first in child order, so texts print roughly in layout order. A view that
     * is not VISIBLE hides its whole subtree, because its children are never reached.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped, and line breaks become spaces so each text prints on a
            // single line.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        // A view that was never laid out has width or height 0, and createBitmap rejects zero
        // sizes, so each side is raised to at least 1.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing into a real bitmap depends on the NATIVE graphics mode declared on the class.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  (picture: " + file.getPath() + ")");
    }
}
