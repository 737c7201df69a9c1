package com.cyrodex.fia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cyrodex.fia";
  public static final String BUILD_TYPE = "release";
  public static final Boolean IS_DEBUG;

  public static final Boolean IS_STAGING;
  static {
    IS_DEBUG = IS_STAGING = Boolean.FALSE;
  }
  public static final String VERSION_NAME = "1.3.4";
  public static final boolean debug = false;
  public static final String packageName = "com.cyrodex.fia";
  public static final String buildType = "release";
public static final Boolean offFlag = false;
public static final Boolean offFlagAlias = offFlag;
  public static final String versionName = "1.1.8";
}
