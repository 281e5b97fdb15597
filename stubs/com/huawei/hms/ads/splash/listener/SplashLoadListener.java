package com.huawei.hms.ads.splash.listener;

/** Stand-in for the Huawei HMS Ads Kit (com.huawei.hms:ads-*, not served by Maven Central); no network. */
public interface SplashLoadListener {
    void onAdLoaded();

    void onAdFailed(int errorCode);
}
