package com.obtenor.draw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.cloudboard";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "2021-08-04-09:09:56";
  public static final String BUILD_NAME = "pad";
  public static final int VERSION_CODE = 3790;
  public static final String VERSION_NAME = "1.0.1.3d8de93c.b0521a4b";
  // Fields from product flavor: pad
  public static final boolean DEBUG_MODE = false;
  public static final String GIT_VERSION = "3d8de93c.b0521a4b";
  public static final boolean ENABLE_OFFICE = true;
  public static final boolean FREE_VERSION = false;
  public static final boolean IS_SIZE_PEN = false;
  public static final boolean LOCAL_VERSION = true;
  public static final boolean POINT_SWICTH = false;
  public static final String FLAVOR = "pad";
  public static final String MAC_INTERFACE = "wlan0";
}
