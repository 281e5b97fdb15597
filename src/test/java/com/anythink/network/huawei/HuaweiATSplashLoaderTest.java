/*
 * Runs both loader variants through HuaweiSplashExample.run on one Robolectric activity and
 * compares the recorded event list as a string.
 */
package com.anythink.network.huawei;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The two Huawei splash loaders through the host example: load, show, click, dismiss; no ad_id fails. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiATSplashLoaderTest {

    @Test
    public void bothLoadersLoadShowAndFailWithoutAdId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (boolean cacheLoader : new boolean[]{true, false}) {
            assertEquals("[loaded, shown, clicked, dismissed]",
                    HuaweiSplashExample.run(activity, cacheLoader, HuaweiSplashExample.serverExtras("huawei_splash_slot")).toString());
            // Without ad_id the load fails before any show. The error code is empty, so "code=" is
            // followed directly by " msg=".
            assertEquals("[load failed: code= msg=AdId is empty.]",
                    HuaweiSplashExample.run(activity, cacheLoader, HuaweiSplashExample.serverExtras(null)).toString());
        }
    }
}
