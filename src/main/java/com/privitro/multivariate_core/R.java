package com.privitro.multivariate_core;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_baseline_notifications_24 = 2131230886;
        public static int ic_launcher_background = 2131230892;
        public static int ic_launcher_foreground = 2131230893;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623942;
        public static int ic_launcher_round = 2131623943;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820576;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Multivariateandroidsdk = 2131886781;

        private style() {
        }
    }

    public static final class color {
        public static int black = 2131099688;
        public static int purple_200 = 2131100274;
        public static int purple_500 = 2131100275;
        public static int purple_700 = 2131100276;
        public static int teal_200 = 2131100291;
        public static int teal_700 = 2131100292;
        public static int white = 2131100298;

        private color() {
        }
    }

    public static final class id {
        public static int content = 2131361974;
        public static int expanded_content = 2131362058;
        public static int expanded_notification_layout = 2131362060;
        public static int imageView3 = 2131362109;
        public static int notification_layout = 2131362225;
        public static int textView10 = 2131362387;
        public static int textView5 = 2131362389;
        public static int textView7 = 2131362390;
        public static int textView8 = 2131362391;
        public static int textView9 = 2131362392;
        public static int timer = 2131362404;

        private id() {
        }
    }

    public static final class layout {
        public static int multivariate_collapsed_notification = 2131558541;
        public static int multivariate_expanded_notification = 2131558542;
        public static int multivariate_timer_collapsed_notification = 2131558543;

        private layout() {
        }
    }
}
