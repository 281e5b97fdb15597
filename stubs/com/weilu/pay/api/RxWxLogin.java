package com.weilu.pay.api;

import android.app.Application;

import com.weilu.pay.api.wx.WxLoginResult;

import io.reactivex.Observable;

/**
 * Stand-in for the RxJava WeChat sign-in wrapper (com.weilu.pay, not served). There is no WeChat app
 * on this host, so every sign-in request answers a failed result saying WeChat is not installed.
 */
public class RxWxLogin {
    private static final RxWxLogin INSTANCE = new RxWxLogin();

    public static class WXPayBean {
        final String data;

        public WXPayBean(String data) {
            this.data = data;
        }
    }

    /** The real wrapper registers the app with WeChat here; nothing to register with. */
    public static void init(Application application, String appName, String versionName, String packageName) {
    }

    public static RxWxLogin getInstance() {
        return INSTANCE;
    }

    public RxWxLogin withWxPayBean(WXPayBean bean) {
        return this;
    }

    public Observable<WxLoginResult> requestPay() {
        return Observable.just(new WxLoginResult(false, "未安装微信客户端", null));
    }
}
