/*
 * Measures and empties the internal cache directory, and also the external cache directory when
 * external storage is mounted. Both walks recurse through listFiles: the size walk adds up file
 * lengths, and the delete walk removes children depth first and keeps the top directories.
 */
package com.jalbedor.utils;

import android.content.Context;
import android.os.Environment;

import com.jalbedor.wifidirect.utils.FileUtils;

import java.io.File;

/**
 * 缓存清理：应用内部缓存与外部缓存目录。
 */
public class CleanDataUtils {

    /** 缓存总大小，如 "0 B"、"1.50 MB" */
    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        return FileUtils.formatFileSize(size);
    }

    /** 清空两个缓存目录的内容（目录本身保留） */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    private static void deleteContents(File dir) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion; a null external cache directory is skipped the same way.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A child's contents are removed before the child itself, because File.delete fails on
            // a directory that is not empty.
            deleteContents(child);
            child.delete();
        }
    }

    private static long getFolderSize(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        if (children == null) {
            // Only files add their length; directories add nothing of their own.
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }
}
