package com.syritec.qianyi.bean;

/**
 * 一张图片及其勾选状态。
 */
public class ImageInfo {
    private String imagePath;
    private boolean check;

    public ImageInfo(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
