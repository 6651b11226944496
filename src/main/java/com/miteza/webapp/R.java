package com.miteza.webapp;

/**
 * Wrapper class for static references to resources within the application.
 */
public final class R {

    /**
     * No access to the constructor.
     */
    private R() {

    }
    public static final class anim {

        /**
         * No access to the constructor.
         */
        private anim() {

        }
        public static int slide_from_bottom_to_top = 2130772014;
        public static int slide_from_top_to_bottom = 2130772015;
    }
    public static final class color {

        /**
         * No access to the constructor.
         */
        private color() {

        }
        public static int black = 2131034146;
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int splash = 2131034890;
        public static int splash_text_color = 2131034891;
        public static int status_bar_color = 2131034892;
        public static int transparents = 2131034901;
        public static int white = 2131034902;
    }
    public static final class drawable {

        /**
         * No access to the constructor.
         */
        private drawable() {

        }
        public static int button = 2131165329;
        public static int custom_curve = 2131165349;
        public static int ic_launcher_background = 2131165361;
        public static int ic_launcher_foreground = 2131165362;
        public static int loading = 2131165371;
        public static int logo = 2131165372;
        public static int reload = 2131165444;
        public static int splash = 2131165445;
        public static int vector = 2131165449;
    }
    public static final class font {

        /**
         * No access to the constructor.
         */
        private font() {

        }
        public static int sahel = 2131230720;
        public static int sahelbold = 2131230721;
    }
    public static final class id {

        /**
         * No access to the constructor.
         */
        private id() {

        }
        public static int btn_no = 2131296357;
        public static int btn_yes = 2131296358;
        public static int image = 2131296482;
        public static int image_no_internet = 2131296483;
        public static int mainContent = 2131296506;
        public static int no_internet = 2131296579;
        public static int no_internet_btn = 2131296580;
        public static int no_internet_des = 2131296581;
        public static int splash_images = 2131296676;
        public static int subject = 2131296696;
        public static int swipeContainer = 2131296700;
        public static int text = 2131296715;
        public static int text2 = 2131296716;
        public static int toast_layout_root = 2131296735;
        public static int txt_dia = 2131296748;
        public static int webView = 2131296763;
    }
    public static final class integer {

        /**
         * No access to the constructor.
         */
        private integer() {

        }
        public static int exit_modal = 2131361802;
        public static int exit_toast = 2131361803;
        public static int is_custom_exit = 2131361806;
        public static int is_default_language = 2131361807;
        public static int is_force_update = 2131361808;
        public static int is_intro = 2131361809;
        public static int is_loading = 2131361810;
        public static int is_open_new_window = 2131361811;
        public static int is_pull_refresh = 2131361812;
        public static int is_splash = 2131361813;
        public static int is_tab = 2131361814;
        public static int splash_time = 2131361873;
        public static int version_code = 2131361875;
        public static int wordpress_app_id = 2131361876;
    }
    public static final class layout {

        /**
         * No access to the constructor.
         */
        private layout() {

        }
        public static int activity_intro = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_main_pull_refresh = 2131492895;
        public static int activity_no_internet = 2131492896;
        public static int activity_splash_screen = 2131492897;
        public static int custom_exit_modal = 2131492899;
        public static int custom_exit_toast = 2131492900;
    }
    public static final class mipmap {

        /**
         * No access to the constructor.
         */
        private mipmap() {

        }
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }
    public static final class string {

        /**
         * No access to the constructor.
         */
        private string() {

        }
        public static int app_id = 2131820574;
        public static int app_name = 2131820575;
        public static int css_address = 2131820605;
        public static int domain_name = 2131820606;
        public static int exit_modal_message = 2131820609;
        public static int exit_modal_no_text = 2131820610;
        public static int exit_modal_title = 2131820611;
        public static int exit_modal_yes_text = 2131820612;
        public static int exit_toast_message = 2131820613;
        public static int force_check_url = 2131820618;
        public static int installedApp = 2131820621;
        public static int intro_url = 2131820622;
        public static int js_address = 2131820624;
        public static int no_internet = 2131820725;
        public static int no_internet_btn = 2131820726;
        public static int no_internet_des = 2131820727;
        public static int redirect = 2131820733;
        public static int site_name = 2131820740;
        public static int site_url = 2131820741;
        public static int splash_text = 2131820742;
        public static int tab_url = 2131820744;
        public static int update_available_subject = 2131820745;
        public static int update_available_text = 2131820746;
        public static int update_btn_no = 2131820747;
        public static int update_btn_update = 2131820748;
        public static int version_name = 2131820749;
    }
    public static final class style {

        /**
         * No access to the constructor.
         */
        private style() {

        }
        public static int AppTheme = 2131886091;
        public static int AppTheme_WhiteAccent = 2131886092;
        public static int Base_Theme_WebApp = 2131886202;
        public static int DialogAnimation = 2131886378;
        public static int Theme_WebApp = 2131886723;
    }
    public static final class xml {

        /**
         * No access to the constructor.
         */
        private xml() {

        }
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
    }
}
