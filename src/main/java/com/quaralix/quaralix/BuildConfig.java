package com.quaralix.quaralix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quaralix.letstalk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lt";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "1.2.1";
  public static final String API_URL = "https://api.chatservice.example";
}
