package com.zenlara.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "";
  public static final String BUILD_TYPE = "";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "";
  public static final String SUPABASE_URL = "http://127.0.0.1:54321";
  public static final String SUPABASE_ANON_KEY = "local-anon-key";
}
