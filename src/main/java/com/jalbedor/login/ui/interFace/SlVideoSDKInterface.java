/*
 * Declares one no-argument action, openSlVideo, for an implementing class to carry out.
 */
package com.jalbedor.login.ui.interFace;

/**
 * 由宿主实现、按类名反射创建（需无参构造）。
 */
public interface SlVideoSDKInterface {
    void openSlVideo();
}
