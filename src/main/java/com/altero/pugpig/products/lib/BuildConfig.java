package com.altero.pugpig.products.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.altero.pugpig.products.lib";
  public static final String BUILD_TYPE = "release";
  public static final String PPFM_MAJOR_VERSION = "3.2.16";
  public static final String PPFM_GIT_HASH = "6a53be36";
  public static final int PP_VERSION_CODE = 1633361497;
  public static final String PP_VERSION_NAME = "3.2.16 (6a53be36)";
  public static final String KG_VERSION_NAME = "3.0.0";
  public static final String KG_GIT_HASH = "bd90e46";
  public static final Boolean STRICT_MODE = false;
}
