package com.cytetro.casualhookup;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.casualhookup.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hotCHU";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  // Fields from build type: release
  public static final boolean DEBUG = false;
}
