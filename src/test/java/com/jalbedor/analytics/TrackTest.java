/*
 * Checks what Track.event hands the analytics SDK by reading the log lines written under the
 * MobclickAgent tag. The lines are joined with semicolons in logging order.
 */
package com.jalbedor.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/** Track.event reaches the analytics SDK (its stand-in logs under "MobclickAgent"). */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    private static String sent() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            sb.append(item.msg).append(';');
        }
        return sb.toString();
    }

    @Test
    public void eventReachesTheSdkWithCleanedParameters() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> params = new HashMap<>();
        params.put("type", "udp");
        // A null value and a null key are both left out of what is sent, which leaves only
        // {type=udp}.
        params.put("reason", null);
        params.put(null, "x");
        Track.event(context, Track.Event.CONNECT_FAIL, params);
        Track.event(context, Track.Event.APP_LAUNCH);
        // A null context sends nothing, so the expected string has only two events.
        Track.event(null, Track.Event.APP_LAUNCH);
        assertEquals("onEvent connect_fail {type=udp};onEvent app_launch;", sent());
        // The caller's map keeps all three entries, so Track does not remove anything from the map
        // passed in.
        assertEquals(3, params.size());
    }
}
