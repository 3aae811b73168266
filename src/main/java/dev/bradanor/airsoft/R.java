package dev.bradanor.airsoft;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int activityBackground = 2131099675;
    public static int colorPrimary = 2131099701;
    public static int iconBackground = 2131099774;
    public static int notification_icon_color = 2131100602;
    public static int splashscreen_background = 2131100618;
  }
  public static final class drawable {
    private drawable() {}

    public static int assets_airsoft = 2131230839;
    public static int assets_ar_3d_bg = 2131230840;
    public static int assets_ar_sim_sky_dark = 2131230841;
    public static int assets_ar_sim_sky_dusk = 2131230842;
    public static int assets_icon = 2131230843;
    public static int assets_shootingsim_textures_wind_particle = 2131230844;
    public static int assets_signals_adult = 2131230845;
    public static int assets_signals_ammo = 2131230846;
    public static int assets_signals_around = 2131230847;
    public static int assets_signals_automatic = 2131230848;
    public static int assets_signals_breacher = 2131230849;
    public static int assets_signals_child = 2131230850;
    public static int assets_signals_column = 2131230851;
    public static int assets_signals_column_formation = 2131230852;
    public static int assets_signals_commander = 2131230853;
    public static int assets_signals_cover = 2131230854;
    public static int assets_signals_disregard = 2131230855;
    public static int assets_signals_dog = 2131230856;
    public static int assets_signals_door = 2131230857;
    public static int assets_signals_down = 2131230858;
    public static int assets_signals_enter = 2131230859;
    public static int assets_signals_female = 2131230860;
    public static int assets_signals_gas = 2131230861;
    public static int assets_signals_go = 2131230862;
    public static int assets_signals_hear = 2131230863;
    public static int assets_signals_hostage = 2131230864;
    public static int assets_signals_hurry = 2131230865;
    public static int assets_signals_line = 2131230866;
    public static int assets_signals_line_formation = 2131230867;
    public static int assets_signals_male = 2131230868;
    public static int assets_signals_me = 2131230869;
    public static int assets_signals_message = 2131230870;
    public static int assets_signals_pistol = 2131230871;
    public static int assets_signals_rally = 2131230872;
    public static int assets_signals_rally_formation = 2131230873;
    public static int assets_signals_rifle = 2131230874;
    public static int assets_signals_shotgun = 2131230875;
    public static int assets_signals_silence = 2131230876;
    public static int assets_signals_single_file = 2131230877;
    public static int assets_signals_single_file_formation = 2131230878;
    public static int assets_signals_sniper = 2131230879;
    public static int assets_signals_stop = 2131230880;
    public static int assets_signals_suspect = 2131230881;
    public static int assets_signals_there = 2131230882;
    public static int assets_signals_unable = 2131230883;
    public static int assets_signals_vehicle = 2131230884;
    public static int assets_signals_watch = 2131230885;
    public static int assets_signals_wedge = 2131230886;
    public static int assets_signals_wedge_formation = 2131230887;
    public static int assets_signals_window = 2131230888;
    public static int assets_signals_you = 2131230889;
    public static int ic_launcher_background = 2131231026;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231177;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231178;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231179;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231180;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231181;
    public static int node_modules_reactvision_reactviro_dist_components_resources_viro_blank = 2131231182;
    public static int node_modules_reactvision_reactviro_dist_components_resources_viro_spinner_1 = 2131231183;
    public static int node_modules_reactvision_reactviro_dist_components_resources_viro_spinner_1_w = 2131231184;
    public static int node_modules_reactvision_reactviro_dist_components_resources_viro_spinner_1a = 2131231185;
    public static int node_modules_reactvision_reactviro_dist_components_resources_viro_spinner_1a_w = 2131231186;
    public static int rn_edit_text_material = 2131231207;
    public static int splashscreen_logo = 2131231213;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427401;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;
    public static int ic_launcher_foreground = 2131755009;
    public static int ic_launcher_round = 2131755010;
  }
  public static final class raw {
    private raw() {}

    public static int assets_ar_brick_room = 2131886080;
    public static int assets_registry_models_bundeswehr = 2131886081;
    public static int assets_registry_models_gen_airsofer__m4 = 2131886082;
    public static int assets_registry_models_gen_airsofer__none = 2131886083;
    public static int assets_registry_models_gen_chumbi__none = 2131886084;
    public static int assets_registry_models_gen_russian_soldier__ak47 = 2131886085;
    public static int assets_registry_models_tank_02 = 2131886086;
    public static int assets_shootingsim_audio_balloon = 2131886087;
    public static int assets_shootingsim_audio_recharge = 2131886088;
    public static int assets_shootingsim_audio_recharge_m4 = 2131886089;
    public static int assets_shootingsim_audio_sheet = 2131886090;
    public static int assets_shootingsim_audio_shot = 2131886091;
    public static int assets_shootingsim_audio_soldier_groin_impact = 2131886092;
    public static int assets_shootingsim_audio_soldier_headshoot = 2131886093;
    public static int assets_shootingsim_audio_soldier_impact = 2131886094;
    public static int assets_shootingsim_audio_soldier_laughter = 2131886095;
    public static int assets_shootingsim_audio_wall = 2131886096;
    public static int assets_shootingsim_audio_zombie = 2131886097;
    public static int assets_shootingsim_audio_zombie_impact = 2131886098;
    public static int assets_shootingsim_models_balloon_target = 2131886099;
    public static int assets_shootingsim_models_bridge = 2131886100;
    public static int assets_shootingsim_models_bunker = 2131886101;
    public static int assets_shootingsim_models_containers = 2131886102;
    public static int assets_shootingsim_models_cqb = 2131886103;
    public static int assets_shootingsim_models_m4 = 2131886104;
    public static int assets_shootingsim_models_pine = 2131886105;
    public static int assets_shootingsim_models_range_target = 2131886106;
    public static int assets_shootingsim_models_shooter = 2131886107;
    public static int assets_shootingsim_models_shutter_fn502 = 2131886108;
    public static int assets_shootingsim_models_snipper = 2131886109;
    public static int assets_shootingsim_models_tank_02 = 2131886110;
    public static int assets_shootingsim_models_tower = 2131886111;
    public static int assets_shootingsim_models_wall = 2131886112;
    public static int assets_shootingsim_models_zombie = 2131886113;
    public static int keep = 2131886117;
  }
  public static final class string {
    private string() {}

    public static int app_name = 2131951652;
    public static int expo_splash_screen_resize_mode = 2131951822;
    public static int expo_system_ui_user_interface_style = 2131951823;
    public static int gcm_defaultSenderId = 2131951840;
    public static int google_api_key = 2131951846;
    public static int google_app_id = 2131951847;
    public static int google_crash_reporting_api_key = 2131951848;
    public static int google_storage_bucket = 2131951849;
    public static int project_id = 2131952001;
    public static int react_native_dev_server_ip = 2131952005;
  }
  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;
    public static int Theme_App_SplashScreen = 2132017803;
  }
}
