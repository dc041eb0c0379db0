/*
 * Backs up the app's "calendar" SQLite database to a fixed file on external storage, then guides
 * the user toward a companion app. migration calls copy, which runs the synchronized backup. Only
 * when the backup succeeds does showNextGuideDialog read the row counts back from the copy and
 * pick one of three completion dialogs, based on the companion package's installed version code.
 * The permission, no-data and existing-backup checks each open a dialog for a result and return
 * true when the caller should stop. Every method derives the backup location the same way, from
 * the external storage root plus the package name, so they all share one directory and one file.
 */
package com.privinex.coletto.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;

import com.privinex.coletto.R;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.lib.SmartSensorEventManager;

import java.io.File;

/**
 * 移行ロジックUtil
 */
public class MigrationUtil {

    /**
     * 同期的に外部にデータをバックアップ
     */
    public static synchronized boolean backupToExternalForMigration(Context context) {
        // ret becomes true only after both directory creation and the copy finish without an
        // exception. If storage is not mounted, nothing is attempted and false is returned.
        boolean ret = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                // The directory has to exist before the copy because the destination file sits
                // inside it.
                ensureCreatedBackupDirectoryOnExternal(context);
                // Copies the live database over any earlier backup at the same fixed path. Any
                // exception is printed and reported to the caller only as a false return.
                FileUtil.copyFile(getDBFilePath(context), getBackupFilePathForMigration(context));
                ret = true;
            } catch (Exception e) {
                // Failures are swallowed here, so callers learn of them only through the false
                // result that copy turns into an error dialog.
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 外部ストレージ配下に、バックアップファイルを保存するフォルダを作成する
     */
    public static void ensureCreatedBackupDirectoryOnExternal(Context context) {
        // The path is the external storage root, then "/", then the package name, as built by
        // getBackupDirectoryOnExternal.
        final File file = new File(getBackupDirectoryOnExternal(context));
        // ないときだけつくる
        if (!file.exists()) {
            // The result of mkdirs is ignored. If it fails, the problem surfaces later when
            // FileUtil.copyFile throws into backupToExternalForMigration's catch.
            file.mkdirs();
        }
    }

    /*
     * 移行用バックアップデータファイルの絶対パスを返す
     *
     * @param context
     * @return バックアップファイルパス
     */
    public static String getBackupFilePathForMigration(Context context) {
        // The file name is fixed, so every backup replaces the previous one.
        // showOverwriteDialogIfNeeded checks this same path to warn before that happens.
        return getBackupDirectoryOnExternal(context) + "/coletto_to_apppkgcal_backup";
    }

    /**
     * 移行フロー:1.移行を開始する
     *
     * @param activity
     */
    public static void migration(final Activity activity) {
        // Logging and the guide dialog run only after a successful backup. On failure, copy has
        // already shown its own error dialog, so nothing more is done here.
        if (copy(activity)) {
            // 2.外部領域にバックアップを実施
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.EXPORT_DONE);
            // 3.Playストアから新アプリをインストールしてもらう
            // 4.新アプリで移行確認画面が表示されるのを待つ
            showNextGuideDialog(activity);
        }
    }

    /**
     * 2.外部領域にバックアップを実施
     *
     * @param context
     * @return
     */
    public static boolean copy(Context context) {
        boolean result;
        // The backup uses the application context, while the error dialog below is started from
        // the context that was passed in.
        if (!MigrationUtil.backupToExternalForMigration(context.getApplicationContext())) {
            // Error path: it logs the event, then starts a dialog with a null title, a close
            // button only and mode 102. It uses plain startActivity, so no result comes back to
            // the caller.
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.ERROR_DIALOG_SHOW);
            // エラー
            Intent intent = IntentCreater.getMigrationDialogIntent(context, null,
                    context.getString(R.string.migration_backup_error_body),
                    context.getString(R.string.close), null,
                    102);
            context.startActivity(intent);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 3.アプリのバージョンで次の画面を表示する
     *
     * @param context
     */
    public static void showNextGuideDialog(final Context context) {
        // ycalのバージョンを取得する
        int appVersionCode = AppUtil.getTargetAppVersionCode(context,
                "jp.co.weltalin.android.ycalendar");

        // The counts come from the backup copy, not the live database, so they show what was
        // actually exported. Each count opens and closes the file separately.
        int schedule = getScheduleCount(getBackupFilePathForMigration(context));
        int diary = getDiaryCount(getBackupFilePathForMigration(context));
        SmartSensorClient.logEventForNumberCount(
                SmartSensorEventManager.NUMBER_EVENT.COLETTO_EXPORT_SCHEDULE_DATA, schedule);
        SmartSensorClient.logEventForNumberCount(
                SmartSensorEventManager.NUMBER_EVENT.COLETTO_EXPORT_DIARY_DATA, diary);
        // A version code of 0 or less means the companion app is not installed. For example, 0
        // opens the install dialog (request 1210), 57 opens the update dialog (request 1211), and
        // 58 or more opens the launch dialog (request 1220).
        if (appVersionCode <= 0) {
            // 新アプリをインストールしていないユーザー（新規インストールを促す)
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.EXPORT_COMPLETE_INSTALL_DIALOG_SHOW);
            // The cast to Activity in every branch means context must be an Activity here; an
            // application context would throw ClassCastException.
            Intent intent = IntentCreater.getMigrationCompleteDialogIntent(context,
                    context.getString(R.string.migration_install_title),
                    context.getString(R.string.migration_install_body),
                    context.getString(R.string.migration_install_positive_button),
                    context.getString(R.string.migration_install_negative_button),
                    101, schedule, diary);
            ((Activity)context).startActivityForResult(intent, 1210);
        } else if (appVersionCode < 58) {
            // 新アプリの旧バージョンをご利用のユーザー（アップデートを促す)
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.EXPORT_COMPLETE_UPDATE_DIALOG_SHOW);
            Intent intent = IntentCreater.getMigrationCompleteDialogIntent(context,
                    context.getString(R.string.migration_update_title),
                    context.getString(R.string.migration_update_body),
                    context.getString(R.string.migration_update_positive_button),
                    context.getString(R.string.migration_update_negative_button),
                    101, schedule, diary);
            ((Activity)context).startActivityForResult(intent, 1211);
        } else {
            // 新アプリの最新バージョンをご利用のユーザー（新アプリのアプリ起動を促す)
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.EXPORT_COMPLETE_START_DIALOG_SHOW);
            // The launch dialog passes a null negative label and mode 102, the same single-button
            // form that copy uses for its error dialog.
            Intent intent = IntentCreater.getMigrationCompleteDialogIntent(context,
                    context.getString(R.string.migration_launch_title),
                    context.getString(R.string.migration_launch_body),
                    context.getString(R.string.migration_launch_positive_button),
                    null,
                    102, schedule, diary);
            ((Activity)context).startActivityForResult(intent, 1220);
        }
    }

    /**
     * 3.新アプリがインストールされていないユーザーにGooglePlayから新アプリをインストールしてもらいます
     *
     * @param activity
     */
    public static void launchGooglePlay(Activity activity) {
        String url = "https://app-adforce.jp/ad/p/r?_site=42735&_article=264088&_link=6842612&_image=6087972";
        // Delegates with a fixed install link, so the caller does not need to supply the URL.
        launchGooglePlay(activity, url);
    }

    /**
     * 3.新アプリがインストールされていないユーザーにGooglePlayから新アプリをインストールしてもらいます
     *
     * @param activity
     */
    public static void launchGooglePlay(Activity activity, String url) {
        // A generic VIEW intent lets the system choose whichever app handles the URL.
        // startActivity throws ActivityNotFoundException if nothing resolves it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * 4.新アプリがインストール済みの場合はアプリを起動します
     *
     * @param activity
     */
    public static void launchAppPkgCal(Activity activity) {
        launchAppPkgCal(activity, true);
    }

    /**
     * 4.新アプリがインストール済みの場合はアプリを起動します
     *
     * @param activity
     */
    public static void launchAppPkgCal(Activity activity, boolean addMigrationFlag) {
        // The explicit class name targets one activity in the companion package. If that package
        // is missing, startActivity throws ActivityNotFoundException, which is why
        // launchAppPkgCalOrGooglePlay checks the version first.
        Intent myIntent = new Intent(Intent.ACTION_MAIN);
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (addMigrationFlag) {
            // The extra is added only when the flag is true. With false it is left out entirely
            // rather than set to false.
            myIntent.putExtra("coletto_migration", true);
        }
        myIntent.setClassName("jp.co.weltalin.android.ycalendar",
                "jp.co.weltalin.android.ycalendar.StartActivity");
        activity.startActivity(myIntent);
    }

    /**
     * 4.新アプリの最新版ユーザーなら新アプリを起動する、それ以外ならGooglePlayから新アプリをインストールしてもらう
     *
     * @param activity
     */
    public static void launchAppPkgCalOrGooglePlay(Activity activity, String url, boolean addMigrationFlag) {
        int appVersionCode = AppUtil.getTargetAppVersionCode(activity,
                "jp.co.weltalin.android.ycalendar");
        // Uses the same threshold of 58 as showNextGuideDialog. For example, 0 (not installed) or
        // 57 goes to the store URL, while 58 launches the app directly.
        if (appVersionCode >= 58) {
            launchAppPkgCal(activity, addMigrationFlag);
        } else {
            launchGooglePlay(activity, url);
        }
    }

    /**
     * 外部に保存する権限がなければエラー
     *
     * @param activity
     * @return true:権限ないのでエラー
     */
    public static boolean showPermissionDialogIfNeeded(Activity activity) {
        // Returns true once the dialog is started, so the caller halts the flow. The user's choice
        // comes back under request code 1240.
        if (!isAllowedStoragePermission(activity)) {
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.NOT_ALLOWED_DIALOG_SHOW);
            // 権限ないエラーダイアログ
            Intent intent = IntentCreater.getMigrationDialogIntent(activity,
                    activity.getString(R.string.migration_allowed_error_title),
                    activity.getString(R.string.migration_allowed_error_body),
                    activity.getString(R.string.migration_allowed_button),
                    activity.getString(R.string.button_cancel), 101);
            activity.startActivityForResult(intent, 1240);
            return true;
        }
        return false;
    }

    public static boolean isAllowedStoragePermission(Activity activity) {
        // Any answer other than PERMISSION_GRANTED counts as not allowed, including the support
        // library's app-op denial result.
        return PermissionChecker.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * ユーザーデータなければエラー
     *
     * @param activity
     * @return
     */
    public static boolean showNoDataDialogIfNeeded(Activity activity) {
        // Checks the live database rather than the backup, so migration is refused before any file
        // is written. The dialog result arrives under request code 1270.
        if (isShowNoDataDialog(activity)) {
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.NO_DATA_DIALOG_SHOW);
            // データなしエラーダイアログ
            Intent intent = IntentCreater.getMigrationDialogIntent(activity, null,
                    activity.getString(R.string.migration_no_data_error_body),
                    activity.getString(R.string.migration_no_data_positive_button),
                    activity.getString(R.string.migration_notify_negative_button),
                    101);
            activity.startActivityForResult(intent, 1270);
            return true;
        }
        return false;
    }

    public static boolean isShowNoDataDialog(Activity activity) {
        // Reads the same live "calendar" database that getDBFilePath backs up. A database that
        // fails to open gives counts of 0, so it is treated as having no data.
        int schedule = getScheduleCount(activity.getDatabasePath("calendar").getAbsolutePath());
        int diary = getDiaryCount(activity.getDatabasePath("calendar").getAbsolutePath());
        // Both counts must be zero. For example, 0 schedules and 3 diary entries returns false and
        // allows migration.
        if (schedule == 0 && diary == 0) {
            return true;
        }
        return false;
    }

    /**
     * バックアップデータが存在する場合、上書き確認をする
     *
     * @param context
     * @return
     */
    public static boolean showOverwriteDialogIfNeeded(Context context, Enum eventId) {
        // The caller supplies eventId, which is logged only when a backup file already exists, so
        // each entry point can count its own event.
        final File file = new File(getBackupFilePathForMigration(context));
        // ファイルが存在する
        if (file.exists()) {
            SmartSensorClient.logEventForExecuteCount(eventId);
            Intent intent = IntentCreater.getMigrationDialogIntent(context, null,
                    context.getString(R.string.migration_backup_exist_error_body),
                    context.getString(R.string.migration_backup_exist_error_positive_button),
                    context.getString(R.string.migration_backup_exist_error_negative_button),
                    101);
            ((Activity)context).startActivityForResult(intent, 1230);
            // True means an overwrite confirmation is showing, with its result under request code
            // 1230, and the caller should wait for it.
            return true;
        }
        return false;
    }

    private static String getBackupDirectoryOnExternal(Context context) {
        // Builds the path from the legacy shared external storage root, not an app-specific
        // directory, so the backup lives outside the app's private storage.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName();
    }

    private static String getDBFilePath(Context context) {
        // getDatabasePath resolves "calendar" inside the app's private databases directory. This
        // is the source file for the backup copy.
        return context.getDatabasePath("calendar").getAbsolutePath();
    }

    /**
     * スケジュールデータの件数を取得
     *
     * @param filepath
     * @return
     */
    public static int getScheduleCount(String filepath) {
        Cursor cursor = null;
        SQLiteDatabase database = null;
        // 0 is both the empty-table result and the result after any failure, so callers cannot
        // tell the two apart.
        int count = 0;
        try {
            // The database is opened by an absolute path, so the same method counts both the live
            // database and the backup copy.
            database = SQLiteDatabase.openDatabase(filepath, null,
                    SQLiteDatabase.OPEN_READWRITE);
            // The count comes from materializing every row and calling getCount. A missing table
            // or file throws, lands in the catch and leaves count at 0.
            cursor = database.rawQuery("SELECT * FROM local_events;", null);
            if (cursor == null) {
                // Returning inside try still runs the finally block below, so the database is
                // closed on this path too.
                return count;
            }
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor before the database on every path: normal return, early return and
            // exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return count;
    }

    /**
     * 日記データの件数を取得
     *
     * @param filepath
     * @return
     */
    public static int getDiaryCount(String filepath) {
        // Same structure and failure rules as getScheduleCount, reading the diary table instead of
        // local_events.
        Cursor cursor = null;
        SQLiteDatabase database = null;
        int count = 0;
        try {
            database = SQLiteDatabase.openDatabase(filepath, null,
                    SQLiteDatabase.OPEN_READWRITE);
            // Counts diary rows the same way, so a missing diary table yields 0 rather than an
            // error.
            cursor = database.rawQuery("SELECT * FROM diary;", null);
            if (cursor == null) {
                return count;
            }
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return count;
    }
}
