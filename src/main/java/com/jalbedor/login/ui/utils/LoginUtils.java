/*
 * Thin entry that passes the caller's context and title straight to
 * CommonUtils.startPrivacyActivity.
 */
package com.jalbedor.login.ui.utils;

import android.content.Context;

import com.jalbedor.baselibrary.utils.CommonUtils;

/**
 * 登录相关入口。
 */
public class LoginUtils {

    /** 打开《用户协议》或《隐私协议》 */
    public static void startPrivacyActivity(Context context, String title) {
        CommonUtils.startPrivacyActivity(context, title);
    }
}
