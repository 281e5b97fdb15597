/*
 * Loads and shows a full-screen video ad at most once per given interval, keeping the time of the
 * last request in shared preferences. Each call checks the elapsed time, records the new time,
 * builds a one-ad slot from the build config id and loads the ad. When loading finishes, the ad is
 * shown only if the activity is still alive. Ad events are only logged.
 */
package com.jalbedor.lib.ad;

import android.app.Activity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.jalbedor.BuildConfig;

/**
 * 穿山甲新插屏：距上次请求不足 duration 秒时不再加载。
 */
public class NewInteractionExpressUtils {
    private static final String KEY_LAST_SHOW = "csj_interaction_show_time";

    public static void showExpressAdByDay(Activity act, int duration) {
        // Elapsed whole seconds since the stored time; with nothing stored the default 0 makes
        // this very large, so the first call always proceeds. Example: duration 60 and a last
        // request 45 s ago gives 45 < 60, so nothing loads.
        if ((System.currentTimeMillis() - SPStaticUtils.getLong(KEY_LAST_SHOW, 0)) / 1000 < duration) {
            LogUtils.d("csjlog", "新插屏间隔小于" + duration + "秒，不展示");
            return;
        }
        // Written before loading, so a failed or unshown load still starts a new interval.
        SPStaticUtils.put(KEY_LAST_SHOW, System.currentTimeMillis());
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(BuildConfig.CSJ_NEW_INTERACTIONEXPRESS_ID)
                .setAdCount(1)
                .build();
        TTAdSdk.getAdManager().createAdNative(act).loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.d("csjlog", "新插屏加载失败 " + code + " " + message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        LogUtils.d("csjlog", "新插屏展示");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        LogUtils.d("csjlog", "新插屏点击");
                    }

                    @Override
                    public void onAdClose() {
                        LogUtils.d("csjlog", "新插屏关闭");
                    }
                });
                // Loading is asynchronous and the activity may have been closed meanwhile; showing
                // on a finishing activity is skipped.
                if (!act.isFinishing()) {
                    ad.showFullScreenVideoAd(act);
                }
            }
        });
    }
}
