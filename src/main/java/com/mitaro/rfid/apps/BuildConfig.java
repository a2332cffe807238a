package com.mitaro.rfid.apps;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mitaro.rfid.apps";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20241127;
  public static final String VERSION_NAME = "1.0.4";
}
