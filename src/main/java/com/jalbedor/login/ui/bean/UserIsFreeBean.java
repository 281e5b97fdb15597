/*
 * Wraps three boolean switches under data; data stays null when the response has no data object,
 * so check getData before calling the flag getters.
 */
package com.jalbedor.login.ui.bean;

/**
 * getAppUserIsFreeEncry 的返回：data 里三个开关。
 */
public class UserIsFreeBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private boolean isLogin;
        private boolean isOpen;
        private boolean isShowicon;

        public boolean isLogin() {
            return isLogin;
        }

        public boolean isOpen() {
            return isOpen;
        }

        public boolean isShowicon() {
            return isShowicon;
        }
    }
}
