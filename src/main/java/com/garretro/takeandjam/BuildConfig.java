package com.garretro.takeandjam;

public final class BuildConfig {
  public static final String FLAVOR = "international";
  public static final String APPLICATION_ID = "com.garretro.takeandjam";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "0.4.27";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean SUPPORT_ALIPAY_SANDBOX = false;
  public static final String PAYMENT_CHANNEL = "google_play";
  public static final boolean SHOW_STORE_RATING = true;
  public static final boolean DOWNLOAD_ORT = true;
  public static final String SUPPORT_API_URL = "https://api.example/takeandjam/payments/";
  public static final String SUPPORT_RATING_URL = "https://play.google.com/store/apps/details?id=com.garretro.takeandjam";
}
