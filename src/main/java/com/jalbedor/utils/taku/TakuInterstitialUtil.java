package com.jalbedor.utils.taku;

import android.app.Activity;

import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.jalbedor.BuildConfig;

/**
 * Taku 插屏：距上次请求不足 duration 秒时不再加载。
 */
public class TakuInterstitialUtil {
    private static final String KEY_LAST_SHOW = "taku_interstitial_show_time";

    public static void showAd(Activity act, int duration) {
        // With no saved time, the default 0 makes the gap huge, so the first call always loads. A
        // duration of 0 or less never blocks.
        if ((System.currentTimeMillis() - SPStaticUtils.getLong(KEY_LAST_SHOW, 0)) / 1000 < duration) {
            LogUtils.d("takulog", "插屏间隔小于" + duration + "秒，不展示");
            return;
        }
        // Saved before the load starts, so a failed load still starts the interval.
        SPStaticUtils.put(KEY_LAST_SHOW, System.currentTimeMillis());
        final ATInterstitial interstitial = new ATInterstitial(act, BuildConfig.TAKU_INTERSTITIAL_ID);
        interstitial.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                // Loading is asynchronous, and the activity may have finished before the ad
                // arrives.
                if (!act.isFinishing()) {
                    interstitial.show(act);
                }
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                LogUtils.d("takulog", "插屏加载失败 " + adError.getFullErrorInfo());
            }

            @Override
            public void onInterstitialAdShow() {
                LogUtils.d("takulog", "插屏展示");
            }

            @Override
            public void onInterstitialAdClicked() {
                LogUtils.d("takulog", "插屏点击");
            }

            @Override
            public void onInterstitialAdClose() {
                LogUtils.d("takulog", "插屏关闭");
            }
        });
        interstitial.load();
    }
}
