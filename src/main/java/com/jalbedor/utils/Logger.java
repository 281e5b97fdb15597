/*
 * Wraps android.util.Log in static helpers for debug, verbose, warning and error output; all but
 * the one-argument d take a caller-supplied tag, and each single message goes through
 * String.valueOf first.
 */
package com.jalbedor.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * 统一日志输出。
 */
public final class Logger {
    private static final String DEFAULT_TAG = "Logger";

    private Logger() {
    }

    public static void d(String msg) {
        // String.valueOf turns a null message into the text null, so Log always receives a
        // non-null string.
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    /**
     * 第一个参数为 tag，其余拼接为消息。
     */
    public static void log(String tag, String... parts) {
        // Parts are joined with single spaces, e.g. log("T", "a", "b") logs a b; passing no parts
        // logs an empty message.
        Log.d(tag, TextUtils.join(" ", parts));
    }
}
