package com.torneren.android.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.hearst.android.wisn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wisnCore";
  public static final String FLAVOR_stations = "wisn";
  public static final String FLAVOR_stores = "core";
  public static final int VERSION_CODE = 50743;
  public static final String VERSION_NAME = "5.7.43";
}
