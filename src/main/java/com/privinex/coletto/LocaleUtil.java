/*
 * Static checks that compare the language code of the default Java locale with the language of
 * fixed Locale constants. Only the language is compared, so country is ignored. Locale.TAIWAN and
 * Locale.CHINA share the language "zh", so isChineseTraditional and isChinese give the same answer
 * for any default locale.
 */
package com.privinex.coletto;

import java.util.Locale;

/**
 * Locale用のUtilityクラス
 */
public class LocaleUtil {
    /** 日本語かどうか */
    public static boolean isJapanese() {
        boolean japanese = false;
        Locale locale = Locale.getDefault();
        if (locale != null) {
            // Example: ja_JP and a bare ja both return true here, while en_JP returns false.
            if (Locale.JAPAN.getLanguage().equals(locale.getLanguage()))
                japanese = true;
        }
        return japanese;
    }
    
    /** 韓国語かどうか */
    public static boolean isKorean() {
        boolean korean = false;
        Locale locale = Locale.getDefault();
        if (locale != null) {
            if (Locale.KOREA.getLanguage().equals(locale.getLanguage()))
                korean = true;
        }
        return korean;
    }
    
    /** 中国語かどうか(Locale.TAIWANの言語コードで判定) */
    public static boolean isChineseTraditional() {
        boolean chinese = false;
        Locale locale = Locale.getDefault();
        if (locale != null) {
            if (Locale.TAIWAN.getLanguage().equals(locale.getLanguage()))
                chinese = true;
        }
        return chinese;
    }
    
    /** 中国語かどうか(Locale.CHINAの言語コードで判定) */
    public static boolean isChinese() {
        boolean chinese = false;
        Locale locale = Locale.getDefault();
        if (locale != null) {
            if (Locale.CHINA.getLanguage().equals(locale.getLanguage()))
                chinese = true;
        }
        return chinese;
    }
}
