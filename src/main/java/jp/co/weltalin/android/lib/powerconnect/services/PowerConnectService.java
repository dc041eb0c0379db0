/*
 * Runs as an IntentService that handles two actions on its worker thread. The download action
 * fetches a campaign JSON file from the URL held by PowerConnectManager, parses its items into
 * PowerConnectData objects and hands the list to PowerConnectHelper.setList. The notification
 * action passes a PowerConnectData from the intent extras to PowerConnectHelper.showNotification.
 * If the download, read or parse throws, the error is logged in debug builds only and setList is
 * not called.
 */
package jp.co.weltalin.android.lib.powerconnect.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.weltalin.android.lib.common.YCloseableUtils;
import jp.co.weltalin.android.lib.common.YConnectivityManagerUtils;
import jp.co.weltalin.android.lib.common.YSimpleDateFormatUtils;
import jp.co.weltalin.android.lib.powerconnect.Const;
import jp.co.weltalin.android.lib.powerconnect.PowerConnectManager;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectData;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectHelper;
import jp.co.weltalin.android.lib.utils.DisplayUtils;
import jp.co.weltalin.android.lib.utils.URLConnectionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerConnectService extends IntentService {

    /** ログタグ */
    private static final String logTag = PowerConnectService.class.getSimpleName();
    /** サービス名（スーパークラスのコンストラクタから必要） */
    private static final String serviceName = PowerConnectService.class.getSimpleName();

    /**
     * コンストラクタ
     */
    public PowerConnectService() {

        super(serviceName);
    }

    /* (非 Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent or an empty action is ignored, and an action matching neither constant
        // below is dropped without logging beyond the debug line.
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (Const.isDebug()) {
            Log.d(logTag, "action:" + action);
        }
        if (TextUtils.equals(action, "jp.co.weltalin.android.ybackup.services.ACTION_CAMPAIGN_DOWNLOAD")) {
            downloadCampaign();
        } else if (TextUtils.equals(action,
                "jp.co.weltalin.android.ybackup.services.ACTION_CAMPAIGN_SHOW_NOTIFICATION")) {
            // If the extra is absent, getSerializableExtra gives null, and null is what
            // showNotification receives.
            PowerConnectData data = (PowerConnectData) intent
                    .getSerializableExtra("key_campaign_data");
            PowerConnectHelper.showNotification(getApplicationContext(), data);
        }
    }

    /**
     * Returns early without touching the campaign list when the network is unavailable or the
     * manager's URL is empty.
     */
    private void downloadCampaign() {

        // ネットワークがONになっていない場合
        if (!YConnectivityManagerUtils.isNetworkAvailable(getApplicationContext())) {
            return;
        }
        // 初期化されていない場合
        PowerConnectManager manager = PowerConnectManager.getInstance();
        // init runs only when no manager exists yet, and getInstance is then read again so the URL
        // comes from the new manager.
        if (null == manager) {
            PowerConnectManager.init(getApplicationContext());
            manager = PowerConnectManager.getInstance();
        }
        String url = manager.getUrl();
        // URLが空の場合
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // キャンペーンデータダウンロードファイル
        File file = null;
        BufferedReader reader = null;
        try {
            // キャンペーンデータをダウンロードする
            file = URLConnectionUtils.getRemoteFile(getApplicationContext(),
                    "GET", url, "campaign.json");
            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, because JSON line breaks can only be whitespace
            // between tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String body = sb.toString();
            if (Const.isDebug()) {
                Log.d(logTag, "body:" + body);
            }
            JSONObject jsonObj = new JSONObject(body);
            // A body without an "items" key yields an empty list, which is still passed to
            // setList.
            List list = parseCampaigns(jsonObj);
            // キャンペーンリストを設定する
            PowerConnectHelper.setList(list);
        } catch (Exception e) {
            if (Const.isDebug()) {
                Log.d(logTag, "onHandleIntent", e);
            }
        } finally {
            // Closing the BufferedReader also closes the FileReader it wraps; the downloaded file
            // stays in the cache for the next conditional request.
            YCloseableUtils.close(reader);
        }
    }

    /**
     * キャンペーンデータリストをパースする。
     *
     * @param jsonObj jsonオブジェクト
     * @return 解析したキャンペーンデータのリスト
     * @throws ParseException
     * @throws JSONException
     */
    private List parseCampaigns(JSONObject jsonObj) throws ParseException, JSONException {

        // Builds one PowerConnectData per element of items, in array order. getString and
        // getJSONObject throw JSONException on a missing key or a wrong type, and sdf.parse throws
        // ParseException, so one bad item aborts the whole parse and no partial list is returned.
        List list = new ArrayList();
        if (!jsonObj.has("items")) {
            return list;
        }
        // Z in the pattern reads a numeric zone offset such as +0900, so start_date and end_date
        // must carry one.
        SimpleDateFormat sdf = YSimpleDateFormatUtils
                .getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        JSONArray campaignArray = jsonObj.getJSONArray("items");
        for (int i = 0, length = campaignArray.length(); i < length; i++) {
            JSONObject campaignObj = campaignArray.getJSONObject(i);
            PowerConnectData data = new PowerConnectData();
            // startDate and endDate keep the raw date strings, and startTime and endTime keep the same
            // instants as epoch milliseconds.
            data.id = campaignObj.getString("id");
            // キャンペーン開始日時
            data.startDate = campaignObj.getString("start_date");
            Date startDate = sdf.parse(data.startDate);
            // For an end_date one hour after start_date, endTime minus startTime is 3,600,000.
            data.startTime = startDate.getTime();
            // キャンペーン終了日時
            data.endDate = campaignObj.getString("end_date");
            Date endDate = sdf.parse(data.endDate);
            data.endTime = endDate.getTime();

            // app_version falls back to 0 and package_name to null when the key is absent.
            data.minVersionCode = campaignObj.optInt("app_version", 0);
            data.packageName = campaignObj.optString("package_name", null);

            // ポップアップ
            JSONObject dialogObj = campaignObj.optJSONObject("dialog");
            // A "dialog" object sets hasDialog, and all of its text keys are then required. The
            // nested dialog object is written into directly, so it has to exist already on a new
            // PowerConnectData.
            if (null != dialogObj) {
                data.hasDialog = true;
                data.dialog.showTiming = dialogObj.getString("show_timing");
                data.dialog.title = dialogObj.getString("title");
                data.dialog.message = dialogObj.getString("message");
                data.dialog.positiveText = dialogObj.getString("positive_button");
                data.dialog.negativeText = dialogObj.getString("negative_button");
                data.dialog.neutralText = dialogObj.getString("neutral_button");
                // Only an exact xhdpi density gets xh_image_url; every other density, lower ones
                // included, gets xxh_image_url, and optString gives an empty string when the
                // chosen key is absent.
                if (DisplayUtils.isXHDpi(getApplicationContext())) {
                    data.dialog.imageUrl = dialogObj.optString("xh_image_url");
                } else {
                    data.dialog.imageUrl = dialogObj.optString("xxh_image_url");
                }
                // If icon_url is an explicit JSON null, iconUrl keeps the value it already has instead
                // of being set from the string.
                if (!dialogObj.isNull("icon_url")) {
                    data.dialog.iconUrl = dialogObj.optString("icon_url");
                }
                // Here link_url is required, while the notification's link_url below may be
                // absent.
                data.dialog.linkUrl = dialogObj.getString("link_url");
            }

            // ステータスバー Notification
            JSONObject notiObj = campaignObj.optJSONObject("notification");
            // A "notification" object sets hasNotification. Its title, message and ticker are required, and
            // the other keys are optional.
            if (null != notiObj) {
                data.hasNotification = true;
                data.notification.title = notiObj.getString("title");
                data.notification.message = notiObj.getString("message");
                data.notification.ticker = notiObj.getString("ticker");
                // A missing link_url leaves url null, whereas a missing icon_url or summary_text
                // gives an empty string.
                data.notification.url = notiObj.optString("link_url", null);
                data.notification.iconUrl = notiObj.optString("icon_url");
                data.notification.summary = notiObj.optString("summary_text");
            }
            list.add(data);
        } // end for
        return list;
    }

}
