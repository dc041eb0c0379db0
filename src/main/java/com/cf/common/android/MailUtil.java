/*
 * Joins the non-empty addresses with commas after "mailto:": {"p", "", null, "q"} gives
 * "mailto:p,q", and no usable address gives a bare "mailto:". The subject and the body go in as
 * the standard extras.
 */
package com.cf.common.android;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Mail hand-off to the user's mail app.
 */
public class MailUtil {

    /**
     * An ACTION_SENDTO intent for a mailto: address list (empty entries and a null array leave the
     * address to the user), with the subject and the body filled in.
     */
    public static Intent getSendToIntent(String[] to, String subject, String body) {
        StringBuilder addresses = new StringBuilder();
        if (to != null) {
            for (String address : to) {
                if (!TextUtils.isEmpty(address)) {
                    addresses.append(addresses.length() > 0 ? "," : "").append(address);
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + addresses));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }
}
