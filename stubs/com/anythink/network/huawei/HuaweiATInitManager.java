package com.anythink.network.huawei;

import android.content.Context;

import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.MediationInitCallback;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BiddingInfo;

import java.util.Map;

/** Stand-in for the AnyThink SDK's Huawei adapter (not served by Maven Central); no network. Starts the Huawei ads SDK once and reports loads to the mediation. */
public class HuaweiATInitManager extends ATInitMediation {
    private static final HuaweiATInitManager INSTANCE = new HuaweiATInitManager();

    public static HuaweiATInitManager getInstance() {
        return INSTANCE;
    }

    public void initSDK(Context context, Map<String, Object> serverExtras, MediationInitCallback callback) {
        // the HMS stand-in needs no start-up
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public AdParam createAdParam(boolean isBidding, String placementId, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        return new AdParam.Builder().build();
    }

    /** The stand-in runs no bidding: a loaded ad always goes to the load listener. */
    public void notifyLoadSucceed(Object ad, boolean isBidding, BiddingInfo biddingInfo,
                                  ATCustomLoadListener loadListener, ATBiddingListener biddingListener) {
        if (loadListener != null) {
            loadListener.onAdCacheLoaded();
        }
    }
}
