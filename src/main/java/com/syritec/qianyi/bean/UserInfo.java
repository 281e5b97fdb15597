package com.syritec.qianyi.bean;

import java.io.Serializable;

/**
 * 局域网内的一台设备（以 IP 区分）
 */
public class UserInfo implements Serializable {
    private String ip;
    private String alias;
    private String groupName;
    private int msgCount;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }
}
