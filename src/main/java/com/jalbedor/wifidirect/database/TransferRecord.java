/*
 * Holds one transfer's direction, outcome, peer, file count, sizes, timing, speed, error and file
 * list as a plain mutable bean that TransferRecordDao maps to and from table columns.
 */
package com.jalbedor.wifidirect.database;

import com.jalbedor.wifidirect.model.TransferStatus;
import com.jalbedor.wifidirect.model.TransferType;

/**
 * 一条传输记录（表 transfer_records 的一行）。
 */
public class TransferRecord {
    /**
     * Zero until TransferRecordDao.insert sets the new row id, or -1 if that insert failed.
     */
    private long id;
    /**
     * Stored as the enum name; getRecordsByType filters on it.
     */
    private TransferType type;
    /**
     * May be null; it is written and read back as SQL NULL.
     */
    private TransferStatus status;
    private String deviceName;
    private String deviceAddress;
    /**
     * Set by the caller; nothing here checks it against filesJson.
     */
    private int fileCount;
    private long totalSize;
    private long transferredSize;
    /**
     * Records are listed with the largest start time first.
     */
    private long startTime;
    private long endTime;
    /** MB/s */
    private double averageSpeed;
    private String errorMessage;
    /**
     * JSON text stored and returned unparsed.
     */
    private String filesJson;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public TransferType getType() { return type; }
    public void setType(TransferType type) { this.type = type; }
    public TransferStatus getStatus() { return status; }
    public void setStatus(TransferStatus status) { this.status = status; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceAddress() { return deviceAddress; }
    public void setDeviceAddress(String deviceAddress) { this.deviceAddress = deviceAddress; }
    public int getFileCount() { return fileCount; }
    public void setFileCount(int fileCount) { this.fileCount = fileCount; }
    public long getTotalSize() { return totalSize; }
    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }
    public long getTransferredSize() { return transferredSize; }
    public void setTransferredSize(long transferredSize) { this.transferredSize = transferredSize; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public double getAverageSpeed() { return averageSpeed; }
    public void setAverageSpeed(double averageSpeed) { this.averageSpeed = averageSpeed; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public String getFilesJson() { return filesJson; }
    public void setFilesJson(String filesJson) { this.filesJson = filesJson; }
}
