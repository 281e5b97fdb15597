package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the CSJ/GroMore ad SDK (com.pangle.cn:ads-sdk-pro, not served by Maven Central).
 * No network: every load answers with a plain placeholder ad showing the word 广告.
 */
public class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    /** No init step here: always ready. */
    public static boolean isSdkReady() {
        return true;
    }
}
