package com.garvevio.opensdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvevio.opensdk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.6";
}
