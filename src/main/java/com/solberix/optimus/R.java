package com.solberix.optimus;

/**
 * Wrapper class for the resources in this library project.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black   = 0x7f050021;
        public static int white   = 0x7f05025e;

        public static int purple_200 = 0x7f050247;
        public static int purple_500 = 0x7f050248;
        public static int purple_700 = 0x7f050249;
        public static int teal_200 = 0x7f050257;
        public static int teal_700 = 0x7f050258;

    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin  = 0x7f060052;
        public static int activity_vertical_margin    = 0x7f060053;

    }

    public static final class drawable {
        private drawable() {}

        public static int ic_dashboard_black_24dp = 0x7f07007c;
        public static int ic_home_black_24dp  = 0x7f07007d;
        public static int ic_notifications_black_24dp = 0x7f070088;
        public static int ic_launcher_background  = 0x7f07007f;
        public static int ic_launcher_foreground  = 0x7f070080;

    }

    public static final class id {
        private id() {}

        public static int webView  = 0x7f0801ea;

        public static int cameraPreview  = 0x7f080068;

        public static int mobile_navigation  = 0x7f080110;

        public static int progress_message  = 0x7f08015a;
        public static int progress_title  = 0x7f08015b;

    }

    public static final class layout {
        private layout() {}

        public static int activity_main  = 0x7f0b001c;
        public static int progress_dialog  = 0x7f0b0074;
        public static int cam  = 0x7f0b001d;

    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 0x7f0c0000;

    }

    public static final class mipmap{
        private mipmap(){}

        public static int icon   = 0x7f0d0003;

        public static int ic_launcher   = 0x7f0d0000;

        public static int ic_launcher_foreground   = 0x7f0d0001;

        public static int ic_launcher_round   = 0x7f0d0002;

    }

    public static final class navigation {
        private navigation() {}

        public static int mobile_navigation = 0x7f0e0000;

    }

    public static final class string {
        private string() {}

        public static int app_name            = 0x7f10001e;
        public static int activity_name       = 0x7f10001c;
        public static int launcher_name = 0x7f100045;
        public static int app_url             = 0x7f10001f;
        public static int accept              = 0x7f10001b;
        public static int cancel              = 0x7f100023;
        public static int config              = 0x7f10003b;

        public static int message_configure_tech_on_the_way   = 0x7f100073;
        public static int message_onload_tech_on_the_way      = 0x7f100074;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f110008;
        public static int AppTheme_NoActionBar = 0x7f110009;
        public static int Theme_Optimus = 0x7f11025e;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int camera_provider_native = 0x7f130001;
        public static int camera_provider_paths = 0x7f130002;
        public static int config = 0x7f130003;
        public static int data_extraction_rules = 0x7f130004;
        public static int log_file_paths = 0x7f130005;
        public static int network_security_config = 0x7f130006;
        public static int nfc_tech_filter = 0x7f130007;
    }
}
