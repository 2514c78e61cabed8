package de.mibelix.mec;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.mibelix.mec";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 192;
  public static final String VERSION_NAME = "1.50.7";
  public static final long TIMESTAMP = 1730200434290L;
}
