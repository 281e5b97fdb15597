/*
 * Plain holder for one image's name, path, content URI, byte size and modification time.
 */
package com.jalbedor.wifidirect.model;

import android.net.Uri;

/**
 * 一张图片（来自 MediaStore）。
 */
public class ImageItem {
    public String name;
    public String path;
    public Uri uri;
    public long size;
    /** 秒 */
    public long dateModified;
}
