package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

/**
 * Stand-in for the CSJ ad SDK's feed ad as GroMore serves it, express (template) rendered (see
 * TTAdSdk): a grey strip the slot's image height high with 广告 (click) and × (the dislike menu,
 * answered at once with its first reason).
 */
public class TTFeedAd {
    private final View view;
    private final AdSlot slot;
    private MediationExpressRenderListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;

    TTFeedAd(Context context, AdSlot slot) {
        this.slot = slot;
        view = Placeholder.strip(context, slot.imageHeight, () -> {
            if (listener != null) listener.onAdClick();
        }, () -> {
            if (dislikeCallback != null) {
                dislikeCallback.onShow();
                dislikeCallback.onSelected(0, "不感兴趣", false);
            }
        });
    }

    public void setDislikeCallback(Activity act, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    public MediationNativeManager getMediationManager() {
        return () -> true;
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        this.listener = listener;
    }

    public View getAdView() {
        return view;
    }

    /**
     * Rendering never fails here; the real SDK can call onRenderFail.
     */
    public void render() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRenderSuccess(view, slot.imageWidth, slot.imageHeight, false);
                listener.onAdShow();
            }
        });
    }
}
