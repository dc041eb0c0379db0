/*
 * Copies the app's SQLite database file named calendar to and from a fixed backup file under
 * external storage. It also imports a chosen file after checking that the file holds a
 * local_calendars table. Backup, restore and the readability check are synchronized on the class,
 * so these methods never run two copies at once. Every path first requires external storage to be
 * mounted. Copy failures are printed and swallowed, and only the path-taking restore and
 * canRestoreFromExternalBackup report the outcome as a boolean.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.privinex.coletto.BootActivity;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.DB;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.schedule.factory.MonthSchedulesFactory;

import java.io.File;

// backup と import
public class BackupUtil {

    /**
     * Callback for importBackup. Exactly one of the two methods is called per import, on the
     * thread that called importBackup.
     */
    public interface BackupReceiver {
        void onSuccess();
        void onNoFile();
    }

    public static synchronized void backupToExternal(Context context) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // マウントされていないときリターン
            return;
        }

        Exception exception = null;
        try {
            // バックアップディレクトリがまだ存在しなければ作成
            ensureCreatedBackupDirectoryOnExternal(context);

            // Replaces any earlier backup at the fixed path with the current database file.
            FileUtil.copyFile(
                    getDBFilePath(context),
                    getBackupFilePathOnExternal(context)
            );
        } catch (Exception e) {
            exception = e;
        }
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    public static synchronized void restoreFromExternalBackup(Context context) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // マウントされていないときリターン
            return;
        }
        Exception exception = null;
        try {
            // DBディレクトリがまだ存在しなければ作成
            ensureCreatedDatabaseDirectory(context);

            // Overwrites the live database file with the backup. The database directory is created
            // first so the copy has a target folder.
            FileUtil.copyFile(
                    getBackupFilePathOnExternal(context),
                    getDBFilePath(context)
            );
        } catch (Exception e) {
            exception = e;
        }
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    public static synchronized boolean restoreFromExternalBackup(Context context, String path) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // マウントされていないときリターン
            return false;
        }
        Exception exception = null;
        try {
            // DBディレクトリがまだ存在しなければ作成
            ensureCreatedDatabaseDirectory(context);

            FileUtil.copyFile(
                    path,
                    getDBFilePath(context)
            );
            // Reached only when the copy threw nothing. Any exception falls through to return
            // false.
            return true;
        } catch (Exception e) {
            exception = e;
        }
        if (exception != null) {
            exception.printStackTrace();
        }
        return false;
    }

    public static synchronized boolean canRestoreFromExternalBackup(Context context) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // マウントされていないときリターン
            return false;
        }
        boolean backupFileIsExist = false;
        Exception exception = null;
        String backupFilePath = getBackupFilePathOnExternal(context);
        try {
            File backupFile = new File(backupFilePath);
            // canRead is false both when the file is absent and when it exists but cannot be read,
            // so either case reports no backup.
            backupFileIsExist = backupFile.canRead();
        } catch (Exception e) {
            exception = e;
        }
        if (exception != null) {
            exception.printStackTrace();
        }
        return backupFileIsExist;
    }

    public static void ensureCreatedBackupDirectoryOnExternal(Context context) {
        File backupDir = new File(getBackupDirectoryOnExternal(context));
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        // 復旧用のディレクトリもついでに作成
        File backupRecoverDir = new File(getBackupRecoverDirectory(context));
        // The import folder sits inside the backup folder, so both exist after any backup.
        if (!backupRecoverDir.exists()) {
            backupRecoverDir.mkdirs();
        }
    }

    private static String getBackupDirectoryOnExternal(Context context) {
        // Gives the external storage root followed by the package name. The backup file and the
        // import folder both sit under this path.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName();
    }

    public static String getBackupFilePathOnExternal(Context context) {
        return getBackupDirectoryOnExternal(context) + "/calendar_backup";
    }

    // インポート用バックアップファイルの置き場所
    public static String getBackupRecoverDirectory(Context context) {
        return getBackupDirectoryOnExternal(context) + "/import_backup";
    }

    public static String getBackupRecoverFilePath(Context context) {
        return getBackupRecoverDirectory(context) + "/calendar_backup";
    }

    private static void ensureCreatedDatabaseDirectory(Context context){
        // Creates the folder that holds the calendar database, so a restore can copy into it even
        // if the database was never opened.
        File dbDir = context.getDatabasePath("calendar").getAbsoluteFile().getParentFile();
        if (!dbDir.exists()) {
            dbDir.mkdirs();
        }
    }

    private static String getDBFilePath(Context context) {
        return context.getDatabasePath("calendar").getAbsolutePath();
    }

    public static void importBackup(Context context, String path, BackupReceiver receiver) {
        File backupFile = FileUtil.getFile(path);

        if (backupFile != null && backupFile.exists()) {

            // コレットのDB以外の場合、処理を中断
            if (!isColettoSqliteDB(context, path)) {
                // A file that exists but lacks the local_calendars table is reported through
                // onNoFile, the same as a missing file.
                receiver.onNoFile();
                return;
            }

            // インポート処理を実行
            if (!restoreFromExternalBackup(context, path)) {
                // The database is reopened on the failure path too, before onNoFile is reported.
                DB.ensureOpenedDB(context);
                receiver.onNoFile();
                return;
            }

            // After a successful copy, the steps run in this order: reopen the database, reload
            // Settings, drop cached month schedules, request a redraw, reset batch tasks, and only
            // then report success.
            DB.ensureOpenedDB(context);
            Settings.getInstance(context).load();

            // cacheを無効化
            MonthSchedulesFactory.clearCache();

            // 再描画を要求
            MonthActivity.requestInvalidate();

            // バッチタスクを初期化
            BootActivity.initBatchTask(context.getApplicationContext());

            // 成功を通知
            receiver.onSuccess();

        } else {
            receiver.onNoFile();
        }
    }

    /**
     * 引数のデータベースがColettoのものか判断する
     */
    public static boolean isColettoSqliteDB(Context context, String path) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean isColettoDB = false;
        try {
            // Opening a file that is not a SQLite database throws, and the catch below turns that
            // into a false result.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='local_calendars';";
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            // COUNT(*) is read as text, so the table exists exactly when the value is "1"; "0"
            // means the table is absent.
            String isCorrect = cursor.getString(0);
            // 存在すれば 1 が検出される
            if ("1".equals(isCorrect)) {
                // 適合
                isColettoDB = true;
            }
        } catch (Exception e) {
            // 例外発生時は 不適合判定
            e.printStackTrace();
        } finally {
            // 必ず閉じる
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return isColettoDB;
    }
}
