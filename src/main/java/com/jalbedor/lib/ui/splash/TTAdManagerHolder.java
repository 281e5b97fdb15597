/*
 * Exposes the ad manager through a static get(), which returns TTAdSdk.getAdManager() on each call
 * without caching it.
 */
package com.jalbedor.lib.ui.splash;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * 穿山甲广告管理器的入口，交给 TTAdSdk.getAdManager()。
 */
public class TTAdManagerHolder {

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }
}
