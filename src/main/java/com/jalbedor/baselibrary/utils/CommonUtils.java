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

    /** 打开《隐私政策》或《用户协议》（按标题） */
    public static void startPrivacyActivity(Context context, String title) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra("title_name", title);
        intent.putExtra("url", "隐私政策".equals(title) ? PRIVACY_URL : AGREEMENT_URL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
