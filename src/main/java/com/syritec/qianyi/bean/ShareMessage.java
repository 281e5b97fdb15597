package com.syritec.qianyi.bean;

/**
 * 分享记录：本次会话中发出或收到的一个文件；也作为会话结束的 EventBus 事件
 */
public class ShareMessage {
    private String name;
    private long size;
    private boolean send;
    private int progress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
