package com.altero.pugpigbolt.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.newsreader";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1714045422;
  public static final String VERSION_NAME = "4.0.5";
}
