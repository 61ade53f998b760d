package com.baidu.cloud.media.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.baidu.cloud.media.player";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.9.0";
  public static final String buildMaster = "buildagent";
  public static final String releaseTime = "20240325";
}
