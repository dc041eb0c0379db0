/*
 * Small string helpers for emptiness checks, file extension tests and single-quote escaping for
 * SQL literals.
 */
package com.privinex.coletto.utils;

public class StrUtils {
    /**
     * True only for a non-null, non-empty string; whitespace alone counts as content.
     */
    public static final boolean checkStr(String str){
        if(str != null && !"".equals(str))
            return true;
        else
            return false;
    }
    
	/**
	 * The inverse of checkStr: true for null or for length 0.
	 */
	public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
		} else if (str.length() > 0) {
			return false;
		} else {
			return true;
		}
	}
	
    /**
     * ファイルパスから拡張子を取得する
     * @param filePath ファイルパス
     * @return 拡張子 ドットなし
     */
    public static String getExtention(String filePath) {
    	// split drops trailing empty strings, so "a.jpg" gives jpg, "a." gives a, a path with no
    	// dot gives the whole path, and "." gives the empty string; filePath must be non-null.
    	String[] splitedFileName = filePath.split("\\.");
    	return (splitedFileName.length > 0) ? splitedFileName[splitedFileName.length - 1] : "";
    }
    
    /**
     * jpgまたはjpegのファイルパスかどうかチェック
     * @param filePath ファイルパス
     * @return jpgまたはjpegのファイルパスかどうか
     */
    public static final boolean isJpeg(String filePath) {
    	String extension = getExtention(filePath).toLowerCase();
    	return extension.equals("jpg") || extension.equals("jpeg");
    }

    /**
     * SQLエスケープ シングルクォート変換
     * @param originalStr エスケープ対象文字列
     * @return エスケープ後文字列
     */
    public static String getEscapeSQLString(String originalStr) {
        // Doubling each single quote lets the value sit inside a quoted SQL literal: it's becomes
        // it''s.
        return originalStr.replace("'", "''");
    }

}
