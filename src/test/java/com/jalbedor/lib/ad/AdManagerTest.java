/*
 * Exercises AdManager's ad-free reward through the preferences it keeps. ad_free_until is an
 * epoch-millisecond deadline, and ad_count with last_ad_date is the day's tally. Each test first
 * clears the preferences and the static isAdFree flag. Durations are compared within a 5 s window
 * because the clock moves between the call and the read.
 */
package com.jalbedor.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The ad-free reward rules: 1 h, 1 h, then 24 h, at most three a day. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private static final long HOUR = 3600_000L;

    @Before
    public void setUp() {
        Utils.init(RuntimeEnvironment.getApplication());
        // Clearing the preferences and resetting the static flag keep one test's rewards from
        // leaking into the next.
        SPUtils.getInstance().clear();
        AdManager.isAdFree = false;
    }

    /** Ad-free time left after one more watched video, in ms. */
    private static long watch() {
        AdManager.onAdWatched();
        // Time left is the stored deadline minus now, read right after the watch.
        return SPUtils.getInstance().getLong("ad_free_until", 0) - System.currentTimeMillis();
    }

    private static boolean about(long expected, long actual) {
        // True when actual is at most expected and less than 5 s below it: for HOUR, 3,595,001 to
        // 3,600,000 ms pass.
        return actual <= expected && actual > expected - 5000;
    }

    @Test
    public void oneHourOneHourThenADayAtMostThreeADay() {
        assertFalse(AdManager.isAdFree());
        assertTrue(about(HOUR, watch()));
        assertTrue(about(HOUR, watch()));
        // The third watch of the day grants 24 h instead of 1 h.
        assertTrue(about(24 * HOUR, watch()));
        assertEquals(3, AdManager.getTodayAdCount());
        assertTrue(AdManager.isAdFree());

        // A fourth watch past the daily limit neither counts nor extends: a deadline set to now
        // plus 1 s stays about 1 s away.
        SPUtils.getInstance().put("ad_free_until", System.currentTimeMillis() + 1000);
        watch();
        assertEquals(3, AdManager.getTodayAdCount());
        assertTrue(about(1000, SPUtils.getInstance().getLong("ad_free_until", 0) - System.currentTimeMillis()));
    }

    @Test
    public void aNewDayStartsTheCountAgain() {
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 24 * HOUR));
        // With last_ad_date set to yesterday in yyyyMMdd, the stored count of 3 reads as 0. The
        // next watch is then today's first and grants 1 h.
        SPUtils.getInstance().put("last_ad_date", yesterday);
        SPUtils.getInstance().put("ad_count", 3);
        assertEquals(0, AdManager.getTodayAdCount());
        assertTrue(about(HOUR, watch()));
        assertEquals(1, AdManager.getTodayAdCount());
    }

    @Test
    public void adFreeEndsWhenItsTimeIsUp() {
        SPUtils.getInstance().put("ad_free_until", System.currentTimeMillis() + 1000);
        assertTrue(AdManager.isAdFree());
        SPUtils.getInstance().put("ad_free_until", System.currentTimeMillis() - 1);
        assertFalse(AdManager.isAdFree());
        // The static flag alone makes isAdFree true, even with an expired deadline.
        AdManager.isAdFree = true;
        assertTrue(AdManager.isAdFree());
    }
}
