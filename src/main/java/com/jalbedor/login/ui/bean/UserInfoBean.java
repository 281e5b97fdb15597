/*
 * Maps the user-info response into a code and a Detail with profile fields, the session token, and
 * the VIP expiry and level name as strings. Every field is read only through getters. The login
 * page reads this object when it stores the profile and works out its VIP flags from VIPExpired.
 */
package com.jalbedor.login.ui.bean;

/**
 * GetUserInfo 的返回。
 */
public class UserInfoBean {
    private int code;
    private Detail detail;

    public int getCode() {
        return code;
    }

    public Detail getDetail() {
        return detail;
    }

    public static class Detail {
        private String nickName;
        private String token;
        private String icon;
        private String sex;
        private String userId;
        private String tokenExpired;
        private String VIPExpired;
        private String VIPLevelName;

        public String getNickName() {
            return nickName;
        }

        public String getToken() {
            return token;
        }

        public String getIcon() {
            return icon;
        }

        public String getSex() {
            return sex;
        }

        public String getUserId() {
            return userId;
        }

        public String getTokenExpired() {
            return tokenExpired;
        }

        public String getVIPExpired() {
            return VIPExpired;
        }

        public String getVIPLevelName() {
            return VIPLevelName;
        }
    }
}
