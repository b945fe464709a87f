package com.belnovo.energymanager;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2131099711;
        public static final int purple_200 = 2131100404;
        public static final int purple_500 = 2131100405;
        public static final int purple_700 = 2131100406;
        public static final int splash_screen_background = 2131100414;
        public static final int teal_200 = 2131100422;
        public static final int teal_700 = 2131100423;
        public static final int white = 2131100484;

        private color() {}
    }

    public static final class drawable {
        public static final int blue_gradient_background = 2131230953;
        public static final int button_selector = 2131230964;
        public static final int google_logo = 2131231023;
        public static final int ic_launcher = 2131231049;
        public static final int ic_launcher_background = 2131231050;
        public static final int ic_launcher_foreground = 2131231051;
        public static final int landing_box = 2131231061;
        public static final int logo_header = 2131231062;
        public static final int new_bg = 2131231330;
        public static final int purple_button = 2131231347;
        public static final int splash_inset = 2131231348;
        public static final int trophy_logo = 2131231354;
        public static final int white_gradient_background = 2131231550;

        private drawable() {}
    }

    public static final class id {
        public static final int background_image = 2131361960;
        public static final int buttonsContainer = 2131361988;
        public static final int email_option_desc = 2131362103;
        public static final int fragment_login = 2131362138;
        public static final int fragment_wrapper = 2131362139;
        public static final int googleLoginBtn = 2131362146;
        public static final int google_logo = 2131362147;
        public static final int justPlay = 2131362234;
        public static final int main_container = 2131362251;
        public static final int main_container_wrapper = 2131362252;
        public static final int main_wrapper = 2131362253;
        public static final int preloaderLogo = 2131362529;
        public static final int shipping_logo = 2131362591;
        public static final int trophy_logo = 2131362707;
        public static final int webView = 2131362745;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131558429;
        public static final int fragment_game = 2131558469;
        public static final int fragment_login = 2131558470;
        public static final int fragment_splash = 2131558471;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;
        public static final int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131886164;
        public static final int back_exit = 2131886178;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131886189;
        public static final int default_web_client_id = 2131886232;
        public static final int facebook_app_id = 2131886255;
        public static final int facebook_client_token = 2131886256;
        public static final int fb_login_protocol_scheme = 2131886260;
        public static final int game_url = 2131886262;
        public static final int gcm_defaultSenderId = 2131886263;
        public static final int google_api_key = 2131886264;
        public static final int google_app_id = 2131886265;
        public static final int google_crash_reporting_api_key = 2131886266;
        public static final int google_login = 2131886267;
        public static final int google_storage_bucket = 2131886268;
        public static final int just_play = 2131886278;
        public static final int just_play_desc = 2131886279;
        public static final int just_play_error = 2131886280;
        public static final int just_play_error_uid = 2131886281;
        public static final int notification_service_api = 2131886423;
        public static final int notification_service_api_token = 2131886424;
        public static final int project_id = 2131886441;
        public static final int purchase_cancelled = 2131886442;

        private string() {}
    }

    public static final class style {
        public static final int Theme_EnergyManager = 2131952198;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2132082689;
        public static final int data_extraction_rules = 2132082690;

        private xml() {}
    }
}
