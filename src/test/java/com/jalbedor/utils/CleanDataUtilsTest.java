/*
 * Checks that CleanDataUtils counts the files in both the internal and external cache directories,
 * nested ones included, and reports zero after clearing them.
 */
package com.jalbedor.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CleanDataUtilsTest {

    private static void write(File file, int bytes) throws IOException {
        // Parent directories are created so the file can sit in a subdirectory such as img.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void sizeCountsBothCacheDirsThenZeroAfterClearing() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        write(new File(context.getCacheDir(), "img/a.tmp"), 1024);
        write(new File(context.getExternalCacheDir(), "b.tmp"), 2048);

        // 1024 + 2048 = 3072 bytes, which is 3072 / 1024 = 3.00 KB.
        assertEquals("3.00 KB", CleanDataUtils.getTotalCacheSize(context));
        CleanDataUtils.clearAllCache(context);
        assertEquals("0 B", CleanDataUtils.getTotalCacheSize(context));
    }
}
