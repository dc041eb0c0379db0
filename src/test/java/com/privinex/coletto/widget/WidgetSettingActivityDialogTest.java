/*
 * Covers the Light widget's settings flow and its default background. The first test follows the
 * whole round trip: a header tap opens the settings dialog, the dialog starts the swatch screen
 * for a result, and the picked colour is handed back to the dialog. Saving then stores the colour,
 * and the light service redraws the widget with it. The second test sends a package-replaced
 * broadcast to AlarmResetReceiver and reruns the service. It checks that an unset background keeps
 * alpha 102.
 */
package com.privinex.coletto.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.alarm.AlarmResetReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Light widget's settings: a colour picked from the swatches and saved changes the placed
 * widget.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetSettingActivityDialogTest {
	private final WidgetTestHost host = new WidgetTestHost();

	@Test
	public void pickedBackgroundColourIsSavedAndRedrawsTheWidget() {
		int widgetId = host.place(CalendarWidget4x4ProviderLight.class, R.layout.widget_4x4_light);
		shadowOf(host.app).getNextStartedActivity(); // the how-to of the first placement

		// the widget's header opens the settings
		host.tap(widgetId, R.id.header_setting_area);
		// The header tap queues the settings dialog, which startNext then builds.
		WidgetSettingActivityDialog dialog = host.startNext(WidgetSettingActivityDialog.class);
		dialog.findViewById(R.id.widget_setting_bg_color_select).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(dialog).getNextStartedActivityForResult();
		// The dialog asks the swatch screen for a result, passing select_text 1.
		assertEquals(1, pick.intent.getIntExtra("select_text", 0));

		WidgetColorSettingActivity swatches = Robolectric.buildActivity(WidgetColorSettingActivity.class, pick.intent).setup().get();
		swatches.findViewById(R.id.color_12).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(swatches).getResultCode());
		Intent picked = shadowOf(swatches).getResultIntent();
		// Swatch color_12 answers RESULT_OK with the colour 0xffd7000f.
		assertEquals(0xffd7000f, picked.getIntExtra("select_color", 0));
		// Hands the swatch result back to the dialog, as the system would when the swatch screen
		// finishes.
		shadowOf(dialog).receiveResult(pick.intent, Activity.RESULT_OK, picked);

		SeekBar transparency = (SeekBar) dialog.findViewById(R.id.widget_transparent_seekbar);
		// The transparency bar reads 0xff - 102 = 153 for the placed widget's default alpha of
		// 102.
		assertEquals(0xff - 102, transparency.getProgress());

		dialog.findViewById(R.id.widget_setting_save).performClick();
		// The colour is stored only when save is pressed; the result from the swatches alone does
		// not store it.
		assertEquals(0xffd7000f, Settings.getInstance(host.app).load("widget_4x4_light_background_color", 0));
		host.runService(host.nextStartedService(CalendarWidget4x4ServiceLight.class.getName()));
		ImageView background = (ImageView) host.view(widgetId).findViewById(R.id.widget_background);
		// The background image gets a SRC_ATOP filter in the saved colour.
		assertEquals(new PorterDuffColorFilter(0xffd7000f, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());
	}

	@Test
	public void appUpdateKeepsTheUnsetBackgroundAsTheWidgetDrawsIt() {
		int widgetId = host.place(CalendarWidget4x4ProviderLight.class, R.layout.widget_4x4_light);
		ImageView background = (ImageView) host.view(widgetId).findViewById(R.id.widget_background);
		// A newly placed light widget draws its unset background at image alpha 102.
		assertEquals(102, background.getImageAlpha());

		// the system hands an update of the app to the receiver the manifest names for it
		new AlarmResetReceiver().onReceive(host.app,
				new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + host.app.getPackageName())));
		// After the receiver handles the update, the light service is run explicitly, as in the
		// other tests, so the widget redraws.
		host.runService(new Intent(host.app, CalendarWidget4x4ServiceLight.class));
		background = (ImageView) host.view(widgetId).findViewById(R.id.widget_background);
		// The redrawn background still has alpha 102, so the update left the unset background as
		// the widget first drew it.
		assertEquals(102, background.getImageAlpha());
	}
}
