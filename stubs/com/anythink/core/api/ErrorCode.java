package com.anythink.core.api;

/** Stand-in for the AnyThink/Taku ad SDK (com.anythink.sdk, not served by Maven Central); no network. */
public class ErrorCode {

    public static AdError getErrorCode(String code, String platformCode, String platformMsg) {
        return new AdError(code, platformCode, platformMsg);
    }
}
