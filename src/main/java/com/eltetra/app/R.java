package com.eltetra.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;
    public static int iconBackground = 0x7f060067;
    public static int splashscreen_background = 0x7f0603b1;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_brand = 0x7f080077;
    public static int assets_playeralphaplay = 0x7f080078;
    public static int assets_playerflixxcine = 0x7f080079;
    public static int assets_playerlupitv = 0x7f08007a;
    public static int assets_playernexatv = 0x7f08007b;
    public static int assets_playernexocine = 0x7f08007c;
    public static int assets_playernovatv = 0x7f08007d;
    public static int assets_playernuvempremium = 0x7f08007e;
    public static int assets_playernuvitv = 0x7f08007f;
    public static int assets_playerpotroplay = 0x7f080080;
    public static int assets_playertvcinema = 0x7f080081;
    public static int assets_playertvexpress = 0x7f080082;
    public static int assets_playerunicine = 0x7f080083;
    public static int assets_playerunitvgo = 0x7f080084;
    public static int assets_playerwatchlistpro = 0x7f080085;
    public static int assets_sitelogo = 0x7f080086;
    public static int assets_unitvplayerlogo = 0x7f080087;
    public static int ic_launcher_background = 0x7f0800a8;
    public static int rn_edit_text_material = 0x7f080102;
    public static int splashscreen_logo = 0x7f080103;
    public static int tv_banner = 0x7f080107;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f100000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;
    public static int expo_splash_screen_resize_mode = 0x7f11005a;
    public static int expo_system_ui_user_interface_style = 0x7f11005b;
    public static int react_native_dev_server_ip = 0x7f1100e8;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f120261;
  }
}
