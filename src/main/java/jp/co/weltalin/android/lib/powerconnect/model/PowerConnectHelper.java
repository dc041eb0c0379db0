/*
 * Decides when a campaign from a shared in-memory list may be offered to the user, as an in-app
 * dialog or as a notification, and schedules the periodic campaign download. A power-connected
 * broadcast leads to showPowerConnectNotification, which filters the list and hands each eligible
 * campaign to PowerConnectService; showNotification builds the notification, whose tap is routed
 * back to PowerConnectReceiver. Both paths are gated by per-campaign state in
 * PowerConnectPreference (the "don't show" flag and the last notification time), so
 * PowerConnectPreference.init must have run before any check here.
 */
package jp.co.weltalin.android.lib.powerconnect.model;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.weltalin.android.lib.powerconnect.Const;
import jp.co.weltalin.android.lib.powerconnect.PowerConnectManager;
import jp.co.weltalin.android.lib.powerconnect.dialog.PowerConnectDialogFragment;
import jp.co.weltalin.android.lib.powerconnect.recievers.PowerConnectReceiver;
import jp.co.weltalin.android.lib.powerconnect.services.PowerConnectService;
import jp.co.weltalin.android.lib.utils.AppLaunchUtils;
import jp.co.weltalin.android.lib.utils.BitmapUtils;
import jp.co.weltalin.android.lib.utils.URLConnectionUtils;

public class PowerConnectHelper {
    private static final String logTag = PowerConnectHelper.class.getSimpleName();

    /**
     * Shared campaign list, replaced by setList and read by showPowerConnectNotification; every
     * access here synchronizes on the list itself.
     */
    private static final List campaignList = new ArrayList();

    /**
     * Falls back to 1 if the package lookup throws, so a campaign with minVersionCode 1 or lower
     * still passes the version check in showDialog.
     */
    private static final int getAppVersionCode(Context context) {
        int versionCode = 1;
        try {
            PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            if (Const.isDebug()) {
                Log.d(logTag, "failed getAppVersionCode.", e);
            }
        }
        return versionCode;
    }

    /**
     * Checks run in order: campaign carries notification data, at least five days since the last
     * notification, target package not installed, user has not chosen "don't show"; true only when
     * all pass.
     */
    private static final boolean canShowNotification(Context context, PowerConnectData item) {
        boolean canShow = false;
        String id = item.id;
        PowerConnectPreference preference = PowerConnectPreference.getInstance();
        if (!item.hasNotification) {
            if (Const.isDebug()) {
                Log.d(logTag, "canNotification:Notification情報を保持していない:" + id);
            }
        } else {
            long showedTime = preference.getCampaignNotificationShowedTime(id);
            // 前回の通知から5日間は表示しない
            if (System.currentTimeMillis() - showedTime < 432000000L) {
                if (Const.isDebug()) {
                    Log.d(logTag, "canNotification:前回から5日未満:" + id);
                }
            } else {
                if (!TextUtils.isEmpty(item.packageName) && AppLaunchUtils.isPackageInstalled(context, item.packageName)) {
                    if (Const.isDebug()) {
                        Log.d(logTag, "canNotification:isPackageInstalled:" + id);
                    }
                } else {
                    if (preference.isCampaignDialogDontShow(id)) {
                        if (Const.isDebug()) {
                            Log.d(logTag, "canNotification:もう表示しない設定:" + id);
                        }
                    } else {
                        canShow = true;
                    }
                }
            }
        }
        return canShow;
    }

    /**
     * Both bounds are inclusive: the campaign is active when startTime <= now <= endTime, with all
     * values in epoch milliseconds.
     */
    private static final boolean isDurationCampaign(PowerConnectData item) {
        boolean active = false;
        long time = System.currentTimeMillis();
        if (time < item.startTime) {
            if (Const.isDebug()) {
                Log.d(logTag, "isDurationCampaign:キャンペーン前:" + item.id);
            }
        } else if (time > item.endTime) {
            if (Const.isDebug()) {
                Log.d(logTag, "isDurationCampaign:キャンペーン終了:" + item.id);
            }
        } else {
            active = true;
        }
        return active;
    }

    /**
     * A null list is ignored and the current campaigns kept. Otherwise the contents are copied
     * under the lock, so a later change to the caller's list does not alter this one.
     */
    public static void setList(List list) {
        if (list != null) {
            synchronized (campaignList) {
                campaignList.clear();
                campaignList.addAll(list);
            }
        }
    }

    // PowerConnectのダイアログを表示.
    public static boolean showDialog(FragmentActivity activity, PowerConnectData item) {
        boolean succeed = false;
        if (Const.isDebug()) {
            Log.d(logTag, "showDialog");
        }
        PowerConnectPreference pref = PowerConnectPreference.getInstance();
        String id = item.id;
        if (Const.isDebug()) {
            Log.d(logTag, "id:" + id);
        }
        // すでにインストールしている
        if (!TextUtils.isEmpty(item.packageName) && AppLaunchUtils.isPackageInstalled(activity, item.packageName)) {
            if (Const.isDebug()) {
                Log.d(logTag, "インストール済み:" + id + " packageName:" + item.packageName);
            }
            // ダイアログを表示しない場合
        } else if (!item.hasDialog) {
            if (Const.isDebug()) {
                Log.d(logTag, "ダイアログを保持していない:" + id);
            }
            // 表示期間外
        } else if (!isDurationCampaign(item)) {
            if (Const.isDebug()) {
                Log.d(logTag, "期間外 id:" + id);
            }
            // もう表示しない
        } else if (pref.isCampaignDialogDontShow(id)) {
            if (Const.isDebug()) {
                Log.d(logTag, "すでに表示済みでもう表示しないを押された。id:" + id);
            }
            // 対象バージョン外
        } else if (item.minVersionCode > getAppVersionCode(activity)) {
            if (Const.isDebug()) {
                Log.d(logTag, "バージョン指定範囲外 id:" + id);
            }
        } else {
            FragmentManager manager = activity.getSupportFragmentManager();
            // A fragment already registered under this tag is treated as a dialog on screen, so a
            // second one is never added.
            Fragment find = manager.findFragmentByTag("tag_campaign_dialog");
            if (find != null) {
                if (Const.isDebug()) {
                    Log.d(logTag, "すでにDialogが表示されている。 :" + find);
                }
            } else {
                if (Const.isDebug()) {
                    Log.d(logTag, "df.show id:" + id);
                }
                PowerConnectDialogFragment df = new PowerConnectDialogFragment();
                Bundle bundle = new Bundle();
                // The whole campaign is passed as a Serializable argument, so the dialog can be
                // recreated from its arguments.
                bundle.putSerializable("key_campaign_item", item);
                df.setArguments(bundle);
                df.show(manager);
                succeed = true;
            }
        }
        return succeed;
    }

    /**
     * Synchronized on the class, so concurrent calls build and post notifications one at a time.
     */
    public static final synchronized void showNotification(Context context, PowerConnectData item) {

        // アイコンを取得
        Bitmap largeIcon = null;
        try {
            // With no icon URL the app's own launcher icon is used; otherwise the icon is
            // downloaded and decoded. Any exception leaves largeIcon null and the notification is
            // posted without a large icon.
            if (TextUtils.isEmpty(item.notification.iconUrl)) {
                largeIcon = BitmapUtils.getResource(context, context.getApplicationInfo().icon);
            } else {
                Uri uri = Uri.parse(item.notification.iconUrl);

                largeIcon = BitmapUtils.decodeFile(URLConnectionUtils.getRemoteFile(context, "GET",
                        uri.toString(), uri.getLastPathSegment()));
            }
        } catch (Exception e) {
            if (Const.isDebug()) {
                Log.d(logTag, "error", e);
            }
        }
        PowerConnectPreference pref = PowerConnectPreference.getInstance();
        // The "don't show" flag is checked again here, so a campaign dismissed after it was queued
        // produces no notification.
        if (!pref.isCampaignDialogDontShow(item.id)) {
            //Notification通知を表示
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            String title = item.notification.title;

            // In debug builds the campaign id is prefixed to the title so test notifications can
            // be told apart.
            if (Const.isDebug()) {
                title = item.id + ":" + item.notification.title;
            }

            Intent intent = new Intent(context, PowerConnectReceiver.class);
            // This action is what PowerConnectReceiver matches to open the dialog activity when
            // the notification is tapped.
            intent.setAction("jp.co.weltalin.android.lib.powerconnect.ACTION_POWER_CONNECT_SHOW");
            intent.setData(Uri.parse(item.notification.url));
            intent.putExtra("key_campaign_data", item);

            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent that
            // matches this one, so a tap always carries the latest campaign extra.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setTicker(item.notification.ticker)
                    .setContentTitle(title)
                    .setContentText(item.notification.message).setAutoCancel(true)
                    .setOnlyAlertOnce(true).setContentIntent(pendingIntent)
                    .setSmallIcon(PowerConnectManager.getInstance().getSmallIconResourceId())
                    .setPriority(Notification.PRIORITY_MAX);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title)
                    .bigText(item.notification.message)
                    .setSummaryText(item.notification.summary);

            builder.setStyle(bigTextStyle);

            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            Notification notification = builder.build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The fixed id 2 means a new campaign notification replaces the previous one instead
            // of stacking.
            notificationManager.notify(2, notification);
            // Recorded only after posting; canShowNotification reads this time to enforce the
            // five-day gap.
            pref.setCampaignNotificationShowedTime(item.id);

            // 通知を表示イベントを送信
            PowerConnectManager.getInstance().sendBroadcastNotificationShow(item.id);
        }
    }

    // 電源が接続されたタイミングで通知を表示するかの判定.
    public static final void showPowerConnectNotification(Context context, String source) {
        // The lock is held for the whole loop, so setList cannot replace the list mid-iteration.
        synchronized (campaignList) {
            for (Iterator i = campaignList.iterator(); i.hasNext(); ) {
                PowerConnectData item = (PowerConnectData) i.next();
                String id = item.id;
                // 表示期間内かどうか
                if (!isDurationCampaign(item)) {
                    continue;
                }

                // Notificationが表示できるかどうか
                if (!canShowNotification(context, item)) {
                    continue;
                }

                // package
                if (AppLaunchUtils.isPackageInstalled(context, item.packageName)) {
                    if (Const.isDebug()) {
                        Log.d(logTag, "showPowerConnectNotification:すでにアプリを持っている:" + source + " id:" + id);
                    }
                    continue;
                }

                // バックグラウンドサービスにてNotificationを表示
                Intent it = new Intent(context, PowerConnectService.class);
                it.setAction("jp.co.weltalin.android.ybackup.services.ACTION_CAMPAIGN_SHOW_NOTIFICATION");
                // The data URI carries the campaign id, so intents for different campaigns stay
                // distinct for the service.
                it.setData(Uri.fromParts("ybackup_alarm://", item.id, ""));
                it.putExtra("key_campaign_data", item);
                context.startService(it);

            }
        }
    }

    /**
     * 定期アクセス用のスケジュールを設定する。. CampaignDataの更新タイミングを随時チェックする.
     *
     * @param context Context
     */
    public static void startCampaignDataDownloadAlarm(Context context) {
        // バックグラウンドサービスにて更新チェック
        Intent it = new Intent(context, PowerConnectService.class);
        it.setAction("jp.co.weltalin.android.ybackup.services.ACTION_CAMPAIGN_DOWNLOAD");
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call, so calling this again
        // replaces the existing alarm rather than adding a second one.
        PendingIntent pi = PendingIntent.getService(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        // AlarmManager 設定開始. (6時間ごと)
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 21600000 ms = 6 hours. RTC does not wake the device, so a run may wait until it is
        // awake, and the first alarm fires only after six hours.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 21600000L, 21600000L, pi);

        // 最初の1回のアップデートだけはすぐに実行する
        context.startService(it);
    }
}
