package com.syritec.qianyi.bean;

import com.bytedance.sdk.openadsdk.TTFeedAd;

import java.util.List;

/**
 * 歌手及其歌曲；isFeedAd 为 true 时是插在歌手列表里的信息流广告。
 */
public class ArtistInfo {
    public boolean isFeedAd;
    private TTFeedAd feedAd;
    private String artistName;
    private List<MusicInfo> musicInfos;

    public ArtistInfo(String artistName, List<MusicInfo> musicInfos) {
        this.artistName = artistName;
        this.musicInfos = musicInfos;
    }

    /**
     * Leaves artistName and musicInfos null; check isFeedAd before reading them.
     */
    public ArtistInfo(boolean isFeedAd, TTFeedAd feedAd) {
        this.isFeedAd = isFeedAd;
        this.feedAd = feedAd;
    }

    /**
     * Null for artist entries.
     */
    public TTFeedAd getFeedAd() {
        return feedAd;
    }

    public String getArtistName() {
        return artistName;
    }

    public List<MusicInfo> getMusicInfos() {
        return musicInfos;
    }
}
