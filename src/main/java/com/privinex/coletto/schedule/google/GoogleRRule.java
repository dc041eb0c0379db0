/*
 * Decides, for one recurring calendar event, which days its recurrence rule places an occurrence
 * on. The constructor parses the rule text with GoogleRRuleUtil.parseRRule into frequency,
 * interval, BYDAY entries, COUNT, WKST and UNTIL, then loads the event's exception dates through
 * GoogleEventsDao. doShow answers for a single day by chaining showOnExDate, the UNTIL bound,
 * showOnDate, showOnByDay and showOnCount. getShowScheduleDateMillis lists the occurrence times
 * inside a period, and isRepeatDuringPeriod gives a quick yes or no for a period. The COUNT end
 * that showOnCount computes is cached in countEndMillis and reused by later calls on the same
 * instance.
 */
package com.privinex.coletto.schedule.google;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.privinex.coletto.utils.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * An instance is bound to one rule and one event. The queries read the fields set in the
 * constructor, and after construction only countEndMillis changes.
 */
public class GoogleRRule {
    
    /**
     * 親になるイベントのID
     */
    private long eventId = 0;
    
    /**
     * RRule文字列(RFC 5545に準拠）
     */
    private String rRule = "";
    
    /**
     * 繰り返し間隔(DAILY,WEEKLY,MONTHLY,YEARLY)
     */
    private String freq = "";
    
    /**
     * 何週目の何曜日なのかが入っている、もしくは各週の何曜日か
     * (MO,TU,WE,TH,FR,SA,SU)
     */
    private String[] byDays = null;
    
    /**
     * 終了日時（Calendar型）
     */
    private Calendar untilCal = null;
    
    /**
     * コンテキスト
     */
    private Context context;
    
    /**
     * 基準となる日付を設定したCalendar型
     */
    private Calendar startCal = Calendar.getInstance();
    
    /**
     * 同期ID
     */
    private String syncId = "";
    
    /**
     * 繰り返し間隔がWeeklyの場合、"WKST=XX" となる。XXが入っている場合に設定する。
     * (MO,TU,WE,TH,FR,SA,SU)
     */
    private String weekStart = null;
    
    /**
     * COUNTから算出した繰り返しの終了日時（ミリ秒）。未算出の場合は0。
     */
    private long countEndMillis = 0;
    
    /**
     * 除外日付（ミリ秒）のリスト
     */
    private ArrayList<Long> exDates = null;
    
    /**
     * "WKST=XX" のXXをCalendarの曜日の値に変換したもの。
     */
    private int weekStartDay;
    
    /**
     * RRULEのcount値。-1の場合はnullか未設定扱い。
     */
    private int count;
    
    /**
     * RRULEのinterval値。-1の場合はnullか未設定扱い。
     *  例）「隔週」の場合は "INTERVAL=2" で登録されている。
     */
    private int interval;
    
    /**
     * 親イベントの開始日時からの期間
     */
    private long durationMillis;
    
    /**
     * 開始日時に期間を足した日時
     */
    private Calendar occurrenceEndCal = Calendar.getInstance();
    
    /**
     * 表示範囲の終わり
     */
    private Calendar rangeEndCal = Calendar.getInstance();
    
    /**
     * データベースのユーティリティクラス
     */
    GoogleEventsDao eventsDao = null;
    
    /**
     * If rRule is null or empty, or has no KEY=VALUE pair, everything after the DAO setup is
     * skipped. startCal then stays at the construction time, freq stays empty and exDates stays
     * null. count and interval stay 0 rather than the -1 used elsewhere for an absent value.
     */
    public GoogleRRule(Context context, long eventId, String syncId,
            String rRule, long startMillis, long durationMillis,
            long rangeEndMillis) {
        
        this.context = context;
        eventsDao = new GoogleEventsDao(context);
        this.eventId = eventId;
        this.syncId = syncId;
        this.rRule = rRule;
        HashMap<String, String> rruleMap = GoogleRRuleUtil.parseRRule(rRule);
        if (null != rruleMap) {
            if (!rruleMap.isEmpty()) {
                
                this.startCal.setTimeInMillis(startMillis);
                this.durationMillis = durationMillis;
                // durationMillis is later added to candidate start times in
                // getShowScheduleDateMillis, so an occurrence that starts before a period but runs
                // into it is kept.
                this.occurrenceEndCal.setTimeInMillis(startMillis + durationMillis);
                this.rangeEndCal.setTimeInMillis(rangeEndMillis);
                
                this.freq = rruleMap.get("FREQ");
                if (null == freq) {
                    freq = "";
                }
                String intervalStr = rruleMap.get("INTERVAL");
                if (null == intervalStr) {
                    // -1 marks an absent or unparsable INTERVAL. Every check uses interval > 0, so
                    // a value of 0 or below behaves as absent too.
                    interval = -1;
                } else {
                    try {
                        interval = Integer.parseInt(intervalStr);
                    } catch (Exception e) {
                        interval = -1;
                        e.printStackTrace();
                    }
                }
                String byDayStr = rruleMap.get("BYDAY");
                if (null == byDayStr) {
                    byDays = null;
                } else {
                    // Entries keep any ordinal prefix, so BYDAY=2TU,-1FR gives {"2TU", "-1FR"}.
                    // Later code splits the two-letter weekday code from the ordinal.
                    byDays = byDayStr.split(",");
                }
                
                String countStr = rruleMap.get("COUNT");
                if (null == countStr) {
                    // -1 means no COUNT limit. showOnCount treats only count < 0 as unlimited, so
                    // COUNT=0 still goes through the end-date calculation.
                    count = -1;
                } else {
                    try {
                        count = Integer.parseInt(countStr);
                    } catch (Exception e) {
                        count = -1;
                        e.printStackTrace();
                    }
                }
                String wkstStr = rruleMap.get("WKST");
                if (null != wkstStr) {
                    try {
                        weekStart = wkstStr;
                    } catch (Exception e) {
                        weekStart = "SU";
                        e.printStackTrace();
                    }
                }
                // Without WKST, weekStart stays null and weekStartDay becomes -1, which matches no
                // DAY_OF_WEEK value. The first weekly scan in showOnCount then runs all 7 days
                // instead of stopping at a week boundary, and -1 is also what DateUtil.getWeekDiff
                // receives.
                weekStartDay = getByDayInt(weekStart);
                
                String until = rruleMap.get("UNTIL");
                if (null != until) {
                    // A value with a 'T' part is parsed as UTC with a time of day. A date-only
                    // value is parsed in the default time zone, so it means local midnight of that
                    // day. If parsing fails, untilCal stays null and the rule has no end.
                    String[] untilParts = until.split("T");
                    String untilDate = untilParts[0];
                    SimpleDateFormat simpleDateFormat = null;
                    if (untilParts.length > 1) {
                        simpleDateFormat = new SimpleDateFormat(
                                "yyyyMMdd'T'HHmmss'Z'");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    } else {
                        simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                    }
                    try {
                        Date date = simpleDateFormat.parse(until);
                        untilCal = Calendar.getInstance();
                        untilCal.setTimeInMillis(date.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after eventId and syncId are set, because the lookup depends on them. It is
                // reached only when the rule parsed into at least one pair.
                setExDate();
            }
        }
    }

    /**
     * 除外日付をexDatesにセットする
     */
    private void setExDate() {
        exDates = new ArrayList<Long>();
        EventsColumns columns = EventsColumns.getColumns();
        
        // On API level 14 and above, exception rows are looked up by this event's id; below that,
        // by the sync id. Each row's value in the start column is stored. showOnExDate hides days
        // matching these values, and showOnCount adds their number to COUNT. A null cursor leaves
        // the list empty.
        if (Build.VERSION.SDK_INT >= 14) {
            Cursor c = eventsDao.getEventByOriginalId(eventId);
            if (null != c) {
                while (c.moveToNext()) {
                    long originalInstanceTime = c.getLong(c.getColumnIndex(columns.startColumn));
                    exDates.add(originalInstanceTime);
                }
                c.close();
            }
        } else {
            Cursor c = eventsDao.getEventBySyncId(syncId);
            if (null != c) {
                while (c.moveToNext()) {
                    long originalInstanceTime = c.getLong(c.getColumnIndex(columns.startColumn));
                    exDates.add(originalInstanceTime);
                }
                c.close();
            }
        }
    }
    
    /**
     * @param calendarFilter その日の00:00のCalendar型
     * @return このRRuleがその日にスケジュールを表示するかしないかを判定する。
     */
    public boolean doShow(Calendar calendarFilter) {
        // The checks stop at the first failure. showOnCount is last in the && chain, so its
        // one-time COUNT calculation only runs for a day that has already passed every other
        // check.
        boolean doShow = false;
        
        if (showOnExDate(calendarFilter)) {
            // UNTIL is compared with calendarFilter's own time, 00:00 of the day. The UNTIL day
            // itself therefore still passes when UNTIL is at or after that midnight; only days
            // whose midnight lies past UNTIL are refused.
            if (null != untilCal) {
                Calendar untilFilter = Calendar.getInstance();
                untilFilter.setTimeInMillis(untilCal.getTimeInMillis());
                if (null != untilFilter) {
                    if (untilFilter.getTimeInMillis() < calendarFilter.getTimeInMillis()) { //untilの日付が基準日より過去ならば表示しない
                        return doShow;
                    }
                }
            }
            // A copy moved to the end of the day lets an event that starts later on this same day
            // count as already started.
            Calendar filter = Calendar.getInstance();
            filter.setTimeInMillis(calendarFilter.getTimeInMillis());
            DateUtil.setToLastOfDay(filter); //１日の終わりの時刻に設定
            if (this.startCal.getTimeInMillis() <= filter.getTimeInMillis() //RRuleの開始日が基準日の１日の終わりの時刻よりも過去（または同じ）
                    && showOnDate(calendarFilter) //日付が合致
                    && showOnByDay(calendarFilter) //FREQがweeklyだとbyDaysのデータがある場合があるので、その場合は整合性チェックをする
                    && showOnCount(calendarFilter) //COUNTが指定されていたら対象期間内のイベント発生回数が規定以内かチェック
            ) {
                doShow = true;
            }
        }
        return doShow;
    }
    
    /**
     * 除外日付リストと日付が合致するかどうか。
     * @param baseCal
     * @return 除外日付に含まれていなければtrue
     */
    public boolean showOnExDate(Calendar baseCal) {
        // Every stored exception time is compared with the day. The first match on the same date
        // returns false at once, and a null or empty list excludes nothing.
        boolean show = false;
        if (null == exDates || exDates.isEmpty()) {
            show = true;
        } else {
            Calendar exDateCal = Calendar.getInstance();
            for (int i = 0; i < exDates.size(); i++) {
                exDateCal.setTimeInMillis(exDates.get(i));
                if (DateUtil.isSameDate(baseCal, exDateCal)) {
                    // 除外日付リストにあれば表示しない
                    return show;
                }
            }
            show = true;
        }
        return show;
    }
    
    /**
     * 日付が合致するかを判定する。
     * @param baseCal
     * @return 日付が合致すればtrue
     */
    public boolean showOnDate(Calendar baseCal) {
        boolean show = false;
        Calendar startFilter = Calendar.getInstance();
        startFilter.setTimeInMillis(startCal.getTimeInMillis());
        if (null == freq || freq.length() <= 0) { //FREQが未設定
            // FREQが未設定の場合は日付による絞り込みをしない
            show = true;
        } else {
            // The start day matches here even if its weekday is not in BYDAY. doShow still applies
            // showOnByDay afterwards.
            if (DateUtil.isSameDate(baseCal, startFilter)) {
                //基準日が開始日と同じなら表示
                show = true;
            } else {
                
                // With an interval, the number of units since the start comes from DateUtil and
                // must be a multiple of the interval. Example: DAILY with INTERVAL=3, and a day 6
                // days after the start, gives 6 % 3 = 0, so the day shows. A day 7 days after
                // gives 1, so it does not.
                if (interval > 0) { //Intervalが未設定の時は下へ
                    if (isFreqDaily()) {
                        int days = DateUtil.getDateDiff(startFilter.getTimeInMillis(), baseCal.getTimeInMillis());
                        if (days % interval == 0) {
                            show = true;
                        }
                    } else if (isFreqWeekly()) {
                        // Weeks are counted with weekStartDay as the boundary. INTERVAL=2 accepts
                        // week differences of 0, 2, 4 and so on. The weekday is then checked
                        // against BYDAY, or against the start's weekday when BYDAY is absent.
                        int weeks = DateUtil.getWeekDiff(startFilter.getTimeInMillis(), baseCal.getTimeInMillis(), weekStartDay);
                        if (weeks % interval == 0) {
                            if ((null != byDays && byDays.length > 0)) { //byDaysの設定がある場合は曜日の設定が繰り返し規定と必要
                                show = showOnByDay(baseCal);
                            } else {
                                if (startFilter.get(Calendar.DAY_OF_WEEK) == baseCal
                                        .get(Calendar.DAY_OF_WEEK)) {
                                    show = true;
                                }
                            }
                        }
                    } else if (isFreqMonthly()) {
                        // Without BYDAY the day of month must equal the start's, so a rule
                        // starting on the 31st never matches a shorter month in this branch.
                        int month = DateUtil.getMonthDiff(startFilter.getTimeInMillis(), baseCal.getTimeInMillis());
                        if (month % interval == 0) {
                            if ((null != byDays && byDays.length > 0)) { //byDaysの設定がある場合は曜日の設定が繰り返し規定と必要
                                show = showOnByDay(baseCal);
                            } else {
                                if (baseCal.get(Calendar.DAY_OF_MONTH) == startCal
                                        .get(Calendar.DAY_OF_MONTH)) {
                                    show = true;
                                }
                            }
                        }
                    } else if (isFreqYearly()) {
                        int years = DateUtil.getYearDiff(startFilter.getTimeInMillis(), baseCal.getTimeInMillis());
                        if (years % interval == 0) {
                            if (baseCal.get(Calendar.MONTH) == startCal
                                    .get(Calendar.MONTH)
                                    && baseCal.get(Calendar.DAY_OF_MONTH) == startCal
                                            .get(Calendar.DAY_OF_MONTH)) {
                                show = true;
                                
                            }
                        }
                    }
                } else {
                    // Without an interval, every day matches for DAILY. The other frequencies only
                    // compare calendar fields of the day with those of the start date.
                    if (isFreqDaily()) {
                        show = true;
                    } else if (isFreqWeekly()) {
                        if ((null != byDays && byDays.length > 0)) { //byDaysの設定がある場合は曜日の設定が繰り返し規定と必要
                            show = showOnByDay(baseCal);
                        } else {
                            if (startFilter.get(Calendar.DAY_OF_WEEK) == baseCal
                                    .get(Calendar.DAY_OF_WEEK)) {
                                show = true;
                            }
                        }
                    } else if (isFreqMonthly()) {
                        // In this branch the weekday and its ordinal in the month are taken from
                        // the start date, not from the BYDAY text.
                        if ((null != byDays && byDays.length > 0)) { //byDaysの設定がある場合は週と曜日が開始日と同じか
                            if (baseCal.get(Calendar.DAY_OF_WEEK_IN_MONTH) == startCal
                                    .get(Calendar.DAY_OF_WEEK_IN_MONTH)
                                    && baseCal.get(Calendar.DAY_OF_WEEK) == startCal
                                            .get(Calendar.DAY_OF_WEEK)) {
                                show = true;
                            }
                        } else {
                            if (baseCal.get(Calendar.DAY_OF_MONTH) == startCal
                                    .get(Calendar.DAY_OF_MONTH)) {
                                show = true;
                            }
                        }
                    } else if (isFreqYearly()) {
                        if (baseCal.get(Calendar.MONTH) == startCal
                                .get(Calendar.MONTH)
                                && baseCal.get(Calendar.DAY_OF_MONTH) == startCal
                                        .get(Calendar.DAY_OF_MONTH)) {
                            show = true;
                        }
                    }
                }
            }
        }
        return show;
    }

    /**
     * 終了条件、COUNTが指定されている場合はチェック
     * @param calendarFilter
     * @return COUNTの範囲内であればtrue
     */
    public boolean showOnCount(Calendar calendarFilter) {
        // The end is computed once from startCal, COUNT, INTERVAL and the number of exception
        // dates, then cached in countEndMillis. It does not depend on calendarFilter, so later
        // calls only compare against it. A day passes only when its 00:00 lies strictly before
        // that end. Exception dates are added on top of COUNT because each one hides an
        // occurrence.
        boolean show = false;
        if (count < 0) {
            //指定がない場合は問題なし
            show = true;
        } else {
            if (countEndMillis > 0) {
                if (countEndMillis > calendarFilter.getTimeInMillis()) {
                    show = true;
                }
            } else {
                Calendar startFilter = Calendar.getInstance();
                startFilter.setTimeInMillis(startCal.getTimeInMillis());
                Calendar repeatCal = Calendar.getInstance();
                repeatCal.setTimeInMillis(startCal
                        .getTimeInMillis());
                int exCount = 0;
                if (null != exDates) {
                    exCount = exDates.size();
                }
                
                if (isFreqDaily()) {
                    if (interval > 0) {
                        // Example: COUNT=5, INTERVAL=2 and one exception date move the end (1 + 5)
                        // * 2 = 12 days past the start, keeping the start's time of day.
                        repeatCal.add(Calendar.DATE, (exCount + count) * interval);
                    } else {
                        repeatCal.add(Calendar.DATE, exCount + count);
                    }
                } else if (isFreqWeekly()) {
                    // byDaysCount is the number of occurrences per week. With no BYDAY it is 1,
                    // and the start's weekday stands in for BYDAY.
                    int byDaysCount = 1;
                    if ((null != byDays && byDays.length > 0)) {
                        byDaysCount = byDays.length;
                    }
                    boolean calculated = false;
                    repeatCal.setTimeInMillis(startFilter.getTimeInMillis());
                    //開始日の分を1回目として数える
                    int foundByDaysCount = 1;
                    int exDayCount = 0;
                    if (null != exDates && exDates.size() > 0) {
                        //除外日付の数分だけcountに足す
                        exDayCount = exDates.size();
                    }
                    //COUNTが1の場合は日付の確認は必要ない
                    if (count <= 1) {
                        calculated = true;
                    }
                    // Walks from the day after the start up to the next week-start day, counting
                    // each matching weekday that is not an exception date. An exception met here
                    // is taken back off exDayCount, because this scan already skipped it and it
                    // must not be made up again later.
                    if (!calculated) {
                        /*
                         * 開始日の週の残りの日に繰り返しの設定があるかを確認
                         */
                        for (int i = 0; i < 7; i++) {
                            repeatCal.add(Calendar.DATE, 1);
                            if (repeatCal.get(Calendar.DAY_OF_WEEK) == weekStartDay) {
                                break;
                            }
                            boolean execluded = false;
                            Calendar exCal = Calendar.getInstance();
                            for (int j = 0; j < byDaysCount; j++) {
                                if (repeatCal.get(Calendar.DAY_OF_WEEK) == (null != byDays ? getByDayInt(byDays[j]) : startFilter.get(Calendar.DAY_OF_WEEK))) {
                                    if (null != exDates && exDates.size() > 0) {
                                        for (int k = 0; k < exDates.size(); k++) {
                                            exCal.setTimeInMillis(exDates.get(k));
                                            if (DateUtil.isSameDate(exCal, repeatCal)) {
                                                /*
                                                 * 除外日付リストにあれば後のweekのカウントから除去
                                                 */
                                                execluded = true;
                                                exDayCount--;
                                                break;
                                            }
                                        }
                                    }
                                    if (!execluded) {
                                        foundByDaysCount++;
                                    }
                                    break;
                                }
                            }
                            if (foundByDaysCount >= count) {
                                break;
                            }
                        }
                        if (foundByDaysCount >= count) {
                            calculated = true;
                        }
                    }
                    int leftOverCount;
                    if (!calculated) {
                        // Example: a rule starts on a Monday with BYDAY=MO,WE,FR, WKST=SU,
                        // COUNT=10 and no exceptions. The first scan counts Wednesday and Friday
                        // (found = 3) and stops on Sunday. Then leftCount = 7, weekCount = 2 and
                        // leftOverCount = 1. repeatCal moves 14 days to the Sunday two weeks on,
                        // and the trailing scan below moves it to the next Monday, the tenth
                        // occurrence.
                        int leftCount = exDayCount + (count - foundByDaysCount); //残りのカウント（除外日分を含む）
                        int weekCount = leftCount / byDaysCount; //残りの週数
                        leftOverCount = leftCount % byDaysCount; //余り
                        if (interval > 0) { //intervalの倍数の週数進める
                            // Each remaining full week costs interval weeks, and a partial week
                            // adds interval - 1 more weeks, so the trailing scan starts in the
                            // right week. Example: INTERVAL=2, weekCount 2 and leftOver 1 move
                            // (2*2 + 1) * 7 = 35 days.
                            repeatCal.add(Calendar.DATE, (weekCount * interval + (leftOverCount > 0 ? interval - 1 : 0)) * 7);
                        } else {
                            repeatCal.add(Calendar.DATE, weekCount * 7);
                        }
                        if (leftOverCount == 0) {
                            //余りが0だったら終了
                            calculated = true;
                        }
                    } else {
                        leftOverCount = 0;
                    }
                    // leftOverCount can be above 0 only when BYDAY has entries, because with
                    // byDaysCount 1 the remainder is always 0. byDays is therefore non-null inside
                    // this loop.
                    if (!calculated && leftOverCount > 0) {
                        //余りがある場合は曜日の設定に合う日を余りの数だけ進める
                        int trailing = leftOverCount;
                        for (int i = 0; i < 7; i++) {
                            repeatCal.add(Calendar.DATE, 1);
                            for (int j = 0; j < byDays.length; j++) {
                                if (repeatCal.get(Calendar.DAY_OF_WEEK) == getByDayInt(byDays[j])) {
                                    trailing--;
                                    break;
                                }
                            }
                            if (trailing <= 0) {
                                break;
                            }
                        }
                    }
                } else if (isFreqMonthly()) {
                    // Moves exCount + COUNT months from the start, multiplied by INTERVAL when
                    // set. With BYDAY, only the first entry then re-picks the day. Example: "3MO"
                    // yields the weekday code "MO" and leaves the ordinal "3", so the third Monday
                    // of that month is chosen.
                    if (interval > 0) {
                        repeatCal.add(Calendar.MONTH, (exCount + count) * interval);
                    } else {
                        repeatCal.add(Calendar.MONTH, exCount + count);
                    }
                    if (byDays != null && byDays.length > 0) { // 第N○曜に繰り返す設定がされている場合
                        //繰り返し規定がある場合は毎月日付が合致するわけではないので、結果はここで算出する
                        String byDayStr = getByDayStr(getByDayInt(byDays[0])); //テキストの部分を除去
                        String weekNumbStr = byDays[0].replace(byDayStr, "");
                        if ((weekNumbStr != null && weekNumbStr.length() > 0)) { //0でない場合は第N週を設定
                            int weekNumb = Integer.valueOf(weekNumbStr);
                            if (weekNumb > 0) {
                                repeatCal.set(Calendar.DAY_OF_WEEK, getByDayInt(byDays[0]));
                                repeatCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekNumb);
                            } else { //-1等ありえなそうだが、対応
                                //1週間分ぐらい後ろに下がってチェックする
                                repeatCal.set(Calendar.DAY_OF_MONTH, repeatCal
                                        .getActualMaximum(Calendar.DAY_OF_MONTH));
                                // From the month's last day the loop steps back, at most 7 days,
                                // until the weekday matches.
                                int byDay = getByDayInt(byDays[0]);
                                for (int i = 0; i < 7; i++) {
                                    if (repeatCal.get(Calendar.DAY_OF_WEEK) == byDay) {
                                        break;
                                    } else {
                                        repeatCal.add(Calendar.DATE, -1);
                                    }
                                }
                            }
                        } else { //週の指定がない場合は曜日のみ設定
                            repeatCal.set(Calendar.DAY_OF_WEEK, getByDayInt(byDays[0]));
                        }
                        
                    }
                } else if (isFreqYearly()) {
                    if (interval > 0) {
                        repeatCal.add(Calendar.YEAR, (exCount + count) * interval);
                    } else {
                        repeatCal.add(Calendar.YEAR, exCount + count);
                    }
                }
                // The end is stored even when this day fails, so every later call reuses it
                // without recalculating.
                countEndMillis = repeatCal.getTimeInMillis();
                if (countEndMillis > calendarFilter.getTimeInMillis()) {
                    // COUNT規定に一致するかどうかで表示/非表示を決める
                    show = true;
                }
            }
        }
        return show;
    }
    
    /**
     * 期間開始日時～期間終了日時の間に繰り返しが発生する日時のミリ秒の配列を取得する。
     * @param periodStartCal	期間開始日時
     * @param periodEndCal	    期間終了日時
     * @return 算出結果（該当がない場合はnull）
     */
    public long[] getShowScheduleDateMillis(Calendar periodStartCal,
            Calendar periodEndCal) {
        // UNTIL caps the end of the scan in all three branches. The occurrence test keeps a
        // candidate whose end, its start plus durationMillis, still reaches periodStartCal.
        Calendar periodEndCalForCount = periodEndCal;
        if (null != untilCal) {
            if (periodEndCalForCount.getTimeInMillis() > untilCal.getTimeInMillis()) {
                periodEndCalForCount.setTimeInMillis(untilCal.getTimeInMillis());
            }
        }
        // Only date fields of displayCal are changed, so each returned time carries
        // periodStartCal's time of day, not the event's.
        Calendar displayCal = Calendar.getInstance();
        displayCal.setTimeInMillis(periodStartCal.getTimeInMillis());
        ArrayList<Long> displayDateMillisArrayList = new ArrayList<Long>();
        // 月繰り返しの場合
        if (isFreqMonthly()) {
            // BYDAYに指定されている場合（例：毎月第三月曜日）
            if ((null != byDays && byDays.length > 0)) {
                //BYDAYの数分繰り返す
                for (int i = 0; i < byDays.length; i++) {
                    displayCal.setTimeInMillis(periodStartCal.getTimeInMillis());
                    // Each BYDAY entry is walked month by month from the period start. An entry
                    // with no ordinal, such as plain "MO", is skipped. An unparsable ordinal is
                    // skipped after its stack trace is printed.
                    String byDayStr = getByDayStr(getByDayInt(byDays[i])); //テキストの部分を除去
                    String weekNumbStr = byDays[i].replace(byDayStr, "");
                    if ((weekNumbStr == null || weekNumbStr.length() <= 0)) {
                        continue; //週の指定がない場合は対象外
                    }
                    int weekNumb = 0;
                    try {
                        weekNumb = Integer.valueOf(weekNumbStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        continue;
                    }
                    int byDay = getByDayInt(byDayStr);
                    // At most 100 months are stepped per entry, so a longer period is cut short.
                    int maxExecuteCount = 100;
                    for (int j = 0; displayCal.getTimeInMillis() < periodEndCalForCount
                            .getTimeInMillis()
                            && j < maxExecuteCount;) {
                        //DAY_OF_WEEK_IN_MONTHを最後に設定して第N曜日として解決させるため、この順番であることが必要
                        displayCal.set(Calendar.DAY_OF_WEEK, byDay);
                        displayCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekNumb);
                        // In the first month the Nth weekday can fall before periodStartCal. It is
                        // then kept only if its duration reaches into the period.
                        if (displayCal.getTimeInMillis() <= periodEndCalForCount
                                .getTimeInMillis()
                                && displayCal.getTimeInMillis()
                                        + durationMillis >= periodStartCal.getTimeInMillis()) {
                            displayDateMillisArrayList.add(displayCal.getTimeInMillis());
                        }
                        // DAY_OF_WEEK and DAY_OF_WEEK_IN_MONTH are set again each round, so the day shift
                        // from adding a month does not carry over.
                        displayCal.add(Calendar.MONTH, 1);
                        j++;
                    }
                }
            } else {
                // At most 100 months are stepped, so a longer period is cut short.
                int maxExecuteCount = 100;
                //一致している日付の回数ループするようにしておく
                for (int j = 0; displayCal
                        .getTimeInMillis() < periodEndCalForCount.getTimeInMillis()
                        && j < maxExecuteCount; j++) {
                    // A month without that day, such as the 31st in a 30-day month, is skipped.
                    int lastDay = displayCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // Clamping to the month's last day keeps displayCal inside the month, so
                    // add(MONTH, 1) always lands in the next month. Example: a rule starting on
                    // the 31st sets day 30 in a 30-day month, and the check below then leaves that
                    // month out.
                    displayCal.set(Calendar.DAY_OF_MONTH, Math.min(startCal.get(Calendar.DAY_OF_MONTH), lastDay));
                    if (startCal.get(Calendar.DAY_OF_MONTH) <= lastDay
                            && displayCal.getTimeInMillis() <= periodEndCalForCount
                            .getTimeInMillis() && displayCal.getTimeInMillis()
                                    + durationMillis >= periodStartCal.getTimeInMillis()) {
                        displayDateMillisArrayList.add(displayCal.getTimeInMillis());
                    }
                    displayCal.add(Calendar.MONTH, 1);
                }
            }
        } else if (isFreqYearly()) {
            // 年繰り返しの場合
            int maxExecuteCount = 100;
            // The start's month and day are set in the period start's year. If that date lies
            // before the period, it is kept only when its duration reaches the period start. Later
            // years follow by add(YEAR, 1), at most 100 of them.
            displayCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH));
            //一致している日付の回数ループするようにしておく
            displayCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH));
            for (int j = 0; displayCal.getTimeInMillis() < periodEndCalForCount.getTimeInMillis()
                    && j < maxExecuteCount;) {
                if (displayCal.getTimeInMillis() <= periodEndCalForCount.getTimeInMillis()
                        && displayCal.getTimeInMillis()
                                + durationMillis >= periodStartCal.getTimeInMillis()) {
                    displayDateMillisArrayList.add(displayCal.getTimeInMillis());
                }
                
                displayCal.add(Calendar.YEAR, 1);
                j++;
            }
        } else {
            // 日・週繰り返しの場合
            int maxExecuteCount = 100;
            // Daily and weekly rules, and a rule with no FREQ, are tested day by day through
            // doShow, so exception dates, UNTIL, BYDAY and COUNT all apply. The monthly and yearly
            // branches above use only UNTIL. At most 100 days are scanned, so a longer period
            // returns only matches from its first 100 days.
            for (int j = 0; displayCal.getTimeInMillis() < periodEndCalForCount.getTimeInMillis()
                    && j < maxExecuteCount; j++) {
                //繰り返し日付と同一かをチェック
                if (doShow(displayCal)
                        && (displayCal.getTimeInMillis() <= periodEndCalForCount.getTimeInMillis()
                        && displayCal.getTimeInMillis()
                                + durationMillis >= periodStartCal.getTimeInMillis())) {
                    displayDateMillisArrayList.add(displayCal.getTimeInMillis());
                }
                displayCal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        
        // null, not an empty array, is returned when nothing matched.
        long[] millis = null;
        if (null != displayDateMillisArrayList && displayDateMillisArrayList.size() > 0) {
            millis = new long[displayDateMillisArrayList.size()];
            for (int i = 0; i < displayDateMillisArrayList.size(); i++) {
                millis[i] = displayDateMillisArrayList.get(i);
            }
        }
        return millis;
    }
    
    /**
     * 期間内に繰り返しが発生するかの判定
     * @param periodStartCal	期間開始日
     * @param periodEndCal	期間終了日
     * @return 期間内に繰り返しが発生する場合はtrue
     */
    public boolean isRepeatDuringPeriod(Calendar periodStartCal, Calendar periodEndCal) {
        // A rule that starts after the period end never repeats in it. With UNTIL, only UNTIL
        // against the period start decides, and COUNT is not checked. Without UNTIL, showOnCount
        // at the period start decides, which also fills the countEndMillis cache.
        boolean isRepeat = false;
        if (startCal.getTimeInMillis() <= periodEndCal.getTimeInMillis()) {
            if (null == untilCal) {
                // untilも未設定の場合
                if (showOnCount(periodStartCal)) { //COUNTが未設定の場合は必然的にこうなる
                    isRepeat = true;
                }
            } else {
                if (untilCal.getTimeInMillis() >= periodStartCal.getTimeInMillis()) {
                    isRepeat = true;
                }
            }
        }
        return isRepeat;
    }
    
    /**
     * freq holds the FREQ value exactly as parsed, so this comparison and its siblings are
     * case-sensitive.
     */
    public boolean isFreqDaily() {
        return (null != freq && "DAILY".equals(freq));
    }
    
    public boolean isFreqWeekly() {
        return (null != freq && "WEEKLY".equals(freq));
    }
    
    public boolean isFreqMonthly() {
        return (null != freq && "MONTHLY".equals(freq));
    }
    
    public boolean isFreqYearly() {
        return (null != freq && "YEARLY".equals(freq));
    }
    
    /**
     * True when there is no BYDAY. An entry matches when it contains the day's two-letter code. A
     * positive ordinal must equal DAY_OF_WEEK_IN_MONTH. An ordinal of 0 or less accepts any day
     * within 7 of the month's last day.
     */
    public boolean showOnByDay(Calendar baseCal) {
        boolean show = true;
        if ((null != byDays
                && byDays.length > 0)) {
            String byDayStr = getByDayStr(baseCal);
            boolean exists = false;
            for (int i = 0; i < byDays.length; i++) {
                // Example: for "2TU", removing "TU" leaves "2". A month's second Tuesday has
                // DAY_OF_WEEK_IN_MONTH 2 and matches; the third gives 3 and does not. For "-1FR",
                // a Friday on the 25th of a 31-day month is 6 days from the end and matches.
                if (byDays[i].contains(byDayStr)) {
                    String weekNumbStr = byDays[i].replace(byDayStr, "");
                    if ((weekNumbStr != null && weekNumbStr.length() > 0)) {
                        int weekNumb = Integer.valueOf(weekNumbStr);
                        if (weekNumb > 0) {
                            if (baseCal.get(Calendar.DAY_OF_WEEK_IN_MONTH) == weekNumb) {
                                exists = true;
                            }
                        } else { //-1等は通常のワークフローにはありえなさそうだが、対応
                            if (baseCal.getActualMaximum(Calendar.DAY_OF_MONTH)
                                    - baseCal.get(Calendar.DAY_OF_MONTH) < 7) { //残りの日数が7日未満
                                exists = true;
                            }
                        }
                    } else {
                        exists = true;
                    }
                }
                if (exists) {
                    break;
                }
            }
            if (!exists) {
                show = false;
            }
        }
        return show;
    }
    
    /**
     * Applies the same mapping as the static getByDayStr(int) to the day's DAY_OF_WEEK. Any other
     * value yields an empty string.
     */
    private String getByDayStr(Calendar baseCal) {
        String byDaysStr = "";
        switch (baseCal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                byDaysStr = "SU";
            break;
            case Calendar.MONDAY:
                byDaysStr = "MO";
            break;
            case Calendar.TUESDAY:
                byDaysStr = "TU";
            break;
            case Calendar.WEDNESDAY:
                byDaysStr = "WE";
            break;
            case Calendar.THURSDAY:
                byDaysStr = "TH";
            break;
            case Calendar.FRIDAY:
                byDaysStr = "FR";
            break;
            case Calendar.SATURDAY:
                byDaysStr = "SA";
            break;
            default:
            break;
        }
        return byDaysStr;
    }
    
    /**
     * 定数→String型への変換
     * @param byDay Calendarの曜日の値
     * @return 曜日の文字列（MO,TU,WE,TH,FR,SA,SU）
     */
    public static String getByDayStr(int byDay) {
        String byDaysStr = "";
        switch (byDay) {
            case Calendar.SUNDAY:
                byDaysStr = "SU";
            break;
            case Calendar.MONDAY:
                byDaysStr = "MO";
            break;
            case Calendar.TUESDAY:
                byDaysStr = "TU";
            break;
            case Calendar.WEDNESDAY:
                byDaysStr = "WE";
            break;
            case Calendar.THURSDAY:
                byDaysStr = "TH";
            break;
            case Calendar.FRIDAY:
                byDaysStr = "FR";
            break;
            case Calendar.SATURDAY:
                byDaysStr = "SA";
            break;
            default:
            break;
        }
        return byDaysStr;
    }
    
    /**
     * Matches by substring, so an entry with an ordinal such as "-1FR" still yields
     * Calendar.FRIDAY. Null, empty or unrecognised input gives -1.
     */
    private int getByDayInt(String byDay) {
        int ret = -1; //該当なし
        if (null != byDay && byDay.length() > 0) {
            if (byDay.contains("SU")) {
                ret = Calendar.SUNDAY;
            } else if (byDay.contains("MO")) {
                ret = Calendar.MONDAY;
            } else if (byDay.contains("TU")) {
                ret = Calendar.TUESDAY;
            } else if (byDay.contains("WE")) {
                ret = Calendar.WEDNESDAY;
            } else if (byDay.contains("TH")) {
                ret = Calendar.THURSDAY;
            } else if (byDay.contains("FR")) {
                ret = Calendar.FRIDAY;
            } else if (byDay.contains("SA")) {
                ret = Calendar.SATURDAY;
            }
        }
        return ret;
    }
}
