/*
 * Checks MainActivity's interstitial path for both SDKs that ADConstant.USE_TAKU_AD can select. A
 * first ask shows one dialog with a single 广告 label. Later asks are refused until the stored
 * last-show time for that SDK is older than the interval passed in. The SDK choice is a static
 * flag shared by all tests, so the CSJ test sets it back to true. isOverAuditTime is checked with
 * hour-precision timestamps around 24 h ago.
 */
package com.jalbedor.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.utils.taku.TakuInterstitialUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** MainActivity's interstitial: Taku or CSJ new interstitial, the interval by the audit time. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private Activity activity;

    @Before
    public void setUp() {
        Utils.init(RuntimeEnvironment.getApplication());
        SPUtils.getInstance().clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Asks for one through the SDK ADConstant.USE_TAKU_AD picks, as MainActivity.showScreenAd does. */
    private void ask(int duration) {
        // Taku or CSJ is chosen per call, so changing the flag between tests switches the SDK.
        if (ADConstant.USE_TAKU_AD) {
            TakuInterstitialUtil.showAd(activity, duration);
        } else {
            NewInteractionExpressUtils.showExpressAdByDay(activity, duration);
        }
    }

    private Dialog show(int duration) {
        Dialog before = ShadowDialog.getLatestDialog();
        ask(duration);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dialog counts as new only if the latest dialog changed, so null means this ask showed
        // nothing.
        return latest == before ? null : latest;
    }

    /** Two asks in a row give one ad; the next waits AD_MIN_DURATION seconds after it was asked for. */
    private void checkShowsThenKeepsInterval(String key) {
        // Two asks in a row: getShownDialogs staying at 1 shows that the second ask was refused.
        ask(ADConstant.AD_MIN_DURATION);
        Dialog ad = show(ADConstant.AD_MIN_DURATION);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ad.isShowing());
        ArrayList<View> words = new ArrayList<>();
        // Exactly one view with the text 广告 must exist; it is clicked before the dialog is
        // dismissed.
        ad.getWindow().getDecorView().findViewsWithText(words, "广告", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, words.size());
        words.get(0).performClick();
        ad.dismiss();

        // Putting the last show 59 s back still blocks and 61 s back lets one through, so the
        // AD_MIN_DURATION interval lies between those two.
        SPStaticUtils.put(key, System.currentTimeMillis() - 59_000);
        assertNull(show(ADConstant.AD_MIN_DURATION));
        SPStaticUtils.put(key, System.currentTimeMillis() - 61_000);
        assertNotNull(show(ADConstant.AD_MIN_DURATION));
        // Right after that show, the AD_AUDITING_DURATION interval is not met either, so no dialog
        // appears.
        assertNull(show(ADConstant.AD_AUDITING_DURATION));
    }

    @Test
    public void takuInterstitialShowsAndKeepsItsInterval() {
        ADConstant.USE_TAKU_AD = true;
        checkShowsThenKeepsInterval("taku_interstitial_show_time");
    }

    @Test
    public void csjInterstitialShowsAndKeepsItsInterval() {
        ADConstant.USE_TAKU_AD = false;
        try {
            checkShowsThenKeepsInterval("csj_interaction_show_time");
        } finally {
            // Setting the flag back in finally means later tests see true even when this one
            // fails.
            ADConstant.USE_TAKU_AD = true;
        }
    }

    @Test
    public void auditTimeIsOverAfter24Hours() {
        // Uses the same 年月日时 hour format that the audit time is written in. 25 h ago is over,
        // while 23 h ago and 1 h ahead are not. Text that cannot be parsed counts as over.
        SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月dd日HH时", Locale.getDefault());
        long hour = 3600_000L;
        assertTrue(AdManager.isOverAuditTime(f.format(new Date(System.currentTimeMillis() - 25 * hour))));
        assertFalse(AdManager.isOverAuditTime(f.format(new Date(System.currentTimeMillis() - 23 * hour))));
        assertFalse(AdManager.isOverAuditTime(f.format(new Date(System.currentTimeMillis() + hour))));
        assertTrue(AdManager.isOverAuditTime("不是时间"));
    }
}
