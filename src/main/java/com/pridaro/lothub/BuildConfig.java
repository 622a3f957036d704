package com.pridaro.lothub;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.pridaro.lothub.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.1.80-debug";
  public static final int VERSION_CODE = 10180;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  // The hub (backend) the app talks to: the hub stand-in (stubs/hub) on this machine.
  public static final String HUB_URL = "http://127.0.0.1:54321";
}
