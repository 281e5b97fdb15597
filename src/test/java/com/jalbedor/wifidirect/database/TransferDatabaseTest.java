/*
 * Robolectric test of TransferRecordDao.getRecordsByType as a reactive stream. It shows the stream
 * keeps to one TransferType, sorts by start time newest first, emits the current list on
 * subscription and again after each insert, and emits no more once cancelled. The static singleton
 * is cleared by reflection first, so the test starts from a newly built database.
 */
package com.jalbedor.wifidirect.database;

import static org.junit.Assert.assertEquals;

import com.jalbedor.wifidirect.model.TransferStatus;
import com.jalbedor.wifidirect.model.TransferType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import io.reactivex.subscribers.TestSubscriber;

/** The records stream the history screen reads: one direction only, newest first, again on each insert. */
@RunWith(RobolectricTestRunner.class)
public class TransferDatabaseTest {

    /**
     * A completed one-file record; the start time is what the list is sorted by.
     */
    private static TransferRecord record(TransferType type, long start, String device) {
        TransferRecord r = new TransferRecord();
        r.setType(type);
        r.setStatus(TransferStatus.COMPLETED);
        r.setDeviceName(device);
        r.setStartTime(start);
        r.setFileCount(1);
        return r;
    }

    @Test
    public void recordsByTypeEmitAgainWhenTheTableChanges() {
        // Clears the cached instance so getInstance builds a new database and does not reuse one
        // left by another test.
        ReflectionHelpers.setStaticField(TransferDatabase.class, "instance", null);
        TransferRecordDao dao = TransferDatabase.getInstance(RuntimeEnvironment.getApplication()).transferRecordDao();
        dao.insert(record(TransferType.SEND, 1000, "old"));
        // The newest record of all, but RECEIVE, so it must never appear in the SEND stream.
        dao.insert(record(TransferType.RECEIVE, 5000, "other side"));

        TestSubscriber<List<TransferRecord>> sends = dao.getRecordsByType(TransferType.SEND).test();
        dao.insert(record(TransferType.SEND, 2000, "new"));

        // One emission on subscribe holding only "old", and one after the insert in which "new"
        // (2000) sorts ahead of "old" (1000).
        sends.assertValueCount(2);
        assertEquals(1, sends.values().get(0).size());
        List<TransferRecord> now = sends.values().get(1);
        assertEquals(2, now.size());
        assertEquals("new", now.get(0).getDeviceName());
        assertEquals("old", now.get(1).getDeviceName());
        assertEquals(TransferStatus.COMPLETED, now.get(0).getStatus());

        sends.cancel();
        dao.insert(record(TransferType.SEND, 3000, "after"));
        // Still two values: nothing reaches a cancelled subscriber.
        sends.assertValueCount(2);
    }
}
