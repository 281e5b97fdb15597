package com.anythink.core.api;

/** Stand-in for the AnyThink/Taku ad SDK (com.anythink.sdk, not served by Maven Central); no network. An error: the mediation's code and the network's own code and message. */
public class AdError {
    private final String code;
    private final String platformCode;
    private final String platformMsg;

    AdError(String code, String platformCode, String platformMsg) {
        this.code = code;
        this.platformCode = platformCode;
        this.platformMsg = platformMsg;
    }

    public String getFullErrorInfo() {
        return "code[ " + code + " ], platformCode[ " + platformCode + " ], platformMSG[ " + platformMsg + " ]";
    }
}
