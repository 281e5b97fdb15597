package com.jalbedor.analytics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Test
    public void eventDropsNullKeysAndValues() {
        HashMap<String, String> params = new HashMap<>();
        params.put("biz_scene", "vip");
        params.put("vip_plan", null);
        params.put(null, "x");
        Track.event(RuntimeEnvironment.getApplication(), "vip_pay_click", params);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobclickAgent");
        assertEquals("onEvent vip_pay_click {biz_scene=vip}", logs.get(logs.size() - 1).msg);
        assertEquals(3, params.size());
    }
}
