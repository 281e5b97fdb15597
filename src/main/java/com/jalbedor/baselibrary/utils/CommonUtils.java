/*
 * Opens the in-app web page for either the privacy policy or the user agreement, choosing the
 * address from the title passed in.
 */
package com.jalbedor.baselibrary.utils;

import android.content.Context;
import android.content.Intent;

import com.jalbedor.login.ui.activity.CommonWebViewActivity;

/**
 * 基础库工具：协议页。
 */
public class CommonUtils {
    private static final String PRIVACY_URL = "https://docs.vipcenter.example/privacy.html";
    private static final String AGREEMENT_URL = "https://docs.vipcenter.example/agreement.html";

    /** 打开隐私页（标题含“隐私”：《隐私政策》《隐私协议》）或《用户协议》 */
    public static void startPrivacyActivity(Context context, String title) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra("title_name", title);
        // A title containing 隐私, such as 《隐私政策》, maps to the privacy address; null or any other
        // title, such as 《用户协议》, maps to the agreement address.
        intent.putExtra("url", title != null && title.contains("隐私") ? PRIVACY_URL : AGREEMENT_URL);
        // Needed because context may be a non-Activity context, which cannot start an activity
        // without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
