package com.qq.e.ads.cfg;

/**
 * Stand-in for the GDT (优量汇) SDK's video options, which GroMore's feed requests pass on (see
 * com.bytedance.sdk.openadsdk.TTAdSdk); nothing plays, the options are not read.
 */
public class VideoOption {

    public static final class AutoPlayPolicy {
        public static final int ALWAYS = 1;
    }

    public static final class Builder {

        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public Builder setAutoPlayPolicy(int policy) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
