package com.starmicronics.stario;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.starmicronics.stario";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stario3_1";
  public static final String VERSION_NAME = "2.11.1";
}
