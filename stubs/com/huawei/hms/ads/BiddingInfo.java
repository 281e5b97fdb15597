package com.huawei.hms.ads;

/** Stand-in for the Huawei HMS Ads Kit (com.huawei.hms:ads-*, not served by Maven Central); no network. A bid's price information; the stand-in runs no bidding. */
public class BiddingInfo {
}
