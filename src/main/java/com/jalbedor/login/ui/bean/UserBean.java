/*
 * Holds a login response: a code, a message and a User detail with user id, avatar address and
 * token.
 */
package com.jalbedor.login.ui.bean;

/**
 * 登录接口的返回。
 */
public class UserBean {
    private int code;
    private String msg;
    private User detail;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public User getDetail() {
        return detail;
    }

    public static class User {
        private String userid;
        private String headimgurl;
        private String token;

        /**
         * Creates an empty user whose fields stay null until filled by parsing.
         */
        public User() {
        }

        /**
         * Builds a user directly from known values, without parsing a response.
         */
        public User(String userid, String headimgurl, String token) {
            this.userid = userid;
            this.headimgurl = headimgurl;
            this.token = token;
        }

        public String getUserid() {
            return userid;
        }

        public String getHeadimgurl() {
            return headimgurl;
        }

        public String getToken() {
            return token;
        }
    }
}
