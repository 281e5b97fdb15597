/*
 * Loads a Huawei splash ad into a SplashAd object and attaches its view to a caller's container
 * only when show is called. loadCustomNetworkAd checks the placement id and the Activity context,
 * then starts network init. Once init succeeds, loadSplashAd picks an orientation, builds the ad
 * parameters, registers the SDK listeners and calls loadAd. A successful load is passed on through
 * the init manager, with bidding info when bidding. show pulls the SplashView from the loaded ad,
 * wires click and display callbacks, adds the view and starts playback; destory clears the
 * listeners and releases the view.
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

import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.ErrorCode;
import com.anythink.core.api.MediationInitCallback;
import com.anythink.core.api.bridge.ATBaseAdAdapter;
import com.anythink.splashad.unitgroup.api.CustomSplashEventListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BiddingInfo;
import com.huawei.hms.ads.splash.SplashAd;
import com.huawei.hms.ads.splash.SplashAdDisplayListener;
import com.huawei.hms.ads.splash.SplashView;
import com.huawei.hms.ads.splash.listener.SplashListener;
import com.huawei.hms.ads.splash.listener.SplashLoadListener;

import java.util.Map;

public class HuaweiATSplashLoadCacheLoader extends HuaweiATSplashBaseLoader {

    private static final String logTag = "HuaweiATSplashLoadCacheLoader";

    /**
     * Read from the "ad_id" server extra on each load; until the first load getNetworkPlacementId
     * returns null.
     */
    private String placementId;

    private SplashAd splashAd;
    private SplashAdDisplayListener displayListener;
    private SplashLoadListener splashLoadListener;
    /**
     * Set only by show, and destory uses its presence to choose between delayed teardown of an
     * attached view and immediate destruction through splashAd.
     */
    private SplashView splashView;

    private boolean dismissed = false;
    /**
     * Once true it is never reset, so this loader reports at most one show failure over its
     * lifetime.
     */
    private boolean showFailed = false;

    private ATBaseAdAdapter adapter;

    public HuaweiATSplashLoadCacheLoader(ATCustomLoadListener loadListener, ATBaseAdAdapter adapter) {
        super(loadListener);
        this.adapter = adapter;
    }


    @Override
    public void destory() {
        // Listeners are dropped first, and the callbacks check them for null, so SDK events
        // arriving during the delayed teardown notify no one.
        splashLoadListener = null;
        displayListener = null;
        splashEventListener = null;
        customLoadListener = null;

        // An attached view is torn down 1000 ms later on its own handler; the runnable reads the
        // field at run time and nulls it once done.
        if (splashView != null) {
            // Release the view a little later so it is not torn down while still on screen
            splashView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        splashView.setAdListener(null);
                        splashView.setSplashLoadListener(null);
                        splashView.setAdDisplayListener(null);
                        splashView.destroyView();
                        splashView.removeAllViews();

                        splashView = null;
                    } catch (Throwable e) {
                        if (ATSDK.isNetworkLogDebug()) {
                            Log.e(getClass().getSimpleName(), "destroy() >>> splashView error: " + e.getMessage());
                        }
                    }
                }
            }, 1 * 1000);

        } else if (splashAd != null) {
            // If show never ran, the view was never added to a container here, so it is destroyed
            // at once without the delay.
            SplashView splashView = splashAd.getSplashView();
            if (splashView != null) {
                splashView.destroyView();
            }
        }

        try {
            // Clearing splashAd makes isAdReady return false and makes show report a failure if
            // called after this.
            if (splashAd != null) {
                splashAd.setSplashListener(null);
                splashAd = null;
            }
        } catch (Throwable e) {
        }

    }

    @Override
    public String getNetworkPlacementId() {
        return placementId;
    }

    @Override
    public boolean isAdReady() {
        // Ready only while the ad object exists and the SDK reports it loaded.
        return splashAd != null && splashAd.isLoaded();
    }

    @Override
    public void loadCustomNetworkAd(Context context, final Map<String, Object> serverExtras, final Map<String, Object> localExtras) {
        placementId = ATInitMediation.getStringFromMap(serverExtras, "ad_id");
        // A null context is reported before an empty id; both failures use an empty error code.
        if (context == null || TextUtils.isEmpty(placementId)) {
            notifyLoadFailed("", context == null ? "context is null." : "AdId is empty.");
            return;
        }
        if (!(context instanceof Activity)) {
            notifyLoadFailed("", "context must be activity.");
            return;
        }

        // loadSplashAd runs only from the init success callback, and an init failure message is
        // forwarded unchanged.
        HuaweiATInitManager.getInstance().initSDK(context, serverExtras, new MediationInitCallback() {
            @Override
            public void onSuccess() {
                loadSplashAd(context, serverExtras, localExtras);
            }

            @Override
            public void onFail(String msg) {
                notifyLoadFailed("", msg);
            }
        });
    }

    @Override
    public void show(Activity activity, final ViewGroup container, CustomSplashEventListener customSplashEventListener) {
        // Stored before the null checks so that notifyShowFailed can reach the caller's listener.
        splashEventListener = customSplashEventListener;

        if (splashAd == null || container == null) {
            notifyShowFailed("splashAd or container is null.");
            return;
        }

        // Assigning the field here is what switches destory to the delayed path.
        splashView = splashAd.getSplashView();
        if (splashView == null) {
            notifyShowFailed("splashView is null.");
            return;
        }

        displayListener = new SplashAdDisplayListener() {
            @Override
            public void onAdShowed() {
                if (splashEventListener != null) {
                    splashEventListener.onSplashAdShow();
                }
            }

            @Override
            public void onAdClick() {
                if (splashEventListener != null) {
                    splashEventListener.onSplashAdClicked();
                }

                // A click also ends the splash 500 ms later on the main thread; if the SDK reports
                // its own dismissal as well, dismissAd still sends only one callback.
                if (adapter != null) {
                    adapter.postOnMainThreadDelayed(new Runnable() {
                        public void run() {
                            dismissAd();
                        }
                    }, 500);
                }
            }
        };
        splashView.setAdDisplayListener(displayListener);

        // The view is made visible and added to the hierarchy before showAd is called.
        container.setVisibility(View.VISIBLE);
        container.addView(splashView);
        splashAd.showAd(false);
    }

    /**
     * Reports dismissal at most once, whether it comes from the SDK's onAdDismissed or from the
     * delayed post after a click; the flag is never reset.
     */
    private void dismissAd() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (splashEventListener != null) {
            splashEventListener.onSplashAdDismiss();
        }
    }


    private void loadSplashAd(Context context, final Map<String, Object> serverExtras, final Map<String, Object> localExtras) {
        splashAd = new SplashAd(context);

        // This default survives only when a configured key holds a value other than 1 or 2; for
        // example huawei_splash_orientation = 3 on API 18 or later gives LOCKED.
        int screeOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            screeOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        // The first key present wins even if its value is unusable: local
        // huawei_splash_orientation, then local ad_orientation, then server orientation. For
        // example, ad_orientation = 2 locally with orientation = 1 on the server gives LANDSCAPE.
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
        splashAd.setAudioFocusType(1);
        // Both extras maps and the bidding flag go to the init manager, which builds the request
        // parameters.
        AdParam adParam = HuaweiATInitManager.getInstance().createAdParam(isBidding, placementId, localExtras, serverExtras);
        splashAd.setAdParam(adId, screeOrientation, adParam);
        splashAd.setSplashListener(new SplashListener() {
            @Override
            public void onAdShowStart() {

            }

            @Override
            public void onAdError(int errorCode) {
                // Playback errors are reported as platform code "4006", with the SDK's numeric
                // code as the network code; this path does not set showFailed.
                if (splashEventListener != null) {
                    splashEventListener.onSplashAdShowFail(ErrorCode.getErrorCode("4006", String.valueOf(errorCode), "splash ad show error"));
                }
            }

            @Override
            public void onAdDismissed() {
                dismissAd();
            }
        });

        splashLoadListener = new SplashLoadListener() {
            @Override
            public void onAdLoaded() {
                BiddingInfo biddingInfo = null;
                // Bidding info is fetched only for a bidding request on an ad that is loaded;
                // otherwise null is passed to notifyLoadSucceed.
                if (isBidding && splashAd != null && splashAd.isLoaded()) {
                    biddingInfo = splashAd.getBiddingInfo();
                }
                HuaweiATInitManager.getInstance().notifyLoadSucceed(splashAd, isBidding, biddingInfo, customLoadListener, biddingListener);
            }

            @Override
            public void onAdFailed(int errorCode) {
                // The view is released before the failure is reported, which passes the SDK code
                // as a string and an empty message.
                destroySplashView();

                notifyLoadFailed(String.valueOf(errorCode), "");
            }
        };
        splashAd.loadAd(splashLoadListener);
    }


    private void notifyShowFailed(String msg) {
        if (showFailed) {
            return;
        }

        showFailed = true;
        if (splashEventListener != null) {
            splashEventListener.onSplashAdShowFail(ErrorCode.getErrorCode("4006", "", msg));
        }
    }

    /**
     * Only a landscape configuration maps to landscape; portrait, square and undefined
     * configurations all give portrait.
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
        // Errors are swallowed so that the load failure report after this call still goes out.
        try {
            if (splashView != null) {
                splashView.destroyView();
                splashView = null;
            } else if (splashAd != null) {
                SplashView splashView = splashAd.getSplashView();
                if (splashView != null) {
                    splashView.destroyView();
                }
            }
        } catch (Throwable e) {
        }
    }
}
