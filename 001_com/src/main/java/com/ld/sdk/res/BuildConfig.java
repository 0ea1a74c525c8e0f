package com.ld.sdk.res;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ld.sdk.res";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2534;
  public static final String VERSION_NAME = "2.5.34";
}
