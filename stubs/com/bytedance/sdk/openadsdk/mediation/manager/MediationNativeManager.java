package com.bytedance.sdk.openadsdk.mediation.manager;

/** Stand-in for GroMore's manager of a feed ad (see TTAdSdk): the stand-in's feed ads are all express. */
public interface MediationNativeManager {
    boolean isExpress();
}
