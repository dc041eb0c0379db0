package com.privinex.coletto.settings;

import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.privinex.coletto.R;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.month.MonthActivityUtil;
import com.privinex.coletto.utils.IntentCreater;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DbgTest {
    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    @Test
    @org.robolectric.annotation.Config(qualifiers = "en-rUS")
    public void dbg() {
        java.util.Locale.setDefault(java.util.Locale.US);
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        MonthActivity month = Robolectric.buildActivity(MonthActivity.class, IntentCreater.getMonthCalendarActivityIntent(app, false)).setup().get();
        ViewGroup area = month.findViewById(R.id.month_calendar_area);
        ViewPager pager = (ViewPager) area.getChildAt(0);
        int target = MonthActivityUtil.getViewPagerPosition(2025, 5);
        while (pager.getCurrentItem() != target) {
            pager.setCurrentItem(pager.getCurrentItem() + (target > pager.getCurrentItem() ? 1 : -1), false);
            idle(50);
        }
        idle(1000);
        for (int k = 0; k < 5; k++) {
            List<String> all = new ArrayList<>(); texts(area, all);
            System.out.println("DBG area " + all);
            for (int i = 0; i < pager.getChildCount(); i++) { List<String> o = new ArrayList<>(); texts(pager.getChildAt(i), o); System.out.println("DBG " + pager.getChildAt(i).getTag() + " " + o.size()); }
            SystemClock.sleep(500); idle(500);
        }
    }
}

