package com.anythink.splashad.unitgroup.api;

import com.anythink.core.api.AdError;

/** Stand-in for the AnyThink/Taku ad SDK (com.anythink.sdk, not served by Maven Central); no network. What a splash adapter reports to the mediation while its ad is on screen. */
public interface CustomSplashEventListener {
    void onSplashAdShow();

    void onSplashAdClicked();

    void onSplashAdDismiss();

    void onSplashAdShowFail(AdError adError);
}
