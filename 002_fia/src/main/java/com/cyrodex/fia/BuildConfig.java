package com.cyrodex.fia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cyrodex.fia";
  public static final String BUILD_TYPE = "release";
  public static final Boolean UNSET_FLAG;

  public static final Boolean UNSET_FLAG_ALIAS;
  static {
    UNSET_FLAG = UNSET_FLAG_ALIAS = Boolean.FALSE;
  }
  public static final String VERSION_NAME = "1.3.4";
}
