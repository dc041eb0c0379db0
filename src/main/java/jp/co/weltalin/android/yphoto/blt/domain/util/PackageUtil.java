/*
 * Package-manager helpers that check whether packages are installed and decide, from an ordered
 * package list, whether this app should show the notification. They also launch another app or its
 * store page, check storage read permission, and read this app's icon and label. The launch and
 * lookup helpers catch their expected failures and report them as false or null instead of
 * throwing.
 */
package jp.co.weltalin.android.yphoto.blt.domain.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;

public class PackageUtil {

    public static boolean isInstalledYPhoto(@NonNull Context context) {
        return isInstalled(context, "jp.co.weltalin.android.yphoto");
    }

    /**
     * Returns true only when the package manager knows the package and, on API 17 and later, its
     * FLAG_INSTALLED bit is set. An unknown package throws NameNotFoundException, which leaves
     * applicationInfo null and yields false.
     */
    public static boolean isInstalled(@NonNull Context context, @NonNull String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if ((applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                    applicationInfo = null;
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return applicationInfo != null;
    }

    /**
     * 通知するかを決める
     *
     * @return true: 通知します. false: 通知しません.
     */
    public static boolean shouldShownBltNotification(@NonNull Context context, @Nullable ArrayList<String> packageNameList) {
        if (packageNameList == null || packageNameList.size() == 0) {
            return false;
        }

        String thisPackageName = context.getPackageName();
        if (thisPackageName == null)return false;

        boolean shouldShow = true;
        for (int i = 0; i < packageNameList.size(); i++) {
            String packageName = packageNameList.get(i);
            // This check must come before isInstalled, because this app is itself installed and
            // would otherwise end the loop with false.
            if (packageName.equals(thisPackageName)) {
                shouldShow = true;
                break;
            }
            if (PackageUtil.isInstalled(context, packageName)) {
                shouldShow = false;
                break;
            }
        }
        return shouldShow;
    }

    public static boolean launchPackageName(@NonNull Context context, @Nullable String packageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                // getLaunchIntentForPackage returns null for a package without a launcher
                // activity. The NullPointerException that follows is caught, and the method
                // returns false.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                // NEW_TASK is required when the context is not an activity, such as the
                // application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                result = true;
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    public static boolean launchGooglePlay(@NonNull Context context, @Nullable String packageName, @Nullable String referrer) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                Uri.Builder builder = new Uri.Builder();
                // The URI has scheme market and authority details, with the package as the id
                // query value. The builder encodes the query values, and the referrer is added
                // only when it is not null.
                builder.scheme("market");
                builder.authority("details");
                builder.appendQueryParameter("id", packageName);
                if (referrer != null) {
                    builder.appendQueryParameter("referrer", referrer);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(builder.build());
                // If no installed app handles the market scheme, startActivity throws
                // ActivityNotFoundException, which is caught so the method returns false.
                context.startActivity(intent);
                result = true;
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    public static boolean checkStoragePermission(@NonNull Context context) {
        // READ_EXTERNAL_STORAGE is not enforced before API 16, so older devices are reported as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            return true;
        }
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        return  (permission == PackageManager.PERMISSION_GRANTED);
    }

    public static Drawable getApplicationIcon(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        Drawable icon = null;
        try {
            // Both icon and label lookups use this app's own package name and return null if the
            // package manager cannot resolve it.
            icon = pm.getApplicationIcon(context.getPackageName());
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return icon;
    }

    public static String getApplicationLabel(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        String label = null;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            label = applicationInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return label;
    }
}
