/*
 * Keeps one query-transaction endpoint address as a shared string constant.
 */
package com.jalbedor.login.ui.common;

/**
 * 登录与会员接口地址。
 */
public class Conts {
    public static final String QUERYTRAN = "http://cs.vipcenter.example/pay/QueryTran";
}
