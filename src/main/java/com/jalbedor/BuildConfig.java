package com.jalbedor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bvunf.mj.wenjianchuans";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kuaichuanYingyongbao";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "2.1.1";
  public static final String APP_NAME = "快传";
  public static final String BUILD_TIME = "2026年05月21日15时";
  public static final String UMENG_CHANNEL_KEY = "YOUR_UMENG_APP_KEY";
  public static final String WX_APPID = "";
  public static final String CSJ_CODEID = "YOUR_CSJ_CODE_ID";
  public static final String CSJ_FEED_ID = "YOUR_CSJ_FEED_ID";
  public static final String CSJ_REWARD_VIP_CODE_ID = "YOUR_CSJ_REWARD_VIP_CODE_ID";
  public static final String CSJ_BANNER_ID = "YOUR_CSJ_BANNER_ID";
  public static final String CSJ_NEW_INTERACTIONEXPRESS_ID = "YOUR_CSJ_INTERACTION_EXPRESS_ID";
  public static final String CSJ_MEDIATION_SPLASH_ID = "YOUR_CSJ_MEDIATION_SPLASH_ID";
  public static final String CSJ_APPID = "YOUR_CSJ_APP_ID";
  public static final String FLAVOR_channel = "yingyongbao";
  public static final String FLAVOR_name = "kuaichuan";
  public static final String TAKU_APPID = "YOUR_TAKU_APP_ID";
  public static final String TAKU_APPKEY = "YOUR_TAKU_APP_KEY";
  public static final String TAKU_BANNER_ID = "YOUR_TAKU_BANNER_ID";
  public static final String TAKU_INTERSTITIAL_ID = "YOUR_TAKU_INTERSTITIAL_ID";
  public static final String TAKU_REWARD_VIDEO_ID = "";
  public static final String TAKU_SPLASH_ID = "YOUR_TAKU_SPLASH_ID";
}
