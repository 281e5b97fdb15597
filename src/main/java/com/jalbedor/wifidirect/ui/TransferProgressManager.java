/*
 * Holds the current send task's per-file progress in memory, in one process-wide instance shared
 * by the sending code and the UI. startTask rebuilds the list with one WAITING UiItem per file.
 * updateItem and markAllFailed then change those entries, and snapshot gives readers a new list
 * plus the overall status, a byte-weighted overall percent and the total size. Each public
 * instance method is synchronized on the one instance, so updates and snapshots don't interleave.
 * The UiItem objects are shared with snapshots, not copied.
 */
package com.jalbedor.wifidirect.ui;

import com.jalbedor.wifidirect.model.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送端传输进度的内存管理器。
 */
public class TransferProgressManager {

    /**
     * Created lazily by the class-synchronized getInstance and kept for the life of the process.
     */
    private static TransferProgressManager instance;

    private final List<TransferProgressAdapter.UiItem> items = new ArrayList<>();
    private String overallStatus = "等待发送";

    public static synchronized TransferProgressManager getInstance() {
        if (instance == null) {
            instance = new TransferProgressManager();
        }
        return instance;
    }

    public synchronized void startTask(List<FileItem> files) {
        // Drops the previous task's entries first. A null file list leaves the task empty with the
        // status reset.
        items.clear();
        if (files != null) {
            for (FileItem f : files) {
                TransferProgressAdapter.UiItem ui = new TransferProgressAdapter.UiItem();
                ui.file = f;
                ui.status = TransferProgressAdapter.Status.WAITING;
                ui.progress = 0;
                items.add(ui);
            }
        }
        overallStatus = "等待发送";
    }

    public synchronized void setOverallStatus(String status) {
        this.overallStatus = status;
    }

    /**
     * Matches the first entry whose file id equals file.getId(); that id must be non-null because
     * equals is called on it. An unknown file changes nothing, and a null status keeps the current
     * status.
     */
    public synchronized void updateItem(FileItem file, TransferProgressAdapter.Status status, int progress) {
        if (file == null) return;
        for (TransferProgressAdapter.UiItem item : items) {
            if (item.file != null && file.getId().equals(item.file.getId())) {
                if (status != null) item.status = status;
                // Progress never moves backwards: a report of 30 after 40 leaves 40, so late or
                // out-of-order updates can't shrink the bar.
                item.progress = Math.max(item.progress, progress);
                break;
            }
        }
    }

    /**
     * Only statuses change. Progress values stay, so bars keep their last position.
     */
    public synchronized void markAllFailed() {
        for (TransferProgressAdapter.UiItem item : items) {
            item.status = TransferProgressAdapter.Status.FAILED;
        }
    }

    /**
     * The list is new but the UiItems are the same objects. Later updateItem calls show through an
     * older snapshot, while startTask or clear do not change its list.
     */
    public synchronized Snapshot snapshot() {
        return new Snapshot(new ArrayList<>(items), overallStatus, calcOverallProgress(), calcTotalSize());
    }

    public synchronized void clear() {
        items.clear();
        overallStatus = "等待发送";
    }

    /**
     * Weights each file's percent by its size. For 1000 bytes at 50% and 3000 bytes at 100%,
     * doneBytes is 500 + 3000 = 3500 of 4000, which gives 87 because integer division drops the
     * .5. Entries with a null file count as size 0. The result is capped at 100, and a total of
     * zero gives 0.
     */
    private int calcOverallProgress() {
        // 以字节数进行加权
        long doneBytes = 0;
        long totalBytes = 0;
        for (TransferProgressAdapter.UiItem it : items) {
            long size = it.file != null ? it.file.getSize() : 0;
            totalBytes += size;
            // The cast to long comes before the multiply, so progress times size is computed in
            // long arithmetic. Multiplying before dividing keeps small files from rounding to zero
            // too early.
            doneBytes += (long) it.progress * size / 100;
        }
        if (totalBytes <= 0) return 0;
        return (int) Math.min(100, (doneBytes * 100 / totalBytes));
    }

    private long calcTotalSize() {
        long total = 0;
        for (TransferProgressAdapter.UiItem it : items) {
            total += it.file != null ? it.file.getSize() : 0;
        }
        return total;
    }

    /**
     * The fields can't be reassigned, but the list and its UiItems can still change, as described
     * for snapshot.
     */
    public static class Snapshot {
        public final List<TransferProgressAdapter.UiItem> items;
        public final String overallStatus;
        public final int overallProgress;
        public final long totalSize;

        Snapshot(List<TransferProgressAdapter.UiItem> items, String overallStatus, int overallProgress, long totalSize) {
            this.items = items;
            this.overallStatus = overallStatus;
            this.overallProgress = overallProgress;
            this.totalSize = totalSize;
        }
    }
}
