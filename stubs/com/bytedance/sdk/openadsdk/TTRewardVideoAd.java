package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the CSJ ad SDK's rewarded video (see TTAdSdk): a placeholder dialog whose "video"
 * has no length, so it completes and grants the reward right after it shows; 关闭 closes it.
 */
public class TTRewardVideoAd {
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onVideoComplete();

        void onRewardArrived(boolean isRewardValid, int rewardType, android.os.Bundle extraInfo);

        void onAdClose();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity act) {
        Placeholder.fullScreen(act, () -> {
            if (listener != null) listener.onAdVideoBarClick();
        }, () -> {
            if (listener != null) listener.onAdClose();
        });
        if (listener == null) return;
        listener.onAdShow();
        // Unlike the real SDK, the reward comes on the next main-loop turn, unwatched.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onVideoComplete();
                listener.onRewardArrived(true, 0, null);
            }
        });
    }
}
