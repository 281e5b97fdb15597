package com.jalbedor.wifidirect.utils;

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
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }
}
