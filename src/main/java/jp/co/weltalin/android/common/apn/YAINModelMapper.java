/*
 * Converts configuration JSON text into a YAINModel: root settings, weighted app entries under
 * app_info_items and an optional always entry under app_info_always. Each entry goes through its
 * own parser, which enforces required keys and requires at least one icon URL, returning null for
 * an entry it rejects. All key lookups share the getString helpers, whose three-argument form
 * raises MustHavePropertyException for a required key that is missing. Any failure at root level,
 * including a missing published_date, makes parse log the partly built model and return null.
 */
package jp.co.weltalin.android.common.apn;

import jp.co.weltalin.android.common.apn.YAINModel.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YAINModelMapper {
    
    public YAINModelMapper() {}
    
    /**
     * Returns null rather than throwing, because every Throwable is caught below.
     */
    public static YAINModel parse(final String jsonString) {
        YAINModel result = new YAINModel();
        try {
            
            JSONObject jsonObject = new JSONObject(jsonString);
            
            // Only published_date is required at root; the other settings may be absent and then
            // get defaults from YAINModel's getters.
            String publishedDate = getString(jsonObject, "published_date", true);
            String enabled = getString(jsonObject, "enable");
            String intervalRefreshMin = getString(jsonObject, "interval_refresh_min");
            String intervalPeronMin = getString(jsonObject, "interval_peron_min");
            String delayFromFirstbootMin = getString(jsonObject, "delay_from_firstboot_min");
            result.setPublishedDate(publishedDate);
            result.setEnabled(enabled);
            result.setIntervalRefreshMin(intervalRefreshMin);
            result.setIntervalPeronMin(intervalPeronMin);
            result.setDelayFromFirstbootMin(delayFromFirstbootMin);
            
            // 通常ペロンアプリ設定
            if (jsonObject.has("app_info_items")) {
                JSONArray jsonArray = getJSONArray(jsonObject, "app_info_items");
                if (jsonArray != null) {
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        // An element that is not a JSON object throws ClassCastException here, and
                        // the outer catch turns that into a null result for the whole model.
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        // parseAppInfoItem returns null for an entry that lacks a required key or
                        // has no icon URL at all.
                        result.addAppInfo(parseAppInfoItem(object));
                    }
                }
            }
            
            // Alwaysペロンアプリ設定
            if (jsonObject.has("app_info_always")) {
                JSONObject object = getJSONObject(jsonObject, "app_info_always");
                if (object != null) {
                    // The always entry carries its own published_date and no start_date, end_date
                    // or probability, so it keeps the default weight of 100 and an open date
                    // window in canSend.
                    result.setAppInfoAlways(parseAppAlways(object));
                }
            }
            
        } catch (Throwable e) {
            // result still holds the partly filled model here, so the log shows what was read
            // before the failure.
            YAINUtils.error("JSONの解析に失敗しました。\n" + result);
            result = null;
        }
        
        return result;
    }
    
    /**
     * Required keys are name, package, title, content and probability, plus at least one of the
     * five icon URLs; otherwise the method returns null.
     */
    private static AppInfo parseAppInfoItem(final JSONObject jsonObject) {
        AppInfo result;
        try {
            
            String name = getString(jsonObject, "name", true);
            String appPackage = getString(jsonObject, "package", true);
            String uri = getString(jsonObject, "uri");
            String imageurl48 = getString(jsonObject, "imageurl48");
            String imageurl72 = getString(jsonObject, "imageurl72");
            String imageurl96 = getString(jsonObject, "imageurl96");
            String imageurl144 = getString(jsonObject, "imageurl144");
            String imageurl192 = getString(jsonObject, "imageurl192");
            // A key that is present but holds JSON null counts as missing for this all-icons test.
            if (imageurl48 == null && imageurl72 == null && imageurl96 == null
                    && imageurl144 == null && imageurl192 == null) {
                throw new MustHavePropertyException();
            }
            
            String notificationTitle = getString(jsonObject, "notification_title");
            String notificationTicker = getString(jsonObject, "notification_ticker");
            String notificationContent = getString(jsonObject, "notification_content");
            String title = getString(jsonObject, "title", true);
            String content = getString(jsonObject, "content", true);
            String yesMessage = getString(jsonObject, "yes_message");
            String noMessage = getString(jsonObject, "no_message");
            
            String startDate = getString(jsonObject, "start_date");
            String endDate = getString(jsonObject, "end_date");
            String minOs = getString(jsonObject, "min_os");
            String maxOs = getString(jsonObject, "max_os");
            String probability = getString(jsonObject, "probability", true);
            
            result = new AppInfo();
            result.setName(name);
            result.setPackage(appPackage);
            result.setUri(uri);
            result.setImageurl48(imageurl48);
            result.setImageurl72(imageurl72);
            result.setImageurl96(imageurl96);
            result.setImageurl144(imageurl144);
            result.setImageurl192(imageurl192);
            result.setNotificationTitle(notificationTitle);
            result.setNotificationTicker(notificationTicker);
            result.setNotificationContent(notificationContent);
            result.setTitle(title);
            result.setContent(content);
            result.setYesMessage(yesMessage);
            result.setNoMessage(noMessage);
            result.setStartDate(startDate);
            result.setEndDate(endDate);
            result.setMinOs(minOs);
            result.setMaxOs(maxOs);
            result.setProbability(probability);
            
        } catch (MustHavePropertyException e) {
            result = null;
        } catch (JSONException e) {
            result = null;
        }
        
        return result;
    }
    
    /**
     * Applies the same checks as parseAppInfoItem, but requires the entry's own published_date and
     * reads no start_date, end_date or probability.
     */
    private static AppInfo parseAppAlways(final JSONObject jsonObject) {
        AppInfo result;
        try {
            
            String name = getString(jsonObject, "name", true);
            String appPackage = getString(jsonObject, "package", true);
            String uri = getString(jsonObject, "uri");
            String imageurl48 = getString(jsonObject, "imageurl48");
            String imageurl72 = getString(jsonObject, "imageurl72");
            String imageurl96 = getString(jsonObject, "imageurl96");
            String imageurl144 = getString(jsonObject, "imageurl144");
            String imageurl192 = getString(jsonObject, "imageurl192");
            if (imageurl48 == null && imageurl72 == null && imageurl96 == null
                    && imageurl144 == null && imageurl192 == null) {
                throw new MustHavePropertyException();
            }
            
            String notificationTitle = getString(jsonObject, "notification_title");
            String notificationTicker = getString(jsonObject, "notification_ticker");
            String notificationContent = getString(jsonObject, "notification_content");
            String title = getString(jsonObject, "title", true);
            String content = getString(jsonObject, "content", true);
            String yesMessage = getString(jsonObject, "yes_message");
            String noMessage = getString(jsonObject, "no_message");
            
            String minOs = getString(jsonObject, "min_os");
            String maxOs = getString(jsonObject, "max_os");
            String alwaysPublishedDate = getString(jsonObject, "published_date", true);
            
            result = new AppInfo();
            result.setName(name);
            result.setPackage(appPackage);
            result.setUri(uri);
            result.setImageurl48(imageurl48);
            result.setImageurl72(imageurl72);
            result.setImageurl96(imageurl96);
            result.setImageurl144(imageurl144);
            result.setImageurl192(imageurl192);
            result.setNotificationTitle(notificationTitle);
            result.setNotificationTicker(notificationTicker);
            result.setNotificationContent(notificationContent);
            result.setTitle(title);
            result.setContent(content);
            result.setYesMessage(yesMessage);
            result.setNoMessage(noMessage);
            result.setMinOs(minOs);
            result.setMaxOs(maxOs);
            result.setAlwaysPublishedDate(alwaysPublishedDate);
            
        } catch (MustHavePropertyException e) {
            result = null;
        } catch (JSONException e) {
            result = null;
        }
        
        return result;
    }
    
    /**
     * An absent key and an explicit JSON null both give null.
     */
    private static String getString(final JSONObject jsonObject, final String key) throws JSONException {
        if (jsonObject.isNull(key) || !jsonObject.has(key)) {
            return null;
        } else {
            return jsonObject.getString(key);
        }
    }
    
    /**
     * Required means the key must exist: a key that is present with a JSON null value passes and
     * gives null, so "title": null is accepted with a null title.
     */
    private static String getString(final JSONObject jsonObject, final String key, final boolean mustHave)
            throws MustHavePropertyException, JSONException {
        String result = null;
        
        if (jsonObject.has(key)) {
            result = getString(jsonObject, key);
        } else if (mustHave) {
            throw new MustHavePropertyException();
        }
        
        return result;
    }
    
    /**
     * Uses the same null handling as getString, for nested objects; getJSONArray below does the
     * same for arrays.
     */
    private static JSONObject getJSONObject(final JSONObject jsonObject, final String key) throws JSONException {
        if (jsonObject.isNull(key) || !jsonObject.has(key)) {
            return null;
        } else {
            return jsonObject.getJSONObject(key);
        }
    }
    
    private static JSONArray getJSONArray(final JSONObject jsonObject, final String key) throws JSONException {
        if (jsonObject.isNull(key) || !jsonObject.has(key)) {
            return null;
        } else {
            return jsonObject.getJSONArray(key);
        }
    }
    
    // 必須項目が存在しない場合の例外
    private static class MustHavePropertyException extends Exception {
    }
    
}
