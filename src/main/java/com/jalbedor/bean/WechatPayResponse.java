/*
 * Holds the code, trade number and detail text returned when placing a WeChat H5 order; the nested
 * Detail type carries a single mweb_url field.
 */
package com.jalbedor.bean;

/**
 * 微信 H5 下单（WXVIPPay）的返回：detail 是一段 JSON 字符串。
 */
public class WechatPayResponse {
    private int code;
    private String detail;
    private String tradeNo;

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public static class Detail {
        private String mweb_url;

        public String getMweb_url() {
            return mweb_url;
        }
    }
}
