/*
 * Writes transfer records with plain ContentValues inserts and reads them back by direction. Reads
 * are RxJava Flowables that query once on subscribe and again after every insert through this
 * object. Each subscription adds a Runnable to a shared observer list that insert runs and
 * cancellation removes.
 */
package com.jalbedor.wifidirect.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalbedor.wifidirect.model.TransferStatus;
import com.jalbedor.wifidirect.model.TransferType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

/**
 * 传输记录的读写。getRecordsByType 是一个流：订阅时查询一次，之后表每次变化再查询一次。
 */
public class TransferRecordDao {

    /**
     * Package-visible so TransferDatabase creates the table under the same name.
     */
    static final String TABLE = "transfer_records";

    private final TransferDatabase database;
    /**
     * Copy-on-write so subscriptions can be added or cancelled while insert is iterating.
     */
    private final List<Runnable> observers = new CopyOnWriteArrayList<>();

    /**
     * Only TransferDatabase constructs it, once per database instance.
     */
    TransferRecordDao(TransferDatabase database) {
        this.database = database;
    }

    /**
     * 插入一条记录（不要在主线程调用），返回新行的 id
     */
    public long insert(TransferRecord record) {
        ContentValues values = new ContentValues();
        // Enums are saved by name; a null enum becomes SQL NULL.
        values.put("type", record.getType() != null ? record.getType().name() : null);
        values.put("status", record.getStatus() != null ? record.getStatus().name() : null);
        values.put("device_name", record.getDeviceName());
        values.put("device_address", record.getDeviceAddress());
        values.put("file_count", record.getFileCount());
        values.put("total_size", record.getTotalSize());
        values.put("transferred_size", record.getTransferredSize());
        values.put("start_time", record.getStartTime());
        values.put("end_time", record.getEndTime());
        values.put("average_speed", record.getAverageSpeed());
        values.put("error_message", record.getErrorMessage());
        values.put("files_json", record.getFilesJson());
        // Returns the new row id, or -1 on failure; the observers still run in that case.
        long id = database.getWritableDatabase().insert(TABLE, null, values);
        record.setId(id);
        // Observers run synchronously on the inserting thread, so each live stream re-queries
        // there before insert returns.
        for (Runnable observer : observers) {
            observer.run();
        }
        return id;
    }

    /**
     * 某一方向的全部记录，新的在前
     */
    public Flowable<List<TransferRecord>> getRecordsByType(TransferType type) {
        // LATEST backpressure keeps only the newest list when the subscriber is slower than the
        // inserts.
        return Flowable.create(emitter -> {
            Runnable observer = () -> {
                // Skips the query once the subscriber has cancelled.
                if (!emitter.isCancelled()) {
                    emitter.onNext(query(type));
                }
            };
            // Registered before the first query so an insert in between still triggers a fresh
            // emit.
            observers.add(observer);
            emitter.setCancellable(() -> observers.remove(observer));
            // The first emit runs on the subscribing thread.
            observer.run();
        }, BackpressureStrategy.LATEST);
    }

    private List<TransferRecord> query(TransferType type) {
        List<TransferRecord> records = new ArrayList<>();
        SQLiteDatabase db = database.getReadableDatabase();
        // try-with-resources closes the cursor; rows with equal start_time fall back to the higher
        // id first.
        try (Cursor c = db.query(TABLE, null, "type = ?", new String[]{type.name()},
                null, null, "start_time DESC, id DESC")) {
            while (c.moveToNext()) {
                TransferRecord r = new TransferRecord();
                r.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                // A stored type name unknown to TransferType makes valueOf throw.
                r.setType(TransferType.valueOf(c.getString(c.getColumnIndexOrThrow("type"))));
                String status = c.getString(c.getColumnIndexOrThrow("status"));
                // A null status stays null instead of reaching valueOf.
                r.setStatus(status != null ? TransferStatus.valueOf(status) : null);
                r.setDeviceName(c.getString(c.getColumnIndexOrThrow("device_name")));
                r.setDeviceAddress(c.getString(c.getColumnIndexOrThrow("device_address")));
                r.setFileCount(c.getInt(c.getColumnIndexOrThrow("file_count")));
                r.setTotalSize(c.getLong(c.getColumnIndexOrThrow("total_size")));
                r.setTransferredSize(c.getLong(c.getColumnIndexOrThrow("transferred_size")));
                r.setStartTime(c.getLong(c.getColumnIndexOrThrow("start_time")));
                r.setEndTime(c.getLong(c.getColumnIndexOrThrow("end_time")));
                r.setAverageSpeed(c.getDouble(c.getColumnIndexOrThrow("average_speed")));
                r.setErrorMessage(c.getString(c.getColumnIndexOrThrow("error_message")));
                r.setFilesJson(c.getString(c.getColumnIndexOrThrow("files_json")));
                records.add(r);
            }
        }
        return records;
    }
}
