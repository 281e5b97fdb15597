package com.bytedance.sdk.openadsdk;

/** Stand-in for the CSJ ad SDK's load type (see TTAdSdk). */
public enum TTAdLoadType {
    PRELOAD
}
