package com.jalbedor.lib.ui.splash;

import com.jalbedor.BuildConfig;

/**
 * 广告位 id 与广告开关；id 取自 BuildConfig。非 final，运行时可改。
 */
public class ADConstant {

    public static String CSJ_BANNER_ID = BuildConfig.CSJ_BANNER_ID;
    public static String CSJ_FEED_ID = BuildConfig.CSJ_FEED_ID;

    //一键登录 SDK 的鉴权串，本版本未配置
    public static String ONE_LOGIN = "";

    //插屏广告走 Taku（BuildConfig 里配了 Taku 的广告位），false 时走穿山甲新插屏
    public static boolean USE_TAKU_AD = true;

    //两次插屏之间的最短间隔（秒）：过审后 1 分钟，审核期内一天一次
    public static int AD_MIN_DURATION = 60;
    /**
     * 24 * 60 * 60 = 86400 seconds, which is one day.
     */
    public static int AD_AUDITING_DURATION = 24 * 60 * 60;
}
