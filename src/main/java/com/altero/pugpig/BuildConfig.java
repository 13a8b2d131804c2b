package com.altero.pugpig;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.altero.pugpig";
  public static final String BUILD_TYPE = "release";
  public static final String KG_VERSION_NAME = "3.0.0";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String KG_GIT_HASH = "bd90e46";
}
