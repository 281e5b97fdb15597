package com.weilu.pay.api.wx;

/**
 * Stand-in for the WeChat sign-in wrapper's result (com.weilu.pay, not served): whether the sign-in
 * succeeded, its error text, and the authorisation code WeChat hands back.
 */
public class WxLoginResult {
    private final boolean succeed;
    private final String errInfo;
    private final String userCode;

    public WxLoginResult(boolean succeed, String errInfo, String userCode) {
        this.succeed = succeed;
        this.errInfo = errInfo;
        this.userCode = userCode;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public String getErrInfo() {
        return errInfo;
    }

    public String getUserCode() {
        return userCode;
    }
}
