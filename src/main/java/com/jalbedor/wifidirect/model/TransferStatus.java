/*
 * Enumerates the seven states one transfer can be reported in.
 */
package com.jalbedor.wifidirect.model;

/**
 * 一次传输的状态。
 */
public enum TransferStatus {
    PENDING,
    CONNECTING,
    TRANSFERRING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
