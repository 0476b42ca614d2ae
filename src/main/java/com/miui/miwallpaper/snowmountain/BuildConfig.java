package com.miui.miwallpaper.snowmountain;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.miui.miwallpaper.snowmountain";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "opengl";
  public static final int VERSION_CODE = 206000151;
  public static final String VERSION_NAME = "ALPHA-2.6.151-12171721-ogl";
}
