/*
 * Formats transfer speeds given in MB/s for display.
 */
package com.jalbedor.wifidirect.utils;

import java.util.Locale;

/**
 * 网络相关的显示方法。
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * 速度（MB/s）转为可读文字，如 "2.50 MB/s"、"300.00 KB/s"。
     */
    public static String formatSpeed(double mbPerSecond) {
        // Below 1 MB/s the value is shown in KB/s; e.g. 0.5 becomes 512.00 KB/s.
        if (mbPerSecond < 1) {
            return String.format(Locale.US, "%.2f KB/s", mbPerSecond * 1024);
        }
        return String.format(Locale.US, "%.2f MB/s", mbPerSecond);
    }
}
