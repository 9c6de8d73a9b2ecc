package com.valvolin.trailmark;

public final class R {
  private R() {}

  public static final class color {
    public static int accent_blue = 2131099673;
    
    public static int accent_red = 2131099676;
    
    public static int background_card = 2131099679;
    
    public static int background_card_elevated = 2131099680;
    
    public static int background_primary = 2131099685;
    
    public static int background_secondary = 2131099686;
    
    public static int bottom_nav_color = 2131099687;
    
    public static int bottom_nav_color_selector = 2131099688;
    
    public static int bottom_nav_selected = 2131099689;
    
    public static int bottom_nav_unselected = 2131099690;
    
    public static int color_player_background = 2131099709;
    
    public static int error_red = 2131099765;
    
    public static int favorite_button_background = 2131099774;
    
    public static int netflix_black = 2131100433;
    
    public static int netflix_dark_red = 2131100434;
    
    public static int netflix_gray = 2131100435;
    
    public static int netflix_light_gray = 2131100436;
    
    public static int netflix_red = 2131100437;
    
    public static int netflix_red_dark = 2131100438;
    
    public static int netflix_white = 2131100439;
    
    public static int semi_transparent_black = 2131100457;
    
    public static int semi_transparent_white = 2131100458;
    
    public static int success_green = 2131100459;
    
    public static int text_primary = 2131100466;
    
    public static int text_secondary = 2131100467;
    
    public static int text_secondary_bright = 2131100468;
    
    public static int text_tertiary = 2131100469;
    
    public static int transparent = 2131100472;
    
    public static int warning_orange = 2131100473;
    
    private color() {}
  }

  public static final class drawable {
    public static int baseline_call_missed_outgoing_24 = 2131230842;
    
    public static int baseline_download_24 = 2131230843;
    
    public static int baseline_download_for_offline_24 = 2131230844;
    
    public static int baseline_downloading_24 = 2131230845;
    
    public static int baseline_sports_basketball_24 = 2131230846;
    
    public static int bg_channel_pill = 2131230847;
    
    public static int bg_circle_transparent = 2131230848;
    
    public static int bg_live_badge = 2131230849;
    
    public static int bg_play_circle = 2131230850;
    
    public static int bg_rating_badge = 2131230851;
    
    public static int bg_team_badge = 2131230852;
    
    public static int bottom_nav_background = 2131230853;
    
    public static int button_background = 2131230862;
    
    public static int captive_portal_24 = 2131230863;
    
    public static int card_background = 2131230864;
    
    public static int category_24 = 2131230865;
    
    public static int channel_placeholder_gradient = 2131230866;
    
    public static int circle_background = 2131230867;
    
    public static int circular_background = 2131230868;
    
    public static int detail_hero_meta_panel = 2131230893;
    
    public static int detail_hero_top_vignette = 2131230894;
    
    public static int detail_meta_badge = 2131230895;
    
    public static int detail_type_badge = 2131230896;
    
    public static int fallback_logo_gradient = 2131230979;
    
    public static int favorite_background = 2131230980;
    
    public static int gradient_overlay = 2131230987;
    
    public static int header_gradient_background = 2131230988;
    
    public static int hero_channel_placeholder_gradient = 2131230989;
    
    public static int hero_gradient_overlay = 2131230990;
    
    public static int home_24 = 2131230991;
    
    public static int ic_arrow_back = 2131230992;
    
    public static int ic_arrow_forward = 2131230994;
    
    public static int ic_cast = 2131231001;
    
    public static int ic_close = 2131231004;
    
    public static int ic_download_24 = 2131231005;
    
    public static int ic_exo_play = 2131231006;
    
    public static int ic_exo_settings = 2131231007;
    
    public static int ic_favorite = 2131231008;
    
    public static int ic_favorite_border = 2131231009;
    
    public static int ic_favorite_filled = 2131231010;
    
    public static int ic_fullscreen = 2131231011;
    
    public static int ic_launcher_background = 2131231013;
    
    public static int ic_launcher_foreground = 2131231014;
    
    public static int ic_live_24 = 2131231015;
    
    public static int ic_movie_24 = 2131231019;
    
    public static int ic_pip = 2131231025;
    
    public static int ic_refresh = 2131231026;
    
    public static int ic_search = 2131231027;
    
    public static int ic_settings = 2131231029;
    
    public static int ic_share = 2131231030;
    
    public static int ic_stat_onesignal_default = 2131231031;
    
    public static int ic_telegram = 2131231032;
    
    public static int ic_tv_24 = 2131231033;
    
    public static int ic_tv_placeholder = 2131231034;
    
    public static int ic_watchlist_24 = 2131231035;
    
    public static int image_overlay_gradient = 2131231036;
    
    public static int line_top_separator = 2131231038;
    
    public static int new_window_24 = 2131231098;
    
    public static int premium_gradient_overlay = 2131231112;
    
    public static int rounded_background = 2131231113;
    
    public static int see_all_button_background = 2131231114;
    
    private drawable() {}
  }

  public static final class id {
    public static int app_bar = 2131361876;
    
    public static int app_version_text = 2131361877;
    
    public static int back_button = 2131361886;
    
    public static int background_view = 2131361887;
    
    public static int bottom_navigation = 2131361896;
    
    public static int btn_back = 2131361906;
    
    public static int btn_cancel_delete = 2131361907;
    
    public static int btn_orientation = 2131361908;
    
    public static int btn_pause_resume = 2131361909;
    
    public static int btn_play = 2131361910;
    
    public static int btn_refresh = 2131361911;
    
    public static int btn_view_downloads = 2131361912;
    
    public static int button_apply_year = 2131361914;
    
    public static int button_download = 2131361915;
    
    public static int button_download_episode = 2131361916;
    
    public static int button_hero_info = 2131361917;
    
    public static int button_hero_play = 2131361918;
    
    public static int button_next_page = 2131361919;
    
    public static int button_play = 2131361920;
    
    public static int button_prev_page = 2131361921;
    
    public static int button_trending_movies = 2131361922;
    
    public static int button_trending_tv = 2131361923;
    
    public static int button_watchlist = 2131361924;
    
    public static int card_thumbnail = 2131361929;
    
    public static int channel_info_overlay = 2131361939;
    
    public static int collapsing_toolbar = 2131361950;
    
    public static int donate_card = 2131361988;
    
    public static int downloads_icon = 2131361989;
    
    public static int edit_text_year_from = 2131362006;
    
    public static int edit_text_year_to = 2131362007;
    
    public static int embed_video_container = 2131362010;
    
    public static int exoPlayerView = 2131362018;
    
    public static int exo_fullscreen_icon = 2131362038;
    
    public static int exo_pip_icon = 2131362048;
    
    public static int exo_track_selection_view = 2131362068;
    
    public static int favorites_icon = 2131362073;
    
    public static int fragment_container = 2131362090;
    
    public static int header_layout = 2131362103;
    
    public static int hidden_web_view = 2131362105;
    
    public static int image_away_badge = 2131362120;
    
    public static int image_country_flag = 2131362121;
    
    public static int image_home_badge = 2131362122;
    
    public static int image_poster = 2131362123;
    
    public static int image_thumbnail = 2131362124;
    
    public static int image_view_backdrop = 2131362125;
    
    public static int image_view_favorite = 2131362126;
    
    public static int image_view_hero_backdrop = 2131362127;
    
    public static int image_view_icon = 2131362128;
    
    public static int image_view_poster = 2131362129;
    
    public static int layout_channel_options = 2131362143;
    
    public static int layout_controls = 2131362144;
    
    public static int layout_empty_state = 2131362145;
    
    public static int layout_hero = 2131362146;
    
    public static int layout_hero_meta = 2131362147;
    
    public static int layout_teams = 2131362148;
    
    public static int layout_text = 2131362149;
    
    public static int layout_tv_seasons = 2131362150;
    
    public static int layout_year_filter = 2131362151;
    
    public static int main = 2131362162;
    
    public static int main_non_video_layout = 2131362163;
    
    public static int main_video_layout = 2131362164;
    
    public static int nav_home = 2131362226;
    
    public static int nav_live = 2131362227;
    
    public static int nav_movies = 2131362228;
    
    public static int nav_tvshows = 2131362229;
    
    public static int nav_watchlist = 2131362230;
    
    public static int navigation_bar_view = 2131362237;
    
    public static int nested_scroll_view = 2131362239;
    
    public static int pagination_layout = 2131362278;
    
    public static int parent_view = 2131362284;
    
    public static int pill_image = 2131362290;
    
    public static int pill_name = 2131362291;
    
    public static int pill_viewers = 2131362292;
    
    public static int play_overlay = 2131362294;
    
    public static int player_web_view = 2131362295;
    
    public static int progressBar = 2131362301;
    
    public static int progress_bar = 2131362302;
    
    public static int progress_bar_live = 2131362303;
    
    public static int recycler_view_categories = 2131362309;
    
    public static int recycler_view_channels = 2131362310;
    
    public static int recycler_view_channels_in_category = 2131362311;
    
    public static int recycler_view_countries = 2131362312;
    
    public static int recycler_view_downloads = 2131362313;
    
    public static int recycler_view_episodes = 2131362314;
    
    public static int recycler_view_favorites = 2131362315;
    
    public static int recycler_view_home_rows = 2131362316;
    
    public static int recycler_view_live = 2131362317;
    
    public static int recycler_view_live_streams = 2131362318;
    
    public static int recycler_view_movies = 2131362319;
    
    public static int recycler_view_recommendations = 2131362320;
    
    public static int recycler_view_results = 2131362321;
    
    public static int recycler_view_row_items = 2131362322;
    
    public static int recycler_view_spotlight = 2131362323;
    
    public static int recycler_view_tvshows = 2131362324;
    
    public static int recycler_view_watchlist = 2131362325;
    
    public static int redirect_site_icon = 2131362326;
    
    public static int root_view = 2131362333;
    
    public static int scroll_channel_options = 2131362345;
    
    public static int search_bar_card = 2131362349;
    
    public static int search_bar_container = 2131362350;
    
    public static int search_view = 2131362358;
    
    public static int settings_icon = 2131362363;
    
    public static int share_card = 2131362364;
    
    public static int spinner_genre = 2131362383;
    
    public static int spinner_seasons = 2131362384;
    
    public static int spinner_sort = 2131362385;
    
    public static int swipe_refresh = 2131362409;
    
    public static int swipe_refresh_layout = 2131362410;
    
    public static int tab_layout_live = 2131362412;
    
    public static int telegram_card = 2131362426;
    
    public static int text_away_name = 2131362434;
    
    public static int text_badge = 2131362435;
    
    public static int text_filename = 2131362436;
    
    public static int text_home_name = 2131362437;
    
    public static int text_league = 2131362441;
    
    public static int text_loading = 2131362442;
    
    public static int text_name = 2131362443;
    
    public static int text_size_info = 2131362444;
    
    public static int text_speed_eta = 2131362445;
    
    public static int text_time = 2131362446;
    
    public static int text_view_card_badge = 2131362447;
    
    public static int text_view_card_genre_badge = 2131362448;
    
    public static int text_view_category = 2131362449;
    
    public static int text_view_category_name = 2131362450;
    
    public static int text_view_channel_count = 2131362451;
    
    public static int text_view_channel_name = 2131362452;
    
    public static int text_view_detail_genre_badge = 2131362453;
    
    public static int text_view_empty = 2131362454;
    
    public static int text_view_empty_state = 2131362455;
    
    public static int text_view_episode_name = 2131362456;
    
    public static int text_view_episode_number = 2131362457;
    
    public static int text_view_episode_overview = 2131362458;
    
    public static int text_view_fallback_logo = 2131362459;
    
    public static int text_view_hero_overview = 2131362460;
    
    public static int text_view_hero_rating = 2131362461;
    
    public static int text_view_hero_title = 2131362462;
    
    public static int text_view_hero_year = 2131362463;
    
    public static int text_view_name = 2131362464;
    
    public static int text_view_overview = 2131362465;
    
    public static int text_view_page_info = 2131362466;
    
    public static int text_view_rating = 2131362467;
    
    public static int text_view_row_title = 2131362468;
    
    public static int text_view_search_hint = 2131362469;
    
    public static int text_view_see_all = 2131362470;
    
    public static int text_view_title = 2131362471;
    
    public static int text_view_type_badge = 2131362472;
    
    public static int text_view_year = 2131362473;
    
    public static int text_viewers = 2131362474;
    
    public static int toolbar = 2131362487;
    
    public static int track_selection_dialog_cancel_button = 2131362491;
    
    public static int track_selection_dialog_ok_button = 2131362492;
    
    public static int track_selection_dialog_tab_layout = 2131362493;
    
    public static int track_selection_dialog_view_pager = 2131362494;
    
    public static int videoLayout = 2131362513;
    
    public static int view_pager_live = 2131362516;
    
    public static int webView = 2131362526;
    
    public static int webview = 2131362527;
    
    public static int webview_extra_controls = 2131362528;
    
    private id() {}
  }

  public static final class layout {
    public static int activity_category_channels = 2131558428;
    
    public static int activity_download_web = 2131558429;
    
    public static int activity_downloads = 2131558430;
    
    public static int activity_live_category_channels = 2131558431;
    
    public static int activity_main = 2131558432;
    
    public static int activity_media_detail = 2131558433;
    
    public static int activity_media_search = 2131558434;
    
    public static int activity_search_results = 2131558435;
    
    public static int activity_settings = 2131558436;
    
    public static int activity_stream_sniffer = 2131558437;
    
    public static int activity_video_player = 2131558438;
    
    public static int activity_webview_player = 2131558439;
    
    public static int custom_controls = 2131558442;
    
    public static int fragment_categories = 2131558470;
    
    public static int fragment_channels = 2131558471;
    
    public static int fragment_countries = 2131558472;
    
    public static int fragment_favorites = 2131558473;
    
    public static int fragment_home = 2131558474;
    
    public static int fragment_live = 2131558475;
    
    public static int fragment_live_tv = 2131558476;
    
    public static int fragment_movies = 2131558477;
    
    public static int fragment_tvshows = 2131558478;
    
    public static int fragment_watchlist = 2131558479;
    
    public static int include_media_search_bar = 2131558482;
    
    public static int item_category = 2131558483;
    
    public static int item_category_simple = 2131558484;
    
    public static int item_channel = 2131558485;
    
    public static int item_channel_pill = 2131558486;
    
    public static int item_download = 2131558487;
    
    public static int item_episode = 2131558488;
    
    public static int item_horizontal_category = 2131558489;
    
    public static int item_horizontal_channel = 2131558490;
    
    public static int item_live_stream_card = 2131558491;
    
    public static int item_media_card = 2131558492;
    
    public static int item_media_row = 2131558493;
    
    public static int item_trending_carousel = 2131558494;
    
    public static int item_trending_channel = 2131558495;
    
    public static int layout_pagination = 2131558496;
    
    public static int track_selection_dialog = 2131558568;
    
    public static int track_selection_view_fragment = 2131558569;
    
    private layout() {}
  }

  public static final class menu {
    public static int bottom_navigation_menu = 2131689472;
    
    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;
    
    public static int ic_launcher_foreground = 2131755009;
    
    public static int ic_launcher_round = 2131755010;
    
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131951645;
    
    public static int gcm_defaultSenderId = 2131951762;
    
    public static int google_api_key = 2131951763;
    
    public static int google_app_id = 2131951764;
    
    public static int google_crash_reporting_api_key = 2131951765;
    
    public static int google_storage_bucket = 2131951766;
    
    public static int img_content_description = 2131951769;
    
    public static int project_id = 2131951885;
    
    public static int track_selection_title = 2131951893;
    
    private string() {}
  }

  public static final class style {
    public static int Base_Theme_Netstream = 2132017272;
    
    public static int CustomCardViewStyle = 2132017443;
    
    public static int SearchViewTheme = 2132017527;
    
    public static int Theme_Netstream = 2132017820;
    
    public static int TrackSelectionDialogThemeOverlay = 2132017936;
    
    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132148224;
    
    public static int data_extraction_rules = 2132148225;
    
    public static int file_paths = 2132148226;
    
    private xml() {}
  }
}
