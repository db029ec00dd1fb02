package com.garvora.chat;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        public static int ic_launcher_background = 2131034173;
        public static int splashBackground = 2131034203;

        private color() {}
    }

    public static final class drawable {
        public static int ic_mic = 2131165279;
        public static int ic_stat_notification = 2131165280;
        public static int splash_icon = 2131165296;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558439;
        public static int import_account_action = 2131558443;
        public static int package_name = 2131558445;
        public static int share_to_rek_action = 2131558447;
        public static int title_activity_main = 2131558449;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int config = 2131755009;
        public static int data_extraction_rules = 2131755010;
        public static int file_paths = 2131755011;
        public static int network_security_config = 2131755014;

        private xml() {}
    }
}
