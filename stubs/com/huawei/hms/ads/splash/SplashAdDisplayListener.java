package com.huawei.hms.ads.splash;

/** Stand-in for the Huawei HMS Ads Kit (com.huawei.hms:ads-*, not served by Maven Central); no network. */
public interface SplashAdDisplayListener {
    void onAdShowed();

    void onAdClick();
}
