package com.galsario.fulong;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galsario.fulong";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "m360";
  public static final int VERSION_CODE = 80995;
  public static final String VERSION_NAME = "0.0.1.0";
  public static final String DEFAULT_PASSWORD = "PASSWORD_PLACEHOLDER";
  public static final String DEVELOPER_EMAIL = "developer@mail.example";
}
