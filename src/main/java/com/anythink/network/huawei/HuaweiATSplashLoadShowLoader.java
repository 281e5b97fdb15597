/*
 * Loads a Huawei splash ad directly into a SplashView, which is later added to the caller's
 * container on show. loadCustomNetworkAd checks the placement id and the Activity context, then
 * starts network init. Once init succeeds, loadSplashView builds the load and display listeners,
 * creates the view, picks an orientation and starts the load. The show event comes from the first
 * pre-draw after the view is attached, not from the SDK. Dismissal comes from the SDK or follows
 * 500 ms after a click, and the dismissed flag lets only the first one through. Every load failure
 * goes through handleLoadFailure, which frees the view before reporting.
 */
package com.anythink.network.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.MediationInitCallback;
import com.anythink.core.api.bridge.ATBaseAdAdapter;
import com.anythink.splashad.unitgroup.api.CustomSplashEventListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BiddingInfo;
import com.huawei.hms.ads.splash.SplashAdDisplayListener;
import com.huawei.hms.ads.splash.SplashView;

import java.util.Map;

public class HuaweiATSplashLoadShowLoader extends HuaweiATSplashBaseLoader {

    private static final String logTag = "HuaweiATSplashLoadShowLoader";

    private String placementId;

    /**
     * Created as soon as the load starts, so it can be non-null before the ad is ready; isAdReady
     * also asks the view whether it has loaded.
     */
    private SplashView splashView;

    private SplashAdDisplayListener displayListener;
    private SplashView.SplashAdLoadListener loadListener;

    /**
     * Guards onSplashAdShow so it fires at most once, since pre-draw may be reached again if show
     * is repeated.
     */
    private boolean shown = false;
    private ATBaseAdAdapter adapter;

    public HuaweiATSplashLoadShowLoader(ATCustomLoadListener loadListener, ATBaseAdAdapter adapter) {
        super(loadListener);
        this.adapter = adapter;
    }

    @Override
    public void destory() {
        loadListener = null;
        displayListener = null;

        splashEventListener = null;
        customLoadListener = null;

        // Only an existing view schedules teardown, which runs 1000 ms later; destroySplashView
        // reads the field at run time and does nothing if it is already null.
        if (splashView != null) {
            // Release the view a little later so it is not torn down while still on screen
            splashView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        destroySplashView();
                    } catch (Throwable e) {
                        if (ATSDK.isNetworkLogDebug()) {
                            Log.e(getClass().getSimpleName(), "destroy() >>> error: " + e.getMessage());
                        }
                    }
                }
            }, 1 * 1000);
        }
    }

    @Override
    public String getNetworkPlacementId() {
        return placementId;
    }

    @Override
    public boolean isAdReady() {
        return splashView != null && splashView.isLoaded();
    }

    @Override
    public void loadCustomNetworkAd(Context context, final Map<String, Object> serverExtras, final Map<String, Object> localExtras) {
        placementId = ATInitMediation.getStringFromMap(serverExtras, "ad_id");
        if (context == null || TextUtils.isEmpty(placementId)) {
            // A null context is checked before an empty id; both failures use an empty error code.
            notifyLoadFailed("", context == null ? "context is null." : "AdId is empty.");
            return;
        }
        if (!(context instanceof Activity)) {
            notifyLoadFailed("", "context must be activity.");
            return;
        }

        HuaweiATInitManager.getInstance().initSDK(context, serverExtras, new MediationInitCallback() {
            @Override
            public void onSuccess() {
                loadSplashView(context, serverExtras, localExtras);
            }

            @Override
            public void onFail(String msg) {
                // Init failures also go through handleLoadFailure; no view exists yet, so only the
                // report happens.
                handleLoadFailure("", msg);
            }
        });
    }

    @Override
    public void show(Activity activity, final ViewGroup container, CustomSplashEventListener customSplashEventListener) {
        splashEventListener = customSplashEventListener;
        // With no view or no container, show returns without reporting any failure to the
        // listener.
        if (splashView == null || container == null) {
            return;
        }

        // The pre-draw listener is registered before addView so that the first frame after
        // attaching triggers it.
        waitForFirstDraw();
        container.setVisibility(View.VISIBLE);
        container.addView(splashView);
    }

    /**
     * Registers a one-shot pre-draw listener that removes itself and reports the show. Returning
     * false cancels that one draw pass; because the listener is gone, the next pass draws
     * normally.
     */
    protected void waitForFirstDraw() {
        if (splashView != null) {
            splashView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        if (splashView != null) {
                            splashView.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                    if (splashEventListener != null && !shown) {
                        shown = true;
                        splashEventListener.onSplashAdShow();
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Shared by the SDK's onAdDismissed and the click-scheduled call to it, so onSplashAdDismiss
     * is sent only once.
     */
    private boolean dismissed;

    private void loadSplashView(Context context, final Map<String, Object> serverExtras, final Map<String, Object> localExtras) {
        // The listener is created before the view so it can be handed to load.
        loadListener = new SplashView.SplashAdLoadListener() {
            @Override
            public void onAdLoaded() {
                BiddingInfo biddingInfo = null;
                // Bidding info is read only for a bidding request on a view that reports it has
                // loaded; otherwise null goes to notifyLoadSucceed.
                if (isBidding && splashView != null && splashView.isLoaded()) {
                    biddingInfo = splashView.getBiddingInfo();
                }
                HuaweiATInitManager.getInstance().notifyLoadSucceed(splashView, isBidding, biddingInfo, customLoadListener, biddingListener);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                handleLoadFailure(String.valueOf(errorCode), "");
            }

            @Override
            public void onAdDismissed() {
                if (!dismissed) {
                    dismissed = true;
                    if (splashEventListener != null) {
                        splashEventListener.onSplashAdDismiss();
                    }
                }
            }
        };

        displayListener = new SplashAdDisplayListener() {
            // Left empty because the show event is raised from the pre-draw listener.
            @Override
            public void onAdShowed() {
            }

            @Override
            public void onAdClick() {
                if (splashEventListener != null) {
                    splashEventListener.onSplashAdClicked();
                }


                // A click ends the splash 500 ms later by calling the load listener's dismiss
                // callback; if destory has already nulled loadListener, nothing happens.
                if (adapter != null) {
                    adapter.postOnMainThreadDelayed(new Runnable() {
                        public void run() {
                            if (loadListener != null) {
                                loadListener.onAdDismissed();
                            }
                        }
                    }, 500);
                }
            }
        };

        splashView = new SplashView(context);

        // The same precedence applies: local huawei_splash_orientation, then local ad_orientation,
        // then server orientation, then the current screen. The LOCKED or PORTRAIT default stays
        // only when the chosen key's value is neither 1 nor 2.
        int screeOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            screeOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        if (localExtras.containsKey("huawei_splash_orientation")) {
            int orientation = ATInitMediation.getIntFromMap(localExtras, "huawei_splash_orientation");
            if (orientation == 1) {
                screeOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (orientation == 2) {
                screeOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        } else if (localExtras.containsKey("ad_orientation")) {
            int orientation = ATInitMediation.getIntFromMap(localExtras, "ad_orientation");
            if (orientation == 1) {
                screeOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (orientation == 2) {
                screeOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }

        } else if (serverExtras.containsKey("orientation")) {
            int orientation = ATInitMediation.getIntFromMap(serverExtras, "orientation");
            if (orientation == 1) {
                screeOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (orientation == 2) {
                screeOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        } else {
            // No configured orientation: follow the current screen orientation
            screeOrientation = getOrientation(context);
        }

        String adId = placementId;
        splashView.setAudioFocusType(1);
        splashView.setAdDisplayListener(displayListener);
        // Request parameters come from the init manager, built from the bidding flag and both
        // extras maps.
        AdParam adParam = HuaweiATInitManager.getInstance().createAdParam(isBidding, placementId, localExtras, serverExtras);
        // The result arrives later through loadListener, and the display listener is set before
        // this so click events are caught.
        splashView.load(adId, screeOrientation, adParam, loadListener);
    }

    /**
     * The view is freed before the failure is reported, so isAdReady is false by the time
     * listeners hear of the failure.
     */
    private void handleLoadFailure(String error, String fallbackMessage) {
        destroySplashView();

        notifyLoadFailed(error, fallbackMessage);
    }


    /**
     * Only a landscape configuration maps to landscape; every other configuration value gives
     * portrait.
     */
    private int getOrientation(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }


    private void destroySplashView() {
        try {
            // All three listener slots are cleared before the view is destroyed, and the field is
            // nulled so that later calls and isAdReady see no view.
            if (splashView != null) {
                splashView.setAdListener(null);
                splashView.setSplashLoadListener(null);
                splashView.setAdDisplayListener(null);
                splashView.destroyView();
                splashView.removeAllViews();
                splashView = null;
            }
        } catch (Throwable e) {
        }
    }

}
