package com.anythink.network.huawei;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.splashad.unitgroup.api.CustomSplashEventListener;

import java.util.Map;

/** Stand-in for the AnyThink SDK's Huawei adapter (not served by Maven Central); no network. Base of the splash loaders the adapter creates and calls. */
public abstract class HuaweiATSplashBaseLoader {
    protected CustomSplashEventListener splashEventListener;
    protected ATCustomLoadListener customLoadListener;
    protected boolean isBidding;
    protected ATBiddingListener biddingListener;

    public HuaweiATSplashBaseLoader(ATCustomLoadListener customLoadListener) {
        this.customLoadListener = customLoadListener;
    }

    protected void notifyLoadFailed(String code, String msg) {
        if (customLoadListener != null) {
            customLoadListener.onAdLoadError(code, msg);
        }
    }

    public abstract void destory();

    public abstract String getNetworkPlacementId();

    public abstract boolean isAdReady();

    public abstract void loadCustomNetworkAd(Context context, Map<String, Object> serverExtras, Map<String, Object> localExtras);

    public abstract void show(Activity activity, ViewGroup container, CustomSplashEventListener listener);
}
