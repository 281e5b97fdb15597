/*
 * Holds the channel response whose detail gives the service terms and privacy policy addresses;
 * only detail has a getter.
 */
package com.jalbedor.login.ui.bean;

/**
 * 渠道信息：协议与隐私政策地址（GetChannalByPkg）。
 */
public class UserAgreementBean {
    private int code;
    private Detail detail;

    public Detail getDetail() {
        return detail;
    }

    public static class Detail {
        private String serviceTerms;
        private String privacyPolicyUrl;

        public String getServiceTerms() {
            return serviceTerms;
        }

        public String getPrivacyPolicyUrl() {
            return privacyPolicyUrl;
        }
    }
}
