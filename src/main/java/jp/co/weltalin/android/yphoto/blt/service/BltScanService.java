/*
 * Decides, once per delivered intent, whether to post a photo notification, and reports the
 * outcome as a broadcast. setBltService runs a chain of gates: log scheme, API level, an installed
 * package, storage permission, a pending dialog, the seven-day interval, and the remote settings
 * flag and package list. A failing gate broadcasts EVENT_NAME_NOTIFICATION_CANCEL. Past the gates
 * it honours a stored alarm day, or else tries the "today" lottery and then the burst lottery; if
 * neither wins it broadcasts EVENT_NAME_NOTIFICATION_NON. BltPreference holds the state shared
 * across runs: last notification day, alarm day, notification id and log scheme.
 */
package jp.co.weltalin.android.yphoto.blt.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.weltalin.android.yphoto.blt.R;
import jp.co.weltalin.android.yphoto.blt.domain.preference.BltPreference;
import jp.co.weltalin.android.yphoto.blt.domain.util.DateUtil;
import jp.co.weltalin.android.yphoto.blt.domain.util.PackageUtil;
import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;
import jp.co.weltalin.android.yphoto.blt.presentation.model.BltScanModel;
import jp.co.weltalin.android.yphoto.blt.presentation.model.NotificationJsonModel;
import jp.co.weltalin.android.yphoto.blt.view.BltDialogActivity;

public class BltScanService extends IntentService {

    /**
     * Passed to the IntentService constructor as the worker thread's name.
     */
    private static final String serviceName = BltScanService.class.getSimpleName();

    /**
     * Set at the start of setBltService; sendBroadCast reads it, so no broadcast may be sent
     * before that assignment.
     */
    private BltPreference preference;

    /**
     * Created only after every gate passes; getTodayEntries and getBurstEntries dereference it, so
     * they must not run earlier.
     */
    private BltScanModel scanModel;

    /*
     * BLTが当日写真をスキャンする日数.
     */
    private final int dayScanLimit = 2 + 1;

    /**
     * Minimum day count between two notifications, checked against the stored last time in
     * setBltService.
     */
    public final int bltIntervalDays = 7;

    public BltScanService() {
        super(serviceName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // completeWakefulIntent runs in finally so the wake lock is released even if setBltService
        // throws.
        try {
            setBltService();
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * BLT抽選.
     */
    private void setBltService() {

        // Fetched first because every later branch, including sendBroadCast, reads it.
        preference = BltPreference.getInstance(this);

        // schemaがnullは値取得に失敗.
        if (preference.getLogScheme() == null) {
            // Because sendBroadCast skips sending when the scheme is null, this call sends
            // nothing.
            sendBroadCast("EVENT_NAME_NOTIFICATION_CANCEL");
            return;
        }

        // Android 4.0より下位なら通知しない.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            sendBroadCast("EVENT_NAME_NOTIFICATION_CANCEL");
            return;
        }

        // Y!写真をインストールしていれば通知しない.
        if (PackageUtil.isInstalledYPhoto(getApplicationContext())) {
            sendBroadCast("EVENT_NAME_NOTIFICATION_CANCEL");
            return;
        }

        // ストレージアクセス権限がなければ通知しない.
        if (!PackageUtil.checkStoragePermission(getApplicationContext())) {
            sendBroadCast("EVENT_NAME_NOTIFICATION_CANCEL");
            return;
        }

        // 現在の日時取得.
        Calendar calendar = Calendar.getInstance();
        // The adjusted calendar is used for every later comparison and is the value later stored
        // as the last time.
        DateUtil.setToFirstOfDay(calendar);

        // ダイアログを表示すべき場合は通知しない.
        if (preference.shouldShownBltDialog()) {
            sendBroadCast("EVENT_NAME_NOTIFICATION_CANCEL");
            return;
        }

        // 中間期間なら通知しない.
        long lastTime = preference.getBltLastTimeInMillis();
        long alarmTime = preference.getBltAlarmTimeInMillis();
        int days = DateUtil.getDifferenceDayCount(calendar.getTimeInMillis(), lastTime);
        // Cancels only when lastTime is not after the current value and the day difference is
        // below 7. For example, a count of 3 cancels and a count of 7 passes; a lastTime later
        // than now also passes this gate.
        if (lastTime <= calendar.getTimeInMillis() && days < bltIntervalDays) {
            sendBroadCast("EVENT_NAME_NOTIFICATION_CANCEL");
            return;
        }

        // settings.jsonのnotification-flagを確認.
        if (!checkSettingsJson()) {
            sendBroadCast("EVENT_NAME_NOTIFICATION_CANCEL");
            return;
        }

        scanModel = new BltScanModel(this);

        // アラームセットの場合の処理.
        if (alarmTime > 0 && DateUtil.getDifferenceDayCount(calendar.getTimeInMillis(), alarmTime) == 0) {
            List<PhotoEntry> photoEntryList = getTodayEntries(0);
            if (!photoEntryList.isEmpty()) {
                startTodayNotification(photoEntryList);
            } else {
                sendBroadCast("EVENT_NAME_NOTIFICATION_NON");
            }
            // アラーム完了したのでPreferenceからアラーム値削除.
            preference.setBltAlarmTimeInMillis(0);
            return;
        } else if (calendar.getTimeInMillis() < alarmTime){
            //アラーム設定日モードなら ここで終了.
            sendBroadCast("EVENT_NAME_NOTIFICATION_CANCEL");
            return;
        }
        // alarmTime is 0 or already past, so it is reset before the lotteries; checkBltToday may
        // store a new one.
        preference.setBltAlarmTimeInMillis(0);

        // The "today" lottery runs first; burst is tried only when it returns false.
        if(checkBltToday()) {
            return;
        }

        if(checkBltBurst()) {
            return;
        }

        // BLT抽選で外れた場合.
        sendBroadCast("EVENT_NAME_NOTIFICATION_NON");
    }

    /**
     * settings.json通信、フラグ確認.
     *
     * @return true:通知可能
     */
    private boolean checkSettingsJson() {
        // result stays false when the URL is null, the flag is off, or the package check fails.
        // The package list is downloaded only after the flag reads true.
        boolean result = false;
        String jsonUrl = preference.getBltSettingsJsonUrl();
        if (jsonUrl != null) {
            final NotificationJsonModel notificationJsonModel = new NotificationJsonModel(this, jsonUrl);
            notificationJsonModel.downloadNotificationFlag();
            if (notificationJsonModel.getNotificationFlag()) {
                // パッケージリストを取得し通知可否を確認.
                notificationJsonModel.downloadPackageList();
                if (PackageUtil.shouldShownBltNotification(getApplicationContext(), notificationJsonModel.getPackageList())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * BLT当日抽選処理.
     *
     * @return true:当選、false:落選
     */
    private boolean checkBltToday() {

        // BLTを「本日」か「翌日以降」か判定し、日単位で該当する写真を取り出す.
        boolean result = false;
        List<PhotoEntry> lotteryTargetList = new ArrayList<>();
        int buff_date = 0;

        // Checks day offsets 0, 1 and 2 and stops at the first day with three or more entries. For
        // example, if day 0 has 2 entries and day 1 has 4, the 4 entries are kept and buff_date is
        // 1.
        for(int i=0; i<dayScanLimit; i++){
            List<PhotoEntry> photoEntryList =  getTodayEntries(i);
            if(photoEntryList.size() >= 3) {
                lotteryTargetList.addAll(photoEntryList);
                buff_date = i;
                break;
            }
        }

        // 該当する写真がなければ処理抜ける.
        if(lotteryTargetList.size() > 0) {

            // Offset 0 notifies now. A later offset stores that day's start as the alarm, which
            // setBltService's alarm branch handles on a later run. Both cases return true, so no
            // burst lottery and no broadcast happen in the alarm case.
            if (buff_date == 0) {
                // 当日 => 通知.
                startTodayNotification(lotteryTargetList);
            } else {
                // 翌日以降 => アラーム登録.
                Calendar calendar = Calendar.getInstance();
                DateUtil.setToFirstOfDay(calendar);
                calendar.add(Calendar.DATE, buff_date);
                preference.setBltAlarmTimeInMillis(calendar.getTimeInMillis());
            }

            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 指定日数後の日付に該当する写真を取得.
     *
     * @return 該当する写真リスト
     */
    private List<PhotoEntry> getTodayEntries(int buff) {
        // Holds the current time plus buff days, without day adjustment; which photos match is
        // left to scanModel.
        Calendar calendarNextYear = Calendar.getInstance();
        calendarNextYear.add(Calendar.DATE, buff);
        return scanModel.getTodayEntries(calendarNextYear);
    }

    /**
     * BLTバースト抽選処理.
     *
     * @return true:当選、false:落選
     */
    private boolean checkBltBurst() {
        List<PhotoEntry> photoEntries = getBurstEntries();
        // A null or empty list counts as a loss.
        if (photoEntries != null && !photoEntries.isEmpty()) {
            startBurstNotification(photoEntries);
            return true;
        }
        return false;
    }

    /**
     * バースト写真を取得.
     */
    private List<PhotoEntry> getBurstEntries() {
        return scanModel.getNextBurstEntries();
    }

    /**
     * 当日通知を開始
     *
     * @param photoEntryList
     */
    private void startTodayNotification(List<PhotoEntry> photoEntryList) {
        // The first entry drives the year count and the large icon, and the list size fills the
        // message text.
        PhotoEntry photoEntry = photoEntryList.get(0);
        if (photoEntry != null) {

            // 年数を取得.
            int years = DateUtil.getDifferenceYearCount(photoEntry);

            // 現在時刻で日付時作成.
            Calendar calendar = Calendar.getInstance();
            DateUtil.setToFirstOfDay(calendar);

            // intentを作成.
            Intent intent = new Intent();
            intent.setClass(this, BltDialogActivity.class);
            intent.setAction(BltDialogActivity.actionLaunchTypeBltToday);
            intent.putExtra("EXTRA_KEY_SELECT_DATE", calendar.getTimeInMillis());
            // The same id is the PendingIntent request code and the notify id. With
            // FLAG_UPDATE_CURRENT, a pending intent with that id gets its extras replaced.
            int id = preference.getNotificationId();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Builderを作成.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(getResources().getString(R.string.notification_title_blt_today, years))
                    .setContentText(getResources().getString(R.string.notification_message_blt_today, photoEntryList.size()))
                    .setTicker(getResources().getString(R.string.notification_title_blt_today, years))
                    .setSmallIcon(R.drawable.yalbum_ic_notification)
                    .setAutoCancel(true);

            Bitmap notificationLargeIcon = getNotificationIcon(photoEntryList);
            if (notificationLargeIcon != null) {
                builder.setLargeIcon(notificationLargeIcon);
            }

            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            Notification notification = builder.build();
            notificationManager.notify(id, notification);

            // Recorded as the adjusted day value that the interval gate compares against.
            preference.setBltLastTimeInMillis(calendar.getTimeInMillis());

            sendBroadCast("EVENT_NAME_NOTIFICATION_TODAY");
        }
    }

    /**
     * バースト通知を開始
     *
     * @param photoEntryList
     */
    private void startBurstNotification(List<PhotoEntry> photoEntryList) {

        Calendar calendar = Calendar.getInstance();
        DateUtil.setToFirstOfDay(calendar);

        if(photoEntryList == null || photoEntryList.size() == 0) {
            return;
        }
        PhotoEntry firstPhoto = photoEntryList.get(0);
        PhotoEntry lastPhoto = photoEntryList.get(photoEntryList.size() - 1);
        if (lastPhoto == null || firstPhoto == null) {
            return;
        }

        // The two times are ordered so startTime never exceeds endTime, whichever way the list is
        // sorted.
        long startTime = lastPhoto.getModifiedTime();
        long endTime = firstPhoto.getModifiedTime();

        if (startTime > endTime) {
            startTime = firstPhoto.getModifiedTime();
            endTime = lastPhoto.getModifiedTime();
        }

        // 現在からのずれ年数を取得.
        int years = DateUtil.getDifferenceYearCount(firstPhoto);

        // その年の季節を取得.
        String season = DateUtil.getSeasonText(firstPhoto);

        // 時間帯を取得.
        String hour = DateUtil.getHourText(firstPhoto);

        // intentを作成.
        Intent intent = new Intent();
        intent.setClass(this, BltDialogActivity.class);
        intent.setAction(BltDialogActivity.actionLaunchTypeBltBurst);
        intent.putExtra("EXTRA_KEY_BURST_START_DATE", startTime);
        intent.putExtra("EXTRA_KEY_BURST_END_DATE", endTime);
        int id = preference.getNotificationId();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Builderを作成.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setContentTitle(years > 0 ?
                        getResources().getString(R.string.notification_title_blt_burst, years, season, hour) :
                        getResources().getString(R.string.notification_title_blt_burst_2, season, hour))
                .setContentText(getResources().getString(R.string.notification_message_blt_burst, photoEntryList.size()))
                .setTicker(years > 0 ?
                        getResources().getString(R.string.notification_title_blt_burst, years, season, hour) :
                        getResources().getString(R.string.notification_title_blt_burst_2, season, hour))
                .setSmallIcon(R.drawable.yalbum_ic_notification)
                .setAutoCancel(true);

        Bitmap notificationLargeIcon = getNotificationIcon(photoEntryList);
        if (notificationLargeIcon != null) {
            builder.setLargeIcon(notificationLargeIcon);
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notificationManager.notify(id, notification);

        // バーストモードログ保存.
        scanModel.insertBltBurstLog(startTime, endTime, calendar.getTimeInMillis());
        preference.setBltLastTimeInMillis(calendar.getTimeInMillis());

        sendBroadCast("EVENT_NAME_NOTIFICATION_BURST");
    }

    /**
     * Returns null for an empty list or a null first entry, and the notification is then built
     * without a large icon.
     */
    private Bitmap getNotificationIcon(List<PhotoEntry> photoList) {
        if (photoList == null || photoList.size() == 0) {
            return null;
        }
        PhotoEntry photoEntry = photoList.get(0);
        if (photoEntry != null) {
            return getPhotoBitmap(photoEntry);
        }
        return null;
    }

    /**
     * Makes a 200-pixel square thumbnail. A bounds-only pass reads the size; a second decode
     * halves the image when either side exceeds 2048. The code then crops the centred square of
     * the shorter side and scales it. For example, 4000x3000 decodes at about 2000x1500, is
     * cropped at x offset 250 to 1500x1500, and is scaled by max(0.1, 0.133), giving 200x200.
     */
    private Bitmap getPhotoBitmap(PhotoEntry photoEntry) {
        Bitmap bitmap;
        try {
            // 画像の実サイズを取得する.
            ContentResolver resolver = getApplicationContext().getContentResolver();
            InputStream filStream = resolver.openInputStream(photoEntry.getUri());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(filStream, null, options);
            filStream.close();

            // BitmapFactory.Optionsを生成する.
            BitmapFactory.Options opt = new BitmapFactory.Options();

            // 大きい画像はサンプリングサイズを設定する.
            InputStream tmpStream    = resolver.openInputStream(photoEntry.getUri());
            if(options.outWidth > 2048 || options.outHeight > 2048) {
                opt.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(tmpStream, null, opt);
            } else {
                bitmap = BitmapFactory.decodeStream(tmpStream, null, null);
            }

            tmpStream.close();
            int showWidth = bitmap.getWidth();
            int showHeight = bitmap.getHeight();
            // 倍率の大きい方を選択する.
            float newScale = Math.max(200f / showWidth, 200f / showHeight);
            int showSize = Math.min(showWidth, showHeight);
            Matrix matrix = new Matrix();
            matrix.postScale(newScale, newScale);
            bitmap = Bitmap.createBitmap(bitmap, (showWidth - showSize) / 2, (showHeight - showSize) / 2, showSize, showSize, matrix, true);
        } catch (Exception e) {
            // 画像取得失敗やストレージ未対応の端末の場合は無視する.
            bitmap = null;
        } catch (OutOfMemoryError e) {
            // A null decode makes getWidth throw, and that exception or an OutOfMemoryError yields
            // null instead of failing the notification.
            bitmap = null;
        }

        return bitmap;
    }

    private void sendBroadCast(String eventName) {
        // Nothing is sent while the scheme is null. The data URI is built from the scheme, so only
        // receivers whose filters match that scheme receive the event.
        String scheme = preference.getLogScheme();
        if (scheme != null) {
            Intent intent = new Intent();
            intent.setAction("jp.co.weltalin.android.yphoto.blt.intent.action.ACTION_YPHOTO_BLT");
            intent.setData(Uri.parse(scheme + "://"));
            intent.putExtra("eventName", eventName);
            sendBroadcast(intent);
        }
    }
}
