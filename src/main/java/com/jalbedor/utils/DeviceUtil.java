/*
 * Exposes the device model string, Build.MODEL, through a static getter.
 */
package com.jalbedor.utils;

import android.os.Build;

/**
 * 设备信息。
 */
public class DeviceUtil {

    /** 手机型号 */
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
