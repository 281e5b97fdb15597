/*
 * Holds the code, token and user id returned when a device registers anonymously.
 */
package com.jalbedor.login.ui.bean;

/**
 * 设备匿名注册（DeviceRegist）的返回。
 */
public class UserAnonyMousBean {
    private int code;
    private String token;
    private String userid;

    public int getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }

    public String getUserid() {
        return userid;
    }
}
