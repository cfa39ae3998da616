package com.umeng;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int umeng_socialize_back_icon = 2131165429;
        public static final int umeng_socialize_btn_bg = 2131165430;
        public static final int umeng_socialize_copy = 2131165431;
        public static final int umeng_socialize_copyurl = 2131165432;
        public static final int umeng_socialize_delete = 2131165433;
        public static final int umeng_socialize_edit_bg = 2131165434;
        public static final int umeng_socialize_menu_default = 2131165436;
        public static final int umeng_socialize_more = 2131165437;
        public static final int umeng_socialize_share_music = 2131165440;
        public static final int umeng_socialize_share_video = 2131165441;
        public static final int umeng_socialize_share_web = 2131165442;

        private drawable() {}
    }

    public static final class id {
        public static final int progress_bar_parent = 2131296556;
        public static final int root = 2131296566;
        public static final int socialize_image_view = 2131296616;
        public static final int socialize_text_view = 2131296617;
        public static final int umeng_back = 2131296685;
        public static final int umeng_del = 2131296686;
        public static final int umeng_image_edge = 2131296687;
        public static final int umeng_share_btn = 2131296688;
        public static final int umeng_share_icon = 2131296689;
        public static final int umeng_socialize_follow = 2131296690;
        public static final int umeng_socialize_follow_check = 2131296691;
        public static final int umeng_socialize_share_bottom_area = 2131296692;
        public static final int umeng_socialize_share_edittext = 2131296693;
        public static final int umeng_socialize_share_titlebar = 2131296694;
        public static final int umeng_socialize_share_word_num = 2131296695;
        public static final int umeng_socialize_titlebar = 2131296696;
        public static final int umeng_title = 2131296697;
        public static final int umeng_web_title = 2131296698;
        public static final int webView = 2131296721;

        private id() {}
    }

    public static final class layout {
        public static final int socialize_share_menu_item = 2131492988;
        public static final int umeng_socialize_oauth_dialog = 2131492999;
        public static final int umeng_socialize_share = 2131493000;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131689512;
        public static final int umeng_socialize_sharetodouban = 2131689556;
        public static final int umeng_socialize_sharetolinkin = 2131689557;
        public static final int umeng_socialize_sharetorenren = 2131689558;
        public static final int umeng_socialize_sharetosina = 2131689559;
        public static final int umeng_socialize_sharetotencent = 2131689560;
        public static final int umeng_socialize_sharetotwitter = 2131689561;

        private string() {}
    }

    public static final class style {
        public static final int Theme_UMDefault = 2131755379;
        public static final int umeng_socialize_popup_dialog = 2131755528;

        private style() {}
    }
}
