package com.brinolor.nucarnival;

public final class BuildConfig {
   public static final boolean DEBUG = false;
   public static final String APPLICATION_ID = "com.brinolor.nucarnival";
   public static final String BUILD_TYPE = "release";
   public static final int VERSION_CODE = 94;
   public static final String VERSION_NAME = "4.3.0";
}
