package com.zentenix.game;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int bg=0x7f010000;
    public static int icon_bg=0x7f010001;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_back=0x7f020000;
    public static int ic_bookmark=0x7f020001;
    public static int ic_check=0x7f020002;
    public static int ic_clock=0x7f020003;
    public static int ic_close=0x7f020004;
    public static int ic_copy=0x7f020005;
    public static int ic_crown=0x7f020006;
    public static int ic_download=0x7f020007;
    public static int ic_fg=0x7f020008;
    public static int ic_forward=0x7f020009;
    public static int ic_gift=0x7f02000a;
    public static int ic_home=0x7f02000b;
    public static int ic_key=0x7f02000c;
    public static int ic_lock=0x7f02000d;
    public static int ic_more=0x7f02000e;
    public static int ic_music=0x7f02000f;
    public static int ic_mute=0x7f020010;
    public static int ic_plus=0x7f020011;
    public static int ic_refresh=0x7f020012;
    public static int ic_search=0x7f020013;
    public static int ic_shield=0x7f020014;
    public static int ic_sliders=0x7f020015;
    public static int ic_sparkle=0x7f020016;
    public static int ic_star=0x7f020017;
    public static int ic_star_fill=0x7f020018;
    public static int ic_tabs=0x7f020019;
    public static int ic_trash=0x7f02001a;
    public static int ic_volume=0x7f02001b;
    public static int icon_art=0x7f02001c;
    public static int logo=0x7f02001d;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher=0x7f030000;
  }
  public static final class style {
    private style() {}
    public static int AppTheme=0x7f040000;
  }
  public static final class xml {
    private xml() {}
    public static int data_rules=0x7f050000;
  }
}
