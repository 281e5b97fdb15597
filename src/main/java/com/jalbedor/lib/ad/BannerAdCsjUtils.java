/*
 * Loads a single banner express ad from the ad SDK into a caller's FrameLayout. Each request is
 * gated by a stored open flag, a per-tag dislike cooldown and a minimum interval between requests.
 * The overloads only store mDislikeTag and mAdFilterDuration in static fields and then delegate to
 * the four-argument version, which runs the checks, builds the AdSlot and loads the ad. The load
 * listener takes the first ad, attaches a listener that inserts its view when rendering succeeds,
 * and calls bindDislike. The dislike callback writes the timestamp that the next showBannerAd call
 * checks.
 */
package com.jalbedor.lib.ad;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.jalbedor.lib.ui.splash.ADConstant;

import java.util.List;

public class BannerAdCsjUtils {
    //dislike key 设置后，上次关闭广告时间到当前时间小于5s，不展示广告
    private static String mDislikeTag;

    /**
     * Minimum number of seconds between banner requests, compared against truncated elapsed
     * seconds in showBannerAd; it is static and starts at 0, so overloads that do not pass it keep
     * whatever value was set last.
     */
    public static int mAdFilterDuration;

    public static void showBannerAd(Activity act, FrameLayout flAd) {
        showBannerAd(act, flAd, null, null);
    }

    /**
     * A tag passed here replaces the static tag for every later call, including calls made through
     * overloads that take no tag.
     */
    public static void showBannerAd(Activity act, String dislikeTag, FrameLayout flAd) {
        mDislikeTag = dislikeTag;
        showBannerAd(act, flAd, null, null);
    }

    public static void showBannerAd(Activity act, FrameLayout flAd,int adFilterDuration) {
        BannerAdCsjUtils.mAdFilterDuration = adFilterDuration;
        showBannerAd(act, flAd, null, null);
    }

    public static void showBannerAd(Activity act, String dislikeTag, FrameLayout flAd,int adFilterDuration) {
        mDislikeTag = dislikeTag;
        BannerAdCsjUtils.mAdFilterDuration = adFilterDuration;
        showBannerAd(act, flAd, null, null);
    }

    public static void showBannerAd(Activity act, FrameLayout flAd, ImageView iv_close_ad) {
        showBannerAd(act, flAd, null, iv_close_ad);
    }

    public static void showBannerAd(Activity act, String dislikeTag, FrameLayout flAd, ImageView iv_close_ad) {
        mDislikeTag = dislikeTag;
        showBannerAd(act, flAd, null, iv_close_ad);
    }
    public static void showBannerAd(Activity act, FrameLayout flAd, ImageView iv_close_ad,int adFilterDuration) {
        BannerAdCsjUtils.mAdFilterDuration = adFilterDuration;
        showBannerAd(act, flAd, null, iv_close_ad);
    }

    public static void showBannerAd(Activity act, String dislikeTag, FrameLayout flAd, ImageView iv_close_ad,int adFilterDuration) {
        mDislikeTag = dislikeTag;
        BannerAdCsjUtils.mAdFilterDuration = adFilterDuration;
        showBannerAd(act, flAd, null, iv_close_ad);
    }

    public static void showBannerAd(Activity act, FrameLayout flAd, String codeId) {
        showBannerAd(act, flAd, codeId, null);
    }

    public static void showBannerAd(Activity act, FrameLayout flAd, String codeId, ImageView iv_close_ad) {

        // Returns before any other work unless the is_open_ad preference reads true, so none of
        // the timing state below is touched while ads are switched off.
        if(!SPStaticUtils.getBoolean("is_open_ad")) return;
        //判断该广告是否需要展示
        if (!TextUtils.isEmpty(mDislikeTag)) {
            // The stored value is the time bindDislike recorded when a banner under this tag was
            // dismissed; any request within 5000 ms of that is dropped.
            if (System.currentTimeMillis() - SPUtils.getInstance().getLong(mDislikeTag) < 5 * 1000) {
                LogUtils.d("csjlog", "关闭该banner时间小于5秒，不展示");
                return;
            }
        }

        // The start time is rewritten on every call that passes the dislike check, whether the ad
        // loads or not, so the interval is measured from the previous attempt rather than the
        // previous shown ad. Example with mAdFilterDuration 30 and calls at 0 s, 20 s and 45 s:
        // the first call loads, the second is skipped (20 ≤ 30) and the third is skipped (25 ≤
        // 30).
        long start_time = SPStaticUtils.getLong("ad_banner_start_time",0);

        if(start_time<=0){ //第一次进入
            SPStaticUtils.put("ad_banner_start_time",System.currentTimeMillis());
            Log.i("csjlog_banner","第一次进入");
        }else{
            Log.i("csjlog_banner","间隔时间"+(System.currentTimeMillis()-start_time)/1000);
            // Elapsed time is truncated to whole seconds and the comparison is inclusive, so with
            // the default of 0 a second call within the same whole second is still skipped.
            if((System.currentTimeMillis()-start_time)/1000<= mAdFilterDuration){
                LogUtils.d("csjlog_banner","小于间隔时间"+ mAdFilterDuration);
                SPStaticUtils.put("ad_banner_start_time",System.currentTimeMillis());
                return;
            }else{
                SPStaticUtils.put("ad_banner_start_time",System.currentTimeMillis());
                Log.i("csjlog_banner","间隔时间过了");
            }
        }

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(act);
        final int screenWidth = ScreenUtils.getScreenWidth();

        // The height is a quarter of the screen width (300:75), so a 1080 px wide screen gives 270
        // px; both values are converted to dp for the express size.
        final int expressHeightPx = screenWidth * 75 / 300;
        // A null or empty code id falls back to the default banner id.
        if(codeId == null||codeId.isEmpty()){
            codeId = ADConstant.CSJ_BANNER_ID;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(SizeUtils.px2dp(screenWidth), SizeUtils.px2dp(expressHeightPx))
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.i("csjlog", "banner onError " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                LogUtils.i("csjlog", "banner onNativeExpressAdLoad " + list.size());
                if (list.size() > 0) {
                    TTNativeExpressAd mTTAd = list.get(0);
                    // Sets the SDK's slide interval for this banner to 30,000 ms.
                    mTTAd.setSlideIntervalTime(30 * 1000);

                    mTTAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int i) {
                            LogUtils.i("csjlog", "banner onAdClicked");
                        }

                        @Override
                        public void onAdShow(View view, int i) {
                            LogUtils.i("csjlog", "banner onAdShow");
                        }

                        @Override
                        public void onRenderFail(View view, String s, int i) {
                            LogUtils.i("csjlog", "banner onRenderFail");
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            //返回view的宽高 单位 dp

                            if (view != null) {
                                // The view passed to the render callback is preferred, and the
                                // ad's express view is used only when that is null; the container
                                // is cleared first so repeated loads do not stack banners.
                                flAd.removeAllViews();
                                flAd.addView(view);
                                flAd.setVisibility(View.VISIBLE);
                                if (iv_close_ad != null) {
                                    iv_close_ad.setVisibility(View.VISIBLE);
                                }
                                LogUtils.d("csjlog", "banner onRenderSuccess");
                            } else {
                                View expressAdView = mTTAd.getExpressAdView();
                                if (expressAdView != null) {
                                    flAd.removeAllViews();
                                    flAd.addView(expressAdView);
                                    flAd.setVisibility(View.VISIBLE);
                                    if (iv_close_ad != null) {
                                        iv_close_ad.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    LogUtils.d("csjlog", "---banner view 为空");
                                }
                            }
                        }
                    });
                    // The dislike callback is bound before render() so dismissal handling is in
                    // place as soon as the ad can appear.
                    bindDislike(mTTAd, act, flAd);
                    mTTAd.render();
                } else {
                    LogUtils.d("csjlog", "---banner adlist小于0");
                }
            }
        });
        // This listener is attached right away, whatever the load result; it clears the container
        // but records no dislike timestamp, so it does not start the 5-second cooldown.
        if (iv_close_ad != null) {
            iv_close_ad.setOnClickListener(v -> {
                flAd.removeAllViews();
                iv_close_ad.setVisibility(View.GONE);
            });
        }
    }

    private static void bindDislike(TTNativeExpressAd ad, Activity act, FrameLayout flAd) {
        ad.setDislikeCallback(act, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                LogUtils.i("csjlog", "onShow");
            }

            @Override
            public void onSelected(int i, String type, boolean enforce) {
                LogUtils.i("csjlog", "onSelected");
                // The tag is read from the static field when the callback fires, so a later call
                // that sets a different tag changes where this dismissal time is written;
                // showBannerAd reads it on the next call.
                SPUtils.getInstance().put(mDislikeTag, System.currentTimeMillis());
                flAd.removeAllViews();
                if (enforce) {
                    LogUtils.i("csjlog", "穿山甲sdk强制将view关闭了");
                }
            }

            @Override
            public void onCancel() {
                LogUtils.i("csjlog", "onCancel");
            }
        });
    }
}
