/*
 * Drives a rewarded video through the Mine tab's callback and checks what the reward leaves
 * behind. setUp clears the shared utilcode store and resets the static ad-free flag, so each run
 * starts with no ad watched today. The test lets the main looper show the video dialog, dismisses
 * it, and then checks the callback order, the day's ad count and the ad-free state. Last, a banner
 * request into an empty container must add no view.
 */
package com.jalbedor.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.utils.AdUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rewarded video as the Mine tab's ad-free entry uses it; the reward stops the banner. */
@RunWith(RobolectricTestRunner.class)
public class VideoHelpAdUtilsTest {
    /**
     * Callback names in the order they arrive; comparing them as one string checks both the order
     * and the count.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        Utils.init(RuntimeEnvironment.getApplication());
        // Cleared so today's ad count starts at zero, and the count of one checked below comes
        // from this run alone.
        SPUtils.getInstance().clear();
        AdManager.isAdFree = false;
        SPStaticUtils.put("is_open_ad", true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void rewardedVideoGrantsAdFreeTimeAndNoBannerShows() {
        // the callback of the Mine tab's watchVideoAd
        VideoHelpAdUtils.initVideoAd(new VideoHelpAdUtils.OnClickCallBack() {
            @Override
            public void onRewardArrived(boolean arrived) {
                events.add("reward " + arrived);
                if (arrived) {
                    AdManager.onAdWatched();
                }
            }

            @Override
            public void onError() {
                events.add("error");
            }

            @Override
            public void onAdClose() {
                events.add("close");
            }

            @Override
            public void onAdCloseForResult(int statusCode) {
                events.add("result " + statusCode);
            }

            @Override
            public void onVideoComplete() {
                events.add("complete");
            }
        });
        // Runs the tasks initVideoAd posted, so the video dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video.isShowing());
        // Dismissing stands for the user closing the finished video; the idle after it delivers
        // the callbacks.
        video.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[complete, reward true, close, result 1]", events.toString());
        assertEquals(1, AdManager.getTodayAdCount());
        assertTrue(AdManager.isAdFree());

        FrameLayout flAd = new FrameLayout(activity);
        AdUtils.showBannerAd(activity, "MainFragment", flAd, new ImageView(activity));
        // Runs any posted banner work before the child count is read, so a view added late would
        // still be caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, flAd.getChildCount());
    }
}
