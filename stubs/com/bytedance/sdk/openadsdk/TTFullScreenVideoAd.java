package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/** Stand-in for the CSJ ad SDK's full-screen (new interstitial) ad (see TTAdSdk): a placeholder dialog. */
public class TTFullScreenVideoAd {
    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * A static dialog takes the place of the real SDK's video, and onAdShow fires at once.
     */
    public void showFullScreenVideoAd(Activity act) {
        Placeholder.fullScreen(act, () -> {
            if (listener != null) listener.onAdVideoBarClick();
        }, () -> {
            if (listener != null) listener.onAdClose();
        });
        if (listener != null) listener.onAdShow();
    }
}
