package com.velmeza.itrade;

public final class R {
    private R() {}

    public static final class string {
        public static int accessibility_service_description = 2131689499;
        public static int account_id_hint = 2131689500;
        public static int activate = 2131689501;
        public static int all_fields_required = 2131689502;
        public static int app_name = 2131689504;
        public static int close = 2131689523;
        public static int contact_support = 2131689524;
        public static int continue_to_app = 2131689525;
        public static int credentials_saved = 2131689526;
        public static int enter_license = 2131689527;
        public static int exit_app_message = 2131689530;
        public static int exit_app_title = 2131689531;
        public static int get_license_message = 2131689535;
        public static int get_license_title = 2131689536;
        public static int license_activated = 2131689540;
        public static int license_activated_success = 2131689541;
        public static int license_help_text = 2131689542;
        public static int license_info_format = 2131689543;
        public static int license_invalid = 2131689544;
        public static int license_key_hint = 2131689545;
        public static int license_validation_error = 2131689546;
        public static int loading = 2131689547;
        public static int mt4 = 2131689586;
        public static int mt5 = 2131689587;
        public static int no = 2131689650;
        public static int no_expiration_date = 2131689651;
        public static int password_hint = 2131689652;
        public static int save = 2131689658;
        public static int server_hint = 2131689663;
        public static int service_started = 2131689664;
        public static int service_stopped = 2131689665;
        public static int settings = 2131689666;
        public static int start_service = 2131689669;
        public static int stop_service = 2131689671;
        public static int trade_error = 2131689672;
        public static int trade_executed = 2131689673;
        public static int valid_until = 2131689674;
        public static int validating_license = 2131689675;
        public static int yes = 2131689676;

        private string() {}
    }

    public static final class drawable {
        public static int ai = 2131165304;
        public static int app_logo = 2131165305;
        public static int autologo = 2131165306;
        public static int button_background = 2131165317;
        public static int button_danger_background = 2131165318;
        public static int button_secondary_background = 2131165319;
        public static int button_success_background = 2131165320;
        public static int circle_background = 2131165321;
        public static int circular_background = 2131165322;
        public static int color_animation = 2131165323;
        public static int default_profile = 2131165324;
        public static int default_robot_icon = 2131165325;
        public static int edit_text_background = 2131165331;
        public static int ic_add = 2131165332;
        public static int ic_configure = 2131165342;
        public static int ic_details = 2131165343;
        public static int ic_drag_handle = 2131165344;
        public static int ic_fire = 2131165345;
        public static int ic_launcher_background = 2131165347;
        public static int ic_launcher_foreground = 2131165348;
        public static int ic_money = 2131165352;
        public static int ic_notification = 2131165357;
        public static int ic_settings = 2131165359;
        public static int ic_start = 2131165360;
        public static int ic_stop = 2131165361;
        public static int ic_subscribe = 2131165362;
        public static int ic_subscription = 2131165363;
        public static int platform_badge_background = 2131165437;
        public static int product_badge_background = 2131165438;
        public static int product_image_gradient = 2131165439;
        public static int progress_gradient = 2131165440;
        public static int rounded_status_badge = 2131165441;
        public static int strategy_badge_background = 2131165442;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_credentials = 2131427356;
        public static int activity_license = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_manage_licenses = 2131427359;
        public static int activity_register = 2131427360;
        public static int activity_splash = 2131427361;
        public static int activity_subscription = 2131427362;
        public static int activity_symbols = 2131427363;
        public static int activity_trading = 2131427364;
        public static int item_license = 2131427383;
        public static int item_symbol = 2131427384;
        public static int layout_floating_icon = 2131427385;
        public static int layout_floating_popup = 2131427386;

        private layout() {}
    }

    public static final class mipmap {
        public static int app_logo = 2131558400;
        public static int app_logo_foreground = 2131558401;
        public static int app_logo_round = 2131558402;
        public static int ic_launcher = 2131558403;
        public static int ic_launcher_round = 2131558404;

        private mipmap() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131886080;
        public static int backup_rules = 2131886081;
        public static int data_extraction_rules = 2131886082;

        private xml() {}
    }

    public static final class color {
        public static int accent_color = 2131034137;
        public static int app_logo_background = 2131034142;
        public static int background_dark = 2131034143;
        public static int card_background = 2131034158;
        public static int colorAccent = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int divider = 2131034208;
        public static int divider_color = 2131034209;
        public static int notification_color = 2131034871;
        public static int status_blue = 2131034887;
        public static int status_green = 2131034888;
        public static int status_red = 2131034889;
        public static int textPrimary = 2131034896;
        public static int textSecondary = 2131034897;
        public static int text_primary = 2131034898;
        public static int text_secondary = 2131034899;
        public static int white = 2131034902;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int Base_Theme_ITrade = 2131755098;
        public static int CircleImageView = 2131755300;
        public static int SplashTheme = 2131755414;
        public static int Theme_ITrade = 2131755563;

        private style() {}
    }

    public static final class id {
        public static int account_id_input = 2131230769;
        public static int account_id_label = 2131230770;
        public static int account_info = 2131230771;
        public static int activate_button = 2131230793;
        public static int add_license_button = 2131230796;
        public static int all_symbols_card = 2131230801;
        public static int all_symbols_switch = 2131230802;
        public static int app_logo = 2131230808;
        public static int app_logo_overlay = 2131230809;
        public static int app_title = 2131230810;
        public static int broker_label = 2131230831;
        public static int broker_spinner = 2131230832;
        public static int close_button = 2131230854;
        public static int configure_button = 2131230858;
        public static int continue_button = 2131230865;
        public static int delete_button = 2131230880;
        public static int ea_platform_badge = 2131230905;
        public static int email_input = 2131230914;
        public static int empty_state_text = 2131230916;
        public static int expiry_date = 2131230925;
        public static int expiry_date_label = 2131230926;
        public static int floating_money_icon = 2131230940;
        public static int floating_status_icon = 2131230941;
        public static int header_banner = 2131230955;
        public static int header_card = 2131230956;
        public static int header_container = 2131230957;
        public static int header_text = 2131230958;
        public static int info_text = 2131230977;
        public static int license_key = 2131230989;
        public static int license_key_input = 2131230990;
        public static int license_key_input_layout = 2131230991;
        public static int licenses_header = 2131230992;
        public static int licenses_recycler_view = 2131230993;
        public static int loading_progress = 2131230999;
        public static int lot_size_container = 2131231000;
        public static int lot_size_range = 2131231001;
        public static int main = 2131231003;
        public static int main_scroll_view = 2131231004;
        public static int manage_licenses_button = 2131231005;
        public static int manage_licenses_card = 2131231006;
        public static int mentor_id_input = 2131231032;
        public static int name_input = 2131231067;
        public static int password_input = 2131231112;
        public static int password_label = 2131231113;
        public static int payment_webview = 2131231117;
        public static int performance_percentage = 2131231120;
        public static int performance_progress = 2131231121;
        public static int platform_type_label = 2131231123;
        public static int platform_type_radio_group = 2131231124;
        public static int popup_card = 2131231125;
        public static int popup_header = 2131231126;
        public static int popup_last_signal = 2131231127;
        public static int popup_product_image = 2131231128;
        public static int popup_robot_icon = 2131231129;
        public static int popup_robot_name = 2131231130;
        public static int popup_status = 2131231131;
        public static int popup_stop_button = 2131231132;
        public static int popup_view_button = 2131231133;
        public static int powered_by = 2131231136;
        public static int product_icon = 2131231138;
        public static int product_image_container = 2131231139;
        public static int product_name = 2131231140;
        public static int profile_image = 2131231141;
        public static int progress_bar = 2131231142;
        public static int progress_overlay = 2131231145;
        public static int radio_mt4 = 2131231147;
        public static int radio_mt5 = 2131231148;
        public static int refresh_symbols_button = 2131231151;
        public static int register_button = 2131231152;
        public static int robot_card = 2131231159;
        public static int robot_configure_button = 2131231160;
        public static int robot_icon = 2131231161;
        public static int robot_name = 2131231162;
        public static int robot_performance_percentage = 2131231163;
        public static int robot_performance_progress = 2131231164;
        public static int robot_status = 2131231165;
        public static int save_button = 2131231168;
        public static int server_input = 2131231192;
        public static int server_label = 2131231193;
        public static int server_name_input = 2131231194;
        public static int server_name_label = 2131231195;
        public static int server_spinner = 2131231196;
        public static int server_spinner_label = 2131231197;
        public static int signal_indicator = 2131231204;
        public static int signal_listener_card = 2131231205;
        public static int start_button = 2131231231;
        public static int status = 2131231234;
        public static int status_card = 2131231235;
        public static int status_popup_card = 2131231236;
        public static int status_text = 2131231237;
        public static int stop_button = 2131231239;
        public static int strategy_badge = 2131231240;
        public static int subscribe_button = 2131231244;
        public static int subscription_card = 2131231245;
        public static int subscription_status_text = 2131231246;
        public static int symbol_lot_size = 2131231248;
        public static int symbol_name = 2131231249;
        public static int symbol_switch = 2131231250;
        public static int symbol_trades = 2131231251;
        public static int symbols_filtering_section = 2131231252;
        public static int symbols_recycler_view = 2131231253;
        public static int test_connection_button = 2131231268;
        public static int title_text = 2131231289;
        public static int trademark_card = 2131231294;
        public static int trademark_text = 2131231295;
        public static int trades_container = 2131231296;
        public static int trades_range = 2131231297;
        public static int trading_webview = 2131231298;
        public static int username_input = 2131231315;
        public static int username_label = 2131231316;
        public static int webview_loading_progress = 2131231327;

        private id() {}
    }
}
