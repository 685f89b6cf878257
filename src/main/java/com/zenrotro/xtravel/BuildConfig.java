package com.zenrotro.xtravel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenrotro.xtravel";
  public static final String BUILD_TYPE = "wdj";
  public static final String FLAVOR = "";
  @Deprecated
  public static final String PACKAGE_NAME = "com.zenrotro.xtravel";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "2.3.1";
}
