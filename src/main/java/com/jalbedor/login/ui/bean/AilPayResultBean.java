/*
 * Holds the code, message, trade number and detail of an Alipay H5 order response; all four are
 * read-only through getters.
 */
package com.jalbedor.login.ui.bean;

/**
 * 支付宝 H5 下单（AliWapVIPPay）的返回：detail 为支付表单。
 */
public class AilPayResultBean {
    private int code;
    private String msg;
    private String detail;
    private String tradeNo;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getDetail() {
        return detail;
    }

    public String getTradeNo() {
        return tradeNo;
    }
}
