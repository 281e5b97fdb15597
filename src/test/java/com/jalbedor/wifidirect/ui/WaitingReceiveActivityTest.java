/*
 * Opens WaitingReceiveActivity alone through the Phones helper, with an intent that names the
 * sender, a loopback group-owner address and the udp connection type. It checks that the screen's
 * Wi-Fi Direct connection receiver is registered while it is open and removed when it is left. It
 * also checks that a receive which fails and is about to be retried writes no RECEIVE record to
 * the transfer database.
 */
package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.jalbedor.R;
import com.jalbedor.wifidirect.database.TransferDatabase;
import com.jalbedor.wifidirect.model.TransferType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The receiving screen on its own, opened from the discovery list in UDP mode. */
@RunWith(RobolectricTestRunner.class)
public class WaitingReceiveActivityTest {

    /**
     * Shared setup for the screen; closed after each test.
     */
    private final Phones phones = new Phones();

    @After
    public void tearDown() {
        phones.close();
    }

    private WaitingReceiveActivity openUdp() {
        return phones.start(WaitingReceiveActivity.class, new Intent(phones.app, WaitingReceiveActivity.class)
                .putExtra("remote_device", Phones.SENDER)
                .putExtra("group_owner_address", "127.0.0.1")
                .putExtra("connection_type", "udp"));
    }

    /**
     * Counts the application's registered receivers whose filter includes the Wi-Fi P2P
     * connection-changed action. Comparing with the count taken before opening ignores receivers
     * registered elsewhere.
     */
    private int p2pReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(phones.app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) n++;
        }
        return n;
    }

    @Test
    public void closingAUdpSessionUnregistersItsWifiDirectReceiver() {
        int before = p2pReceivers();
        WaitingReceiveActivity wra = openUdp();
        assertEquals(before + 1, p2pReceivers());
        phones.leave(wra);
        assertEquals(before, p2pReceivers());
    }

    @Test
    public void aRefusedAttemptThatIsRetriedRecordsNoFailure() {
        WaitingReceiveActivity wra = openUdp();
        // nobody listens on port 8888 yet: the receiver's own ten tries, 3 s apart, are refused,
        // and the screen will try again 3 s later
        phones.pass(28_000);
        phones.await(() -> Phones.text(wra, R.id.tv_status).startsWith("接收失败"));
        // One more second, still before the retry, for anything the failure would write to the
        // database.
        phones.pass(1000);
        assertEquals(0, TransferDatabase.getInstance(phones.app).transferRecordDao()
                .getRecordsByType(TransferType.RECEIVE).blockingFirst().size());
    }
}
