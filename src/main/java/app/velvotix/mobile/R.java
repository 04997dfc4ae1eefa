package app.velvotix.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099720;
        public static int ptw_pop_bg = 2131099743;
        public static int ptw_pop_scrim = 2131099744;
        public static int ptw_w_accent = 2131099745;
        public static int ptw_w_alert = 2131099746;
        public static int ptw_w_bg = 2131099747;
        public static int ptw_w_chip = 2131099748;
        public static int ptw_w_chip_on = 2131099749;
        public static int ptw_w_chip_on_text = 2131099750;
        public static int ptw_w_done = 2131099751;
        public static int ptw_w_edge = 2131099752;
        public static int ptw_w_muted = 2131099753;
        public static int ptw_w_text = 2131099754;
        public static int ptw_w_tile = 2131099755;
        public static int ptw_w_track = 2131099756;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_ptw_grid = 2131230841;
        public static int ic_stat_ptw = 2131230843;
        public static int ptw_popup_card = 2131230858;
        public static int ptw_widget_bg = 2131230859;
        public static int ptw_widget_chip = 2131230860;
        public static int ptw_widget_chip_on = 2131230861;
        public static int ptw_widget_progress = 2131230862;
        public static int ptw_widget_tile = 2131230863;
        public static int splash = 2131230864;
    }

    public static final class id {
        private id() {}
        public static int ct_chrono = 2131296344;
        public static int ct_eyebrow = 2131296345;
        public static int ct_name = 2131296346;
        public static int ct_next = 2131296347;
        public static int ct_ring = 2131296348;
        public static int ct_ring_label = 2131296349;
        public static int ct_root = 2131296350;
        public static int ct_state = 2131296351;
        public static int do_count = 2131296359;
        public static int do_dot1 = 2131296360;
        public static int do_dot2 = 2131296361;
        public static int do_dot3 = 2131296362;
        public static int do_dot4 = 2131296363;
        public static int do_dot5 = 2131296364;
        public static int do_name1 = 2131296365;
        public static int do_name2 = 2131296366;
        public static int do_name3 = 2131296367;
        public static int do_name4 = 2131296368;
        public static int do_name5 = 2131296369;
        public static int do_next = 2131296370;
        public static int do_progress = 2131296371;
        public static int do_root = 2131296372;
        public static int do_row1 = 2131296373;
        public static int do_row2 = 2131296374;
        public static int do_row3 = 2131296375;
        public static int do_row4 = 2131296376;
        public static int do_row5 = 2131296377;
        public static int do_time1 = 2131296378;
        public static int do_time2 = 2131296379;
        public static int do_time3 = 2131296380;
        public static int do_time4 = 2131296381;
        public static int do_time5 = 2131296382;
        public static int do_title = 2131296383;
        public static int do_updated = 2131296384;
        public static int ea_all = 2131296385;
        public static int ea_c1 = 2131296386;
        public static int ea_c2 = 2131296387;
        public static int ea_c3 = 2131296388;
        public static int ea_c4 = 2131296389;
        public static int ea_cell1 = 2131296390;
        public static int ea_cell2 = 2131296391;
        public static int ea_cell3 = 2131296392;
        public static int ea_cell4 = 2131296393;
        public static int ea_cell5 = 2131296394;
        public static int ea_cell6 = 2131296395;
        public static int ea_cell7 = 2131296396;
        public static int ea_cell8 = 2131296397;
        public static int ea_empty = 2131296398;
        public static int ea_grid = 2131296399;
        public static int ea_ico1 = 2131296400;
        public static int ea_ico2 = 2131296401;
        public static int ea_ico3 = 2131296402;
        public static int ea_ico4 = 2131296403;
        public static int ea_ico5 = 2131296404;
        public static int ea_ico6 = 2131296405;
        public static int ea_ico7 = 2131296406;
        public static int ea_ico8 = 2131296407;
        public static int ea_lbl1 = 2131296408;
        public static int ea_lbl2 = 2131296409;
        public static int ea_lbl3 = 2131296410;
        public static int ea_lbl4 = 2131296411;
        public static int ea_lbl5 = 2131296412;
        public static int ea_lbl6 = 2131296413;
        public static int ea_lbl7 = 2131296414;
        public static int ea_lbl8 = 2131296415;
        public static int ea_root = 2131296416;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
        public static int widget_current_task_small = 2131492914;
        public static int widget_current_task_wide = 2131492915;
        public static int widget_daily_overview_small = 2131492916;
        public static int widget_daily_overview_wide = 2131492917;
        public static int widget_essential_apps_small = 2131492918;
        public static int widget_essential_apps_wide = 2131492919;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_monochrome = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class raw {
        private raw() {}
        public static int keep = 2131623936;
        public static int ptw_speech_bridge = 2131623937;
        public static int ptw_sunrise_chime = 2131623938;
        public static int ptw_tone_bells = 2131623939;
        public static int ptw_tone_glow = 2131623940;
        public static int ptw_tone_rise = 2131623941;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689502;
        public static int custom_url_scheme = 2131689530;
        public static int fallback_apps = 2131689532;
        public static int fallback_body = 2131689533;
        public static int fallback_home_settings = 2131689534;
        public static int fallback_no_apps = 2131689538;
        public static int fallback_phone_settings = 2131689539;
        public static int fallback_retry = 2131689540;
        public static int fallback_switch = 2131689541;
        public static int fallback_title = 2131689542;
        public static int health_connect_privacy_policy_url = 2131689553;
        public static int notify_listener_label = 2131689558;
        public static int package_name = 2131689559;
        public static int title_activity_main = 2131689562;
        public static int widget_close = 2131689564;
        public static int widget_current_task_ring_desc = 2131689565;
        public static int widget_day_all_done = 2131689566;
        public static int widget_day_empty = 2131689567;
        public static int widget_day_first_open = 2131689568;
        public static int widget_day_left = 2131689569;
        public static int widget_desc_apps = 2131689570;
        public static int widget_desc_current = 2131689571;
        public static int widget_desc_daily = 2131689572;
        public static int widget_done_of = 2131689573;
        public static int widget_ea_add = 2131689574;
        public static int widget_ea_all = 2131689575;
        public static int widget_ea_back_folders = 2131689576;
        public static int widget_ea_edit = 2131689577;
        public static int widget_ea_empty = 2131689578;
        public static int widget_ea_folder_empty = 2131689579;
        public static int widget_ea_loading_apps = 2131689580;
        public static int widget_ea_more = 2131689581;
        public static int widget_ea_more_chips = 2131689582;
        public static int widget_ea_no_match = 2131689583;
        public static int widget_ea_not_found = 2131689584;
        public static int widget_ea_open = 2131689585;
        public static int widget_ea_search = 2131689586;
        public static int widget_ea_title = 2131689587;
        public static int widget_ends = 2131689588;
        public static int widget_free = 2131689589;
        public static int widget_free_now = 2131689590;
        public static int widget_in_progress = 2131689591;
        public static int widget_left_ends = 2131689592;
        public static int widget_new_day = 2131689593;
        public static int widget_next = 2131689594;
        public static int widget_not_synced = 2131689595;
        public static int widget_nothing_now = 2131689596;
        public static int widget_now = 2131689597;
        public static int widget_now_pillar = 2131689598;
        public static int widget_on_it = 2131689599;
        public static int widget_open_app = 2131689600;
        public static int widget_over = 2131689601;
        public static int widget_over_due = 2131689602;
        public static int widget_paused = 2131689603;
        public static int widget_paused_left = 2131689604;
        public static int widget_paused_over = 2131689605;
        public static int widget_today = 2131689606;
        public static int widget_today_date = 2131689607;
        public static int widget_updated = 2131689608;
        public static int widget_updated_stale = 2131689609;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        public static int PtwPopupTheme = 2131755191;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int config = 2131886081;
        public static int current_task_widget_info = 2131886082;
        public static int daily_overview_widget_info = 2131886083;
        public static int data_extraction_rules = 2131886084;
        public static int essential_apps_widget_info = 2131886085;
        public static int file_paths = 2131886086;
    }
}
