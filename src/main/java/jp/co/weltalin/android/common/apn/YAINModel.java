/*
 * Holds a parsed promotion configuration: global timing settings plus a list of weighted candidate
 * apps and one optional always-shown app, each an AppInfo. Values are kept as the strings that
 * were delivered and are converted on read by the AsInt getters, which fall back to defaults when
 * a value is absent or not a number. getPeronPackage draws one candidate that is not installed,
 * weighted by its probability. AppInfo.canSend then decides whether that app may be notified now,
 * using install state, a date window and an OS API level range. AppInfo also resolves display-text
 * fallbacks, the store URI, tracking URLs and the cached icon path, and it is Parcelable.
 */
package jp.co.weltalin.android.common.apn;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Built by YAINModelMapper.parse, which calls each setter once while reading the JSON; after that
 * the model is only read.
 */
public class YAINModel {
    
    /**
     * Raw strings from the JSON; the interval and delay values are read through the parsing
     * getters below, not directly.
     */
    private String publishedDate;
    private String enabled;
    private String intervalRefreshMin;
    private String intervalPeronMin;
    private String delayFromFirstbootMin;
    
    /**
     * Weighted candidates in JSON order; getPeronPackage maps a random draw back to a position in
     * this list, so order matters.
     */
    private List<AppInfo> appInfos = new ArrayList<AppInfo>();
    /**
     * Set only from the app_info_always object and kept apart from appInfos, so it takes no part
     * in the weighted draw.
     */
    private AppInfo appInfoAlways = null;
    
    /**
     * One Random shared by every instance of the class.
     */
    private static final Random random = new Random();
    
    public String getPublishedDate() {
        return publishedDate;
    }
    
    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }
    
    public String getEnabled() {
        return enabled;
    }
    
    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }
    
    public void setIntervalRefreshMin(String intervalRefreshMin) {
        this.intervalRefreshMin = intervalRefreshMin;
    }
    
    public void setIntervalPeronMin(String intervalPeronMin) {
        this.intervalPeronMin = intervalPeronMin;
    }
    
    public void setDelayFromFirstbootMin(String delayFromFirstbootMin) {
        this.delayFromFirstbootMin = delayFromFirstbootMin;
    }
    
    /**
     * Minutes to wait after first boot: missing or unparsable text gives 0, and negative values
     * are returned unchanged.
     */
    public int getDelayFromFirstbootMinAsInt() {
        int result = 0;
        try {
            if (this.delayFromFirstbootMin != null) {
                result = Integer.parseInt(this.delayFromFirstbootMin);
            }
        } catch (NumberFormatException e) {}
        return result;
    }
    
    /**
     * Refresh interval in minutes with a floor of 60: missing or unparsable text gives 60, "30"
     * gives 60 and "120" gives 120.
     */
    public int getIntervalRefreshMinAsInt() {
        int result = 60;
        try {
            if (intervalRefreshMin != null) {
                result = Integer.parseInt(intervalRefreshMin);
            }
        } catch (NumberFormatException e) {}
        if (60 <= result) {
            return result;
        } else {
            return 60;
        }
    }
    
    /**
     * Follows the same rule as the refresh interval: the default is 60, and anything below 60 is
     * raised to 60.
     */
    public int getIntervalPeronMinAsInt() {
        int result = 60;
        try {
            if (intervalPeronMin != null) {
                result = Integer.parseInt(intervalPeronMin);
            }
        } catch (NumberFormatException e) {}
        if (60 <= result) {
            return result;
        } else {
            return 60;
        }
    }
    
    /**
     * Weighted random pick among candidates that are not installed. Returns null when the list is
     * empty, when every candidate is installed, or when the weights sum to zero or less.
     */
    public AppInfo getPeronPackage(Context context) {
        if (appInfos.isEmpty()) {
            return null;
        }
        
        int listSize = appInfos.size();
        int sumProbability = 0;
        // Running totals; slots for installed apps stay 0, and because the draw is never negative
        // those slots can never be chosen.
        int[] incrementalProbabilities = new int[listSize];
        
        // 配信対象かつインストールされていないアプリを算出
        for (int i = 0; i < listSize; i++) {
            AppInfo appInfo = appInfos.get(i);
            String packageName = appInfo.getPackage();
            int probability = appInfo.getProbabilityAsInt();
            // A null ApplicationInfo is taken to mean the package is not installed, so only such
            // apps add weight.
            if (YAINUtils.getApplicationInfo(context, packageName) == null) {
                sumProbability += probability;
                incrementalProbabilities[i] = sumProbability;
            }
        }

        // This check also protects nextInt, which throws IllegalArgumentException for a bound of
        // zero or less.
        if (sumProbability <= 0) {
            return null;
        }
        
        // 乱数でペロンアプリを決定
        int rand = random.nextInt(sumProbability);
        // Example: A has weight 30, B is installed and C has weight 70, giving totals [30, 0,
        // 100]; a draw of 0 to 29 returns A, and 30 to 99 returns C.
        for (int i = 0; i < listSize; i++) {
            if (rand < incrementalProbabilities[i]) {
                return appInfos.get(i);
            }
        }
        return null;
    }
    
    /**
     * The order in which entries are added decides their position in the weighted draw.
     */
    public void addAppInfo(AppInfo appInfo) {
        appInfos.add(appInfo);
    }
    
    public AppInfo getAppInfoAlways() {
        return appInfoAlways;
    }
    
    public void setAppInfoAlways(AppInfo appInfoAlways) {
        this.appInfoAlways = appInfoAlways;
    }

    /**
     * True only when there are no weighted candidates and no always app; isNormalEmpty ignores the
     * always app.
     */
    public boolean isEmpty() {
        return appInfos.isEmpty() && this.appInfoAlways == null;
    }

    public boolean isNormalEmpty() {
        return appInfos.isEmpty();
    }
    
    @Override
    public String toString() {
        // Debug dump for logs; each AppInfo is appended with its own indented field list.
        StringBuilder sb = new StringBuilder(4096);
        sb.append("  PublishedDate: " + this.publishedDate + "\n");
        sb.append("  Enabled: " + this.enabled + "\n");
        sb.append("  IntervalRefreshMin: " + this.intervalRefreshMin + "\n");
        sb.append("  IntervalPeronMin: " + this.intervalPeronMin + "\n");
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo appInfo = appInfos.get(i);
            sb.append("  AppInfo (" + i  + ")\n");
            sb.append(appInfo.toString());
        }
        if (appInfoAlways != null) {
            sb.append("  AppInfoAlways: " + "\n");
            sb.append(appInfoAlways.toString());
        }
        return sb.toString();
    }
    
    /**
     * One promoted app, with its icon URLs, notification and dialog text, display window, OS range
     * and weight. Every field is a raw string; the getters supply fallbacks and numeric
     * conversions.
     */
    public static class AppInfo implements Parcelable {
        
        private String name;
        private String packageName;
        private String uri;
        private String imageurl48;
        private String imageurl72;
        private String imageurl96;
        private String imageurl144;
        private String imageurl192;
        
        private String notificationTitle;
        private String notificationTicker;
        private String notificationContent;
        private String title;
        private String content;
        private String yesMessage;
        private String noMessage;
        
        private String startDate;
        private String endDate;
        private String minOs;
        private String maxOs;
        
        private String probability;
        private String alwaysPublishedDate;
        
        public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
            
            @Override
            public AppInfo createFromParcel(Parcel in) {
                return new AppInfo(in);
            }
            
            @Override
            public AppInfo[] newArray(int size) {
                return new AppInfo[size];
            }
        };
        
        
        /**
         * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
         * reordering a field must change both methods together, or values shift into the wrong
         * fields.
         */
        public AppInfo(Parcel in) {
            this.name = in.readString();
            this.packageName = in.readString();
            this.uri = in.readString();
            this.imageurl48 = in.readString();
            this.imageurl72 = in.readString();
            this.imageurl96 = in.readString();
            this.imageurl144 = in.readString();
            this.imageurl192 = in.readString();
            this.notificationTitle = in.readString();
            this.notificationTicker = in.readString();
            this.notificationContent = in.readString();
            this.title = in.readString();
            this.content = in.readString();
            this.yesMessage = in.readString();
            this.noMessage = in.readString();
            this.startDate = in.readString();
            this.endDate = in.readString();
            this.minOs = in.readString();
            this.maxOs = in.readString();
            this.probability = in.readString();
            this.alwaysPublishedDate = in.readString();
        }
        
        /**
         * Used by the mapper, which fills the fields through the setters.
         */
        public AppInfo() {
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public String getPackage() {
            return packageName;
        }
        
        public void setPackage(String packageName) {
            this.packageName = packageName;
        }
        
        public String getUri() {
            if (uri == null || uri.length() == 0) {
                uri = String.format("market://details?id=%s", getPackage());
                return uri;
            } else {
                return uri;
            }
        }
        
        public void setUri(String uri) {
            this.uri = uri;
        }
        
        public String getImageurl48() {
            return imageurl48;
        }
        
        public void setImageurl48(String imageurl48) {
            this.imageurl48 = imageurl48;
        }
        
        public String getImageurl72() {
            return imageurl72;
        }
        
        public void setImageurl72(String imageurl72) {
            this.imageurl72 = imageurl72;
        }

        public String getImageurl96() {
            return imageurl96;
        }
        
        public void setImageurl96(String imageurl96) {
            this.imageurl96 = imageurl96;
        }
        
        public String getImageurl144() {
            return imageurl144;
        }
        
        public void setImageurl144(String imageurl144) {
            this.imageurl144 = imageurl144;
        }
        
        public String getImageurl192() {
            return imageurl192;
        }
        
        public void setImageurl192(String imageurl192) {
            this.imageurl192 = imageurl192;
        }
        
        /**
         * The notification title falls back to the dialog title when it is unset; the ticker does
         * the same, and the notification content falls back to content.
         */
        public String getNotificationTitle() {
            if (notificationTitle == null) {
                return title;
            } else {
                return notificationTitle;
            }
        }
        
        public void setNotificationTitle(String notificationTitle) {
            this.notificationTitle = notificationTitle;
        }
        
        public String getNotificationTicker() {
            if (notificationTicker == null) {
                return title;
            } else {
                return notificationTicker;
            }
        }
        
        public void setNotificationTicker(String notificationTicker) {
            this.notificationTicker = notificationTicker;
        }
        
        public String getNotificationContent() {
            if (notificationContent == null) {
                return content;
            } else {
                return notificationContent;
            }
        }
        
        public void setNotificationContent(String notificationContent) {
            this.notificationContent = notificationContent;
        }
        
        /**
         * Both button labels fall back to fixed Japanese text when the JSON gave none.
         */
        public String getYesMessage() {
            if (yesMessage == null) {
                return "ダウンロード";
            } else {
                return yesMessage;
            }
        }
        
        public void setYesMessage(String yesMessage) {
            this.yesMessage = yesMessage;
        }
        
        public String getNoMessage() {
            if (noMessage == null) {
                return "閉じる";
            } else {
                return noMessage;
            }
        }
        
        public void setNoMessage(String noMessage) {
            this.noMessage = noMessage;
        }
        
        public String getTitle() {
            return title;
        }
        
        public void setTitle(String title) {
            this.title = title;
        }
        
        public String getContent() {
            return content;
        }
        
        public void setContent(String content) {
            this.content = content;
        }
        
        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }
        
        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }
        
        public void setMinOs(String minOs) {
            this.minOs = minOs;
        }
        
        public void setMaxOs(String maxOs) {
            this.maxOs = maxOs;
        }
        
        public void setProbability(String probability) {
            this.probability = probability;
        }
        
        public String getAlwaysPublishedDate() {
            return alwaysPublishedDate;
        }
        
        public void setAlwaysPublishedDate(String alwaysPublishedDate) {
            this.alwaysPublishedDate = alwaysPublishedDate;
        }
        
        /**
         * In the mapper, only parseAppAlways sets alwaysPublishedDate, so this is true for an
         * always entry whose published_date was not JSON null.
         */
        public boolean isAlwaysPeron() {
            return alwaysPublishedDate != null; 
        }
        
        /**
         * Builds the impression tracking URL by putting the host app's package, the event name and
         * this entry's package, joined by slashes, into the single slot of a fixed redirect
         * template.
         */
        public String getImpNotificationRd(Context context) {
            
            return String.format("http://rd.example/smartphone/apn/android/%s/RV=1/RU=aHR0cDovL2kueWltZy5qcC9pL3NwYWNlLmdpZg--",
                    context.getPackageName() + "/imp_notification/" + packageName);
            
        }
        
        /**
         * Same as getImpNotificationRd except for the event segment, which is click.
         */
        public String getClickRd(Context context) {
            
            return String.format("http://rd.example/smartphone/apn/android/%s/RV=1/RU=aHR0cDovL2kueWltZy5qcC9pL3NwYWNlLmdpZg--",
                    context.getPackageName() + "/click/" + packageName);
            
        }
        
        /**
         * Turns the store URI into a Uri: market URIs get the referrer appended, other URIs are
         * parsed as they are, and any failure yields null.
         */
        public Uri getUriAsUriWithReferrer(String referrer) {
            // getUri runs first so that the uri field is filled before the branches below read it
            // directly.
            final String uriString = getUri();
            Uri ret = null;
            
            try {
                if (uriString != null) {
                    if (uri.indexOf("market://") != -1) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append(uri).append("&referrer=").append(referrer);
                        ret = Uri.parse(sb.toString());
                    } else {
                        ret = Uri.parse(uri);
                    }
                }
            } catch (Throwable e) {}
            
            return ret;
        }
        
        /**
         * Parsing is left to YAINUtils.parseDate; a null date leaves that side of the window open
         * in canSend.
         */
        public Date getStartDateAsDate() {
            return YAINUtils.parseDate(this.startDate);
        }
        
        public Date getEndDateAsDate() {
            return YAINUtils.parseDate(this.endDate);
        }
        
        /**
         * A missing or unparsable minimum gives 0 and a missing maximum gives Integer.MAX_VALUE,
         * so an absent bound never restricts the API level.
         */
        public int getMinOsAsInt() {
            int result = 0;
            try {
                if (this.minOs != null) {
                    result = Integer.parseInt(this.minOs);
                }
            } catch (NumberFormatException e) {}
            return result;
        }
        
        public int getMaxOsAsInt() {
            int result = Integer.MAX_VALUE;
            try {
                if (this.maxOs != null) {
                    result = Integer.parseInt(this.maxOs);
                }
            } catch (NumberFormatException e) {}
            return result;
        }
        
        /**
         * Weight used by getPeronPackage; missing or unparsable text counts as 100.
         */
        public int getProbabilityAsInt() {
            int result = 100;
            try {
                if (this.probability != null) {
                    result = Integer.parseInt(this.probability);
                }
            } catch (NumberFormatException e) {}
            return result;
        }
        
        /**
         * Returns the absolute path of a cached icon file, or null after logging an error when no
         * size is cached.
         */
        public String findCacheImagePath(Context context) {
            File image;
            // Density values map to icon sizes: 120 and 160 to 48, 213 and 240 to 72, 320 to 96,
            // 480 to 144, and 640 to 192; any other value goes straight to the fallback.
            switch(YAINUtils.getDisplayDpi(context)) {
            case 120:
            case 160:
                image = YAINIo.findCacheFileByUrl(context, this.getImageurl48(), null);
                break;
            case 213:
            case 240:
                image = YAINIo.findCacheFileByUrl(context, this.getImageurl72(), null);
                break;
            case 320:
                image = YAINIo.findCacheFileByUrl(context, this.getImageurl96(), null);
                break;
            case 480:
                image = YAINIo.findCacheFileByUrl(context, this.getImageurl144(), null);
                break;
            case 640:
                image = YAINIo.findCacheFileByUrl(context, this.getImageurl192(), null);
                break;
            default:
                image = null;
            }
            // The fallback walks from the largest size to the smallest. For example, a 320 dpi
            // device with no cached 96 icon tries 192, 144, 96 again, 72 and then 48.
            if (image == null) {
                image = YAINIo.findCacheFileByUrl(context, this.getImageurl192(), null);
                if (image == null) {
                    image = YAINIo.findCacheFileByUrl(context, this.getImageurl144(), null);
                    if (image == null) {
                        image = YAINIo.findCacheFileByUrl(context, this.getImageurl96(), null);
                        if (image == null) {
                            image = YAINIo.findCacheFileByUrl(context, this.getImageurl72(), null);
                            if (image == null) {
                                image = YAINIo.findCacheFileByUrl(context, this.getImageurl48(), null);
                            }
                        }
                    }
                }
            }
            if (image == null) {
                YAINUtils.error("イメージファイルが見つかりませんでした");
                return null;
            } else {
                return image.getAbsolutePath();
            }
        }
        
        /**
         * Allows sending only for a package that is not installed, whose date window contains the
         * present moment and whose API range contains the device's level.
         */
        @TargetApi(5)
        public boolean canSend(Context context) {
            // Bit flags: the result is true only when 0x8, 0x10 and 0x20 are all set, and only the
            // in-range branch sets 0x8. An installed app leaves check at 0 and so returns false.
            int check = 0;
            Date nowDate = new Date();
            
            Date startDate = getStartDateAsDate();
            Date endDate = getEndDateAsDate();
            int minOsApiLevel = getMinOsAsInt();
            int maxOsApiLevel = getMaxOsAsInt();
            
            // インストールされていなければ条件を確認、インストール済みなら不可
            ApplicationInfo applicationInfo = YAINUtils.getApplicationInfo(context, getPackage());
            if (applicationInfo == null) {
                
                // 日付が開始日以前 または 終了日以降 なら不可
                if (nowDate != null && (
                        (startDate != null && !nowDate.after(startDate)) ||
                        (endDate != null && !nowDate.before(endDate)))) {
                    // Reached when now is not after the start date or not before the end date, so
                    // both bounds are exclusive; a moment equal to either date is refused.
                    return false;
                }
                
                // OSのバージョン範囲内でなければ不可
                if (Build.VERSION.SDK_INT < minOsApiLevel) {
                    // Below the minimum level, 0x8 is cleared, so the final test fails; the
                    // maximum branch below does the same.
                    check &= ~0x8;
                    check |= 0x10;
                    check |= 0x20;
                } else if (maxOsApiLevel < Build.VERSION.SDK_INT) {
                    check &= ~0x8;
                    check |= 0x10;
                    check |= 0x20;
                } else {
                    // Example: minimum 14, no maximum and device level 21 reach this branch and
                    // set all three bits.
                    check |= 0x8;
                    check |= 0x10;
                    check |= 0x20;
                }
                
            }
            if ((check & 0x8) == 0x8 && (check & 0x10) == 0x10 && (check & 0x20) == 0x20) {
                return true;
            } else {
                return false;
            }
        }
        
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(512);
            sb.append("  Name: " + this.name + "\n");
            sb.append("  Package: " + this.packageName + "\n");
            sb.append("  Imageurl48: " + this.imageurl48 + "\n");
            sb.append("  Imageurl72: " + this.imageurl72 + "\n");
            sb.append("  Imageurl96: " + this.imageurl96 + "\n");
            sb.append("  Imageurl144: " + this.imageurl144 + "\n");
            sb.append("  Imageurl192: " + this.imageurl192 + "\n");
            sb.append("  NotificationTitle: " + this.notificationTitle + "\n");
            sb.append("  NotificationTicker: " + this.notificationTicker + "\n");
            sb.append("  NotificationContent: " + this.notificationContent + "\n");
            sb.append("  Title: " + this.title + "\n");
            sb.append("  Content: " + this.content + "\n");
            sb.append("  YesMessage: " + this.yesMessage + "\n");
            sb.append("  NoMessage: " + this.noMessage + "\n");
            sb.append("  StartDate: " + this.startDate + "\n");
            sb.append("  EndDate: " + this.endDate + "\n");
            sb.append("  MinOs: " + this.minOs + "\n");
            sb.append("  MaxOs: " + this.maxOs + "\n");
            sb.append("  Probability: " + this.probability + "\n");
            sb.append("  AlwaysPublishedDate: " + this.alwaysPublishedDate + "\n");
            return sb.toString();
        }

        /**
         * No file descriptors are written, so no content flags are reported.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes all 21 fields in the order the Parcel constructor reads them; uri is written as
         * stored, which is the built market URI if getUri ran earlier.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.packageName);
            dest.writeString(this.uri);
            dest.writeString(this.imageurl48);
            dest.writeString(this.imageurl72);
            dest.writeString(this.imageurl96);
            dest.writeString(this.imageurl144);
            dest.writeString(this.imageurl192);
            dest.writeString(this.notificationTitle);
            dest.writeString(this.notificationTicker);
            dest.writeString(this.notificationContent);
            dest.writeString(this.title);
            dest.writeString(this.content);
            dest.writeString(this.yesMessage);
            dest.writeString(this.noMessage);
            dest.writeString(this.startDate);
            dest.writeString(this.endDate);
            dest.writeString(this.minOs);
            dest.writeString(this.maxOs);
            dest.writeString(this.probability);
            dest.writeString(this.alwaysPublishedDate);
        }
        
    }
    
}
