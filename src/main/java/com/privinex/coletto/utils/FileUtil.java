/*
 * Static helpers for copying and deleting files. copyFile and saveFileFromUri write to a path the
 * caller gives. saveTmpFileFromUri2Local writes a fixed "tmpFile" in the app's private files
 * directory, and getTmpFilePath rebuilds that file's full path. Each writing method reports
 * success as a boolean and prints any exception instead of throwing it, so callers must check the
 * return value.
 */
package com.privinex.coletto.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtil
{
    public static boolean copyFile(String src, String dst)
    {
        try
        {
            // The input channel is opened first and closed in the outer finally, and the output
            // channel is closed in the inner one, so a failure to open the destination still
            // closes the source.
            FileChannel iChannel = new FileInputStream(src).getChannel();
            try {
                FileChannel oChannel = new FileOutputStream(dst).getChannel();
                try {
                    // Copies from position 0 through the source's full size in a single channel
                    // call.
                    iChannel.transferTo(0, iChannel.size(), oChannel);
                } finally {
                    oChannel.close();
                }
            } finally {
                iChannel.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a missing source or a destination that cannot be written,
            // ends here as false.
            return false;
        }
    }

    /**
     * パス文字列からFileオブジェクトを生成する
     */
    public static File getFile(String path)
    {
        File file = null;
        // A null or empty path and a path that does not exist both yield null, so a non-null
        // result pointed at an existing file when it was checked.
        if(!StrUtils.isEmpty(path)) {
            file = new File(path);
            if(file == null || !file.exists()) {
                file = null;
            }
        }

        return file;
    }


    /**
     * Uriのファイルを保存するメソッド
     */
    public static boolean saveFileFromUri(final Context context, final Uri srcUri, final String dstFilePath) {
        boolean result = false;//戻り値
        if (srcUri != null) {
            // Only content: and file: URIs are copied; any other scheme, like a null URI, returns
            // false without touching the destination.
            if (ContentResolver.SCHEME_CONTENT.equals(srcUri.getScheme())
                    || ContentResolver.SCHEME_FILE.equals(srcUri.getScheme())) {
                try {

                    //バックアップ先のディレクトリ生成
                    BackupUtil.ensureCreatedBackupDirectoryOnExternal(context);

                    //入出力用のストリーム確保
                    InputStream input = context.getContentResolver().openInputStream(srcUri);
                    OutputStream output = new FileOutputStream(dstFilePath);
                    byte[] buffer = new byte[4096];

                    //書き込み
                    int size = 0;
                    // read fills at most 4096 bytes and returns -1 at end of stream; only the
                    // count actually read is written, so a short last chunk is not padded.
                    while (true) {
                        size = input.read(buffer);
                        if (-1 == size) {
                            break;
                        }
                        output.write(buffer, 0, size);
                    }

                    //後処理
                    output.close();
                    input.close();
                    // result becomes true only after both streams have closed without an
                    // exception.
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
        return result;
    }


    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Returns false both when the file is missing and when the delete fails.
        if (file.exists()) {
            boolean result = file.delete();
            return result;
        }
        return false;
    }




    //getFilesDir()が使う, /data/data/<package-name>/files に一時的にコピーするメソッド
    //一時ファイルパスは getTmpFilePath(context)で取得できるようにしておく
    public static boolean saveTmpFileFromUri2Local(final Context context, final Uri srcUri) {

        boolean result = false;//戻り値
        if (srcUri != null) {
            if (ContentResolver.SCHEME_CONTENT.equals(srcUri.getScheme())
                    || ContentResolver.SCHEME_FILE.equals(srcUri.getScheme())) {
                try {
                    //既存の一時ファイル削除
                    context.deleteFile("tmpFile");

                    //バックアップ先のディレクトリ生成
                    BackupUtil.ensureCreatedBackupDirectoryOnExternal(context);

                    //入出力用のストリーム確保
                    InputStream input = context.getContentResolver().openInputStream(srcUri);
                    // Writes under the same "tmpFile" name that getTmpFilePath resolves inside
                    // getFilesDir.
                    FileOutputStream output = context.openFileOutput("tmpFile", Context.MODE_PRIVATE);
                    byte[] buffer = new byte[4096];

                    //書き込み
                    int size = 0;
                    while (true) {
                        size = input.read(buffer);
                        if (-1 == size) {
                            break;
                        }
                        output.write(buffer, 0, size);
                    }

                    //後処理
                    output.close();
                    input.close();
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    //一時ファイルパスを返す
    public static String getTmpFilePath(Context context) {
        // Must match the name used with openFileOutput above; changing one without the other
        // breaks the lookup.
        String path = context.getFilesDir() + "/tmpFile";
        return path;
    }
}
