package com.syritec.qianyi.bean;

import com.bytedance.sdk.openadsdk.TTFeedAd;

/**
 * 一个视频及其勾选状态；isFeedAd 为 true 时是插在视频列表里的信息流广告。
 */
public class VideoInfo {
    public boolean isFeedAd;
    private TTFeedAd feedAd;
    private String path;
    private boolean check;

    public VideoInfo(String path) {
        this.path = path;
    }

    public VideoInfo(boolean isFeedAd, TTFeedAd feedAd) {
        this.isFeedAd = isFeedAd;
        this.feedAd = feedAd;
    }

    public TTFeedAd getFeedAd() {
        return feedAd;
    }

    public void setFeedAd(boolean feedAd) {
        isFeedAd = feedAd;
    }

    public String getPath() {
        return path;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
