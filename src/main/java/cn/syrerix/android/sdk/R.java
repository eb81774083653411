package cn.syrerix.android.sdk;

public final class R {

    public static final class style {
        public static int time_text_style = 2131296256;
        public static int text_11_ffffffff = 2131296257;
        public static int text_15_ffffffff = 2131296258;
        public static int text_15_blue_white = 2131296259;
    }

    public static final class string {
        public static int app_name = 2131230720;
        public static int smooth = 2131230721;
        public static int standard = 2131230722;
        public static int HD = 2131230723;
        public static int default_time = 2131230724;
        public static int no_available_video = 2131230725;
        public static int no_available_url = 2131230726;
        public static int resource_not_available = 2131230727;
        public static int resource_not_found = 2131230728;
        public static int api_limit_exceeded = 2131230729;
        public static int ad_close = 2131230730;
        public static int ad_text = 2131230731;
        public static int second = 2131230732;
        public static int prompt = 2131230733;
        public static int error_can_not_play = 2131230734;
        public static int OK = 2131230735;
        public static int play_tip_text1 = 2131230736;
        public static int play_tip_text2 = 2131230737;
        public static int title_activity_web_view = 2131230738;
    }

    public static final class layout {
        public static int playback_progress_layout = 2130903191;
        public static int activity_play_offline_video = 2130903040;
        public static int activity_web_view = 2130903042;
        public static int full_screen_controller_view = 2130903136;
        public static int loading_layout = 2130903160;
        public static int ad_duration_view = 2130903043;
        public static int ad_view = 2130903044;
        public static int video_view = 2130903256;
    }

    public static final class id {
        public static int loading_layout = 2131362054;
        public static int play_progress_layout = 2131362083;
        public static int current_time = 2131362085;
        public static int end_time = 2131362086;
        public static int full_controller = 2131361988;
        public static int full_bottom = 2131361990;
        public static int play_level = 2131361992;
        public static int play_mini_screen = 2131361994;
        public static int full_volume_seekbar = 2131362000;
        public static int offline_video_view = 2131361859;
        public static int ad_view = 2131362149;
        public static int ad_duration_view = 2131361863;
        public static int ad_duration = 2131361864;
        public static int ad_image = 2131361865;
        public static int ad_close_view = 2131361866;
        public static int ad_close = 2131361867;
        public static int root = 2131362147;
        public static int surface_view = 2131362148;
        public static int control_layout = 2131361989;
        public static int control_view = 2131362150;
        public static int full_controller_play = 2131361991;
        public static int full_definition_hd_text = 2131361998;
        public static int full_definition_layout = 2131361995;
        public static int full_definition_smooth_text = 2131361996;
        public static int full_definition_standard_text = 2131361997;
        public static int full_volume_btn = 2131361993;
        public static int full_volume_layout = 2131361999;
        public static int playback_progress = 2131362084;
        public static int webview = 2131361862;
    }

    public static final class drawable {
        public static int player_full_volume_middle_btn = 2130838276;
        public static int player_full_volume_seekbar_style = 2130838278;
        public static int volume_seekbar_thumb = 2130838396;
        public static int ic_launcher = 2130838179;
        public static int blue_loading = 2130837529;
        public static int btn_full = 2130837539;
        public static int btn_full_active = 2130837540;
        public static int btn_full_definition_bg = 2130837541;
        public static int btn_full_definition_bg_active = 2130837542;
        public static int btn_locked_active = 2130837546;
        public static int btn_locked_normal = 2130837547;
        public static int btn_miniscreen = 2130837549;
        public static int btn_miniscreen_active = 2130837550;
        public static int btn_pause = 2130837552;
        public static int btn_pause_active = 2130837553;
        public static int btn_play = 2130837554;
        public static int btn_play_active = 2130837555;
        public static int btn_tip_close_active = 2130837558;
        public static int btn_tip_close_normal = 2130837559;
        public static int btn_tip_close_selector = 2130837560;
        public static int btn_volume_high_active = 2130837561;
        public static int btn_volume_high_normal = 2130837562;
        public static int btn_volume_low_active = 2130837563;
        public static int btn_volume_low_normal = 2130837564;
        public static int btn_volume_middle_active = 2130837565;
        public static int btn_volume_middle_normal = 2130837566;
        public static int btn_volume_mute_active = 2130837567;
        public static int btn_volume_mute_normal = 2130837568;
        public static int btn_white_blue_text_selecter = 2130837570;
        public static int down_arrow_active = 2130837648;
        public static int player_full_definition_bg = 2130838269;
        public static int player_full_full_btn = 2130838270;
        public static int player_full_miniscreen_btn = 2130838271;
        public static int player_full_pause_btn = 2130838272;
        public static int player_full_play_btn = 2130838273;
        public static int player_full_volume_high_btn = 2130838274;
        public static int player_full_volume_low_btn = 2130838275;
        public static int player_full_volume_mute_btn = 2130838277;
        public static int progress_refresh_rotate = 2130838281;
        public static int seekbar_bg = 2130838302;
        public static int seekbar_play_progress = 2130838303;
        public static int seekbar_progress_drawable = 2130838304;
        public static int seekbar_secondary_progress = 2130838305;
        public static int seekbar_thumb = 2130838306;
        public static int video_quality_select_bg = 2130838384;
        public static int volume_seekbar_vertical_bg = 2130838397;
    }

    public static final class dimen {
        public static int dimens_text_11 = 2131165190;
        public static int play_content_padding_bottom = 2131165184;
        public static int play_pause_padding = 2131165189;
        public static int play_full_margin_right = 2131165188;
        public static int dimens_view_152 = 2131165196;
        public static int fullscreen_footer_padding_left2 = 2131165199;
        public static int activity_horizontal_margin = 2131165206;
        public static int activity_vertical_margin = 2131165207;
        public static int dimens_text_13 = 2131165191;
        public static int dimens_text_15 = 2131165192;
        public static int dimens_view_10 = 2131165193;
        public static int dimens_view_60 = 2131165194;
        public static int dimens_view_93 = 2131165195;
        public static int fullscreen_btn_quality_marginRight = 2131165204;
        public static int fullscreen_btn_quality_width = 2131165205;
        public static int fullscreen_btn_shrink_paddingRight = 2131165203;
        public static int fullscreen_footer_height = 2131165201;
        public static int fullscreen_footer_padding_left1 = 2131165198;
        public static int fullscreen_footer_padding_right = 2131165200;
        public static int fullscreen_time_width = 2131165197;
        public static int fullscreen_video_quality_textsize = 2131165202;
        public static int play_content_padding_top = 2131165185;
        public static int play_progress_margin_left = 2131165186;
        public static int play_progress_margin_right = 2131165187;
    }

    public static final class color {
        public static int color_80000000 = 2131099648;
        public static int color_ff333333 = 2131099649;
        public static int color_ffaeaeae = 2131099653;
        public static int color_cd000000 = 2131099651;
        public static int color_ff000000 = 2131099654;
        public static int color_ff46474a = 2131099655;
        public static int color_00000000 = 2131099656;
        public static int color_ff00a0e9 = 2131099652;
        public static int color_ffffffff = 2131099650;
    }
}
