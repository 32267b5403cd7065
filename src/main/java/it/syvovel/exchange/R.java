package it.syvovel.exchange;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099720;
        public static int icons_background = 2131099721;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230843;
        public static int ic_stat_ic_notification = 2131230847;
        public static int splash = 2131230863;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int custom_path_production = 2131689530;
        public static int custom_path_staging = 2131689531;
        public static int custom_url_scheme = 2131689532;
        public static int default_notification_channel_id = 2131689534;
        public static int default_web_client_id = 2131689535;
        public static int gcm_defaultSenderId = 2131689547;
        public static int google_api_key = 2131689551;
        public static int google_app_id = 2131689552;
        public static int google_crash_reporting_api_key = 2131689553;
        public static int google_storage_bucket = 2131689554;
        public static int package_name = 2131689557;
        public static int project_id = 2131689558;
        public static int title_activity_main = 2131689561;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int network_security_config = 2131886083;

        private xml() {
        }
    }
}
