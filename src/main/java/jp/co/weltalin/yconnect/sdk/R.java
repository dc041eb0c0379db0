package jp.co.weltalin.yconnect.sdk;

public final class R {
    public static final class layout {
        public static final int appsso_invisible = 2130968647;
        public static final int appsso_webview_app_deeplink_login = 2130968648;
        public static final int appsso_webview_app_login = 2130968649;
        public static final int appsso_webview_app_logout = 2130968650;
        public static final int appsso_webview_authorization = 2130968651;
        public static final int appsso_webview_refresh_token = 2130968652;
        public static final int appsso_webview_show_login_view = 2130968653;
        public static final int appsso_webview_show_promotion_view = 2130968654;
        public static final int appsso_webview_slogin = 2130968655;
        public static final int appsso_webview_yconnect_login_view = 2130968656;
    }

    public static final class raw {
        public static final int appsso_login_promotion = 2131165184;
        public static final int appsso_login_switch = 2131165185;
        public static final int appsso_login_view = 2131165186;
        public static final int appsso_style = 2131165187;
    }

    public static final class id {
        public static final int webview_app_logout = 2131624360;
        public static final int webview_authorization = 2131624361;
        public static final int webview_refresh_token = 2131624362;
        public static final int webview_show_login_view = 2131624363;
        public static final int webview_show_promotion_view = 2131624364;
        public static final int webview_slogin = 2131624365;
        public static final int webview_yconnect_login_view = 2131624366;
    }
}
