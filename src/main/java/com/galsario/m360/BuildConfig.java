package com.galsario.m360;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galsario.m360.tx.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7aGooglePro";
  public static final int VERSION_CODE = 10102006;
  public static final String VERSION_NAME = "1.1.2.6";
  public static final String FLAVOR_ABI = "armv7a";
  public static final String FLAVOR_STORE = "google";
  public static final String FLAVOR_EDITION = "pro";
  public static final boolean LOG_ENABLED = true;
  public static final boolean TRACE_ENABLED = true;
  public static final int MIN_SDK = 0;
}
