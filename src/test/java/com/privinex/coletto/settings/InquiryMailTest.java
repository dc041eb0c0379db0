/*
 * Checks that the inquiry mail carries a 40-hex-digit id that stays the same across mails until it
 * is renewed. It also checks that a pass derived from the id is accepted by
 * InquiryUtil.checkInquiryPass. mailedInquiryId sends the mail and extracts the id, and onePass
 * turns the id into a pass.
 */
package com.privinex.coletto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privinex.coletto.R;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.InquiryUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InquiryMailTest {

    private static String mailedInquiryId(Activity activity) {
        InquiryUtil.startInquiryMail(activity);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Defines.supportEmail, mail.getDataString());
        assertEquals(activity.getString(R.string.inquiry_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The id has to be exactly 40 lowercase hex digits after "ID:"; otherwise find returns
        // false and the test fails.
        Matcher id = Pattern.compile("ID:([0-9a-f]{40})").matcher(mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(id.find());
        return id.group(1);
    }

    /** The pass support derives from the mailed id, as InquiryManager.checkInquiryPass reads it. */
    private static int onePass(String id) {
        // The hex digits at positions 0, 6, 11 and 16 are joined and parsed in base 16, giving 0
        // to 65535. If those characters are a, 1, f and 0, the pass is 0xa1f0, which is 41456.
        return Integer.parseInt("" + id.charAt(0) + id.charAt(6) + id.charAt(11) + id.charAt(16), 16);
    }

    @Test
    public void inquiryMailCarriesAnIdWhosePassWorksUntilTheIdIsRenewed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String id = mailedInquiryId(activity);
        // A second mail before renewal carries the same id.
        assertEquals(id, mailedInquiryId(activity));
        assertTrue(InquiryUtil.checkInquiryPass(activity, onePass(id)));

        // PasswordLockActivity renews the id once a pass has unlocked it
        InquiryUtil.updateUuidLastUpdateUnix(activity);
        String renewed = mailedInquiryId(activity);
        assertNotEquals(id, renewed);
        assertTrue(InquiryUtil.checkInquiryPass(activity, onePass(renewed)));
    }
}
