package com.syritec.qianyi.bean;

/**
 * 队内二维码的内容：热点名、密码、IP 与建队设备
 */
public class WifiTeam {
    private String ssid;
    private String pwd;
    private String ip;
    private UserInfo userInfo;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
