/*
 * Holds one album folder's name and path with separate image and video lists; the image count
 * covers images only, while the total count adds the videos.
 */
package com.jalbedor.wifidirect.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个相册文件夹，含其中的图片和视频。
 */
public class ImageFolder {
    public String name;
    public String path;
    public List<ImageItem> images = new ArrayList<>();
    public List<VideoItem> videos = new ArrayList<>();

    public ImageFolder(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public int getImageCount() {
        return images.size();
    }

    public int getTotalCount() {
        return images.size() + videos.size();
    }
}
