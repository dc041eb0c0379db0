package com.cf.common.android;

public final class R {
    public static final class string {

        public static final int reco_app_dialog_btn1_label = 2131230973;
        public static final int reco_app_dialog_btn2_label = 2131230974;
        public static final int reco_app_dialog_btn3_label = 2131230975;

        public static final int inquiry_template_message = 2131230889;
        
        public static final int mail_enter_here = 2131230891;
        public static final int mail_to_extra_info = 2131230892;
    }
}
