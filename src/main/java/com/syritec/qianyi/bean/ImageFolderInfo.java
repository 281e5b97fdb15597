package com.syritec.qianyi.bean;

import com.bytedance.sdk.openadsdk.TTFeedAd;

import java.io.File;

/**
 * 图片文件夹；isFeedAd 为 true 时是插在文件夹列表里的信息流广告。
 */
public class ImageFolderInfo {
    public boolean isFeedAd;
    private TTFeedAd feedAd;
    private String dir;
    private int count;

    public ImageFolderInfo(String dir, int count) {
        this.dir = dir;
        this.count = count;
    }

    public ImageFolderInfo(boolean isFeedAd, TTFeedAd feedAd) {
        this.isFeedAd = isFeedAd;
        this.feedAd = feedAd;
    }

    public TTFeedAd getFeedAd() {
        return feedAd;
    }

    public String getDir() {
        return dir;
    }

    public String getName() {
        return new File(dir).getName();
    }

    public int getCount() {
        return count;
    }
}
