/*
 * Logs the order id of a successful H5 payment under the debug tag ApiReported, and sends nothing
 * else.
 */
package com.syritec.qianyi.utils;

import android.content.Context;

import com.jalbedor.utils.Logger;

/**
 * H5 支付成功的上报：写入日志。
 */
public class ApiReportedUtils {
    public static void H5PaySuccessDtcopuonUrl(Context context, String orderId) {
        Logger.d("ApiReported", "H5支付成功 " + orderId);
    }
}
