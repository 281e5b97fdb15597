/*
 * Seven transferred-file kinds; FileItem parcels them by constant name.
 */
package com.jalbedor.wifidirect.model;

/**
 * 传输文件的类型，决定接收端的保存目录。
 */
public enum FileType {
    IMAGE,
    VIDEO,
    AUDIO,
    DOCUMENT,
    CONTACT,
    APK,
    OTHER
}
