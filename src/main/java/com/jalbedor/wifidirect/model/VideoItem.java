/*
 * Holds one video's metadata and builds its list subtitle from duration and size.
 */
package com.jalbedor.wifidirect.model;

import com.jalbedor.wifidirect.utils.FileUtils;

import java.util.Locale;

/**
 * 一个视频（来自 MediaStore）。
 */
public class VideoItem {
    public String id;
    public String name;
    public String path;
    public long size;
    /** 秒 */
    public long dateModified;
    /** 毫秒 */
    public long duration;

    /**
     * 列表第二行：时长 · 大小
     */
    public String getDisplayInfo() {
        // Integer division drops the milliseconds, e.g. 125500 ms gives 125 s, shown as 2:05;
        // minutes are not capped, so 3725 s shows as 62:05.
        long seconds = duration / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
                + " · " + FileUtils.formatFileSize(size);
    }
}
