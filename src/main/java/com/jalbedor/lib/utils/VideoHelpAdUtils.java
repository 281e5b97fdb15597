/*
 * Loads a rewarded video ad on the current top activity and plays it as soon as it loads, relaying
 * playback and reward events to one caller callback. The listener remembers whether a valid reward
 * arrived, so on close it can report a 1 or 0 result after the plain close event.
 */
package com.jalbedor.lib.utils;

import android.app.Activity;
import android.os.Bundle;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.jalbedor.BuildConfig;

/**
 * 穿山甲激励视频：在当前页面上加载并播放，结果交给回调。
 */
public class VideoHelpAdUtils {

    /**
     * Callback for one rewarded-video run; onError covers both having no activity and a failed
     * load.
     */
    public interface OnClickCallBack {
        void onRewardArrived(boolean arrived);

        void onError();

        void onAdClose();

        //关闭时的结果：1 已获得奖励，0 未获得
        void onAdCloseForResult(int statusCode);

        void onVideoComplete();
    }

    public static void initVideoAd(final OnClickCallBack callBack) {
        // The ad needs an activity to load and show on; with none in front, the caller gets
        // onError and nothing loads.
        final Activity act = ActivityUtils.getTopActivity();
        if (act == null) {
            callBack.onError();
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(BuildConfig.CSJ_REWARD_VIP_CODE_ID)
                .setAdCount(1)
                .build();
        TTAdSdk.getAdManager().createAdNative(act).loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.d("csjlog", "激励视频加载失败 " + code + " " + message);
                callBack.onError();
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    // Per-ad state: false until onRewardArrived reports a valid reward; a later
                    // invalid report sets it back to false.
                    private boolean rewarded;

                    @Override
                    public void onAdShow() {
                        LogUtils.d("csjlog", "激励视频展示");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        LogUtils.d("csjlog", "激励视频点击");
                    }

                    @Override
                    public void onVideoComplete() {
                        callBack.onVideoComplete();
                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                        rewarded = isRewardValid;
                        callBack.onRewardArrived(isRewardValid);
                    }

                    @Override
                    public void onAdClose() {
                        callBack.onAdClose();
                        // Called after onAdClose, so callers see the close first; a valid reward
                        // followed by close gives 1, and closing without a valid reward gives 0.
                        callBack.onAdCloseForResult(rewarded ? 1 : 0);
                    }
                });
                ad.showRewardVideoAd(act);
            }
        });
    }
}
