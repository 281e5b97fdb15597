/*
 * Static helpers for file display: readable sizes, MIME lookup by extension, and mapping a type or
 * a file name to an icon resource.
 */
package com.jalbedor.wifidirect.utils;

import android.webkit.MimeTypeMap;

import com.jalbedor.R;
import com.jalbedor.wifidirect.core.FileReceiver;
import com.jalbedor.wifidirect.model.FileType;

import java.util.Locale;

/**
 * 文件相关的通用方法。
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * 字节数转为可读的大小，如 "512 B"、"1.50 MB"。
     */
    public static String formatFileSize(long size) {
        // Below 1024 the exact byte count is shown, with no decimals.
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 until the value drops below 1024 or reaches TB; e.g. 1572864 gives 1.50
        // MB, and anything larger than TB stays in TB as a large number.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /**
     * 按扩展名取 MIME 类型，未知时为 null。
     */
    public static String getMimeType(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Lower-cased text after the last dot; a name ending in a dot gives an empty extension.
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /**
     * MIME 类型对应的文件类型（即 FileReceiver 的判断），未知为 OTHER。
     */
    public static FileType getFileTypeFromMime(String mimeType) {
        return FileReceiver.getFileTypeFromMime(mimeType, null);
    }

    /**
     * 文件类型的图标（type 可为 null，此时按文件名判断）。
     */
    public static int getFileTypeIcon(FileType type, String fileName) {
        if (type == null) {
            // With no type given, the type is derived from the MIME type of the name's extension;
            // an unrecognised type falls to the default case.
            type = getFileTypeFromMime(getMimeType(fileName));
        }
        switch (type) {
            case IMAGE:
                return R.drawable.ic_image;
            case VIDEO:
                return R.drawable.ic_video_file;
            case AUDIO:
                return R.drawable.ic_audio_file;
            case DOCUMENT:
                return R.drawable.ic_document;
            case CONTACT:
                return R.drawable.ic_device_avatar;
            case APK:
                return R.drawable.ic_apk;
            default:
                return R.drawable.ic_file;
        }
    }
}
