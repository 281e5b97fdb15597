/*
 * Keeps one placeholder SplashView. loadAd forwards the request to it, only a dismissal reaches
 * the SplashListener, and showAd ignores showSkip and just reports onAdShowStart. No error code
 * ever reaches onAdError, whereas the Ads Kit reports failed loads there.
 */
package com.huawei.hms.ads.splash;

import android.content.Context;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BiddingInfo;
import com.huawei.hms.ads.splash.listener.SplashListener;
import com.huawei.hms.ads.splash.listener.SplashLoadListener;

/** Stand-in for the Huawei HMS Ads Kit (com.huawei.hms:ads-*, not served by Maven Central); no network. A splash ad that loads first and hands out its SplashView to be shown later. */
public class SplashAd {
    private final SplashView splashView;
    private String adId;
    private int orientation;
    private AdParam adParam;
    private SplashListener splashListener;

    public SplashAd(Context context) {
        splashView = new SplashView(context);
    }

    public void setAudioFocusType(int type) {
        splashView.setAudioFocusType(type);
    }

    public void setAdParam(String adId, int orientation, AdParam adParam) {
        this.adId = adId;
        this.orientation = orientation;
        this.adParam = adParam;
    }

    public void setSplashListener(SplashListener listener) {
        splashListener = listener;
    }

    public void loadAd(SplashLoadListener listener) {
        splashView.setSplashLoadListener(listener);
        splashView.load(adId, orientation, adParam, new SplashView.SplashAdLoadListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdDismissed() {
                if (splashListener != null) splashListener.onAdDismissed();
            }
        });
    }

    public boolean isLoaded() {
        return splashView.isLoaded();
    }

    public BiddingInfo getBiddingInfo() {
        return splashView.getBiddingInfo();
    }

    public SplashView getSplashView() {
        return splashView;
    }

    public void showAd(boolean showSkip) {
        if (splashListener != null) splashListener.onAdShowStart();
    }
}
