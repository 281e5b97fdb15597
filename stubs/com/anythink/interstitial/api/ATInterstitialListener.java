package com.anythink.interstitial.api;

import com.anythink.core.api.AdError;

/** Stand-in for the AnyThink/Taku ad SDK (com.anythink.sdk, not served by Maven Central); no network. */
public interface ATInterstitialListener {
    void onInterstitialAdLoaded();

    void onInterstitialAdLoadFail(AdError adError);

    void onInterstitialAdShow();

    void onInterstitialAdClicked();

    void onInterstitialAdClose();
}
