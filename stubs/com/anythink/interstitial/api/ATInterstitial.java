package com.anythink.interstitial.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the AnyThink/Taku ad SDK (com.anythink.sdk, not served by Maven Central); no network.
 * An interstitial: a load answers on the main thread with a placeholder, shown as a full-screen
 * dialog with 广告 (click) and 关闭 (close).
 */
public class ATInterstitial {
    private ATInterstitialListener listener;
    private boolean ready;

    /**
     * Both arguments are ignored, so every placement gets the same placeholder; the real SDK loads
     * the ad set up for the placement id.
     */
    public ATInterstitial(Context context, String placementId) {
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * This never calls onInterstitialAdLoadFail, while the real SDK can fail its network request.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            if (listener != null) listener.onInterstitialAdLoaded();
        });
    }

    public void show(Activity act) {
        if (!ready) return;
        ready = false;
        Dialog dialog = new Dialog(act, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.LTGRAY);
        TextView close = word(act, "关闭");
        close.setGravity(Gravity.END);
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close);
        TextView ad = word(act, "广告");
        ad.setOnClickListener(v -> {
            if (listener != null) listener.onInterstitialAdClicked();
        });
        root.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onInterstitialAdClose();
        });
        dialog.show();
        if (listener != null) listener.onInterstitialAdShow();
    }

    private static TextView word(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(18);
        tv.setTextColor(Color.DKGRAY);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(24, 12, 24, 12);
        return tv;
    }
}
