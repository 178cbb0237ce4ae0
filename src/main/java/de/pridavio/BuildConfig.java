package de.pridavio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.pridavio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.2.0";
  public static final String RESEARCH_BACKEND_URL = "https://road-surface-research-upload.example";
  public static final String SOURCE_COMMIT = "7f81576cb8700c8a9688bf5b8bbc54e2b5ce985e";
  public static final boolean SOURCE_DIRTY = false;
}
