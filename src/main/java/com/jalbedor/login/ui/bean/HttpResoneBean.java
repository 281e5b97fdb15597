/*
 * Holds only a response code and message, for calls whose detail is not needed.
 */
package com.jalbedor.login.ui.bean;

/**
 * 只看 code 的通用返回。
 */
public class HttpResoneBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
