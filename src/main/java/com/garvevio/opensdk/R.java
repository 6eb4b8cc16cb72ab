package com.garvevio.opensdk;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int frontPageCategoryTitle = 0x7f010000;

        private color() {
        }
    }

    public static final class string {
        public static final int fb_app_id = 0x7f040001;
        public static final int message_login_failed = 0x7f040003;
        public static final int missing_gms = 0x7f040004;
        public static final int toast_login_fail = 0x7f040005;
        public static final int upgrade_gms_msg = 0x7f040006;
        public static final int webview_useragent_suffix = 0x7f040007;

        private string() {
        }
    }
}
