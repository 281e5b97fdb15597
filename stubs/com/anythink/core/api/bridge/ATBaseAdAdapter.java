package com.anythink.core.api.bridge;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for the AnyThink/Taku ad SDK (com.anythink.sdk, not served by Maven Central); no network. Base of a network adapter. */
public abstract class ATBaseAdAdapter {

    public void postOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
