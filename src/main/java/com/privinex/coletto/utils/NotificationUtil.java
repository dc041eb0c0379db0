/*
 * Builds and posts status-bar notifications that all open NotificationProxyActivity, with the
 * source number stored under two extra keys. There are three kinds: plain message notifications,
 * server-configured pushes shown only inside a version range read from preferences, and
 * feature-recommendation notifications with a custom RemoteViews layout and a numbered title. Each
 * one uses the same value as its PendingIntent request code and its notification id, so posting
 * again for a source replaces the earlier notification and FLAG_UPDATE_CURRENT refreshes its
 * extras. startServerLocalPushAction separately turns a string action code into the screen to
 * open.
 */
package com.privinex.coletto.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.privinex.coletto.LocaleUtil;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.list.ListCalendarActivity;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.notification.NotificationProxyActivity;
import com.privinex.coletto.webview.HomeeBrowserViewActivity;
import com.privinex.coletto.xml.VersionInfoManager;

import java.util.Calendar;

/**
 * 通知機能つかってるとこに対応させよう
 */
public class NotificationUtil {

    /**
     * 休眠通知を通知出来る状態にする
     *
     * @param context
     * @param src
     * @param msg
     */
    public void showNotification(Context context, int src, String msg) {
        // An empty message posts nothing at all.
        if (StrUtils.isEmpty(msg)) {
            return;
        }
        Intent intent = new Intent(context, NotificationProxyActivity.class);
        intent.putExtra("app_start_notification", src);
        intent.putExtra("NOTIFICATION_SRC", src);
        // The request code is a fixed offset plus src, the same value later passed to notify. Each
        // src therefore gets its own slot, and a repeat post replaces the earlier one.
        PendingIntent penIntent = PendingIntent.getActivity(context,
                2131230777 + src, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setSmallIcon(R.drawable.ic_launcher).setTicker(msg)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setContentIntent(penIntent);

        // The notification returned by RingtoneUtil is the one posted, so its sound settings
        // apply.
        Notification temp = RingtoneUtil.setNotificationRingtone(context, notification.build(), true,
                false);
        // The flag lets a tap dismiss the notification.
        temp.flags = Notification.FLAG_AUTO_CANCEL;
        nm.notify(2131230777 + src, temp);
    }

    /**
     * サーバ起因のローカルPUSH通知を送ります。
     *
     * @param context
     * @return true:通知成功,false:通知失敗
     */
    public boolean showServerLocalPushNotification(Context context) {
        // 表示文言の取得
        PrefUtil prefUtil = new PrefUtil(context);
        // All three values default to empty. An empty message means no push is configured, and the
        // method returns false.
        String message = prefUtil.load("server_local_push_message", "");
        String ver_min = prefUtil.load("server_local_push_ver_min", "");
        String ver_max = prefUtil.load("server_local_push_ver_max", "");

        if (StrUtils.isEmpty(message)) {
            return false;
        }

        // バージョン範囲外の場合
        VersionInfoManager vim = new VersionInfoManager(context, null);
        // ver_maxが空なら上限なし
        if (!StrUtils.isEmpty(ver_max)
                && !vim.isCurrentVersionSmallerOrEqual(ver_max)) {
            // Reached when ver_max is set and the current version is above it. An empty ver_max
            // leaves no upper bound.
            return false;
        }
        // ver_minが空なら下限なし
        if (!StrUtils.isEmpty(ver_min)
                && !vim.isCurrentVersionLargerOrEqual(ver_min)) {
            // Reached when ver_min is set and the current version is below it. With both bounds
            // set, the notification shows only when min <= current <= max.
            return false;
        }

        Intent intent = new Intent(context, NotificationProxyActivity.class);
        // 通知から起動する画面を定義する
        intent.putExtra("app_start_notification", 13);
        // Uses the fixed source 13 under both keys, so the proxy activity can recognise this as a
        // server push.
        intent.putExtra("NOTIFICATION_SRC", 13);
        // A string resource id serves as both the request code and the notification id, so only
        // one server push exists at a time and a newer one replaces it.
        PendingIntent penIntent = PendingIntent.getActivity(context,
                R.string.boot_dialog_widget_sd_message, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(context.
                getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(penIntent);

        // Title, text and intent are set on the builder. Icon, ticker, time, sound and flags are
        // then applied to the built object.
        Notification notification = NotificationUtil.addSimpleNotification(context,
                notificationBuilder.build(), message);

        notification.flags = Notification.FLAG_AUTO_CANCEL;
        nm.notify(R.string.boot_dialog_widget_sd_message,
                notification);
        return true;
    }

    public static void showFuncRequestNotification(Context context, int src,
            String message) {
        NotificationManager nm = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds and posts in one step, using the same id scheme as showNotification, so a
        // matching src replaces that notification.
        nm.notify(2131230777 + src,
                getFuncRequestNotification(context, src, message));
    }

    private static Notification getFuncRequestNotification(Context context,
            int src, String message) {
        // funcNumber is this feature's position in the series, and sum below is the series length.
        // Together they choose the title.
        int funcNumber = 1;
        RemoteViews rv = new RemoteViews(
                context.getPackageName(), R.layout.request_notification);
        Intent intent = new Intent(context, NotificationProxyActivity.class);
        intent.putExtra("app_start_notification", src);
        intent.putExtra("NOTIFICATION_SRC", src);
        PendingIntent penIntent = PendingIntent.getActivity(context,
                2131230777 + src, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The series has four steps in Japanese locales and three elsewhere.
        int sum = LocaleUtil.isJapanese()? 4 : 3;
        PrefUtil prefUtil = new PrefUtil(context.getApplicationContext());
        LogFirUtil logFirUtil = new LogFirUtil(context.getApplicationContext());
        switch (src) {
            case 6:
                rv.setTextViewText(R.id.notification_button,
                        context.getString(R.string.
                                notification_request_func_btn_diary));
                // Each known case sets the button label, saves the current time under its own
                // preference key and logs the same key with arguments 1 and 600.
                prefUtil.save("local_notification_diary_show",
                        Calendar.getInstance().getTimeInMillis());
                logFirUtil.accessFirWithLag("local_notification_diary_show", 1,
                        600);
                // Diary always equals sum, so it always gets the "last" title.
                funcNumber = sum;
                break;
            case 9:
                rv.setTextViewText(R.id.notification_button,
                        context.getString(R.string.
                                notification_request_func_btn_widget));
                prefUtil.save("local_notification_widget_show",
                        Calendar.getInstance().getTimeInMillis());
                logFirUtil.accessFirWithLag("local_notification_widget_show",
                        1, 600);
                // The widget recommendation is always step 1, in every locale.
                funcNumber = 1;
                break;
            case 10:
                // 天気予報機能に関する推奨ローカルPUSH通知
                rv.setTextViewText(R.id.notification_button,
                        context.getString(R.string.
                                notification_request_func_btn_weather));
                prefUtil.save("local_notification_weather_show",
                        Calendar.getInstance().getTimeInMillis());
                logFirUtil.accessFirWithLag("local_notification_weather_show",
                        1, 600);
                funcNumber = 2;
                break;
            case 12:
                // 通知バーに関する推奨ローカルPUSH通知
                rv.setTextViewText(R.id.notification_button,
                        context.getString(R.string.
                                notification_request_func_btn_notification_bar));
                prefUtil.save("local_notification_notification_bar_show",
                        Calendar.getInstance().getTimeInMillis());
                logFirUtil.accessFirWithLag("local_notification_notification_bar_show",
                        1, 600);
                // The notification bar is step 3 in Japanese and step 2 elsewhere. For example,
                // outside Japanese, sum is 3 and funcNumber is 2, so the title is numbered.
                funcNumber = LocaleUtil.isJapanese() ? 3 : 2;
                break;
            // An unknown src gets step 1 with no button text, no saved timestamp and no logging.
            default:
                funcNumber = 1;
        }
        final String tickerStr;
        // For example, src 6 gives funcNumber equal to sum, so the last title is used. src 10
        // gives 2, which differs from sum, so the title is formatted with 2.
        if (funcNumber == sum) {
            tickerStr = context.getString(R.string.
                    notification_request_func_title_last);
        } else {
            tickerStr = context.getString(R.string.
                    notification_request_func_title_num, funcNumber);
        }
        rv.setTextViewText(R.id.title, tickerStr);
        rv.setTextViewText(R.id.text, message);

        // The base notification carries the ticker, sound and flags. The intent and custom view
        // are attached afterwards without rebuilding it.
        Notification notification = getSimpleNotification(context, tickerStr);
        notification.contentIntent = penIntent;
        notification.contentView = rv;
        return notification;
    }

    private static Notification getSimpleNotification(Context context,
            String tickerText) {
        // Fields are set directly on a bare Notification rather than through a builder.
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = tickerText;

        notification = RingtoneUtil.setNotificationRingtone(context, notification,
                true, false);
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    private static Notification addSimpleNotification(Context context, Notification notification,
            String tickerText) {
        // Mutates the built notification passed in, then returns whatever RingtoneUtil returns.
        notification.when = System.currentTimeMillis();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = tickerText;

        notification = RingtoneUtil.setNotificationRingtone(context, notification, true, false);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    /**
     * ローカル通知からの起動アプリを整理
     * 「メッセージ内容」の起動アクション（通知をタップした時の動作）専用
     *
     * @param context
     * @param actionType
     * @return アプリ起動Intent
     */
    public static Intent startServerLocalPushAction(Context context, String actionType) {
        Intent intent = null;
        // A null or empty action gives null, meaning no screen is launched.
        if (StrUtils.isEmpty(actionType)) {
            return null;
        }
        // "3" opens the home browser with source extra 7, "1" opens the list view and "2" opens
        // the month view. Any other code returns null.
        if ("3".equals(actionType)) {
            // ホームブラウザ
            final Class<?> homeClass = HomeeBrowserViewActivity.class;
            intent = new Intent(context, homeClass);
            intent.putExtra(HomeeBrowserViewActivity.srcExtraKey, 7);
        } else if ("1".equals(actionType)) {
            // リスト表示
            Class<?> classz = ListCalendarActivity.class;
            // The list intent is built only when the context is not already a
            // ListCalendarActivity. Otherwise null is returned, and the user stays on the current
            // screen.
            if (context.getClass() != classz) {
                intent = IntentCreater.getListCalendarActivityIntent(context);
            }
        } else if ("2".equals(actionType)) {
            // 月表示
            Class<?> classz = MonthActivity.class;
            // The month view follows the same rule: when the context is already a MonthActivity,
            // null is returned.
            if (context.getClass() != classz) {
                intent = IntentCreater.getMonthCalendarActivityIntent(context);
            }
        }
        return intent;
    }
}
