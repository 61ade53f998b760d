package com.baidu.cloud.videoprocessor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.baidu.cloud.videoprocessor";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.5";
  
  public static final String buildMaster = "builder1";
  public static final String releaseTime = "20240325";
}
