/*
 * Marks whether a transfer record was a send or a receive.
 */
package com.jalbedor.wifidirect.model;

/**
 * 传输方向：发送或接收。
 */
public enum TransferType {
    SEND,
    RECEIVE
}
