/*
 * Gate in front of the banner helper: a stored VIP flag or an ad-free state returns at once
 * without touching the views; otherwise the call, with its page tag, passes unchanged to
 * BannerAdCsjUtils.
 */
package com.jalbedor.utils;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ad.BannerAdCsjUtils;
import com.jalbedor.login.ui.utils.SharedPUtils;

/**
 * 页面的 banner 入口：会员与免广告期间不展示，其余交给 BannerAdCsjUtils。
 */
public class AdUtils {

    /**
     * @param dislikeTag 页面名，用作 dislike 关闭时间的 key
     */
    public static void showBannerAd(Activity act, String dislikeTag, FrameLayout flAd, ImageView ivClose) {
        if (SharedPUtils.getIsVip(act) || AdManager.isAdFree()) {
            return;
        }
        BannerAdCsjUtils.showBannerAd(act, dislikeTag, flAd, ivClose);
    }
}
