package com.jalbedor.common;

/**
 * 全局常量与标记。
 */
public class CommConstant {
    /** 由电源/开机广播置位：MainActivity 读到后转到启动页，并清除 */
    public static boolean IS_POWERRECEIVER = false;
}
