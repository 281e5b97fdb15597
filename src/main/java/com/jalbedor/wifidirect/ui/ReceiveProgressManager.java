/*
 * Keeps receive-side progress in one lazily created process-wide instance whose instance methods
 * all lock on it: a row per incoming file with status and percent, overall status text and sender
 * name. startTask resets rows to WAITING at 0, updateItem (matched by file id) and
 * updateItemByIndex move rows forward, and snapshot copies rows and computes the size-weighted
 * overall percent under the same lock.
 */
package com.jalbedor.wifidirect.ui;

import com.jalbedor.wifidirect.model.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 接收进度状态管理器。
 */
public class ReceiveProgressManager {

    private static ReceiveProgressManager instance;

    /**
     * Static synchronized, so concurrent first calls still create just one instance.
     */
    public static synchronized ReceiveProgressManager getInstance() {
        if (instance == null) {
            instance = new ReceiveProgressManager();
        }
        return instance;
    }

    private final List<TransferProgressAdapter.UiItem> items = new ArrayList<>();
    /**
     * Default texts; startTask restores only the status, while clear restores both status and
     * device name.
     */
    private String overallStatus = "等待接收";
    private String deviceName = "设备";

    /**
     * Replaces all rows; a null list leaves none, and the device name is kept.
     */
    public synchronized void startTask(List<FileItem> files) {
        items.clear();
        if (files != null) {
            for (FileItem f : files) {
                TransferProgressAdapter.UiItem it = new TransferProgressAdapter.UiItem();
                it.file = f;
                it.status = TransferProgressAdapter.Status.WAITING;
                it.progress = 0;
                items.add(it);
            }
        }
        overallStatus = "等待接收";
    }

    public synchronized void setOverallStatus(String status) {
        overallStatus = status;
    }

    public synchronized void setDeviceName(String name) {
        this.deviceName = name != null ? name : "设备";
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }

    public synchronized void updateItem(FileItem f, TransferProgressAdapter.Status status, int progress) {
        if (f == null) return;
        for (TransferProgressAdapter.UiItem it : items) {
            // The first row whose file id equals f's id wins, and an unknown id is ignored; the
            // fields are copied onto the stored FileItem instead of swapping in f.
            if (it.file != null && f.getId().equals(it.file.getId())) {
                // 更新文件信息（包括路径）
                it.file.setName(f.getName());
                it.file.setSize(f.getSize());
                it.file.setType(f.getType());
                it.file.setMimeType(f.getMimeType());
                it.file.setPath(f.getPath());
                // 状态非空时更新状态
                if (status != null) {
                    it.status = status;
                }
                // Progress only rises: a late 40 after 60 is dropped. Only startTask or clear
                // reset it.
                if (progress > it.progress) {
                    it.progress = progress;
                }
                break;
            }
        }
    }

    /**
     * Index-based variant that replaces the row's FileItem outright; a null file or an index out
     * of range is ignored.
     */
    public synchronized void updateItemByIndex(int index, FileItem file, TransferProgressAdapter.Status status, int progress) {
        if (file == null || index < 0 || index >= items.size()) return;
        TransferProgressAdapter.UiItem it = items.get(index);
        it.file = file;
        if (status != null) {
            it.status = status;
        }
        if (progress > it.progress) {
            it.progress = progress;
        }
    }

    /**
     * Only the status changes; each row keeps the progress it reached.
     */
    public synchronized void markAllFailed() {
        for (TransferProgressAdapter.UiItem it : items) {
            it.status = TransferProgressAdapter.Status.FAILED;
        }
    }

    public synchronized Snapshot snapshot() {
        // Each row is copied under the lock, so the receive thread's later updates cannot change
        // a snapshot after its totals were computed.
        List<TransferProgressAdapter.UiItem> rows = new ArrayList<>();
        for (TransferProgressAdapter.UiItem it : items) {
            TransferProgressAdapter.UiItem row = new TransferProgressAdapter.UiItem();
            row.file = it.file;
            row.status = it.status;
            row.progress = it.progress;
            rows.add(row);
        }
        return new Snapshot(rows, overallStatus, calcOverallProgress(), calcTotalSize(), deviceName);
    }

    /**
     * Weights each row's percent by file size: files of 100 and 300 bytes at 50 and 100 give
     * 50+300=350 of 400, so (350*100)/400 = 87 after integer division. A zero total gives 0, and
     * the result is capped at 100.
     */
    private int calcOverallProgress() {
        long total = 0;
        long done = 0;
        for (TransferProgressAdapter.UiItem it : items) {
            long s = it.file != null ? it.file.getSize() : 0;
            total += s;
            // progress 按文件大小折算
            done += (long) it.progress * s / 100L;
        }
        if (total <= 0) return 0;
        return (int) Math.min(100, (done * 100L) / total);
    }

    private long calcTotalSize() {
        long total = 0;
        for (TransferProgressAdapter.UiItem it : items) {
            total += it.file != null ? it.file.getSize() : 0;
        }
        return total;
    }

    public synchronized void clear() {
        items.clear();
        overallStatus = "等待接收";
        deviceName = "设备";
    }

    public static class Snapshot {
        public final List<TransferProgressAdapter.UiItem> items;
        public final String overallStatus;
        public final int overallProgress;
        public final long totalSize;
        public final String deviceName;

        Snapshot(List<TransferProgressAdapter.UiItem> items, String overallStatus, int overallProgress, long totalSize, String deviceName) {
            this.items = items;
            this.overallStatus = overallStatus;
            this.overallProgress = overallProgress;
            this.totalSize = totalSize;
            this.deviceName = deviceName;
        }
    }
}
