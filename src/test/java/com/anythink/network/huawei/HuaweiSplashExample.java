/*
 * Drives a Huawei splash loader as the host SDK would and records each callback as a string, in
 * order. run loads with the given server extras, drains the main looper, and returns early if no
 * ad is ready. Otherwise it shows into a new container, taps the first child of the splash view,
 * advances looper time, and destroys the loader. The test method prints the lists for both
 * variants with and without ad_id; HuaweiATSplashLoaderTest asserts on the same calls.
 */
package com.anythink.network.huawei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.AdError;
import com.anythink.core.api.bridge.ATBaseAdAdapter;
import com.anythink.splashad.unitgroup.api.CustomSplashEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the two Huawei splash loaders, as the AnyThink SDK plays it: create the
 * loader, loadCustomNetworkAd with the server extras, show into a container, print the events.
 * Run: mvn -q test -Dtest=HuaweiSplashExample
 */
@RunWith(RobolectricTestRunner.class)
public class HuaweiSplashExample {

    /** Loads and shows one splash; the user taps the ad once it is on screen. */
    static List<String> run(Activity activity, boolean cacheLoader, Map<String, Object> serverExtras) {
        // Both listeners append to this list, so its order is the order in which the callbacks
        // ran.
        final List<String> events = new ArrayList<>();
        ATCustomLoadListener loadListener = new ATCustomLoadListener() {
            @Override
            public void onAdCacheLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdLoadError(String errorCode, String errorMsg) {
                events.add("load failed: code=" + errorCode + " msg=" + errorMsg);
            }
        };
        // An adapter with no overrides, passed only because the loader constructors take one.
        ATBaseAdAdapter adapter = new ATBaseAdAdapter() {
        };
        HuaweiATSplashBaseLoader loader = cacheLoader
                ? new HuaweiATSplashLoadCacheLoader(loadListener, adapter)
                : new HuaweiATSplashLoadShowLoader(loadListener, adapter);
        loader.loadCustomNetworkAd(activity, serverExtras, new HashMap<>());
        // Runs whatever the load posted to the main looper, so its callbacks have fired before
        // isAdReady is read.
        shadowOf(Looper.getMainLooper()).idle();
        // After a failed load the list holds only the load error, and show is never called.
        if (!loader.isAdReady()) {
            return events;
        }

        FrameLayout container = new FrameLayout(activity);
        // The container is attached to the activity's window before the splash is shown into it.
        activity.setContentView(container);
        loader.show(activity, container, new CustomSplashEventListener() {
            @Override
            public void onSplashAdShow() {
                events.add("shown");
            }

            @Override
            public void onSplashAdClicked() {
                events.add("clicked");
            }

            @Override
            public void onSplashAdDismiss() {
                events.add("dismissed");
            }

            @Override
            public void onSplashAdShowFail(AdError adError) {
                events.add("show failed: " + adError.getFullErrorInfo());
            }
        });
        // 100 ms of looper time lets the show step add its view and report onSplashAdShow before
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Takes the container's first child to be a ViewGroup and taps that group's first child,
        // which should record clicked.
        ViewGroup splash = (ViewGroup) container.getChildAt(0);
        splash.getChildAt(0).performClick();
        // A further second of looper time lets delayed callbacks such as the dismiss run before
        // teardown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        loader.destory();
        return events;
    }

    /**
     * A null adId leaves the ad_id key out entirely, which is the case the loaders reject.
     * orientation is always "1".
     */
    static Map<String, Object> serverExtras(String adId) {
        Map<String, Object> extras = new HashMap<>();
        if (adId != null) {
            extras.put("ad_id", adId);
        }
        extras.put("orientation", "1");
        return extras;
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("HuaweiATSplashLoadCacheLoader: " + run(activity, true, serverExtras("huawei_splash_slot")));
        System.out.println("HuaweiATSplashLoadShowLoader: " + run(activity, false, serverExtras("huawei_splash_slot")));
        System.out.println("HuaweiATSplashLoadCacheLoader, no ad_id: " + run(activity, true, serverExtras(null)));
        System.out.println("HuaweiATSplashLoadShowLoader, no ad_id: " + run(activity, false, serverExtras(null)));
    }
}
