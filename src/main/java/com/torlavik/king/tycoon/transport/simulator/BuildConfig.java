package com.torlavik.king.tycoon.transport.simulator;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.torlavik.king.tycoon.transport.simulator";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 1309;

  public static final String VERSION_NAME = "1.8.5";
}
