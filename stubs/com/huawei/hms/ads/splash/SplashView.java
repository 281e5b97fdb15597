/*
 * Draws a grey placeholder instead of fetching an ad. load ignores adId, orientation and adParam
 * and always succeeds one main-thread turn later, so, unlike the Ads Kit, onAdFailedToLoad and
 * SplashLoadListener.onAdFailed are never called. The 5 s dismissal is scheduled on each attach,
 * but the dismissed flag lets it fire only once.
 */
package com.huawei.hms.ads.splash;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BiddingInfo;
import com.huawei.hms.ads.splash.listener.SplashLoadListener;

/**
 * Stand-in for the Huawei HMS Ads Kit (com.huawei.hms:ads-*, not served by Maven Central); no network.
 * A splash view: a load answers on the main thread with a placeholder (广告, click to open the ad;
 * 跳过 to skip), shown once the view is on screen; it ends on 跳过 or after 5 s.
 */
public class SplashView extends FrameLayout {
    private static final long SHOW_MILLIS = 5000;

    private SplashAdLoadListener adListener;
    private SplashLoadListener splashLoadListener;
    private SplashAdDisplayListener displayListener;
    private boolean loaded;
    private boolean dismissed;

    public interface SplashAdLoadListener {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);

        void onAdDismissed();
    }

    public SplashView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAudioFocusType(int type) {
        // the placeholder plays no sound
    }

    public void setAdDisplayListener(SplashAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdListener(SplashAdLoadListener listener) {
        adListener = listener;
    }

    public void setSplashLoadListener(SplashLoadListener listener) {
        splashLoadListener = listener;
    }

    public void load(String adId, int orientation, AdParam adParam, SplashAdLoadListener listener) {
        adListener = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            addView(word("广告", v -> {
                if (displayListener != null) displayListener.onAdClick();
            }), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(word("跳过", v -> dismiss()), new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
            if (splashLoadListener != null) splashLoadListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public BiddingInfo getBiddingInfo() {
        return null;
    }

    public void destroyView() {
        loaded = false;
        adListener = null;
        splashLoadListener = null;
        displayListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!loaded) return;
        if (displayListener != null) displayListener.onAdShowed();
        postDelayed(this::dismiss, SHOW_MILLIS);
    }

    private void dismiss() {
        if (dismissed) return;
        dismissed = true;
        if (adListener != null) adListener.onAdDismissed();
    }

    private TextView word(String text, OnClickListener click) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(18);
        tv.setTextColor(Color.DKGRAY);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(24, 12, 24, 12);
        tv.setOnClickListener(click);
        return tv;
    }
}
