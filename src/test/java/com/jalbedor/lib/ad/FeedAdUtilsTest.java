/*
 * Shows a feed ad into a FrameLayout set as an activity's content and expects exactly one child.
 * It then clicks the × close control found among the container's touchable views and expects the
 * container to be empty.
 */
package com.jalbedor.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** showFeedAd: the feed ad lands in the caller's container, and its × (dislike) empties it. */
@RunWith(RobolectricTestRunner.class)
public class FeedAdUtilsTest {
    @Test
    public void theFeedAdFillsTheContainerUntilDisliked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        FeedAdUtils.showFeedAd(activity, container, 600, 200);
        // Runs the work that loading posted to the main looper, so the ad view is in place before
        // the children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());

        for (View v : container.getTouchables()) {
            // Every touchable TextView reading × is clicked; getTouchables lists only visible
            // descendants that accept touches.
            if (v instanceof TextView && "×".contentEquals(((TextView) v).getText())) v.performClick();
        }
        assertEquals(0, container.getChildCount());
    }
}
