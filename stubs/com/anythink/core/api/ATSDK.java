package com.anythink.core.api;

/** Stand-in for the AnyThink/Taku ad SDK (com.anythink.sdk, not served by Maven Central); no network. */
public class ATSDK {
    private static boolean networkLogDebug;

    /**
     * Always false here; the SDK returns what setNetworkLogDebug set.
     */
    public static boolean isNetworkLogDebug() {
        return networkLogDebug;
    }
}
