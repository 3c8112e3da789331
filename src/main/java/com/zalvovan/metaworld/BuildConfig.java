package com.zalvovan.metaworld;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalvovan.metaworld";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.02.00";
  public static final int VERSION_CODE = 10200409;
}
