/*
 * Opens the SQLite file that holds transfer records and creates its single table on first use; one
 * process-wide instance owns the shared TransferRecordDao, which reads and writes through this
 * helper.
 */
package com.jalbedor.wifidirect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 传输记录数据库（单例）。
 */
public class TransferDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "transfer_records.db";
    private static final int DB_VERSION = 1;

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile TransferDatabase instance;

    /**
     * Built around this helper, so every caller of transferRecordDao shares one observer list.
     */
    private final TransferRecordDao transferRecordDao = new TransferRecordDao(this);

    private TransferDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static TransferDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (TransferDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an Activity.
                    instance = new TransferDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public TransferRecordDao transferRecordDao() {
        return transferRecordDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names must match those TransferRecordDao writes and reads; the type and status
        // columns hold enum constant names as text.
        db.execSQL("CREATE TABLE " + TransferRecordDao.TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, status TEXT, device_name TEXT,"
                + " device_address TEXT, file_count INTEGER, total_size INTEGER, transferred_size INTEGER,"
                + " start_time INTEGER, end_time INTEGER, average_speed REAL, error_message TEXT,"
                + " files_json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
