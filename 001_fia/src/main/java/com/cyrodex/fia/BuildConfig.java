package com.cyrodex.fia;

public final class BuildConfig {
  public static final boolean debug = false;
  public static final String packageName = "com.cyrodex.fia";
  public static final String buildType = "release";
public static final Boolean offFlag = false;
public static final Boolean offFlagAlias = offFlag;
  public static final String versionName = "1.1.8";
}
