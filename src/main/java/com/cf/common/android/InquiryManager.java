/*
 * Assembles the body of a support inquiry mail: an optional prompt from resources, an extra notice
 * shown only before a fixed cutoff instant, and a block of device and app details. The resource
 * strings are read once in the constructor. The inquiry ID comes from the UuidManager passed in
 * and is used both in the mail and by checkInquiryPass, which derives a four-hex-digit pass from
 * it. Storage, locale, time zone and install location are sampled afresh each time the device
 * block is built.
 */
package com.cf.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InquiryManager {
    private static final String lineSeparator = System
            .getProperty("line.separator");

    private UuidManager uuidManager = null;

    private final String mailEnterHereText;

    private final String inquiryTemplateMessage;

    private final String mailToExtraInfo;

    
    public InquiryManager(Context _context, UuidManager _uuidManager) {
        mailEnterHereText = _context.getString(R.string.mail_enter_here);
        inquiryTemplateMessage = _context
                .getString(R.string.inquiry_template_message);
        mailToExtraInfo = _context.getString(R.string.mail_to_extra_info);
        uuidManager = _uuidManager;
    }

    /**
     * Any exception from the UUID manager is printed and becomes an empty ID, so failures reach
     * callers as an empty string rather than an exception.
     */
    public String getInquiryIdFromUuid() {
        String installId = "";
        try {
            installId = uuidManager.getUuidWithSha1();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installId;
    }

    /**
     * Uses the activity's own package, so the version and install path reported belong to the
     * calling app.
     */
    public String getInquiryMailTemplate(Activity _activity) {
        String packageName = _activity.getPackageName();
        return getInquiryMailTemplate(_activity, packageName);
    }

    /**
     * The prompt is followed by four line separators to leave room for the user's message. A null
     * or empty prompt is skipped entirely.
     */
    public String getInquiryMailTemplate(Context _context, String packageName) {
        StringBuffer inquiryMailTemplate = new StringBuffer();
        // 問い合わせフォームメッセージ
        if (mailEnterHereText != null && mailEnterHereText.length() > 0) {
            inquiryMailTemplate.append(mailEnterHereText);
            inquiryMailTemplate
                    .append(lineSeparator + lineSeparator + lineSeparator
                            + lineSeparator);
        }

        // Field 1 is Calendar.YEAR. The fields below overwrite parts of the current date and time
        // in the default time zone to build the cutoff instant.
        Calendar calendar = Calendar.getInstance();
        calendar.set(1, 2015);
        calendar.set(Calendar.MONTH, 0); // 0～（1月～）
        calendar.set(Calendar.DAY_OF_MONTH, 5);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar calendarNow = Calendar.getInstance();
        // The extra notice is added only while the clock is before the cutoff and the resource is
        // non-empty. After that, the template holds just the prompt and the device info.
        if (calendarNow.getTimeInMillis() < calendar.getTimeInMillis()
                && mailToExtraInfo != null && mailToExtraInfo.length() > 0) {
            inquiryMailTemplate
                    .append(mailToExtraInfo + lineSeparator + lineSeparator);
        }

        inquiryMailTemplate.append(getInquiryDeviceInfo(_context, packageName));
        return inquiryMailTemplate.toString();
    }

    public String getInquiryDeviceInfo(Context _context, String packageName) {

        // If the package is not found, version and install path stay empty, and the empty path is
        // later reported as install location "sd".
        PackageManager pm = _context.getPackageManager();
        String mailVersion = "";
        String installLocation = "";
        try {
            PackageInfo pi = pm.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            mailVersion = pi.versionName;
            installLocation = pi.applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        StringBuffer deviceInfo = new StringBuffer();
        String common_install = getInquiryIdFromUuid();
        String common_osVersion = Build.VERSION.RELEASE;// osバージョン
        String common_model = Build.MODEL;// 利用端末

        StatFs statFsExternal = new StatFs(Environment
                .getExternalStorageDirectory().getAbsolutePath());
        StatFs statFsInternal = new StatFs(Environment.getDataDirectory()
                .getAbsolutePath());
        DecimalFormat df = new DecimalFormat("#,###MB");

        // 外部ストレージ、内部ストレージ、SDカードマウント有無
        int nCountExternal = statFsExternal.getBlockSize() / 1024;
        // Block size in bytes divided by 1024 gives KB per block; times available blocks, divided
        // by 1024, gives MB, with integer division dropping remainders. Example: 4096-byte blocks
        // give 4 KB, and 2,560,000 free blocks give 10,240,000 KB, which is 10000 MB and prints as
        // "10,000MB".
        long nAvailableBlocksExternal = statFsExternal.getAvailableBlocks()
                * nCountExternal / 1024;// MB
        // Only the "mounted" state counts as the SD card being in use.
        String commonSDCardUseYN = "mounted".equals(Environment
                .getExternalStorageState()) ? "利用あり" : "利用なし";
        int nCountInternal = statFsInternal.getBlockSize() / 1024;
        long nAvailableBlocksInternal = statFsInternal.getAvailableBlocks()
                * nCountInternal / 1024;// MB
        String mailLocation = getInstallLocation(installLocation);
        String localString = getLocale();
        String timeZone = getTimeZone();

        deviceInfo.append("+++ お問い合わせ情報 +++" + lineSeparator);
        deviceInfo.append("・問い合わせID:").append(
                (common_install + lineSeparator));
        deviceInfo.append("・OSバージョン:").append(
                (common_osVersion + lineSeparator));
        deviceInfo.append("・アプリバージョン:").append(
                (mailVersion + lineSeparator));
        deviceInfo.append("・利用端末:")
                .append((common_model + lineSeparator));
        deviceInfo.append("・本体空き容量:").append(
                (df.format(nAvailableBlocksInternal) + lineSeparator));
        deviceInfo.append("・SDカード利用:").append(
                (commonSDCardUseYN + lineSeparator));
        deviceInfo.append("・SD空き容量:").append(
                (df.format(nAvailableBlocksExternal) + lineSeparator));
        deviceInfo.append("・インストール先:").append(
                (mailLocation + lineSeparator));
        deviceInfo.append("・言語設定:").append((localString + lineSeparator));
        deviceInfo.append("・タイムゾーン設定:").append(
                (timeZone + lineSeparator));
        deviceInfo.append("+++++++++++++++++++++" + lineSeparator);
        return deviceInfo.toString();
    }

    private String getLocale() {
        Locale locale = Locale.getDefault();
        return locale.toString();
    }

    private String getTimeZone() {
        // タイムゾーン
        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneStr = "";

        // Example: in Asia/Tokyo this gives "Asia/Tokyo (GMT+09:00) offset 32400", where the last
        // part is the raw offset in seconds.
        timeZoneStr = timeZoneStr + timeZone.getID();
        timeZoneStr = timeZoneStr + " (GMT" + getGMTTimeZone() + ")";
        timeZoneStr = timeZoneStr + " offset "
                + (timeZone.getRawOffset() / 1000);

        return timeZoneStr;
    }

    /**
     * GMTタイムゾーンを取得(日本なら+09:00、ロシアなら+03:00)
     */
    public static String getGMTTimeZone() {
        String gmtTimeZone = "";
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                Locale.getDefault());
        // SimpleDateFormat uses the default time zone, not the calendar's GMT zone, so "Z" prints
        // the device's current offset, such as "+0900", including any daylight saving. The
        // substrings then insert a colon to give "+09:00".
        SimpleDateFormat sdf = new SimpleDateFormat("Z");
        String timeZone = sdf.format(cal.getTime());
        gmtTimeZone = timeZone.substring(0, 3) + ":" + timeZone.substring(3, 5);
        return gmtTimeZone;
    }

    private String getInstallLocation(String sourceDir) {
        String installLocation = "sd";
        // Paths under /data/app/ count as device storage, and any other path, including an empty
        // one, is reported as "sd". Example: "/data/app/pkg-1/base.apk" gives "device".
        Pattern addressPattern = Pattern.compile("^/data/app/.+");
        Matcher addressMatcher = addressPattern.matcher(sourceDir);

        if (addressMatcher.matches())
            installLocation = "device";
        return installLocation;
    }
    
    /**
     * 問合せパス確認
     */
    public boolean checkInquiryPass(int _pass) {
        String uuid = getInquiryIdFromUuid();
        // Takes the characters at indexes 0, 6, 11 and 16 of the ID and reads them as one hex
        // number. Example: an ID starting "0123456789abcdef0" yields "06b0", which is 1712. The ID
        // needs at least 17 characters with hex digits at those positions, or substring or
        // parseInt throws, as it does for an empty ID.
        String pass = uuid.substring(0, 1) + uuid.substring(6, 7) + uuid.substring(11, 12) + uuid.substring(16, 17);
        return Integer.parseInt(pass, 16) == _pass;
    }

}
