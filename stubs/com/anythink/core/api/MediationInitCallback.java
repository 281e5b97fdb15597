package com.anythink.core.api;

/** Stand-in for the AnyThink/Taku ad SDK (com.anythink.sdk, not served by Maven Central); no network. */
public interface MediationInitCallback {
    void onSuccess();

    void onFail(String msg);
}
