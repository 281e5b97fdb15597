/*
 * Holds one audio entry's MediaStore fields and builds its second list line from artist, duration
 * and size.
 */
package com.jalbedor.wifidirect.model;

import android.net.Uri;

import com.jalbedor.wifidirect.utils.FileUtils;

import java.util.Locale;

/**
 * 一首音频（来自 MediaStore）。
 */
public class AudioItem {
    public String id;
    public String name;
    public String path;
    public long size;
    public long duration;
    public String artist;
    public String album;
    public long dateModified;
    public Uri uri;

    /**
     * 列表第二行：歌手 · 时长 · 大小
     */
    public String getDisplayInfo() {
        StringBuilder sb = new StringBuilder();
        // Skips empty artists and the <unknown> placeholder.
        if (artist != null && !artist.isEmpty() && !"<unknown>".equals(artist)) {
            sb.append(artist).append(" · ");
        }
        // duration is in milliseconds; e.g. 245000 gives 245 s and prints 4:05, and minutes are
        // not capped, so 3725000 prints 62:05.
        long seconds = duration / 1000;
        sb.append(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        sb.append(" · ").append(FileUtils.formatFileSize(size));
        return sb.toString();
    }
}
