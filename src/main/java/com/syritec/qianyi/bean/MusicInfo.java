package com.syritec.qianyi.bean;

/**
 * 一首歌曲及其勾选状态。
 */
public class MusicInfo {
    private String path;
    private boolean check;

    public MusicInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
