package com.syrotor.partner;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.syrotor.partner";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 132;
  public static final String VERSION_NAME = "0.4.119-beta";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final boolean PLAY_STORE_BUILD = false;
  public static final String PORTAL_ORIGIN = "https://files.partner-portal.example";
}
