/*
 * Runs as an IntentService that periodically fetches a JSON campaign model and may post one
 * app-recommendation notification. onHandleIntent first passes a one-time, cached device and
 * locale gate, then peron throttles, loads the saved history, and gets JSON from the network, a
 * cache file or a debug asset. It then chooses an AppInfo with getPeronPackage and
 * checkPeronHistory, caches its icon, and hands it to a sender chosen by intent extras. History is
 * saved in a finally block once the model has been read. The static fields persist across service
 * instances in the same process, so the throttle and the gate survive service restarts.
 */
package jp.co.weltalin.android.common.apn;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;

import jp.co.weltalin.android.common.apn.YAINModel.AppInfo;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class YAINService extends IntentService {
    /**
     * Time of the last started check, shared across instances; set before any network work, so
     * failed runs still count toward the throttle.
     */
    private static Date lastCheckDate = null;
    /**
     * Together with supported, caches the outcome of checkInitial: once checked is true, the gate
     * is never evaluated again in this process.
     */
    private static boolean checked = false;
    private static boolean supported = false;
    
    private YAINLoggerIF logger;
    
    public static Intent getPeronIntent(Context context, int iconResId) {
    	return getPeronIntent(context, iconResId, null);
    }

    /**
     * Also passes bCookie, possibly null, to YRdSender.setBCookie as a static side effect, not as
     * an intent extra.
     */
    public static Intent getPeronIntent(Context context, int iconResId, String bCookie) {
        Intent intent = new Intent();
        intent.putExtra("NOTIFICATION_ICON", iconResId);
        intent.setAction("ACTION_REFRESH_PERON");
        intent.setClass(context.getApplicationContext(), YAINService.class);
        
        YRdSender.setBCookie(bCookie);

        return intent;
    }

    /**
     * コンストラクタ
     */
    public YAINService() {
        this("AppNotifierService");
    }

    /** 
     * コンストラクタ
     * @param name サービス名
     */
    public YAINService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Unsupported devices or locales ignore every action. Exceptions from either action are
        // swallowed so the worker thread never crashes.
        if ( !checkInitial() ) {
            return;
        }
        try {
            String action = intent.getAction();
            if ( action != null ) {
                if ( action.equals("ACTION_REFRESH_PERON") ) {
                    peron(intent);
                } else if ( action.equals("ACTION_DELETE_PERON_CACHE")){
                    String clearType = intent.getStringExtra("CLEAR_TYPE_TEXT");
                    YAINHistoryMapper.clear(getApplicationContext(), clearType);
                }
            }
        } catch ( Exception e ) {
        }
    }
    
    private boolean checkInitial() {
        if ( checked == true ) {
            return supported;
        }
        // Set before the checks, so an early false return stays false for the life of the process
        // because supported remains false.
        checked = true;
        // API 8 以下はサポートしない
        if ( Build.VERSION.SDK_INT <= 8 ) {
            return false;
        }
        // Devices reporting this manufacturer string are excluded.
        if ( "Amazon".equals(android.os.Build.MANUFACTURER) ) {
            return false;
        }

        Locale currentLocale = Locale.getDefault();
        String resConfLang = getResources().getConfiguration().locale.getLanguage();
        String jaLang = Locale.JAPAN.getLanguage();
        String jaJaLang = Locale.JAPANESE.getLanguage();

        if ( jaLang.equals(currentLocale) || jaJaLang.equals(resConfLang) ) {
            supported = true;
            return true;
        } else {
            return false;
        }
    }
    
    private void peron(Intent intent) {
        // Stored in a field because send reads it later in the same run.
        logger = (YAINLoggerIF) intent.getParcelableExtra("EXTRA_KEY_LOGGER");
        
        Date serverDateResult = null;
        boolean saveHistory = false;
        YAINHistory peronHistory = null;
        try {
            // 前回のチェックから時間が経っているかの確認
            long debugLastCheckMsec = getLongDebugValue( intent,
                    "EXTRA_DEBUG_KEY_LAST_CHECK_MSEC",
                    -1L );
            boolean noCheck = getBooleanDebugValue( intent,
                    "EXTRA_DEBUG_KEY_WITHOUT_CHECK",
                    false );
            // The default throttle is 300000 ms, five minutes. Debuggable builds can override the
            // window or skip the throttle.
            if (!noCheck && !YAINUtils.isOvertime( lastCheckDate,
                    (debugLastCheckMsec == -1L) ? 300000L : debugLastCheckMsec ) ) {
                return;
            }
            
            Date datetime = new Date();
            lastCheckDate = datetime;
            
            // The small icon is mandatory: without it, the run stops before any history or network
            // work.
            int notificationSmallIconId = intent.getIntExtra("NOTIFICATION_ICON", -1);
            if ( notificationSmallIconId == -1 ) {
                YAINUtils.error("App Iconは必須です");
                return;
            }
            // 待ち時間の確認
            sleepForTest(intent);
            YAINModel model;
            // The first run records now as the initial launch date, which later drives the delay
            // in getPeronPackage.
            peronHistory = YAINHistoryMapper.load(getApplicationContext());
            Date initialLaunchDate = peronHistory.getInitialLaunchDate();
            if ( initialLaunchDate == null ) {
                saveHistory = true;
                initialLaunchDate = datetime;
                peronHistory.setInitialLaunchDate(datetime);
            }
            // serverDateResult starts as a copy of the local time. getJson may overwrite it in
            // place with the server's Date header, and it stays null when checks are skipped.
            if ( !noCheck ) {
                serverDateResult = (Date)datetime.clone();
            }
            // A null result means no JSON source was usable; history is not saved in that case
            // unless this is the first run.
            String json = getJson( intent, peronHistory, serverDateResult );
            if ( json == null ) {
                return;
            }
            model = YAINModelMapper.parse( json );

            if ( isModelEmpty( model ) ) {
                YAINUtils.error("モデルが空です。(jsonの解析に失敗した可能性があります)");
                return;
            }
            
            // Flags and intervals from the model are copied into the history before the enabled
            // check, so even a disabled model's settings are persisted.
            boolean nextEnabled = Boolean.valueOf( model.getEnabled() );
            peronHistory.setEnabled( nextEnabled );
            peronHistory.setIntervalRefreshMin( model.getIntervalRefreshMinAsInt() );
            peronHistory.setIntervalPeronMin( model.getIntervalPeronMinAsInt() );
            
            if ( datetime == serverDateResult ) {
                saveHistory = true;
            }
            if ( !nextEnabled ) {
                saveHistory = true;
                return;
            }
            // ここから先は例外が起きても履歴を保存する
            saveHistory = true;
            
            // With noCheck, a null server date is passed, which bypasses the install-delay check
            // in getPeronPackage.
            final AppInfo appInfo = getPeronPackage( model, peronHistory,
                    (noCheck) ? null : serverDateResult,
                    initialLaunchDate );
            if ( appInfo != null ) {
                fetchDataToCache(appInfo);
                boolean sended = send(intent,
                        notificationSmallIconId, appInfo, peronHistory, serverDateResult);
                if ( sended ) {
                    // The send history is updated only after a sender reported success.
                    peronHistory.updateSendHistory(model, appInfo, serverDateResult);
                }
            }
        } finally {
            if ( saveHistory ) {
                YAINHistoryMapper.save(getApplicationContext(), peronHistory);
            }
        }
    }
        
    /**
     * Returns the always entry when it is new or was last shown more than three days ago.
     * Otherwise it returns the normal entry when checkPeronHistory allows, or null. Nothing is
     * chosen before the install delay has passed.
     */
    public AppInfo getPeronPackage( YAINModel model,
            YAINHistory peronHistory,
            Date serverDate,
            Date installDate ) {
        int delayMin = model.getDelayFromFirstbootMinAsInt();
        // A delay of 0 becomes -10, placing the threshold ten minutes before install so any later
        // time qualifies.
        if ( delayMin == 0 ) {
            delayMin = -10;
        }
        // Example: install at T with a 60-minute delay gives T + 3600000 ms - 1 ms, so serverDate
        // must be at least T + 60 minutes.
        Date afterIntalledDate = new Date(installDate.getTime() + (delayMin * 60L * 1000L) -1L);
        if ( serverDate == null || serverDate.after(afterIntalledDate) ) {
            AppInfo ai = model.getAppInfoAlways();
            if ( ai != null ) {
                // A null stored date means no always entry has been shown yet, so the current one
                // is returned immediately.
                String alwaysPublishedDate = peronHistory.getAlwaysPublishDate();
                String curPublishedDate = ai.getAlwaysPublishedDate();
                if ( alwaysPublishedDate == null ) {
                    /* 初回起動時 */
                    return ai;
                } else if ( !curPublishedDate.equals(alwaysPublishedDate) ) {
                    
                    Date lastAlwaysDate = peronHistory.getAlwaysLastPeronDate();
                    /* alwaysで最後に出した日から3日経過しているか */
                    Date expired = new Date(lastAlwaysDate.getTime()
                            + DateUtils.DAY_IN_MILLIS * 3 - 1 );
                    // A changed always entry is shown only after three days since the last always
                    // notification. A null serverDate can't satisfy this and falls through to the
                    // normal entry.
                    if ( serverDate != null && serverDate.after(expired) ) {
                        return ai;
                    }
                }
            }

            // In both branches the normal candidate is fetched and must pass checkPeronHistory.
            if ( !model.isNormalEmpty() ) {
                String father = peronHistory.getPublishDate();
                String son = model.getPublishedDate();
                if ( father != null && son.equals(father) ) {
                    ai = model.getPeronPackage(getApplicationContext());
                    if ( checkPeronHistory(ai, peronHistory, serverDate) ) {
                        return ai;
                    }
                } else { /* 初回for NORMAL */
                    ai = model.getPeronPackage(getApplicationContext());
                    if ( checkPeronHistory(ai, peronHistory, serverDate) ) {
                        return ai;
                    }
                }
            }
        }
        return null;
    }

    private boolean checkPeronHistory( AppInfo ai,
            YAINHistory peronHistory,
            Date serverDate ) {
        // The interval is minutes converted to seconds here and to milliseconds below. Example:
        // 1440 minutes gives 86400 s, then 86400000 ms.
        long refinterval = 60L * peronHistory.getIntervalPeronMin();
        
        boolean always = true;
        boolean normal = true;

        if ( peronHistory != null ) {
            // Both the last always and the last normal notification must be past the interval; the
            // normal check runs only when the always check passed.
            always = YAINUtils.isOvertime(serverDate,
                    peronHistory.getAlwaysLastPeronDate(), refinterval * 1000L );
            if ( always ) {
                normal = YAINUtils.isOvertime(serverDate,
                        peronHistory.getNormalLastPeronDate(), refinterval * 1000L );
            }
        }
        return always && normal;
    }
    
    private String getJson( Intent intent,
            YAINHistory peronHistory,
            Date serverDateResult) {
        // Stays null unless a trusted time source is found, in which case it overwrites
        // serverDateResult at the end.
        Date serverDateTest = null;
        Date datetime = new Date();
        String json = null;
        String fileName = getStringDebugValue(intent,
                "EXTRA_KEY_USE_ASSETS_JSON_FILENAME", null);
        // The debug asset path uses a fake server time five minutes ahead and never touches the
        // network.
        if ( fileName != null ) {
            // assetsから取得(デバッグオプション)
            json = YAINIo.readFromAsset(getApplicationContext(), fileName);
            serverDateTest = new Date( datetime.getTime() + DateUtils.MINUTE_IN_MILLIS * 5 );
        } else if ( YSimpleHttpClient.isNetworkAvailable(YAINService.this) ) {
            boolean networkUsableCheck = false;
            boolean lockPeriod = getBooleanDebugValue(intent,
                    "EXTRA_KEY_LOCK_PERIOD_MSEC", false);
            if ( !lockPeriod ) {
                // 普通の動作
                if ( peronHistory == null || peronHistory.canRefresh() ) {
                    // Without network, json stays null. When refreshing isn't due yet, an enabled
                    // history reads the last cached model file instead, and a missing file also
                    // leaves json null.
                    networkUsableCheck = true;
                } else if ( peronHistory.isEnabled() ) {
                    // 更新できない場合はキャッシュから読み込む
                    try {
                        FileInputStream in = openFileInput("peron__app__model.json");
                        json = YAINIo.readFromStream(in);
                    } catch (FileNotFoundException e) {
                    }
                }
            } else {
                // 検証用の動作
                networkUsableCheck = true;
            }
            
            if ( networkUsableCheck ) {
                // defaultのURL生成
                String specificUrl = getFeedUrl();
                // デバッグ用URL指定をコマンドから
                String sUrl = getStringDebugValue( intent, "EXTRA_KEY_URL_APP_NOTIFIER", specificUrl);
                YHttpGet httpGet = new YHttpGet();
                HttpResponse response = httpGet.get( sUrl );
                if ( response != null ) {
                    boolean usable = false;

                    // A response is used only when it carries a parseable Date header. Its time
                    // must also be within the allowed drift of local time, an hour by default,
                    // unless checks are off and serverDateResult is null.
                    Header headerDate = response.getFirstHeader("Date");
                    if ( headerDate != null ) {
                        String dateValue = headerDate.getValue();
                        // サーバーとの時間が1時間以上ズレていないかチェック
                        serverDateTest = YAINUtils.parseDate( dateValue );
                        if ( serverDateTest == null ) {
                            YAINUtils.error("サーバーのDateフィールドの解析に失敗しました。");
                        } else {
                            long diffValue = getLongDebugValue(intent,
                                    "EXTRA_KEY_CHECK_SERVER_TIME_DIFF_MSEC",
                                    3600000L );
                            boolean inRange = YAINUtils.checkDatesInRange(serverDateTest, diffValue );
                            if ( serverDateResult != null && !inRange ) {
                                // サーバーとの時間がズレている
                                YAINUtils.error("サーバーとの時間が1時間以上ずれています");
                            } else {
                                usable = true;
                            }
                        }
                    }
                    if ( usable ) {
                        HttpEntity entity = response.getEntity();
                        json = YAINIo.readFromHttpEntity(entity);
                        // キャッシュに保存
                        try {
                            // Overwrites the cache file that the not-yet-due path above reads back
                            // later.
                            FileOutputStream out = openFileOutput("peron__app__model.json", MODE_PRIVATE);
                            YAINIo.writeToCache(out, json);
                        } catch (FileNotFoundException e1) {
                            YAINUtils.error("jsonの保存に失敗しました。");
                        }
                    }
                }
            }
        }
        // Writes the server time into the caller's Date object, so peron sees the corrected time.
        // It also records the refresh time in the history.
        if ( serverDateResult != null && serverDateTest != null) {
            // サーバーの時間を設定
            serverDateResult.setTime(serverDateTest.getTime());
            peronHistory.updateLastRefreshDate(serverDateResult);
        }
        return json;
    }

    /**
     * True only when the sender reported success and the AppInfo has a non-empty package, in which
     * case an impression is logged if a logger was supplied.
     */
    private boolean send(Intent intent,
            int notificationSmallIconId, AppInfo appInfo, YAINHistory peronHistory, Date serverDate) {
        boolean result = false;

        YAINNotificationSenderIf sender = getSender(intent);
        String pkg = appInfo.getPackage();
        
        // The id may come from intent extras or the package hash; see
        // YAINNotificationManager.getNotificationId.
        int id = YAINNotificationManager.getNotificationId(intent, pkg);
        
        ComponentName clz = intent.getExtras().getParcelable("EXTRA_LAUNCH_ACTIVITY_NAME");

        boolean senderResult = sender != null && sender.send(id,
                getApplicationContext(), notificationSmallIconId, appInfo, intent, clz);
        if ( senderResult
                && pkg != null && pkg.length() > 0 ) {
            result = true;

            Date logDate = (serverDate != null) ? serverDate : new Date();
            // ＜個別notification登録処理 begin>
            if ( logger != null ) {
                String rd = appInfo.getImpNotificationRd(this.getApplicationContext());
                logger.log(this.getApplicationContext(), 1, rd);
            }
            // <個別notification登録処理 end>
        }
        
        return result;
    }

    /**
     * Uses a custom sender only when both key and class name extras are present. An already
     * registered key is reused without checking the class name. Failed registration falls back to
     * the default sender.
     */
    private YAINNotificationSenderIf getSender(Intent intent) {

        YAINNotificationSenderIf sender = null;
        String key = getStringValue(intent,
                "EXTRA_KEY_NOTIFICATION_SENDER_KEY",
                null);
        String clzName = getStringValue(intent,
                "EXTRA_KEY_NOTIFICATION_SENDER_CLASSNAME",
                null);
        if ( key != null && clzName != null ) {
            // keyが既に登録済みの場合には登録処理をせず、既存のものを返す
            boolean resist = true;
            if ( !YAINNotificationManager.isRegisterd(key) ) {
                resist = YAINNotificationManager.register(key, clzName);
            }
            if ( resist) {
                sender = YAINNotificationManager.getSender(key);
            }
        }
        if ( sender == null ) {
            sender = YAINNotificationManager.getDefaultSender();
        }
        return sender;
    }
    
    /**
     * The feed address is derived from this app's package name.
     */
    private String getFeedUrl() {
        return "http://static.example/dl/apn/android/" + getPackageName() + ".json";
    }
    
    private boolean isModelEmpty(YAINModel model) {
        return (model == null) ? true : model.isEmpty();
    }
    
    /**
     * Chooses the image size from the standard Android density buckets. Unlisted densities skip
     * straight to the fallback chain.
     */
    private void fetchDataToCache(AppInfo appInfo) {
        Context context = getApplicationContext();
        int dpi = YAINUtils.getDisplayDpi(context);
        String path = null;
        switch ( dpi ) {
        case 120:
        case 160:
            path = YAINIo.fetchDataToCache(context, appInfo.getImageurl48());
            break;
        case 213:
        case 240:
            path = YAINIo.fetchDataToCache(context, appInfo.getImageurl72());
            break;
        case 320:
            path = YAINIo.fetchDataToCache(context, appInfo.getImageurl96());
            break;
        case 480:
            path = YAINIo.fetchDataToCache(context, appInfo.getImageurl144());
            break;
        case 640:
            path = YAINIo.fetchDataToCache(context, appInfo.getImageurl192());
            break;
        default:
            break;
        }
        
        // 取得できなかった場合は大きいサイズから順に試す
        if ( path == null
                && YAINIo.fetchDataToCache(context, appInfo.getImageurl192()) == null
                && YAINIo.fetchDataToCache(context, appInfo.getImageurl144()) == null
                && YAINIo.fetchDataToCache(context, appInfo.getImageurl96()) == null
                && YAINIo.fetchDataToCache(context, appInfo.getImageurl72()) == null ) {
            // Reached only after every larger size failed; the chain stops at the first size that
            // returns a cached path.
            YAINIo.fetchDataToCache(context, appInfo.getImageurl48());
        }
    }
    
    /**
     * テスト用に指定時間スリープする
     * @param intent インテント
     */
    private void sleepForTest(Intent intent) {
        // Only takes effect in debuggable builds, and blocks this IntentService worker thread for
        // the given milliseconds.
        long ms = getLongDebugValue(
                intent,
                "EXTRA_DEBUG_KEY_LOCK_TEST_SLEEP_MSEC", 0L);
        if ( ms > 0 ) {
            try {
                Thread.sleep(ms);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Unlike the Debug getters below, this one reads the extra in every build.
     */
    private String getStringValue( Intent intent, String name, String defaultValue ) {
        String value = intent.getStringExtra(name);
        return (value != null) ? value : defaultValue;
    }

    /**
     * In non-debuggable builds the extra is ignored and the default is always returned.
     */
    private String getStringDebugValue( Intent intent, String name, String defaultValue ) {
        if (YAINUtils.isDebuggable(this.getApplicationContext()) ) {
            String value = intent.getStringExtra(name);
            if ( value != null ) {
                return value;
            }
        }
        return defaultValue;
    }
    
    private boolean getBooleanDebugValue( Intent intent, String name, boolean defaultValue ) {
        return (YAINUtils.isDebuggable(this.getApplicationContext()))
                ? intent.getBooleanExtra(name, defaultValue) : defaultValue;
    }

    /**
     * Same gating as the other Debug getters, so release builds always use the built-in defaults
     * such as the five-minute throttle.
     */
    private long getLongDebugValue( Intent intent, String name, long defaultValue ) {
        return (YAINUtils.isDebuggable(this.getApplicationContext()))
                ? intent.getLongExtra(name, defaultValue) : defaultValue;
    }
}
