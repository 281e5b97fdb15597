package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the CSJ ad SDK's express (banner) ad (see TTAdSdk): a grey strip with 广告 (click)
 * and × (the dislike menu, answered at once with its first reason).
 */
public class TTNativeExpressAd {
    private final LinearLayout view;
    private final AdSlot slot;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.slot = slot;
        float density = context.getResources().getDisplayMetrics().density;
        view = Placeholder.strip(context, (int) (slot.expressHeight * density), () -> {
            if (listener != null) listener.onAdClicked(getExpressAdView(), 2);
        }, () -> {
            if (dislikeCallback != null) {
                dislikeCallback.onShow();
                dislikeCallback.onSelected(0, "不感兴趣", false);
            }
        });
    }

    public void setSlideIntervalTime(int intervalMs) {
        // one placeholder, nothing to slide
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The Activity is ignored, and no dislike dialog is shown.
     */
    public void setDislikeCallback(Activity act, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    public View getExpressAdView() {
        return view;
    }

    /**
     * This always reports success at the slot's requested size and never calls onRenderFail, while
     * the real SDK's template render can fail.
     */
    public void render() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
                listener.onAdShow(view, 2);
            }
        });
    }
}
