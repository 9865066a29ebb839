package dev.brinotec.kestrel;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f040002;
    public static int purple_200 = 0x7f040017;
    public static int purple_500 = 0x7f040018;
    public static int purple_700 = 0x7f040019;
    public static int teal_200 = 0x7f04001a;
    public static int teal_700 = 0x7f04001b;
    public static int white = 0x7f04001e;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f06001b;
    public static int ic_launcher_foreground = 0x7f06001c;
    public static int ic_launcher_monochrome = 0x7f06001d;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0003;
    public static int asset_statements = 0x7f0b0004;
    public static int billing_api_base_url = 0x7f0b0005;
    public static int location_service_action_pause = 0x7f0b0026;
    public static int location_service_action_resume = 0x7f0b0027;
    public static int location_service_action_stop = 0x7f0b0028;
    public static int location_service_channel_description = 0x7f0b0029;
    public static int location_service_channel_name = 0x7f0b002a;
    public static int location_service_cleanup_failed = 0x7f0b002b;
    public static int location_service_text_ready = 0x7f0b002c;
    public static int location_service_text_route_paused = 0x7f0b002d;
    public static int location_service_text_route_playing = 0x7f0b002e;
    public static int location_service_text_single = 0x7f0b002f;
    public static int location_service_title = 0x7f0b0030;
    public static int location_service_write_degraded = 0x7f0b0031;
    public static int location_service_write_failed = 0x7f0b0032;

    private string() {}
  }

  public static final class style {
    public static int Theme_Kestrel = 0x7f0c0009;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0e0000;
    public static int data_extraction_rules = 0x7f0e0001;

    private xml() {}
  }
}
