/*
 * Converts between RRULE text and a key/value map, and builds RRULE text from the app's numeric
 * repeat type codes. It also reads RRULE text back into a type code, an UNTIL time and a COUNT.
 * For each code from 20 to 25, the text that createRRule builds is read back by getRepeatInfo as
 * the same code. parseRRule is also the parser GoogleRRule uses to fill its own fields.
 */
package com.privinex.coletto.schedule.google;

import android.annotation.SuppressLint;

import com.privinex.coletto.utils.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class GoogleRRuleUtil {
    
    /**
     * HashMapで保存されたRRuleをStringに直す
     * @param rRuleMap （HashMap）RRuleのHashMap
     * @return RRule文字列。RFC5545に準拠。
     */
    public static String hash2String(HashMap<String, String> rRuleMap) {
        // HashMap iteration order is unspecified, so the key order in the output can differ from
        // the text the map was parsed from. Pairs with a null or empty value are left out.
        StringBuffer rRule = new StringBuffer();
        Iterator<Map.Entry<String, String>> ite = rRuleMap.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) ite.next();
            String key = entry.getKey();
            String value = entry.getValue();
            if (null != value && !value.equals("")) {
                rRule.append(key);
                rRule.append("=");
                rRule.append(value);
                if (ite.hasNext()) {
                    rRule.append(";");
                }
            }
        }
        return rRule.toString();
    }
    
    /**
     * RRuleをHashMapに変換する。
     * @return (HashMap)RRuleのHashMap
     */
    public static HashMap<String, String> parseRRule(String rRuleStr) {
        
        // Returns null for null or empty input, and an empty map when no part has a KEY=VALUE
        // form. A repeated key keeps its last value. A value containing '=' is cut there, so
        // "A=B=C" stores A with value B.
        HashMap<String, String> rruleMap = null;
        if (null != rRuleStr && !rRuleStr.isEmpty()) {
            rruleMap = new HashMap<String, String>();
            String[] split = rRuleStr.split(";");
            for (int i = 0; i < split.length; i++) {
                String[] keyValue = split[i].split("=");
                if (null != keyValue && keyValue.length > 1) {
                    rruleMap.put(keyValue[0], keyValue[1]);
                }
            }
        }
        
        return rruleMap;
    }
    
    /**
     * 繰り返し設定文字列を生成する
     * @param repeatType	繰り返し種別
     * @param startMillis	繰り返しの開始日（ミリ秒）
     * @param repeatEndDateMillis	繰り返しの終了日時（ミリ秒）。-1の場合は終了日なし
     * @return RRule文字列
     */
    public static String createRRule(int repeatType, long startMillis,
            long repeatEndDateMillis) {
        // Code -1 gives an empty rule, and any code outside 20 to 25 also returns empty at once,
        // before UNTIL and WKST are added. Every other result ends with WKST=SU, after an optional
        // UNTIL. Example: code 24 for a start on a Tuesday with no end gives
        // FREQ=WEEKLY;INTERVAL=2;BYDAY=TU;WKST=SU.
        String repeatStr = null;
        if (-1 == repeatType) {
            repeatStr = "";
        } else {
            
            if (repeatType == 20) {
                repeatStr = "FREQ=DAILY;";
            } else if (repeatType == 25) {
                repeatStr = "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;";
            } else if (repeatType == 21) {
                //何曜日かチェックして入れる
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startMillis);
                String weekStr = GoogleRRule.getByDayStr(calendar.get(Calendar.DAY_OF_WEEK));
                repeatStr = "FREQ=WEEKLY;";
                if (weekStr != null && weekStr.length() > 0) {
                    repeatStr = "FREQ=WEEKLY;BYDAY=" + weekStr + ";";
                }
            } else if (repeatType == 24) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startMillis);
                String weekStr = GoogleRRule.getByDayStr(calendar.get(Calendar.DAY_OF_WEEK));
                repeatStr = "FREQ=WEEKLY;INTERVAL=2;";
                if (weekStr != null && weekStr.length() > 0) {
                    repeatStr = "FREQ=WEEKLY;INTERVAL=2;BYDAY=" + weekStr + ";";
                }
            } else if (repeatType == 22) {
                repeatStr = "FREQ=MONTHLY;";
            } else if (repeatType == 23) {
                repeatStr = "FREQ=YEARLY;";
            } else {
                return "";
            }
            String until = createUntil(repeatEndDateMillis);
            if (!until.equals("")) {
                repeatStr += String.format("UNTIL=%s;", until);
            }
            repeatStr += "WKST=SU";
        }
        return repeatStr;
    }
    
    public static String createUntil(long repeatEndDateMillis) {
        String until = "";
        // -1 means no end and yields an empty string, which createRRule treats as leaving UNTIL
        // out.
        if (repeatEndDateMillis == -1) {
            until = "";
        } else {
            until = DateUtil.createRruleUntilStr(repeatEndDateMillis);
        }
        return until;
    }
    
    /**
     * 繰り返しの共通定義A
     * @param rRuleString
     * @return (long[])0=繰返し種別、1=終了日Millis、2=繰り返し回数
     */
    public static long[] getRepeatInfo(String rRuleString) {
        // スケジュール繰り返しの変数
        String rRuleFreq = "";
        String rRuleInterval = "";
        String rRuleByDay = "";
        String rRuleCount = "";
        String rRuleUntil = "";
        
        // Each part absent from the text becomes an empty string, the form the five-argument
        // overload tests for. Null or empty text yields {-1, -1, -1}.
        if (null != rRuleString && !rRuleString.isEmpty()) {
            HashMap<String, String> rruleMap = parseRRule(rRuleString);
            rRuleFreq = rruleMap.get("FREQ");
            if (null == rRuleFreq) {
                rRuleFreq = "";
            }
            String intervalStr = rruleMap.get("INTERVAL");
            if (null == intervalStr) {
                rRuleInterval = "";
            } else {
                rRuleInterval = intervalStr;
            }
            String byDayStr = rruleMap.get("BYDAY");
            if (null == byDayStr) {
                rRuleByDay = "";
            } else {
                rRuleByDay = byDayStr;
            }
            
            byDayStr = rruleMap.get("COUNT");
            if (null == byDayStr) {
                rRuleCount = "";
            } else {
                rRuleCount = byDayStr;
            }
            
            byDayStr = rruleMap.get("UNTIL");
            if (null == byDayStr) {
                rRuleUntil = "";
            } else {
                rRuleUntil = byDayStr;
            }
        }
        return getRepeatInfo(rRuleFreq, rRuleInterval, rRuleByDay,
                rRuleCount, rRuleUntil);
    }
    
    /**
     * 繰り返しの共通定義B
     * @param rRuleFreq RRuleのFREQ
     * @param rRuleInterval　RRuleの間隔
     * @param rRuleByDay 繰り返し曜日設定
     * @param rRuleCount 繰り返し回数
     * @param rRuleUntil 繰り返し終了時刻
     * @return (long[])0=繰返し種別、1=終了日Millis、2=繰り返し回数
     */
    @SuppressLint("SimpleDateFormat")
    public static long[] getRepeatInfo(String rRuleFreq, String rRuleInterval, String rRuleByDay,
            String rRuleCount, String rRuleUntil) {
        long ret0 = -1;
        long ret1 = -1;
        int ret2 = -1;
        // COUNT is checked before UNTIL, so when both are present the count is returned and the
        // end time stays -1.
        if (rRuleCount.equals("") && rRuleUntil.equals("")) {
            ret1 = -1; //繰り返しの終了日
        } else if (!rRuleCount.equals("")) {
            ret1 = -1; //繰り返しの終了日
            
            ret2 = Integer.valueOf(rRuleCount);
        } else if (!rRuleUntil.equals("")) {
            
            SimpleDateFormat simpleDateFormat = null;
            String[] untilParts = rRuleUntil.split("T");
            // A value with a time part is parsed as UTC; a date-only value is parsed in the
            // default time zone. An unparsable value gives -1, the same as no end.
            if (untilParts != null && untilParts.length > 1) {
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            }
            try {
                ret1 = simpleDateFormat.parse(rRuleUntil).getTime();
            } catch (ParseException e) {
                // 日付のRRULE形式が異常
                // 無期限にする
                ret1 = -1;
            }
            
        }
        // A BYDAY longer than two characters gives 99. That covers several days, or one day with
        // an ordinal such as "2MO". The exception is the exact weekday list under WEEKLY, which
        // gives 25. A single plain code such as "TU" falls through to the FREQ checks, so
        // FREQ=WEEKLY;INTERVAL=2;BYDAY=TU gives 24.
        if (rRuleByDay.length() > 2) {
            ret0 = 99;
            if (rRuleFreq.equals("WEEKLY")) { //月-金で繰り返しの場合
                if (rRuleByDay.equals("MO,TU,WE,TH,FR")) {
                    ret0 = 25;
                }
            }
        } else if (rRuleFreq.equals("DAILY")
                && rRuleInterval.equals("")) {
            ret0 = 20;
        } else if (rRuleFreq.equals("WEEKLY")) {
            if (rRuleInterval.equals("")) {
                ret0 = 21;
            } else if (rRuleInterval.equals("2")) { // 隔週
                ret0 = 24;
            }
        } else if (rRuleFreq.equals("MONTHLY")
                && rRuleInterval.equals("")) {
            ret0 = 22;
        } else if (rRuleFreq.equals("YEARLY")
                && rRuleInterval.equals("")) {
            ret0 = 23;
        } else {
            //上記以外の繰り返しは対応しない
            ret0 = -1;
        }
        
        return new long[]{ret0, ret1, ret2};
    }
}
