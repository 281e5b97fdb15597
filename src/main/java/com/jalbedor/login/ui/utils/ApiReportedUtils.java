/*
 * Two static report hooks that pass a fixed tag and their arguments to Logger; the coupon hook
 * sends pay name and description first, then money, coupon value and remark.
 */
package com.jalbedor.login.ui.utils;

import com.jalbedor.utils.Logger;

/**
 * 会员页的上报：写入日志。
 */
public class ApiReportedUtils {
    private static final String TAG = "ApiReported";

    public static void SuccessMemberPayUrl() {
        Logger.d(TAG, "进入会员页");
    }

    public static void SuccessDtcopuonUrl(String money, String couponValue, String remark, String payName, String payDesc) {
        Logger.log(TAG, payName, payDesc, money, couponValue, remark);
    }
}
