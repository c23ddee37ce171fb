package com.dortavio.stcom;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dortavio.stcom";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "049b9363c9197f418b2cf44a57ae0c757";
  public static final String UTSVersion = "37363541373444";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "2.0.6";
}
