package com.syritec.qianyi.bean;

/**
 * 收到的一条消息（IPMSG_SENDMSG），处理前留在接收队列里
 */
public class ChatMessage {
    /**
     * Only the sender's IP is kept.
     */
    private final String senderIp;

    public ChatMessage(String senderIp) {
        this.senderIp = senderIp;
    }

    public String getSenderIp() {
        return senderIp;
    }
}
