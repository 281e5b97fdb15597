/*
 * Loads one feed ad from the ad SDK, with mediation options for video autoplay and duration, and
 * renders it into a caller's FrameLayout. showFeedAd stores the activity and container in static
 * fields, then loads at once, or after a one-second delay if the SDK is not ready. The load
 * callback stores the first ad and calls show, which binds the dislike callback and renders
 * template ads. The callbacks read the static fields when they fire, so a later showFeedAd call
 * sends an earlier ad's view and removal to the newer container.
 */
package com.jalbedor.lib.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.jalbedor.lib.ui.splash.ADConstant;

import java.util.List;

public class FeedAdUtils {

    private static final String TAG = "csjlog_feedad";
    /**
     * Static state shared between showFeedAd and the asynchronous callbacks; each showFeedAd call
     * and each successful load overwrites it.
     */
    private static FrameLayout mFeedContainer;
    private static TTFeedAd mTTFeedAd;
    private static Activity mActivity;

    public static void showFeedAd(Activity act, FrameLayout feedContainer, int screenWidth, int screenHeight) {
        mActivity = act;
        mFeedContainer = feedContainer;
        if (TTAdSdk.isSdkReady()) {
            loadFeedAd(screenWidth, screenHeight);
        } else {
            // The no-argument Handler binds to the calling thread's Looper, so showFeedAd needs a
            // thread that has one, such as the main thread; the delayed load runs once and does
            // not check readiness again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFeedAd(screenWidth, screenHeight);

                }
            }, 1000);

        }
    }


    /**
     * The pixel sizes are the image size; the express size takes them in dp.
     */
    private static void loadFeedAd(int screenWidth, int screenHeight) {
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(mActivity);
        // Network-specific settings travel through the mediation slot as string-keyed extra
        // objects; the video option asks for muted autoplay under every autoplay condition.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(ADConstant.CSJ_FEED_ID)
                .setImageAcceptedSize(screenWidth, screenHeight)
                .setExpressViewAcceptedSize(SizeUtils.px2dp(screenWidth), SizeUtils.px2dp(screenHeight))
                .setAdCount(1)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setExtraObject("key_gdt_video_option", new VideoOption.Builder()
                                .setAutoPlayMuted(true)//广点通自动播放时，是否静音的优化配置
                                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS)//视频自动播放策略
                                .build()
                        )
                        .setExtraObject("key_gdt_min_video_duration", 1000)//视频素材的最短时长
                        .setExtraObject("key_gdt_max_video_duration", 2000)//视频素材的最长时长
                        .setExtraObject("key_gdt_down_app_config_policy", DownAPPConfirmPolicy.NOConfirm)
                        .build())
                .build();
        //加载信息流广告
        mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.d(TAG, "feed load fail, errCode: " + code + ", errMsg: " + message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                if (ads != null && ads.size() > 0) {
                    LogUtils.d(TAG, "feed load success");
                    // Only the first ad is kept, and it replaces any ad stored by an earlier load.
                    mTTFeedAd = ads.get(0);
                    //渲染
                    show();
                } else {
                    LogUtils.d(TAG, "feed load success, but list is null");
                }
            }
        });
    }

    private static void show() {
        if (mTTFeedAd == null) {
            LogUtils.i(TAG, "请先加载广告或等待广告加载完毕后再调用show方法");
            return;
        }

        //在渲染前设置dislike弹窗
        mTTFeedAd.setDislikeCallback(mActivity, getDislikeCallback());


        //该广告是否来自聚合
        MediationNativeManager mediationManager = mTTFeedAd.getMediationManager();
        // Rendering stops if there is no mediation manager, and only express (template) ads are
        // rendered; for any other ad nothing is added to the container.
        if (mediationManager == null) {
            return;
        }
        //模板渲染
        boolean isExpress = mediationManager.isExpress();
        if (isExpress) {
            //设置广告互动监听回调
            mTTFeedAd.setExpressRenderListener(getExpressAdInteractionListener());
            //调用render开始渲染广告
            mTTFeedAd.render();
        }
    }


    private static MediationExpressRenderListener getExpressAdInteractionListener() {
        return new MediationExpressRenderListener() {
            @Override
            public void onAdClick() {
                LogUtils.d(TAG, "feed express click");
            }

            @Override
            public void onAdShow() {
                LogUtils.d(TAG, "feed express show");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                LogUtils.d(TAG, "feed express render fail, errCode: " + code + ", errMsg: " + msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isVideoAd) {
                LogUtils.d(TAG, "feed express render success");
                View adView = null;
                if (mTTFeedAd != null) {
                    adView = mTTFeedAd.getAdView();
                    //通过getAdView获取广告view并放入容器
                    mFeedContainer.removeAllViews();
                    // The view added is the one returned by getAdView, not the view argument of
                    // this callback; the container is cleared first so only one feed ad is shown.
                    mFeedContainer.addView(adView);
                }
            }
        };
    }

    private static TTAdDislike.DislikeInteractionCallback getDislikeCallback() {
        return new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            // A dismissal only clears the container and records no timestamp, so nothing blocks
            // the next showFeedAd call.
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                //移除
                mFeedContainer.removeAllViews();
            }

            @Override
            public void onCancel() {
            }
        };
    }
}
