package com.syritec.qianyi.bean;

/**
 * QueryTran 的返回：detail.payDT 非空表示已支付。
 */
public class PayResponBean {
    private int code;
    private Detail detail;

    public int getCode() {
        return code;
    }

    public Detail getDetail() {
        return detail;
    }

    public static class Detail {
        private String payDT;

        public String getPayDT() {
            return payDT;
        }
    }
}
