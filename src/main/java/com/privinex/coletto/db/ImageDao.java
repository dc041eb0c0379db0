/*
 * Keeps one favorite image path per date in the favorite table and a set of hidden paths in the
 * image_found table. Rows in favorite are keyed by the date string from DateUtil.convertDate2Str.
 * Before a path is stored or looked up in either table, it goes through
 * StrUtils.getEscapeSQLString. getFavoriteImagePath checks isImageHidden, so a favorite that has
 * been hidden reads back as an empty string. hideImage and resetAllHiddenImages catch exceptions
 * and report failure as false, while saveFavoriteImagePath lets replaceOrThrow's exception
 * propagate.
 */
package com.privinex.coletto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.StrUtils;

import java.util.Calendar;

public class ImageDao  extends DaoCommon{

    public ImageDao(Context context) {
        super(context);
    }

    /**
     * A null or empty path returns false without touching the database. Otherwise the row is
     * written with replace semantics, so a row that conflicts on a unique key is overwritten
     * instead of rejected.
     */
    public boolean saveFavoriteImagePath(Calendar savedDate, String imgPath) {
        boolean success = false;
        if(imgPath != null && imgPath.length() > 0) {
            // SQLエスケープ
            imgPath = StrUtils.getEscapeSQLString(imgPath);
    
            ContentValues values = new ContentValues();
            values.put("fav_date", DateUtil.convertDate2Str(savedDate));
            values.put("fav_path", imgPath);
            long ret = database.replaceOrThrow("favorite", null, values);
            if (ret != -1) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Returns "" when no favorite is saved for the date or when the saved path is marked hidden.
     * Only the first matching row is read.
     */
    public String getFavoriteImagePath(Calendar date) {
        String imgPath = "";
        String[] columns = new String[] { "fav_path" };
        String where = "fav_date = ? ";
        String[] args = new String[] { DateUtil.convertDate2Str(date) };
        Cursor cursor = database.query("favorite", columns, where, args, null,
                null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("fav_path");
                imgPath = cursor.getString(columnIndex);
                if(isImageHidden(imgPath)) {
                    // 非表示フラグあり
                    imgPath = "";
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return imgPath;
    }

    /**
     * Returns true when at least one row for that date was removed.
     */
    public boolean deleteFavoriteImage(Calendar date) {
        boolean ret = false;
        String tableName = "favorite";
        String whereClause = "fav_date = ? ";
        String[] whereArgs = new String[] { DateUtil.convertDate2Str(date) };
        int result = database.delete(tableName, whereClause, whereArgs);
        if (result != 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * The path is escaped the same way saveFavoriteImagePath escapes it before storing, so the
     * lookup compares like with like. Null or empty input returns false.
     */
    public boolean isFavoriteImageSaved(String imgPath) {
        boolean isSaved = false;
        if(imgPath != null && imgPath.length() > 0) {
            // SQLエスケープ
            imgPath = StrUtils.getEscapeSQLString(imgPath);
    
            String[] columns = new String[] { "fav_date" };
            String where = "fav_path = ? ";
            String[] args = new String[] { imgPath };
            Cursor cursor = database.query("favorite", columns, where, args, null,
                    null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    isSaved = true;
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return isSaved;
    }

    /**
     * A path counts as hidden when at least one image_found row has that path. Query errors are
     * printed and treated as not hidden.
     */
    public boolean isImageHidden(String imgPath) {
        boolean isHide = false;
        if(imgPath != null && imgPath.length() > 0) {
            // SQLエスケープ
            imgPath = StrUtils.getEscapeSQLString(imgPath);
    
            Cursor cursor = database.rawQuery("select * from image_found where path = ?", new String[] { imgPath });
            try {
                if(cursor != null) {
                    int count = cursor.getCount();
                    if(count > 0)isHide=true;
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
            finally {
                if(cursor != null)
                    cursor.close();
            }
        }
        return isHide;
    }

    /**
     * INSERT OR REPLACE records the path together with the current time, so hiding an already
     * hidden path refreshes its time instead of failing. A null or empty path does nothing and
     * returns false, as does any exception.
     */
    public boolean hideImage(String path) {
        boolean isHidden = true;
        if(path != null && path.length() > 0) {
            // SQLエスケープ
            path = StrUtils.getEscapeSQLString(path);
            
            try {
                Calendar calendar = Calendar.getInstance();
                database.execSQL("insert or replace into image_found(path,date) values(?,?)",new Object[]{path,calendar.getTimeInMillis()});
            }
            catch ( Exception e ) {
                e.printStackTrace();
                isHidden = false;
            }
        } else {
            // ファイルパスが指定されない限り何もしない
            isHidden = false;
        }
        return isHidden;
    }

    /**
     * Deletes every row in image_found, so every favorite image becomes visible again through
     * getFavoriteImagePath.
     */
    public boolean resetAllHiddenImages() {
        boolean result = true;

        try {
            database.execSQL("DELETE FROM image_found");
        }
        catch ( Exception e ) {
            e.printStackTrace();
            result = false;
        }
        
        return result;
    }
    
}
