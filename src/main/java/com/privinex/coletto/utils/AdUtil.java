/*
 * Decides whether to show a promotional placeholder row among the calendar's schedules, builds
 * that row for a given app package, chooses which package that is not installed to promote, and
 * fills the grid-settings banner. Show decisions and tap times are stored in PrefUtil, so the
 * every-third-try cycle and the last-tap records carry across calls. Each impression or tap is
 * logged through LogFirUtil, and some are also logged through SmartSensorClient, before any screen
 * opens. Click listeners start activities from the stored application context, which is why every
 * Intent they launch carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.lib.SmartSensorClient;
import com.privinex.coletto.lib.SmartSensorEventManager;
import com.privinex.coletto.settings.NoticeSettingActivity;
import com.privinex.coletto.webview.HomeeBrowserViewActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * 広告表示に関する機能をまとめる.
 */
public class AdUtil {
    // displayPosやdisplayPriorityの値が入る可能性がなさそうな値
    private final int noBannerType = -1;
    /**
     * Application context rather than the caller's. It is used for inflating views, accessing
     * preferences and every startActivity call in the listeners below.
     */
    private Context appContext;
    private LayoutInflater inflater;
    private Resources resources;
    private PrefUtil prefs;
    private Settings settings;
    private LogFirUtil logFir;

    private final int zeroOffset = 0;
    private final int zeroCount = 0;

    // ダミースケジュールを表示する日付のサイクル
    private final int dummyCycleLength = 3;
    private final int bannerCycleLength = 3;
    // インストールの開始日からこの日数以上経過しているか
    private final int dateDiffThreshold = 3;

    public AdUtil(Context context) {
        appContext = context.getApplicationContext();
        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Resources come from the caller's context, not from appContext, so dimension lookups use
        // the caller's resources.
        resources = context.getResources();
        prefs = new PrefUtil(appContext);
        settings = Settings.getInstance(context);
        logFir = new LogFirUtil(context);
    }

    /**
     * 選択日に対してダミー広告スケジュールを表示させることができるか否か
     * @param selectedDate 選択日
     * @param adAppPackage 広告対象アプリのパッケージ名
     */
    public boolean doShowDummySchedule(Calendar selectedDate, String adAppPackage) {
        // An empty package name stops here. getDummyScheduleAdAppName returns an empty name when
        // it has no candidate.
        if (StrUtils.isEmpty(adAppPackage))
            return false;

        // 広告自体全体としてOFFだったら表示しない
        boolean activatable = prefs.load("ad_dummy_schedule_show_flag", true);
        if (!activatable)
            return false;

        // 対象アプリがインストールされていたら表示しない
        if (AppUtil.isApplicationInstalled(appContext, adAppPackage))
            return false;

        // JB(4.1) 未満では表示しない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return false;

        // 日本で使われてる場合のみ表示
        if (!AppUtil.isLocalJPN())
            return false;

        boolean isToday = DateUtil.isSameDate(selectedDate, Calendar.getInstance());
        // Today always shows the row. The count is saved as 1 rather than 0, which restarts the
        // cycle so the next non-today date does not show the row straight away.
        if (isToday) {
            // 当日は常に表示
            prefs.save("ad_dummy_schedule_show_try_count", 1);
            return true;

        } else {
            // On other days the row shows on every third call. The stored count is reduced modulo
            // dummyCycleLength (3) and saved plus one. After a today call saves 1, the next calls
            // see 1, 2 and then 0, and only the third returns true and saves 1 again. With no
            // saved value, the first call sees 0 and shows the row.
            int count = prefs.load("ad_dummy_schedule_show_try_count", zeroCount) % dummyCycleLength;
            int incrementCount = count + 1;
            prefs.save("ad_dummy_schedule_show_try_count", incrementCount);
            return count == zeroCount;
        }
    }

    /**
     * ダミースケジュールのビュー取得.
     *
     * @param packageName 対象アプリ名
     */
    public View getDummyScheduleView(final String packageName) {
        // Returns null for an empty name, so callers must check the result before adding the view.
        if (StrUtils.isEmpty(packageName)) {
            return null;
        }

        // These defaults apply when the package matches none of the branches below, so an unknown
        // package still gets an icon and text.
        int iconId = R.drawable.icon_stamp_01;
        int stringId = R.string.ad_dummy_schedule_petatto;
        // トラッキング用
        final String paramAppName = getParamAppName(packageName);
        // getParamAppName returns an empty string for unknown packages, and in that case the event
        // is logged without the app parameter.
        if (paramAppName != null && paramAppName.length() > 0) {
            logFir.accessFir("contents_board_show_dummy_schedule", paramAppName);
        } else {
            logFir.accessFir("contents_board_show_dummy_schedule");
        }

        // The view is inflated without a parent, so the root's XML layout parameters are dropped.
        // getDummyScheduleParams supplies the width and height when the caller adds the view.
        View view = inflater.inflate(R.layout.ad_dummy_schedule, null);
        ImageView adIconView = (ImageView) view.findViewById(R.id.ad_icon);
        TextView adTextView = (TextView) view.findViewById(R.id.ad_text);
        TextView adBtnView = (TextView) view.findViewById(R.id.ad_btn);

        if ("com.privinex.calendar".equals(packageName)) {
            // ペタカル
            adTextView.setTextColor(appContext.getResources().getColor(R.color.ad_petatto));
            stringId = R.string.ad_dummy_schedule_petatto;
            iconId = R.drawable.icon_stamp_01;
        } else if ("com.privinex.launcher2".equals(packageName)) {
            // ホーミー
            iconId = R.drawable.icon_coletto_homee;
            stringId = R.string.ad_dummy_schedule_homee;
            adTextView.setTextColor(appContext.getResources().getColor(R.color.ad_homee));
        } else if ("com.privinex.chatee".equals(packageName)) {
            // チャティー
            iconId = R.drawable.icon_coletto_chatee;
            stringId = R.string.ad_dummy_schedule_chatee;
            adTextView.setTextColor(appContext.getResources().getColor(R.color.ad_chatee));
        } else if ("com.privinex.petapic".equals(packageName)) {
            // ペタピック
            adTextView.setTextColor(appContext.getResources().getColor(R.color.ad_petapic));
            // SRC_IN keeps the shape and alpha of the button background but replaces its colour
            // with the app colour.
            PorterDuffColorFilter btnFilter = new PorterDuffColorFilter(appContext.getResources().getColor(R.color.ad_petapic), PorterDuff.Mode.SRC_IN);
            adBtnView.getBackground().setColorFilter(btnFilter);
            stringId = R.string.ad_dummy_schedule_petapic;
            iconId = R.drawable.icon_coletto_petapic;
        } else if ("com.privinex.decopic".equals(packageName)) {
            // デコピック
            adTextView.setTextColor(appContext.getResources().getColor(R.color.ad_decopic));
            PorterDuffColorFilter btnFilter = new PorterDuffColorFilter(appContext.getResources().getColor(R.color.ad_decopic), PorterDuff.Mode.SRC_IN);
            adBtnView.getBackground().setColorFilter(btnFilter);
            stringId = R.string.ad_dummy_schedule_decopic;
            iconId = R.drawable.icon_coletto_decopic;
        } else if ("jp.co.weltalin.android.ycalendar".equals(packageName)) {
            // Yahoo!カレンダー
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.DUMMY_SCHEDULE_SHOW);
            // This branch loads the icon from a remote image instead of a drawable, which is why
            // the setImageResource call below skips this package.
            NetworkImageUtil imageUtil = new NetworkImageUtil(adIconView);
            imageUtil.execute("https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_100_100.png");
            stringId = R.string.ad_dummy_schedule_ycalendar;
            adTextView.setTextColor(appContext.getResources().getColor(R.color.ad_ycalendar));
            PorterDuffColorFilter btnFilter = new PorterDuffColorFilter(appContext.getResources().getColor(R.color.ad_ycalendar), PorterDuff.Mode.SRC_IN);
            adBtnView.getBackground().setColorFilter(btnFilter);
        }

        // ycalendar以外のアイコンを設定
        if (!"jp.co.weltalin.android.ycalendar".equals(packageName)) {
            adIconView.setImageResource(iconId);
        }
        adTextView.setText(stringId);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //最後に押した日付を記録
                prefs.save("ad_dummy_schedule_last_tap_unix", Calendar.getInstance().getTimeInMillis()/1000L);
                // Besides the shared key, the tap time in seconds is also stored under a key
                // suffixed with the package name. This is the key form that
                // getDummyScheduleAdAppName reads in its log output.
                prefs.save("ad_dummy_schedule_last_tap_unix_app_" + packageName, Calendar.getInstance().getTimeInMillis()/1000L);
                // トラッキング用
                if (paramAppName != null && paramAppName.length() > 0) {
                    logFir.accessFir("contents_board_tap_dummy_schedule", paramAppName);
                } else {
                    logFir.accessFir("contents_board_tap_dummy_schedule");
                }
                if ("com.privinex.launcher2".equals(packageName)) {
                    // homeeのウェブ画面
                    Intent i = new Intent(appContext, HomeeBrowserViewActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra(HomeeBrowserViewActivity.srcExtraKey, 6);
                    appContext.startActivity(i);
                } else if("jp.co.weltalin.android.ycalendar".equals(packageName)) {
                    // Yahoo!カレンダーのLP
                    SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.DUMMY_SCHEDULE_GO);
                    // clickInduction is recorded before the landing page opens, the same as in the
                    // settings banner's tap handler.
                    InductionUtil.clickInduction(appContext);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse("https://app-adforce.jp/ad/p/r?_site=36048&_article=225095&_link=5367949&_image=4938787"));
                    appContext.startActivity(i);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Any other package opens its store page through the URI built by
                    // Defines.getMarketUriStr, tagged with a source label for this placement.
                    i.setData(Uri.parse(Defines.getMarketUriStr(packageName, "coletto_dummy_schedule")));
                    appContext.startActivity(i);
                }
            }
        });

        return view;
    }

    /**
     * ダミースケジュールのレイアウトパラメータ取得
     */
    public ViewGroup.LayoutParams getDummyScheduleParams() {
        // The height is the month contents-board row height in pixels, so the placeholder matches
        // a real schedule row while filling the parent's width.
        int height = resources.getDimensionPixelSize(R.dimen.calendar_month_contents_board_row_height);
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
    }

    /**
     * 未インストールの広告アプリのパッケージ名をランダムに取得. 候補がなければ空文字
     */
    public String getDummyScheduleAdAppName(Context context) {
        Log.d("AdUtil", "PrefUtil.AD_DUMMY_SCHEDULE_LAST_TAP_UNIX_APP_PREFIX + Defines.PACKAGE_PETACAL=" + prefs.loadLong("ad_dummy_schedule_last_tap_unix_app_com.privinex.calendar", zeroOffset));
        Log.d("AdUtil", "AppUtil.isApplicationInstalled Defines.PACKAGE_PETACAL=" + AppUtil.isApplicationInstalled(context, "com.privinex.calendar"));

        // Only one package can enter the list, and only when it has no launcher activity on the
        // device and the locale is Japanese. With a single entry, the random pick always returns
        // that package.
        List<String> list = new ArrayList<String>();
        // 候補を出す
        if (!AppUtil.isApplicationInstalled(context, "jp.co.weltalin.android.ycalendar") && AppUtil.isLocalJPN()) {
            list.add("jp.co.weltalin.android.ycalendar");
        }

        if (list.isEmpty()) {
            // 残り広告がないときはなかったことにする
            return "";
        }

        // 未インストールの広告アプリ一覧からランダムに返す
        int size = list.size();
        // nextInt(size) yields a value from 0 to size-1. size is at least 1 here because the empty
        // case has already returned.
        return list.get(new Random().nextInt(size));
    }

    /**
     * グリッド設定の広告バナーの種類を取得
     *
     * @return 誘導バナーなら2, なければ-1
     */
    private int getGridSettingsBannerType() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            long initialActivateDateUnix = settings.load("initial_activate_date_unix", 0L) * 1000L;
            long today = Calendar.getInstance().getTimeInMillis();
            long diff = DateUtil.getDateDiff(today, initialActivateDateUnix);
            if (diff >= dateDiffThreshold) {
                // インストールの開始日からこの日数以上経過している
            }
        }

        // Yahoo!カレンダー
        if (InductionUtil.inductionNecessaryFromGridBanner(appContext)) {
            // Returns 2 when InductionUtil reports that the induction banner is due. Otherwise
            // returns noBannerType (-1), which setGridSettingsBanner treats as hidden.
            return 2;
        }

        return noBannerType;
    }

    // コンフィグ画面の広告バナーをセットする
    public void setGridSettingsBanner(ImageView bannerView) {
        // A null banner view is ignored, so screens without the banner can still call this method.
        if (bannerView == null) {
            return;
        }

        int bannerType = getGridSettingsBannerType();

        // Any type other than 2, including -1, hides the banner. Only 2 shows it, logs the
        // impression and fills it through setInductionBannerCloseView.
        if (bannerType == noBannerType) {
            bannerView.setVisibility(View.GONE);
        } else if(bannerType == 2) {
            // Yahooカレンダー
            SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.SETTINGS_BANNER_SHOW);
            bannerView.setVisibility(View.VISIBLE);
            setInductionBannerCloseView(bannerView);
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * グリッド設定誘導広告バナーをセットする.
     */
    public void setInductionBannerCloseView(ImageView bannerCloseView) {
        // NetworkImageUtil fetches the banner image from a remote URL into this view. The show
        // event is logged every time this method runs, with no once-only guard.
        NetworkImageUtil imageUtil = new NetworkImageUtil(bannerCloseView);
        imageUtil.execute("https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_setting_720_100.png");
        // トラッキング用
        logFir.accessFir("settings_grid_show_banner_induction");
        bannerCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartSensorClient.logEventForExecuteCount(SmartSensorEventManager.EXECUTE_COLETTO_MIGRATION.SETTINGS_BANNER_CLOSE_GO);
                InductionUtil.clickInduction(appContext);
                // トラッキング用
                logFir.accessFir("settings_grid_tap_banner_induction");
                // A tap opens NoticeSettingActivity in a new task, after the induction click and
                // the tap event are recorded.
                Intent i = new Intent(appContext, NoticeSettingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(i);
            }
        });
    }

    /**
     * トラッキング用のパラメータを取得する。
     * 連携アプリと広告アプリのパッケージ名から設定する。
     */
    public String getParamAppName(String packageName) {
        // Starts empty, so an unknown or null package yields an empty string and never null. The
        // checks are independent ifs, but the compared values are all distinct, so at most one of
        // them matches.
        String paramAppName = "";
        if ("com.privinex.calendar".equals(packageName)) {
            paramAppName = "petacal";
        }
        if ("com.privinex.launcher2".equals(packageName)) {
            paramAppName = "homee";
        }
        if ("com.privinex.chatee".equals(packageName)) {
            paramAppName = "chatee";
        }
        if ("com.privinex.decopic".equals(packageName)) {
            paramAppName = "decopic";
        }
        if ("com.privinex.petapic".equals(packageName)) {
            paramAppName = "petapic";
        }
        if ("jp.co.weltalin.android.ycalendar".equals(packageName)) {
            paramAppName = "ycalendar";
        }
        return paramAppName;
    }
}
