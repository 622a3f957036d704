package com.pridaro.lothub;

public final class R {
  private R() {}

  public static final class drawable {
    public static int guide_truck_front_3q = 0x7f07006d;
    public static int ic_launcher_background = 0x7f070074;
    public static int ic_launcher_foreground = 0x7f070075;
    public static int ic_launcher_monochrome = 0x7f070076;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_LotHub = 0x7f0e010f;

    private style() {}
  }

  public static final class color {
    public static int brand_background = 0x7f050021;
    public static int brand_background_light = 0x7f050022;
    public static int brand_primary = 0x7f050023;
    public static int ic_launcher_background = 0x7f050043;

    private color() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    private xml() {}
  }
}
