/*
 * Maps a local event's recurrence frequency, interval and weekday list to a numeric repeat type.
 * The type is returned together with the end time and a repeat count of -1.
 */
package com.privinex.coletto.schedule.local;

/**
 * 端末カレンダーのEventカラムのrruleから繰り返し情報を取得するクラス。
 */
public class LocalRRuleUtil {

    /**
     * Eventのrreuleカラムから繰り返し情報を取得する
     *
     * @param recurFriq     繰り返し頻度（1：日、２：週、３：月、４：年）
     * @param recurInterval 繰り返し間隔
     * @param recurByday    繰り返しの曜日
     * @param until         繰り返しの終了日時(ミリ秒単位)
     * @return 繰り返しタイプ、終了日時、繰り返し回数の配列
     */
    public static long[] getRepeatInfo(int recurFriq, int recurInterval, String recurByday, long until) {

        long[] ret = new long[3];
        // Frequencies other than 1 to 4 keep -1.
        long repeat_type = -1;
        if(recurFriq == 1){
            //仕様上繰り返しインターバルは考えない
            repeat_type = 20L;
        }else if(recurFriq == 2){
            // Only the exact string "MO,TU,WE,TH,FR" selects 25; another order or spacing falls
            // through to the interval check. A null recurByday throws here.
            if(recurByday.equals("MO,TU,WE,TH,FR")) {
                //平日のみ毎週である場合
                repeat_type = 25L;
            }else if(recurInterval == 1){
                //２週に１回場合
                repeat_type = 24L;
            }else {
                //重複分を弾けばあとは毎週
                repeat_type = 21L;
            }
        }else if(recurFriq == 3){
            //月繰り返し
            //仕様上繰り返しインターバルは考えない
            repeat_type = 22L;
        }else if(recurFriq == 4){
            //年繰り返し
            //仕様上繰り返しインターバルは考えない
            repeat_type = 23L;
        }

        ret[0] = repeat_type;
        ret[1] = until;
        ret[2] = -1;
        return ret;
    }
}
