package com.huawei.hms.ads.splash.listener;

/** Stand-in for the Huawei HMS Ads Kit (com.huawei.hms:ads-*, not served by Maven Central); no network. */
public interface SplashListener {
    void onAdShowStart();

    void onAdError(int errorCode);

    void onAdDismissed();
}
