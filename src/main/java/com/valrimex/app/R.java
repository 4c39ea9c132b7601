package com.valrimex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f010000;
        public static int surface = 0x7f010001;
        public static int text_primary = 0x7f010002;
        public static int text_secondary = 0x7f010003;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon_v2 = 0x7f020000;
        public static int ic_launcher_background = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020002;
        public static int ic_launcher_legacy = 0x7f020003;
        public static int ic_launcher_monochrome = 0x7f020004;
        public static int launch_background = 0x7f020005;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class raw {
        private raw() {}
        public static int app_layout = 0x7f040000;
        public static int app_layout_script = 0x7f040001;
    }

    public static final class string {
        private string() {}
        public static int allow_install_updates = 0x7f050000;
        public static int already_latest = 0x7f050001;
        public static int app_name = 0x7f050002;
        public static int browser_back = 0x7f050003;
        public static int cancel_update = 0x7f050004;
        public static int check_update = 0x7f050005;
        public static int checking_update = 0x7f050006;
        public static int checking_update_manual = 0x7f050007;
        public static int download_again = 0x7f050008;
        public static int download_directory_unavailable = 0x7f050009;
        public static int download_started_to = 0x7f05000a;
        public static int download_unsupported = 0x7f05000b;
        public static int downloading_to = 0x7f05000c;
        public static int downloading_update = 0x7f05000d;
        public static int invalid_link = 0x7f05000e;
        public static int load_failed_message = 0x7f05000f;
        public static int load_failed_title = 0x7f050010;
        public static int new_version_title = 0x7f050011;
        public static int no_file_picker = 0x7f050012;
        public static int no_matching_app = 0x7f050013;
        public static int repair_install_message_suffix = 0x7f050014;
        public static int repair_install_title = 0x7f050015;
        public static int retry = 0x7f050016;
        public static int ssl_error = 0x7f050017;
        public static int starting_app = 0x7f050018;
        public static int startup_brand = 0x7f050019;
        public static int update_check_failed = 0x7f05001a;
        public static int update_download_failed = 0x7f05001b;
        public static int update_install_failed = 0x7f05001c;
        public static int update_now = 0x7f05001d;
        public static int update_progress = 0x7f05001e;
        public static int update_verify_failed = 0x7f05001f;
        public static int verifying_update = 0x7f050020;
        public static int home_url = 0x7f050021;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f060000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f070000;
        public static int network_security_config = 0x7f070001;
    }
}
