/*
 * Supplies the URL and file name for the XmlGetterFromWeb download flow and turns the parsed XML
 * into CpiAdXmlData. It also intercepts the result before the caller's listener sees it. The
 * single instance holds the service name and host override, so every caller of getInstance shares
 * them, and getHttpUrl uses whatever values are set when it runs. On a successful parse, the
 * wrapper checks the order entries and, when the XML's unixtime is newer than the stored one,
 * resets the order state in CpiAdPref before forwarding the data.
 */
package com.cf.common.android;

import android.content.Context;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * CpiAdXmlを取得・解析を行うクラス<br>
 * シングルトンとして実装されており、インスタンスを取得するには<br>
 * getInstanceを使う<br>
 * <br>
 * 使い方：<br>
 * getInstanceし、getCpiAdXmlにリスナを渡して呼び出す<br>
 * 解析したオブジェクトはリスナのonParseDataに渡される<br>
 * このとき、unixtimeが前回より新しければorderとunixtimeはプリファレンスに保存済みである<br>
 */
public class CpiAdXmlGetter extends XmlGetterFromWeb {

    // 広告のリスナ
    public interface CpiAdXmlReceiver {

        /**
         * フィードデータからデータを作成した時に呼ばれる<br>
         * ここで、データを利用する<br>
         *
         * @param data
         *            CpiAdXmlData オブジェクト
         */
        public void onParseData(CpiAdXmlData data);

        /**
         * xmlの取得は成功したが、データ作成に失敗した場合に呼ばれる
         */
        public void onParseDataError();

        public void onSaveDataError();

        /**
         * xmlを取得する際にエラーが発生した時に呼ばれる<br>
         */
        public void onGetDataError(int responseCode);
    }

    // シングルトン---------------------------------------------------------
    private static CpiAdXmlGetter instance = null;

    /**
     * Both fields start empty, so until setService is called the URL ends in just ".xml" after the
     * default path.
     */
    private CpiAdXmlGetter() {
        super();
        mService = "";
        mHostName = "";
    }

    public static CpiAdXmlGetter getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new CpiAdXmlGetter();
        return instance;
    }

    // サービス名
    private String mService;

    // アドXmlを取得するURLのホスト部分となる文字列を指定できるようメンバ変数-----------------------
    // 空文字の場合は既定のURLを使う
    private String mHostName;

    public void setService(String service) {
        this.mService = service;
    }

    public void setHostName(String hostName) {
        this.mHostName = hostName;
    }

    /**
     * With no host override the full default URL is used. Otherwise the host is prefixed to
     * defaultPath, which starts with a slash, so the host needs its scheme and no trailing slash.
     * Example: host "H" and service "s" give "H/cpiad/1.0.0/xml/android/s.xml".
     */
    @Override
    protected String getHttpUrl() {
        String defaultUrl = "https://cpiad.example/cpiad/1.0.0/xml/android/";
        String defaultPath = "/cpiad/1.0.0/xml/android/";

        if ("".equals(mHostName)) {
            return defaultUrl + mService + ".xml";
        } else {
            return mHostName + defaultPath + mService + ".xml";
        }
    }

    @Override
    protected String getFileName() {
        return "cpiad_info.xml";
    }

    @Override
    protected XmlData parseXmlData(XmlPullParser parser) {
        return new CpiAdXmlData(parser);

    }

    // -------------------------------------------------------------------------------------------------
    // データの取得を呼ぶメソッド
    public void getCpiAdXml(Context context, CpiAdXmlReceiver receiver,
            boolean isForcedUpdate) {
        // The listener is wrapped so the preference update in onParseData happens before the
        // caller is told. isForcedUpdate goes unchanged to the base class.
        getXmlDataAsync(context, new CpiAdXmlDataReceiver(context, receiver),
                isForcedUpdate);
    }

    // フィードデータのパーサが呼ばれた後に呼ばれる-------------------------------------------------
    private class CpiAdXmlDataReceiver implements XmlDataReceiver {
        private CpiAdXmlReceiver receiver = null;
        private Context context = null;

        /**
         * Keeps the context for building CpiAdPref and forwards each error callback unchanged to
         * the caller's listener.
         */
        public CpiAdXmlDataReceiver(Context con, CpiAdXmlReceiver rec) {
            this.context = con;
            this.receiver = rec;
        }

        @Override
        public void onSaveDataError() {
            receiver.onSaveDataError();
        }

        @Override
        public void onGetDataError(int responseCode) {
            receiver.onGetDataError(responseCode);
        }

        /**
         * Missing data, or a missing unixtime or order entry, is reported as a parse error and
         * nothing is saved. A unixtime that is not a decimal long makes Long.valueOf throw
         * NumberFormatException.
         */
        @Override
        public void onParseData(XmlData data) {
            CpiAdXmlData cpiAdData = (CpiAdXmlData) data;
            if (cpiAdData == null || cpiAdData.getData() == null) {
                receiver.onParseDataError();
                return;
            }
            HashMap<String, String> orders = cpiAdData.getOrders();
            if (!orders.containsKey("unixtime")
                    || !orders.containsKey("order")) {
                receiver.onParseDataError();
                return;
            }

            // unixtimeは最新のorderが設定されるたびに保存される
            long timeParam = Long.valueOf(orders.get("unixtime"));
            String order = orders.get("order");

            CpiAdPref pref = new CpiAdPref(context);
            // 前回データ取得時よりも新しいデータの場合、順序データを新しくして保存する
            if (timeParam > pref.getXmlUpTime()) {
                // Example: a stored time of 1000 and an XML time of 1200 replace the order, reset
                // the next index to 0 and store 1200. An XML time of 1000 or less leaves all three
                // unchanged, and the data is forwarded either way.
                pref.setOrder(order);
                pref.setNextIndex(0);
                pref.setXmlUpTime(timeParam);
            }
            receiver.onParseData(cpiAdData);
        }

        @Override
        public void onParseDataError() {
            receiver.onParseDataError();
        }

    }
}
