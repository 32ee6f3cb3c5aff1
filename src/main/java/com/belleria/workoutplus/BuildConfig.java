package com.belleria.workoutplus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belleria.workoutplus";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0.102";

  public static final boolean FUNCTION_TEAM = false;

  public static final int VERSION_CODE = 100102;
}
