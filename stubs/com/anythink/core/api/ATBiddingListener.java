package com.anythink.core.api;

/** Stand-in for the AnyThink/Taku ad SDK (com.anythink.sdk, not served by Maven Central); no network. A bidding adapter's result listener; the stand-in runs no bidding, so it has no calls. */
public interface ATBiddingListener {
}
