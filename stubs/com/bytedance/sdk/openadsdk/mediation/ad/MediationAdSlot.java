package com.bytedance.sdk.openadsdk.mediation.ad;

/** Stand-in for GroMore's mediation options of an ad request (see TTAdSdk): the extras are not read. */
public class MediationAdSlot {

    public static class Builder {

        public Builder setExtraObject(String key, Object value) {
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot();
        }
    }
}
