package com.syritec.qianyi.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * 微信 H5 支付页的跳转：记下支付链接里的 redirect_url，拉起 weixin:// 链接。
 */
public class WXH5PayHandler {
    private String redirectUrl;

    /** 微信 H5 支付的收银台地址 */
    public static boolean isWXH5Pay(String url) {
        return url.contains("/cgi-bin/mmpayweb-bin/checkmweb");
    }

    /** 记下支付完成后的回跳地址，交给 WebView 加载收银台 */
    public boolean pay(String url) {
        redirectUrl = Uri.parse(url).getQueryParameter("redirect_url");
        return false;
    }

    public boolean isWXLaunchUrl(String url) {
        return url.startsWith("weixin://");
    }

    public void launchWX(WebView view, String url) {
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(view.getContext(), "检查到您手机没有安装微信客户端，请安装后使用该功能", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isRedirectUrl(String url) {
        // This is a prefix match, so a return address with extra query text still counts; it stays
        // false until pay has stored a redirect_url.
        return redirectUrl != null && url.startsWith(redirectUrl);
    }

    /** 回跳页照常加载 */
    public boolean redirect() {
        return false;
    }
}
