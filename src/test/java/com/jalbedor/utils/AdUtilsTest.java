/*
 * Tests the page banner that AdUtils.showBannerAd puts into a container with a close button beside
 * it. Each test resets the shared preferences, turns ads on and builds a fresh container and
 * hidden close button on a plain Activity. The cases cover showing and closing the banner, no
 * banner for VIP, ad-free time or ads off, and the pause after a dislike.
 */
package com.jalbedor.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.login.ui.utils.SharedPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page banner as MainFragment and MineFragment ask for it: AdUtils, BannerAdCsjUtils, the CSJ stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {
    /**
     * The page name is also the preference key that records when the banner was disliked.
     */
    private static final String PAGE = "MainFragment";

    private Activity activity;
    private FrameLayout flAd;
    private ImageView ivClose;

    @Before
    public void setUp() {
        // SPUtils and SPStaticUtils need the application set before they can touch preferences.
        Utils.init(RuntimeEnvironment.getApplication());
        SPUtils.getInstance().clear();
        AdManager.isAdFree = false;
        SPStaticUtils.put("is_open_ad", true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        flAd = new FrameLayout(activity);
        ivClose = new ImageView(activity);
        ivClose.setVisibility(View.GONE);
    }

    private void showBanner() {
        // past the banner's one-call-a-second filter
        SPStaticUtils.put("ad_banner_start_time", System.currentTimeMillis() - 2000);
        AdUtils.showBannerAd(activity, PAGE, flAd, ivClose);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first for a TextView whose text equals text exactly and returns null when
     * there is none.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void bannerForNonVipAndCloseClearsIt() {
        showBanner();
        // One child in the container is the banner; it carries the 广告 label and shows the close
        // button.
        assertEquals(1, flAd.getChildCount());
        assertEquals(View.VISIBLE, ivClose.getVisibility());
        assertEquals("广告", findText(flAd, "广告").getText().toString());

        ivClose.performClick();
        // Closing acts at once with no idle: the container empties and the close button hides
        // again.
        assertEquals(0, flAd.getChildCount());
        assertEquals(View.GONE, ivClose.getVisibility());
    }

    @Test
    public void noBannerForVipWhileAdFreeOrWithAdsOff() {
        SharedPUtils.setIsVip(activity, true);
        showBanner();
        // The VIP flag alone stops the banner.
        assertEquals(0, flAd.getChildCount());

        SharedPUtils.setIsVip(activity, false);
        // A watched video makes the user ad-free, which also stops the banner.
        AdManager.onAdWatched();
        showBanner();
        assertEquals(0, flAd.getChildCount());

        // Clearing the preferences removes is_open_ad, so ads are off.
        SPUtils.getInstance().clear();
        showBanner();
        assertEquals(0, flAd.getChildCount());
    }

    @Test
    public void dislikeHidesTheBannerForFiveSeconds() {
        showBanner();
        // The × text inside the banner is its dislike button.
        findText(flAd, "×").performClick();
        assertEquals(0, flAd.getChildCount());

        // 4000 ms after the dislike the banner stays hidden, and 6000 ms after it returns, so the
        // pause ends between 4 and 6 s.
        SPUtils.getInstance().put(PAGE, System.currentTimeMillis() - 4000);
        showBanner();
        assertEquals(0, flAd.getChildCount());

        SPUtils.getInstance().put(PAGE, System.currentTimeMillis() - 6000);
        showBanner();
        assertEquals(1, flAd.getChildCount());
    }
}
