package com.zenlara.app;

/** Application-level symbol keys */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_3d_bank = 0x7f050015;

    public static int ic_3d_battery = 0x7f050016;

    public static int ic_3d_briefcase = 0x7f050017;

    public static int ic_3d_bullseye = 0x7f050018;

    public static int ic_3d_calendar = 0x7f050019;

    public static int ic_3d_fire = 0x7f05001a;

    public static int ic_3d_high_voltage = 0x7f05001b;

    public static int ic_3d_locked = 0x7f05001c;

    public static int ic_3d_right_arrow_curving_left = 0x7f05001d;

    public static int ic_3d_star = 0x7f05001e;

    public static int ic_launcher_foreground = 0x7f050025;

    public static int ic_notification_robot_mono = 0x7f050026;

    public static int ic_ph_arrows_left_right = 0x7f050027;

    public static int ic_ph_bank = 0x7f050028;

    public static int ic_ph_bell = 0x7f050029;

    public static int ic_ph_camera = 0x7f05002a;

    public static int ic_ph_chat_circle = 0x7f05002b;

    public static int ic_ph_check_circle = 0x7f05002c;

    public static int ic_ph_coins = 0x7f05002d;

    public static int ic_ph_credit_card = 0x7f05002e;

    public static int ic_ph_fire = 0x7f05002f;

    public static int ic_ph_gas_pump = 0x7f050030;

    public static int ic_ph_hand_coins = 0x7f050031;

    public static int ic_ph_moon = 0x7f050032;

    public static int ic_ph_pencil_simple = 0x7f050033;

    public static int ic_ph_receipt = 0x7f050034;

    public static int ic_ph_repeat = 0x7f050035;

    public static int ic_ph_sparkle = 0x7f050036;

    public static int ic_ph_tag = 0x7f050037;
  }

  public static final class font {
    private font() {}

    public static int fredoka_semibold = 0x7f060000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_art = 0x7f0a0001;

    public static int ic_launcher_round = 0x7f0a0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;

    public static int gcm_defaultSenderId = 0x7f0c0025;

    public static int google_api_key = 0x7f0c0026;

    public static int google_app_id = 0x7f0c0027;

    public static int google_crash_reporting_api_key = 0x7f0c0028;

    public static int google_storage_bucket = 0x7f0c0029;

    public static int project_id = 0x7f0c0068;

    public static int title_sign_out_confirm = 0x7f0c0069;

    public static int body_sign_out_confirm = 0x7f0c006a;

    public static int action_sign_out = 0x7f0c006b;

    public static int action_cancel = 0x7f0c006c;

    public static int title_delete_account_confirm = 0x7f0c006d;

    public static int body_delete_account_confirm = 0x7f0c006e;

    public static int action_cancel_keep_account = 0x7f0c006f;

    public static int error_save_amount = 0x7f0c0070;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0f0000;
  }
}
