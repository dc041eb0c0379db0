/*
 * Checks the help and web screens reached from the settings list and the lock screen. For each one
 * it checks which URL the WebView loads and which mail or store intent a link starts. Process
 * state is reset per test by AppProcessReset, and setUp starts StubServer. The loaded helper reads
 * the last URL given to a screen's settings_webview through its Robolectric shadow. The contact
 * test depends on order. The first contact tap goes through a confirm dialog to the FAQ, and once
 * the FAQ screen has been opened the same tap starts the inquiry mail directly.
 */
package com.privinex.coletto.settings;

import static com.privinex.coletto.settings.SettingsMenuTest.openFromList;
import static com.privinex.coletto.settings.SettingsMenuTest.openList;
import static com.privinex.coletto.settings.SettingsMenuTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.PasswordLockActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.webview.HomeeBrowserViewActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HelpAndWebTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.start();
    }

    /**
     * Last URL loaded into the screen's settings_webview, or null if nothing was loaded; it works
     * only for screens that use that view id.
     */
    private static String loaded(android.app.Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.settings_webview)).getLastLoadedUrl();
    }

    /** The lock screen's contact link offers the FAQ first, until the FAQ has been opened. */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void contactOffersTheFaqUntilReadThenGoesToTheInquiryMail() {
        Locale.setDefault(Locale.JAPAN);
        // A saved password with the use flag on makes PasswordLockActivity show its lock screen
        // with the contact link.
        Settings.getInstance(app).save("password_is_use", true);
        Settings.getInstance(app).save("password_text", "1234");
        PasswordLockActivity lock = Robolectric.buildActivity(PasswordLockActivity.class).setup().get();
        lock.findViewById(R.id.password_contact).performClick();
        Intent confirm = shadowOf(lock).getNextStartedActivity();
        assertEquals(ContactConfirmDialogActivity.class.getName(), confirm.getComponent().getClassName());

        ContactConfirmDialogActivity dialog = Robolectric.buildActivity(ContactConfirmDialogActivity.class, confirm).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent faq = shadowOf(dialog).getNextStartedActivity();
        assertEquals(FAQSettingActivity.class.getName(), faq.getComponent().getClassName());
        assertTrue(dialog.isFinishing());
        // The FAQ screen is built and set up here because opening it is what makes the next
        // contact tap skip the dialog.
        FAQSettingActivity faqScreen = Robolectric.buildActivity(FAQSettingActivity.class, faq).setup().get();
        assertEquals(Defines.getServerHostName(app) + "/faq/", loaded(faqScreen));

        // Same tap as before; with the FAQ read it now starts the mail with no confirm dialog in
        // between.
        lock.findViewById(R.id.password_contact).performClick();
        Intent mail = shadowOf(lock).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Defines.supportEmail, mail.getDataString());
    }

    @Test
    public void noticeCopyrightAndTellAFriend() {
        NoticeSettingActivity notice = openFromList(R.id.settings_notice, NoticeSettingActivity.class);
        assertEquals(Defines.getServerHostName(app) + "/notice/", loaded(notice));

        CopyrightActivity copyright = openFromList(R.id.settings_copyright, CopyrightActivity.class);
        String text = ((TextView) ((ViewGroup) copyright.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("Apache License"));

        // the row is hidden in this version; its button still sends the mail
        Intent mail = tapRow(openList(), R.id.settings_friend);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.privinex.coletto"));
    }

    @Test
    public void recommendedAppsAndHomeePagesLoadAndStoreLinksGoToTheMarket() {
        SettingsActivity list = openList();
        Intent apps = tapRow(list, R.id.settings_apps);
        AppsSettingActivity appsScreen = Robolectric.buildActivity(AppsSettingActivity.class, apps).setup().get();
        // The recommended-apps page URL carries the device and service as query parameters.
        assertEquals("https://recommend-apps.example/apps/1.0.0/index.php?device=android&service=coletto", loaded(appsScreen));
        WebView web = appsScreen.findViewById(R.id.settings_webview);
        // A true return means the WebView does not load the store page itself; the screen starts a
        // market-scheme intent for the same app id instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://play.google.com/store/apps/details?id=com.example.app"));
        assertEquals("market://details?id=com.example.app", shadowOf(appsScreen).getNextStartedActivity().getDataString());

        Intent homee = tapRow(list, R.id.settings_homee_request);
        HomeeBrowserViewActivity store = Robolectric.buildActivity(HomeeBrowserViewActivity.class, homee).setup().get();
        // The store page URL ends with the current theme id, so the expected value is built from
        // Settings and is not a fixed string.
        assertEquals("http://store.example/?entry=coletto-setting&themeid=" + Settings.getInstance(app).getTheme(), loaded(store));
    }
}
